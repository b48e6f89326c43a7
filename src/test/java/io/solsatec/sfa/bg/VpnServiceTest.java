/*
 * Checks the VPN path through singBoxModule.start: consent, engine start, the stored config, the
 * TUN address, the foreground notification, stop, logs and failures. Tests read state from connect
 * and log1 callback events, from notification id 1, from toasts, and from the builder in
 * ShadowVpnServiceBuilder.established. The MIXED config needs no VPN, so it runs without consent.
 */
package io.solsatec.sfa.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.VpnService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_singBox.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.device.ShadowVpnServiceBuilder;

public class VpnServiceTest extends HostTest {

    @Test
    public void startAsksConsentThenRunsTheEngineOnTheTunAddress() throws Exception {
        String config = config(TUN, 1, 2);
        startVpn(config);
        // "  activity null" is the consent screen the module opened, and the connect events go
        // from Starting to Started.
        assertTrue(host.out.contains("  activity null"));
        assertEquals("Started", connects().get(connects().size() - 1));
        assertTrue(connects().indexOf("Starting") < connects().indexOf("Started"));
        // Engine log lines reach JS as log1 events, and start writes the exact config text to
        // config.json in the files directory.
        assertTrue(events("log1").stream().anyMatch(e -> e.getString("msg").contains("tun[tun-in]: started")));
        assertEquals(config, new String(Files.readAllBytes(new File(host.app.getFilesDir(), "config.json").toPath()),
                StandardCharsets.UTF_8));
        // The builder carries the address of the tun inbound, the notification starts with its
        // fixed title, and getStatus matches the last connect event.
        assertEquals("[172.19.0.1/30]", ShadowVpnServiceBuilder.established.addresses.toString());
        assertEquals("加速器后台", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Started", host.call("singBoxModule", "getStatus"));
    }

    @Test
    public void stopClosesTheService() throws Exception {
        startVpn(config(TUN, 1, 2));
        host.call("singBoxModule", "stop");
        assertEquals("Stopped", connects().get(connects().size() - 1));
        assertEquals("Stopped", host.call("singBoxModule", "getStatus"));
        // Stopping also removes the foreground notification.
        assertNull(notification());
    }

    @Test
    public void getLogsGivesTheEngineLogAndTheConfig() throws Exception {
        String log = new File(host.app.getFilesDir(), "box.log").getPath();
        // The log output is replaced with an absolute, JSON-escaped path in the files directory,
        // so getLogs can read that file; the config comes back unchanged.
        String config = config(TUN, 1, 2).replace("\"box.log\"", JSON.toJSONString(log));
        startVpn(config);
        JSONObject logs = JSON.parseObject((String) host.call("singBoxModule", "getLogs"));
        assertTrue(logs.getString("log"), logs.getString("log").contains("INFO sing-box started"));
        assertEquals(config, logs.getString("config"));
    }

    @Test
    public void deniedConsentReportsAndOpensVpnSettings() throws Exception {
        host.call("singBoxModule", "start", config(TUN, 1, 2));
        host.pump(500);
        // Request 822 is answered with result 0, where startVpn uses -1. Denial gives an error
        // connect event, a toast of its errorMsg and the VPN settings screen, and no VPN is built.
        host.line("activityResult 822 0");
        JSONObject denied = events("connect").get(events("connect").size() - 1);
        assertEquals("vpn_permission_denied", denied.getString("error"));
        assertEquals(denied.getString("errorMsg"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.out.contains("  activity android.settings.VPN_SETTINGS"));
        assertNull(ShadowVpnServiceBuilder.established);
    }

    @Test
    public void notificationStopActionStopsTheService() throws Exception {
        startVpn(config(TUN, 1, 2));
        // The notification's first action is the stop action; sending its PendingIntent stops the
        // service.
        notification().actions[0].actionIntent.send();
        host.pump(100);
        assertEquals("Stopped", connects().get(connects().size() - 1));
    }

    @Test
    public void blankConfigStopsWithALogLine() throws Exception {
        // An empty config still passes through Starting before Stopped, and the first log line
        // names the missing or empty config.json.
        host.call("singBoxModule", "start", "");
        await(() -> connects().contains("Stopped") && connects().contains("Starting"));
        assertTrue(events("log1").get(0).getString("msg").contains("config.json is missing or empty"));
        assertEquals("Stopped", connects().get(connects().size() - 1));
    }

    @Test
    public void engineThatFailsToStartStopsWithItsMessage() throws Exception {
        // Truncated JSON makes the engine start fail, which leaves log lines, a final Stopped and
        // no notification.
        host.call("singBoxModule", "start", "{\"inbounds\": [");
        await(() -> connects().contains("Stopping"));
        host.pump(100);
        assertFalse(events("log1").isEmpty());
        assertEquals("Stopped", connects().get(connects().size() - 1));
        assertNull(notification());
    }

    @Test
    public void normalModeRunsWithoutConsentOrVpn() throws Exception {
        host.call("singBoxModule", "start", config(MIXED, 1, 2));
        await(() -> connects().contains("Started"));
        assertTrue(connects().contains("Started"));
        assertFalse(host.out.contains("  activity null"));
        // prepare still returns an intent, so consent was never given, and no VPN was built.
        assertTrue(VpnService.prepare(host.app) != null);
        assertNull(ShadowVpnServiceBuilder.established);
    }

    @Test
    public void speedDisplayShowsSpeedsAndTurnsOff() throws Exception {
        startVpn(config(TUN, 1, 2));
        // A speed title looks like "↓ <rate>/s  ↑ <rate>/s" with two spaces. Turning speed display
        // off restores the fixed title at once, while the service keeps running.
        await(() -> notification().extras.getString(Notification.EXTRA_TITLE).startsWith("↓"));
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).matches("↓ .+/s {2}↑ .+/s"));
        host.call("singBoxModule", "setShowNetworkSpeed", false);
        assertEquals("加速器后台", notification().extras.getString(Notification.EXTRA_TITLE));
        JSONObject status = (JSONObject) host.call("singBoxModule", "getSpeedDisplayStatus");
        assertTrue(status.getBooleanValue("serviceRunning"));
        assertFalse(status.getBooleanValue("showNetworkSpeed"));
    }

    @Test
    public void notificationPermissionIsAskedBeforeStarting() throws Exception {
        // With notifications disabled, start first asks for POST_NOTIFICATIONS with request 823. A
        // denial shows the missing-permission toast, and a later grant lets the start go on to
        // Started.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.call("singBoxModule", "start", config(MIXED, 1, 2));
        assertTrue(host.out.contains("  permission request 823 android.permission.POST_NOTIFICATIONS"));
        host.line("permissionsResult 823 denied");
        assertEquals("缺少通知权限", ShadowToast.getTextOfLatestToast());
        host.line("permissionsResult 823 granted");
        await(() -> connects().contains("Started"));
        assertTrue(connects().contains("Started"));
    }
}
