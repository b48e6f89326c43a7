/*
 * Checks the singBoxModule calls that work without the VPN service: the engine version, settings
 * screens, permission prompts, battery and notification checks, isolated TCP speed tests, the stat
 * endpoint and app icon switching. Each test calls the module through host.call as JS would. It
 * then reads the result from the returned value or from the lines the host prints to host.out,
 * where "  activity ..." marks an opened screen and "  callback ..." an async answer. The config
 * from writeConfig points node-a at the listening nodeA socket and node-b at a port whose socket
 * was already closed, so every speed test has one reachable node and one refusing node.
 */
package com.example.athree_singBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.solsatec.libbox.Libbox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The singBoxModule jobs that run without the VPN service. */
public class ModuleJobsTest extends HostTest {
    /**
     * The exact host.out line for the app details settings page of this app's package; both the
     * AutoStartSetting fallback and gotoSettings expect it.
     */
    private static final String DETAILS = "  activity android.settings.APPLICATION_DETAILS_SETTINGS package:cc.jalrodor.app";
    private String config;

    @Before
    public void writeConfig() {
        config = config(TUN, nodeA.getLocalPort(), closedPort);
    }

    @Test
    public void getVersionIsTheEngines() throws Exception {
        assertEquals(Libbox.version(), host.call("singBoxModule", "getVersion"));
    }

    @Test
    public void autoStartSettingOpensTheMakersScreenElseTheDetailsPage() throws Exception {
        // With the default manufacturer and no maker screen present, AutoStartSetting falls back
        // to the details page.
        host.call("singBoxModule", "AutoStartSetting");
        assertTrue(host.out.contains(DETAILS));
        // Once the manufacturer is set and the maker's auto-start activity is registered, the
        // second call opens that activity instead, and its line shows "null" in the action field.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        host.call("singBoxModule", "AutoStartSetting");
        assertTrue(host.out.contains("  activity null com.miui.permcenter.autostart.AutoStartManagementActivity"));
    }

    @Test
    public void notificationSettingsOpen() throws Exception {
        // The check answers true in the test environment before the notification settings screen
        // is opened.
        assertEquals("{\"isNotificationsEnabled\":true}", JSON.toJSONString(host.call("singBoxModule", "isNotificationsEnabled")));
        host.call("singBoxModule", "NotificationsEnabled");
        assertTrue(host.out.contains("  activity android.settings.APP_NOTIFICATION_SETTINGS"));
    }

    @Test
    public void batteryOptimisationRequestOpens() throws Exception {
        // Battery optimisation starts out not ignored, and the request screen names this app's
        // package.
        assertEquals("{\"isIgnoreBattery\":false}", JSON.toJSONString(host.call("singBoxModule", "isIgnoreBattery")));
        host.call("singBoxModule", "ignoreBattery");
        assertTrue(host.out.contains("  activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:cc.jalrodor.app"));
    }

    @Test
    public void locationPermissionsAreAskedAndAnswered() throws Exception {
        // Location starts ungranted. Request code 111 asks for fine location and 222 for
        // background location. Each permissionsResult line fed to the host comes back as a
        // callback, and the next is...Permission check agrees with it.
        assertEquals("{\"isLocationPermission\":false}", JSON.toJSONString(host.call("singBoxModule", "isLocationPermission")));
        host.call("singBoxModule", "LocationPermission");
        assertTrue(host.out.contains("  permission request 111 android.permission.ACCESS_FINE_LOCATION"));
        host.line("permissionsResult 111 granted");
        assertTrue(host.out.contains("  callback LocationPermission {\"isLocationPermission\":true}"));
        assertEquals("{\"isLocationPermission\":true}", JSON.toJSONString(host.call("singBoxModule", "isLocationPermission")));
        host.call("singBoxModule", "BGLocationPermission");
        assertTrue(host.out.contains("  permission request 222 android.permission.ACCESS_BACKGROUND_LOCATION"));
        host.line("permissionsResult 222 denied");
        assertTrue(host.out.contains("  callback BGLocationPermission {\"isBGLocationPermission\":false}"));
        assertEquals("{\"isBGLocationPermission\":false}", JSON.toJSONString(host.call("singBoxModule", "isBGLocationPermission")));
    }

    @Test
    public void dismissedLocationPromptsAreNotGranted() throws Exception {
        host.call("singBoxModule", "LocationPermission");
        // Empty permission and result arrays stand for a dismissed prompt, and each callback still
        // reports false.
        host.modules.get("singBoxModule").onRequestPermissionsResult(111, new String[0], new int[0]);
        assertTrue(host.out.contains("  callback LocationPermission {\"isLocationPermission\":false}"));
        host.call("singBoxModule", "BGLocationPermission");
        host.modules.get("singBoxModule").onRequestPermissionsResult(222, new String[0], new int[0]);
        assertTrue(host.out.contains("  callback BGLocationPermission {\"isBGLocationPermission\":false}"));
    }

    @Test
    public void gotoSettingsOpensTheDetailsPage() throws Exception {
        host.call("singBoxModule", "gotoSettings");
        assertTrue(host.out.contains(DETAILS));
    }

    @Test
    public void speedTestTCPIsolatedGivesTheDelayOrMinusOne() throws Exception {
        // node-a connects to the listening socket, so its delay is zero or more. An unknown tag
        // and the refused node-b both give -1, each with a different error text.
        assertTrue(JSON.parseObject((String) host.call("singBoxModule", "speedTestTCPIsolated", config, "node-a")).getIntValue("tcpDelay") >= 0);
        JSONObject unknown = JSON.parseObject((String) host.call("singBoxModule", "speedTestTCPIsolated", config, "node-x"));
        assertEquals("{\"error\":\"outbound not found or invalid server/port\",\"tcpDelay\":-1}", unknown.toJSONString());
        JSONObject refused = JSON.parseObject((String) host.call("singBoxModule", "speedTestTCPIsolated", config, "node-b"));
        assertEquals("{\"error\":\"connect failed\",\"tcpDelay\":-1}", refused.toJSONString());
    }

    @Test
    public void batchWaitsOnceThenAnswersFromTheCache() throws Exception {
        // The batch keeps the requested order: node-b with -1, node-a with a delay, and node-x
        // with an error. A second call with an empty list returns the identical string, so the
        // first result is served from the cache instead of being tested again.
        String first = (String) host.call("singBoxModule", "speedTestTCPIsolatedBatch", config, "[\"node-b\",\"node-a\",\"node-x\"]");
        JSONArray rows = JSON.parseObject(first).getJSONArray("results");
        assertEquals("node-b", rows.getJSONObject(0).getString("tag"));
        assertEquals(-1, rows.getJSONObject(0).getIntValue("tcpDelay"));
        assertTrue(rows.getJSONObject(1).getIntValue("tcpDelay") >= 0);
        assertEquals("outbound not found", rows.getJSONObject(2).getString("error"));
        assertEquals(first, host.call("singBoxModule", "speedTestTCPIsolatedBatch", config, "[]"));
    }

    @Test
    public void statEndpointIsKept() throws Exception {
        // The callback is the last host.out line and is compared as parsed JSON, so key order does
        // not matter. getStatEndpoint then returns the stored value.
        host.call("singBoxModule", "setStatEndpoint", "https://stat.example/api");
        assertEquals(JSON.parseObject("{\"success\":true,\"endpoint\":\"https://stat.example/api\"}"),
                JSON.parseObject(host.out.get(host.out.size() - 1).replace("  callback setStatEndpoint ", "")));
        assertEquals("{\"endpoint\":\"https://stat.example/api\"}", JSON.toJSONString(host.call("singBoxModule", "getStatEndpoint")));
    }

    @Test
    public void singletonIsolatedTestsGoThroughLibbox() throws Exception {
        // Singleton's own methods return bare results. A single test gives a delay or -1, and a
        // blank config also gives -1. A batch gives a JSON array of delays in tag order, and an
        // empty tag list gives "[]".
        assertTrue(Singleton.INSTANCE.speedTestTCPIsolated(config, "node-a") >= 0);
        assertEquals(-1, Singleton.INSTANCE.speedTestTCPIsolated(config, "node-b"));
        assertEquals(-1, Singleton.INSTANCE.speedTestTCPIsolated(" ", "node-a"));
        JSONArray batch = JSON.parseArray(Singleton.INSTANCE.speedTestTCPIsolatedBatch(config, "[\"node-a\",\"node-b\"]"));
        assertTrue(batch.getIntValue(0) >= 0);
        assertEquals(-1, batch.getIntValue(1));
        assertEquals("[]", Singleton.INSTANCE.speedTestTCPIsolatedBatch(config, ""));
    }

    @Test
    public void appIconSwitchesAndRejectsAnUnknownIndex() throws Exception {
        // Icon 1 is current at first. Switching to 3 succeeds and the list holds nine icons, so
        // index 10 fails with the failure message and icon 3 stays current. The final check shows
        // the Icon1 alias is no longer in the enabled state, 1.
        assertEquals(1, ((JSONObject) host.call("singBoxModule", "getAppIconInfo")).getIntValue("currentIcon"));
        host.call("singBoxModule", "switchAppIcon", 3);
        assertTrue(host.out.contains("  callback switchAppIcon {\"success\":true,\"message\":\"图标切换成功，桌面图标将在几秒后更新\"}"));
        JSONObject info = (JSONObject) host.call("singBoxModule", "getAppIconInfo");
        assertEquals(3, info.getIntValue("currentIcon"));
        assertEquals(9, info.getJSONArray("iconList").size());
        host.call("singBoxModule", "switchAppIcon", 10);
        assertTrue(host.out.contains("  callback switchAppIcon {\"success\":false,\"message\":\"图标切换失败\"}"));
        assertEquals(3, ((JSONObject) host.call("singBoxModule", "getAppIconInfo")).getIntValue("currentIcon"));
        assertFalse(host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, "cc.jalrodor.app.Icon1")) == 1);
    }
}
