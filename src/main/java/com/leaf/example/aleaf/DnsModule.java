/*
 * Exposes a uni-app module method that resolves a DNS record on a background thread, and keeps
 * helpers that read received-traffic counters through TrafficStats. getHostBaseUrl hands its
 * options and the module's SDK instance to DnsThread, which reports the answer as a global event.
 */
package com.leaf.example.aleaf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.TrafficStats;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.UnknownHostException;

import org.xbill.DNS.TextParseException;

public class DnsModule extends UniModule {
    private static final String TAG = "####cmdToolWXModule";

    private enum State {
        STARTING, STARTED, STOPPING, STOPPED
    }

    private State state;
    public static JSCallback CB123;
    public Context mContext;
    public Activity Mainactivity;

    private String config;
    private long lastBytesI = 0;
    private long lastBytesO = 0;
    private BroadcastReceiver broadcastReceiver;

    public final BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    /**
     * Returns 0 when per-uid receive statistics are unsupported; otherwise returns the device-wide
     * received byte total in whole KiB, so 5000 bytes gives 4.
     */
    private long getTotalRxBytesI() {
        return TrafficStats.getUidRxBytes(Mainactivity.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);
    }

    private long getTotalRxBytesO() {
        return TrafficStats.getUidRxBytes(Mainactivity.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);
    }

    /**
     * Runs off the UI thread and returns at once; the lookup result reaches script code through
     * the "dns" global event fired by DnsThread, not through this method.
     */
    @JSMethod(uiThread = false)
    public void getHostBaseUrl(JSONObject options, UniJSCallback callback) throws TextParseException, UnknownHostException {
        Thread thread = new DnsThread(options, mUniSDKInstance);
        thread.start();

    }

}
