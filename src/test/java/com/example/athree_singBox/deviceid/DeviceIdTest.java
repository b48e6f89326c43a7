/*
 * Checks device id delivery: DeviceIdHelper answering requests queued during one registration, and
 * the singBoxModule calls that hand out the same id. NAME_ASCENDING ordering runs
 * queuedRequestsDuringOneRegistrationAreEachAnsweredOnce first, so it meets the process's single
 * registration. snapshotReachesEveryDeviceIdCall then works with the id that already exists.
 */
package com.example.athree_singBox.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_singBox.HostTest;
import com.example.athree_singBox.singBoxModule;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;

/** The first test meets the one registration of this process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceIdTest extends HostTest {

    @Test
    public void queuedRequestsDuringOneRegistrationAreEachAnsweredOnce() throws Exception {
        // Two requests, one with the application and one with the activity, are both made before
        // any answer, and neither callback runs synchronously.
        List<JSONObject> first = new ArrayList<>();
        List<JSONObject> second = new ArrayList<>();
        DeviceIdHelper.requestDeviceId(host.app, (json, error) -> first.add(json));
        DeviceIdHelper.requestDeviceId(host.activity, (json, error) -> second.add(json));
        assertTrue(first.isEmpty() && second.isEmpty());
        // After both answers arrive, a further pump shows that no callback is called a second
        // time. The answer carries a client id even though OAID registration reports an error.
        await(() -> !first.isEmpty() && !second.isEmpty());
        host.pump(200);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        assertFalse(first.get(0).getString("clientId").isEmpty());
        assertTrue(first.get(0).getString("oaidRegisterError").contains("OAID"));
    }

    @Test
    public void snapshotReachesEveryDeviceIdCall() throws Exception {
        // getDeviceId answers exactly once by callback, and its clientId must equal what
        // getDeviceIdSync returns.
        host.call("singBoxModule", "getDeviceId");
        await(() -> host.out.stream().anyMatch(l -> l.startsWith("  callback getDeviceId")));
        host.pump(100);
        List<String> answers = new ArrayList<>();
        host.out.stream().filter(l -> l.startsWith("  callback getDeviceId ")).forEach(answers::add);
        assertEquals(1, answers.size());
        JSONObject snapshot = JSON.parseObject(answers.get(0).substring(answers.get(0).indexOf('{')));
        String clientId = snapshot.getString("clientId");
        assertFalse(clientId.isEmpty());
        assertEquals(clientId, host.call("singBoxModule", "getDeviceIdSync"));
        JSONObject info = JSON.parseObject((String) host.call("singBoxModule", "getDeviceInfoJson"));
        // The digests are lowercase hex, 32 characters for MD5 and 40 for SHA-1.
        assertTrue(info.getString("clientIdMd5").matches("[0-9a-f]{32}"));
        assertTrue(info.getString("clientIdSha1").matches("[0-9a-f]{40}"));
        // Through host.call the full sync answer has no error. The direct call from the test
        // thread returns the main-thread error text instead of waiting.
        JSONObject full = (JSONObject) host.call("singBoxModule", "getDeviceIdSyncFull");
        assertEquals(clientId, full.getString("clientId"));
        assertNull(full.getString("error"));
        JSONObject onMain = ((singBoxModule) host.modules.get("singBoxModule")).getDeviceIdSyncFull();
        assertTrue(onMain.getString("error").startsWith("getDeviceIdSyncFull 不能从主线程同步等待"));
    }
}
