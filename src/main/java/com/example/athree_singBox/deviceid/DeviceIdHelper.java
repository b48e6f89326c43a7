/*
 * Gathers device identifiers from the OAID library into a JSON snapshot and delivers it to callers
 * asynchronously. requestDeviceId queues callbacks under LOCK and starts DeviceIdentifier.register
 * only when no registration is already in flight. When registration completes, notifyAfterRegister
 * builds the snapshot, works out the error, marks the helper registered and empties the queue.
 * Once registered, later requests skip the queue and get a fresh snapshot. Callbacks that go
 * through runOnMain run on the main thread.
 */
package com.example.athree_singBox.deviceid;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IRegisterCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 与 {@link com.github.gzuliyujiang.oaid.DeviceIdentifier} 协同：注册仅调用一次，结果缓存复用。
 * 通过 {@link #requestDeviceId} 异步获取快照 JSON。
 */
public final class DeviceIdHelper {

    private DeviceIdHelper() {
    }

    public interface ResultCallback {
        void onDone(JSONObject json, Throwable error);
    }

    /**
     * Guards PENDING and both flags, which are always changed together inside this lock.
     */
    private static final Object LOCK = new Object();
    private static final List<ResultCallback> PENDING = new ArrayList<>();
    private static volatile boolean registered;
    private static volatile boolean registering;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs r inline when already on the main looper and posts it otherwise, so on the main thread
     * a callback can fire before requestDeviceId returns.
     */
    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /**
     * 请求设备标识快照；可重复调用，注册回调只会发生一次。
     *
     * @param context 任意 Context（内部取 applicationContext）
     * @param callback 结果回调，may be {@code null}
     */
    public static void requestDeviceId(Context context, ResultCallback callback) {
        // Argument failures are reported synchronously on the caller's thread, not through
        // runOnMain.
        if (context == null) {
            if (callback != null) {
                callback.onDone(null, new IllegalArgumentException("context is null"));
            }
            return;
        }
        final Context appCtx = context.getApplicationContext();
        if (!(appCtx instanceof Application)) {
            if (callback != null) {
                callback.onDone(null, new IllegalStateException("application context is not Application"));
            }
            return;
        }
        final Application application = (Application) appCtx;

        synchronized (LOCK) {
            // Fast path: after registration has completed, each call builds a new snapshot rather
            // than reusing the first one.
            if (registered) {
                runOnMain(() -> {
                    if (callback != null) {
                        callback.onDone(buildSnapshotJson(appCtx), null);
                    }
                });
                return;
            }
            // A null callback is not queued, but the call can still start registration.
            if (callback != null) {
                PENDING.add(callback);
            }
            // A caller that arrives while registration is running only enqueues itself, and the
            // pending registration will notify it.
            if (registering) {
                return;
            }
            registering = true;
        }

        // Registration is started on the main thread, and onComplete hops back to main before
        // notifying.
        runOnMain(() -> {
            try {
                DeviceIdentifier.register(application, false, new IRegisterCallback() {
                    @Override
                    public void onComplete(String clientId, Exception error) {
                        runOnMain(() -> notifyAfterRegister(appCtx, error));
                    }
                });
            } catch (Throwable t) {
                // If register throws, registering is reset and registered stays false, so a later
                // call can retry.
                List<ResultCallback> toNotify;
                synchronized (LOCK) {
                    registering = false;
                    toNotify = new ArrayList<>(PENDING);
                    PENDING.clear();
                }
                for (ResultCallback cb : toNotify) {
                    if (cb == null) {
                        continue;
                    }
                    runOnMain(() -> cb.onDone(null, t));
                }
            }
        });
    }

    private static void notifyAfterRegister(Context appCtx, Exception error) {
        JSONObject json = buildSnapshotJson(appCtx);
        Exception finalError = error;
        // The register error message stays in the JSON even when a non-empty clientId later clears
        // finalError.
        if (finalError != null && json != null) {
            json.put("oaidRegisterError", finalError.getMessage());
        }
        String cid = DeviceID.getClientId();
        // A non-empty client id counts as success and overrides any register error; an empty id
        // with no error becomes an IllegalStateException.
        if (TextUtils.isEmpty(cid)) {
            if (finalError == null) {
                finalError = new IllegalStateException("clientId empty after register");
            }
        } else {
            finalError = null;
        }
        List<ResultCallback> toNotify;
        synchronized (LOCK) {
            // registered is set even when finalError is non-null, so a failed completion is never
            // retried.
            registered = true;
            registering = false;
            toNotify = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (ResultCallback cb : toNotify) {
            if (cb == null) {
                continue;
            }
            final Exception err = finalError;
            // Every waiting callback receives the same JSONObject instance.
            runOnMain(() -> cb.onDone(json, err));
        }
    }

    /**
     * 构建设备标识快照（在注册完成后调用更完整）。
     */
    public static JSONObject buildSnapshotJson(Context appCtx) {
        // Identifiers that need no context are always read; the context-dependent ones fall back
        // to empty strings when appCtx is null.
        JSONObject json = new JSONObject();
        json.put("clientId", DeviceIdentifier.getClientId());
        json.put("clientIdMd5", DeviceID.getClientIdMD5());
        json.put("clientIdSha1", DeviceID.getClientIdSHA1());
        json.put("oaid", DeviceID.getOAID());
        if (appCtx != null) {
            json.put("oaidAlt", DeviceIdentifier.getOAID(appCtx));
            json.put("androidId", DeviceIdentifier.getAndroidID(appCtx));
            json.put("guid", DeviceIdentifier.getGUID(appCtx));
        } else {
            json.put("oaidAlt", "");
            json.put("androidId", "");
            json.put("guid", "");
        }
        json.put("pseudoId", DeviceIdentifier.getPseudoID());
        json.put("widevineId", DeviceIdentifier.getWidevineID());
        json.put("imei", appCtx != null ? DeviceIdentifier.getIMEI(appCtx) : "");
        return json;
    }
}
