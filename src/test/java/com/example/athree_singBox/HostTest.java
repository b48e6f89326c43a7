package com.example.athree_singBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Each test runs the plug-in in the example host; the VPN is stopped and unbound after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * A /30 tun address; the VPN tests expect exactly this one address on the built interface.
     */
    public static final String TUN = "{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],\"auto_route\":true}";
    /**
     * A local mixed inbound with no tun, so starting with it needs neither VPN consent nor a VPN
     * interface.
     */
    public static final String MIXED = "{\"type\":\"mixed\",\"tag\":\"mixed-in\",\"listen\":\"127.0.0.1\",\"listen_port\":2080}";

    protected UniHost host;
    /** Two nodes on this machine: A listens, the port of B refuses. */
    protected ServerSocket nodeA;
    protected int closedPort;

    @Before
    public void startHost() throws Exception {
        // Port 0 picks a free port. This socket stays open until the test ends, so connects to
        // node-a succeed.
        nodeA = new ServerSocket(0);
        // Bound and closed at once, so nothing listens on closedPort and connects to node-b are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        host = new UniHost();
        host.start();
    }

    @After
    public void stopApp() throws Exception {
        // Stop the VPN and pump so the stop runs, then drop the connection, so the next test
        // starts from a stopped, unconnected Singleton.
        Singleton.INSTANCE.stopVpn(host.activity);
        host.pump(50);
        Singleton.INSTANCE.disconnect();
        Singleton.INSTANCE.setConnection(null);
        nodeA.close();
    }

    /** A config with one inbound, a selector, a urltest group and two nodes on this machine. */
    public static String config(String inbound, int portA, int portB) {
        // The log output is relative; getLogs tests swap in an absolute path before starting.
        return "{\"log\":{\"output\":\"box.log\"},\"inbounds\":[" + inbound + "],\"outbounds\":["
                + "{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"auto\",\"node-a\",\"node-b\"]},"
                + "{\"type\":\"urltest\",\"tag\":\"auto\",\"outbounds\":[\"node-a\",\"node-b\"]},"
                + "{\"type\":\"shadowsocks\",\"tag\":\"node-a\",\"server\":\"127.0.0.1\",\"server_port\":" + portA + "},"
                + "{\"type\":\"shadowsocks\",\"tag\":\"node-b\",\"server\":\"127.0.0.1\",\"server_port\":" + portB + "}]}";
    }

    /** The JSON that the module's callbacks got, of the given type. */
    protected List<JSONObject> events(String type) {
        // Only lines starting "  callback " count. The JSON is taken from the first '{' onward.
        return host.out.stream().filter(l -> l.startsWith("  callback "))
                .map(l -> JSON.parseObject(l.substring(l.indexOf('{'))))
                .filter(o -> type.equals(o.getString("type"))).collect(Collectors.toList());
    }

    /** The plug-in's foreground notification, or null. */
    protected Notification notification() {
        // Looks up the notification with id 1.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    protected List<String> connects() {
        return events("connect").stream().map(o -> o.getString("msg")).collect(Collectors.toList());
    }

    protected void await(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of 50, about 5 seconds. It returns quietly on timeout, so callers
        // assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.pump(50);
        }
    }

    /** start as JS calls it, with the VPN consent granted when asked. */
    protected void startVpn(String config) throws Exception {
        host.call("singBoxModule", "start", config);
        host.pump(500);
        // Answers request 822 with -1, Activity.RESULT_OK, which grants consent.
        host.line("activityResult 822 -1");
        // Stopping also ends the wait, so a start that fails doesn't run out the full timeout.
        await(() -> connects().contains("Started") || connects().contains("Stopping"));
    }
}
