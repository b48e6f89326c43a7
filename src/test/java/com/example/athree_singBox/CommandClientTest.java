/*
 * Tests the module's group, selection and speed commands against a running engine, through the
 * host's call() and the recorded group and network events. start() runs a TUN config with node-a
 * on a live local port and a second node on closedPort, then waits until both event kinds have
 * arrived. The last test makes the same calls with no service running.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.List;

public class CommandClientTest extends HostTest {
    /**
     * Searches only the latest groups event and returns null when the tag is absent; with no
     * groups event at all, get fails on index -1.
     */
    private JSONObject lastGroup(String tag) {
        List<JSONObject> groups = events("groups");
        JSONArray last = groups.get(groups.size() - 1).getJSONArray("groups");
        for (int i = 0; i < last.size(); i++) {
            if (tag.equals(last.getJSONObject(i).getString("tag"))) {
                return last.getJSONObject(i);
            }
        }
        return null;
    }

    private void start() throws Exception {
        startVpn(config(TUN, nodeA.getLocalPort(), closedPort));
        await(() -> !events("groups").isEmpty() && !events("network").isEmpty());
    }

    @Test
    public void runningServiceSendsGroupsAndNetworkStatus() throws Exception {
        start();
        assertEquals("auto", lastGroup("proxy").getString("selected"));
        assertEquals(3, lastGroup("proxy").getJSONArray("items").size());
        assertTrue(lastGroup("proxy").getBooleanValue("selectable"));
        JSONObject network = events("network").get(0);
        assertTrue(network.getString("memory").matches("[0-9.]+ [KMG]?B"));
        assertEquals("0 B/s", network.getString("uplink"));
    }

    @Test
    public void urlTestMeasuresEachMemberAndSelectsTheFastest() throws Exception {
        start();
        host.call("singBoxModule", "urlTest", "auto");
        host.pump(200);
        JSONObject auto = lastGroup("auto");
        assertTrue(auto.getJSONArray("items").getJSONObject(0).getIntValue("delay") >= 0);
        // The member on the closed port reports -1, and auto selects node-a.
        assertEquals(-1, auto.getJSONArray("items").getJSONObject(1).getIntValue("delay"));
        assertEquals("node-a", auto.getString("selected"));
    }

    @Test
    public void selectOutboundChangesTheSelector() throws Exception {
        start();
        host.call("singBoxModule", "selectOutbound", "proxy", "node-b");
        host.pump(200);
        assertEquals("node-b", lastGroup("proxy").getString("selected"));
        // The count taken here requires that the next two selections produce no new groups event.
        int groups = events("groups").size();
        host.call("singBoxModule", "selectOutbound", "auto", "node-b");
        host.call("singBoxModule", "selectOutbound", "proxy", "direct");
        assertEquals(groups, events("groups").size());
    }

    @Test
    public void speedTestTCPMeasuresOneOutbound() throws Exception {
        start();
        assertTrue(JSON.parseObject((String) host.call("singBoxModule", "speedTestTCP", "node-a")).getIntValue("tcpDelay") >= 0);
        // An outbound that cannot connect reports a tcpDelay of -1.
        assertEquals(-1, JSON.parseObject((String) host.call("singBoxModule", "speedTestTCP", "node-b")).getIntValue("tcpDelay"));
    }

    @Test
    public void commandsWithoutARunningServiceThrowNothing() throws Exception {
        host.call("singBoxModule", "urlTest", "auto");
        host.call("singBoxModule", "selectOutbound", "proxy", "node-b");
        // With no service running the call still returns JSON with -1, and no groups event is
        // recorded.
        assertEquals(-1, JSON.parseObject((String) host.call("singBoxModule", "speedTestTCP", "node-a")).getIntValue("tcpDelay"));
        assertTrue(events("groups").isEmpty());
    }
}
