/*
 * Bridges uni-app JavaScript calls to an Android VPN built on the libbox library. Exposed methods
 * start and stop the tunnel through Singleton, report status, logs and version, check and open
 * system settings for notifications, battery optimisation and location permissions, read device
 * identifiers, time TCP connects to outbound servers listed in a JSON config, switch the app icon
 * and keep a statistics endpoint in shared preferences. Most methods first copy the SDK instance's
 * context into the static Mainactivity or mContext, and the callback overrides depend on that,
 * because they have no context of their own. Permission prompts for codes 111 and 222 come back
 * through onRequestPermissionsResult to the callbacks stored when they were asked for. A VPN
 * consent result with code 822 arrives in onActivityResult and either starts the service or
 * reports failure through myCallBack, which start() stores.
 */
package com.example.athree_singBox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_singBox.deviceid.DeviceIdHelper;
import com.github.gzuliyujiang.oaid.DeviceID;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.solsatec.libbox.Libbox;
import io.solsatec.sfa.bg.ServiceNotification;
import io.solsatec.sfa.bg.VPNService;
import io.solsatec.sfa.utils.AppIconSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class singBoxModule extends UniModule {

    /**
     * Overwritten by nearly every JS method with the current SDK context cast to Activity, so a
     * context that is not an Activity throws ClassCastException there. onActivityResult and
     * onRequestPermissionsResult use whatever value was stored last.
     */
    public static Activity Mainactivity;
    public static Context mContext;

    /**
     * Stored by start() and used by onActivityResult with invokeAndKeepAlive, so the same JS
     * callback can receive several events. Being volatile, a write from one thread is seen by
     * readers on other threads.
     */
    public static volatile UniJSCallback myCallBack;
    /**
     * Holds the callback of the last LocationPermission call until the result for code 111
     * arrives. A second request before then replaces the first callback, so only the newest caller
     * hears back.
     */
    private UniJSCallback locationCallback;
    /**
     * Holds the callback of the last BGLocationPermission call until the result for code 222
     * arrives. A newer request replaces it in the same way.
     */
    private UniJSCallback backgroundLocationCallback;
    private final int NFC_SETTINGS_REQUESTCODE = 100;
    private static final String TAG = "SolsaTecSingBox";

    /**
     * Shared-preferences file and key read and written only by setStatEndpoint and
     * getStatEndpoint.
     */
    private static final String PREF_STAT = "stat_settings";

    private static final String KEY_ENDPOINT = "stat_endpoint";

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    public void destroy() {

    }

    /**
     * Resolves the label through its resource id. A null context returns null, and so does any
     * Throwable: a label given as a plain string has labelRes 0, getString(0) throws, and the
     * catch turns that into null.
     */
    public String getAppName(Context context) {
        if (context == null)
            return null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Copies an asset into the app's external files directory only when no file of that name
     * exists yet. An existing copy is never replaced, even if the bundled asset has changed. A
     * null external directory writes nothing but still closes the input stream in finally.
     */
    public static void copyAssetToExternalFilesDir(Context context, String assetFileName) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File outFile = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(assetFileName);

            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                outFile = new File(externalFilesDir, assetFileName);

                // Returning here still runs the finally block, so the opened asset stream is
                // closed.
                if (outFile.exists()) {

                    return;
                }

                fileOutputStream = new FileOutputStream(outFile);

                // Streams the asset in 1 KB chunks. For example, a 2500-byte asset takes reads of
                // 1024, 1024 and 452 bytes, and the next read returns -1.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
                fileOutputStream.flush();
                System.out.println("文件已成功复制到: " + outFile.getAbsolutePath());
            } else {
                System.out.println("无法获取外部文件目录");
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("复制文件失败: " + e.getMessage());
            // A partly written copy is removed so that the next call copies the asset again.
            if (fileOutputStream != null) {
                outFile.delete();
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static boolean inited = false;

    @UniJSMethod(uiThread = true)
    public void start(String config, UniJSCallback callBack) {
        // The SDK context must be an Activity here. The cast result is reused as the Activity for
        // the file paths, the asset copies and the VPN start.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Mainactivity = activity;
        File filesDir = activity.getFilesDir();
        File boxLogFile = new File(filesDir, "box.log");
        // Deleting the previous log means getLogs afterwards shows only output from this run.
        if (boxLogFile.exists()) {
            boxLogFile.delete();
        }
        // Both database assets are in place before startVpn is called, and only the first start
        // ever copies them.
        copyAssetToExternalFilesDir(Mainactivity, "geoip.db");
        copyAssetToExternalFilesDir(Mainactivity, "geosite.db");
        // The callback is stored before startVpn, so any event raised while starting, such as a
        // refused consent in onActivityResult, already has a target.
        myCallBack = callBack;
        Singleton.INSTANCE.startVpn(config, Mainactivity);
    }

    @UniJSMethod(uiThread = false)
    public String getStatus() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        return Singleton.INSTANCE.status(Mainactivity);
    }

    /**
     * Returns JSON with "log" and "config" strings. A missing file gives an empty string. If a
     * read throws, the keys are not yet set and the result holds only "error".
     */
    @UniJSMethod(uiThread = false)
    public String getLogs() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        JSONObject result = new JSONObject();
        try {
            File logFile = new File(Mainactivity.getFilesDir(), "box.log");
            File configFile = new File(Mainactivity.getFilesDir(), "config.json");
            String logContent = "";
            String configContent = "";
            if (logFile.exists()) {
                logContent = readFileToString(logFile);
                Log.i(TAG, "box.log content:\n" + logContent);
            } else {
                Log.w(TAG, "box.log not found: " + logFile.getAbsolutePath());
            }
            if (configFile.exists()) {
                configContent = readFileToString(configFile);
            }
            result.put("log", logContent);
            result.put("config", configContent);
        } catch (Exception e) {
            result.put("error", e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * Sizes a buffer to the file's current length, fills it with a single read and decodes it as
     * UTF-8.
     */
    private String readFileToString(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        fis.read(buffer);
        fis.close();
        return new String(buffer, "UTF-8");
    }

    @UniJSMethod(uiThread = false)
    public String getVersion() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        return Libbox.version();
    }

    /**
     * Asks DeviceIdHelper asynchronously and answers the callback once, with invoke rather than
     * invokeAndKeepAlive. A failure gives {"error": message}, a null result gives an empty object,
     * and a null callback just drops the answer.
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceId(UniJSCallback callback) {
        Context ctx = mUniSDKInstance.getContext();
        if (ctx == null) {
            JSONObject err = new JSONObject();
            err.put("error", "context is null");
            if (callback != null) {
                callback.invoke(err);
            }
            return;
        }
        if (ctx instanceof Activity) {
            Mainactivity = (Activity) ctx;
        }
        DeviceIdHelper.requestDeviceId(ctx, (jsonArr, throwable) -> {
            if (throwable != null) {
                JSONObject err = new JSONObject();
                err.put("error", throwable.getMessage());
                if (callback != null) {
                    callback.invoke(err);
                }
                return;
            }
            if (callback != null) {
                if (jsonArr == null) {
                    callback.invoke(new JSONObject());
                } else {
                    callback.invoke(jsonArr);
                }
            }
        });
    }

    /**
     * Returns the client id from the DeviceID library, turning null into an empty string so JS
     * always receives a string.
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceIdSync() {
        String id = DeviceID.getClientId();
        return id == null ? "" : id;
    }

    /**
     * Returns "{}" when there is no context; otherwise it serialises DeviceIdHelper's snapshot.
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceInfoJson() {
        Context ctx = mUniSDKInstance.getContext();
        if (ctx == null) {
            return "{}";
        }
        return DeviceIdHelper.buildSnapshotJson(ctx).toJSONString();
    }

    /**
     * A blocking form of getDeviceId that waits up to 20 seconds for the same asynchronous
     * request. It refuses to run on the main looper, because waiting there would freeze the UI for
     * that long. Each failure path returns an object with one "error" key.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getDeviceIdSyncFull() {
        Context ctx = mUniSDKInstance.getContext();
        if (ctx == null) {
            JSONObject err = new JSONObject();
            err.put("error", "context is null");
            return err;
        }
        if (ctx instanceof Activity) {
            Mainactivity = (Activity) ctx;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            JSONObject err = new JSONObject();
            err.put("error",
                    "getDeviceIdSyncFull 不能从主线程同步等待，请使用 getDeviceId(callback)，或在前端用 async/await + Promise");
            return err;
        }
        // The latch and the two atomic references carry the callback's outcome from whatever
        // thread delivers it to the waiting thread.
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<JSONObject> out = new AtomicReference<>();
        final AtomicReference<Throwable> errOut = new AtomicReference<>();
        DeviceIdHelper.requestDeviceId(ctx, (jsonArr, throwable) -> {
            out.set(jsonArr);
            errOut.set(throwable);
            latch.countDown();
        });
        try {
            // After a timeout the method returns at once. A callback that arrives later only
            // writes into references nobody reads any more.
            if (!latch.await(20, TimeUnit.SECONDS)) {
                JSONObject err = new JSONObject();
                err.put("error", "timeout");
                return err;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            JSONObject err = new JSONObject();
            err.put("error", e.getMessage());
            return err;
        }
        // A reported error takes precedence over any result that was also delivered.
        if (errOut.get() != null) {
            JSONObject err = new JSONObject();
            err.put("error", errOut.get().getMessage());
            return err;
        }
        return out.get() != null ? out.get() : new JSONObject();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Singleton.INSTANCE.stopVpn(Mainactivity);
    }

    @UniJSMethod(uiThread = true)
    public void AutoStartSetting() {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Util.startToAutoStartSetting(Mainactivity);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject isNotificationsEnabled() {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        boolean isNotificationsEnabled = NotificationManagerCompat.from(Mainactivity).areNotificationsEnabled();
        JSONObject data = new JSONObject();
        data.put("isNotificationsEnabled", isNotificationsEnabled);
        return data;
    }

    /**
     * Chooses the settings intent by API level. From 26 (O) it opens app notification settings
     * with the standard package extra. From 21 to 25 it uses the "app_package" and "app_uid"
     * extras. Anything older falls back to the app details page.
     */
    @UniJSMethod(uiThread = true)
    public void NotificationsEnabled(UniJSCallback callback) {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", Mainactivity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", Mainactivity.getPackageName());
            intent.putExtra("app_uid", Mainactivity.getApplicationInfo().uid);
        } else {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", Mainactivity.getPackageName(), null));
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run regardless of how the stored activity's
        // task is set up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Mainactivity.startActivity(intent);
    }

    /**
     * Reports false below API 23 (M) or when no PowerManager is returned, because the system query
     * exists only from M on.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isIgnoreBattery() {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        boolean isIgnoreBattery = false;// 默认为没有忽略电池优化
        PowerManager powerManager = (PowerManager) Mainactivity.getSystemService(Context.POWER_SERVICE);
        if (null != powerManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoreBattery = powerManager.isIgnoringBatteryOptimizations(Mainactivity.getPackageName());
        }
        JSONObject data = new JSONObject();
        data.put("isIgnoreBattery", isIgnoreBattery);
        return data;
    }

    /**
     * Opens the system dialog that asks to exempt this package from battery optimisation. Any
     * exception from startActivity, for example when no activity handles the intent, is printed
     * and swallowed.
     */
    @UniJSMethod(uiThread = true)
    public void ignoreBattery(UniJSCallback callback) {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
            Mainactivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, against the application context.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isLocationPermission() {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        int permission = ActivityCompat.checkSelfPermission(Mainactivity.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isLocationPermission = permission == PackageManager.PERMISSION_GRANTED;
        JSONObject data = new JSONObject();
        data.put("isLocationPermission", isLocationPermission);
        return data;
    }

    /**
     * Uses request code 111, which onRequestPermissionsResult routes to locationCallback. Below
     * API 23 no request is made, so the stored callback is never called.
     */
    @UniJSMethod(uiThread = true)
    public void LocationPermission(UniJSCallback callback) {
        locationCallback = callback;
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, };
            Mainactivity.requestPermissions(permissions, 111);
        }
    }

    /**
     * Checks ACCESS_BACKGROUND_LOCATION, using the same pattern as isLocationPermission.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isBGLocationPermission() {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();

        int permission = ActivityCompat.checkSelfPermission(Mainactivity.getApplicationContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean isLocationPermission = permission == PackageManager.PERMISSION_GRANTED;
        JSONObject data = new JSONObject();
        data.put("isBGLocationPermission", isLocationPermission);
        return data;
    }

    /**
     * Uses request code 222, answered through backgroundLocationCallback. Below API 29 (Q) no
     * request is made and the callback is never called.
     */
    @UniJSMethod(uiThread = true)
    public void BGLocationPermission(UniJSCallback callback) {
        backgroundLocationCallback = callback;
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] permissions = new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION, };
            Mainactivity.requestPermissions(permissions, 222);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoSettings() {
        mContext = mUniSDKInstance.getContext();
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", Mainactivity.getPackageName(), null));
        Mainactivity.startActivity(intent);
    }

    /**
     * Persists the flag in "vpn_settings" so it survives restarts, then pushes it to Singleton so
     * a running notification changes at once.
     */
    @UniJSMethod(uiThread = true)
    public void setShowNetworkSpeed(boolean enabled) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Mainactivity = activity;
        android.content.SharedPreferences prefs = activity.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("show_network_speed", enabled).apply();
        Singleton.INSTANCE.toggleSpeedDisplay(enabled);
    }

    /**
     * Defaults to true when the flag has never been saved, the same default getSpeedDisplayStatus
     * uses.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getShowNetworkSpeed() {
        mContext = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = mContext.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("show_network_speed", true);
        JSONObject data = new JSONObject();
        data.put("showNetworkSpeed", enabled);
        return data;
    }

    /**
     * serviceRunning is true whenever a ServiceNotification instance currently exists.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSpeedDisplayStatus() {
        mContext = mUniSDKInstance.getContext();
        android.content.SharedPreferences prefs = mContext.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("show_network_speed", true);
        ServiceNotification instance = ServiceNotification.Companion.getInstance();
        boolean running = instance != null;
        JSONObject data = new JSONObject();
        data.put("showNetworkSpeed", enabled);
        data.put("serviceRunning", running);
        return data;
    }

    /**
     * Returns true below API 23 or when fine location is already granted. Otherwise it starts a
     * request with code 321 and returns false. Code 321 has no branch in
     * onRequestPermissionsResult, so the caller learns the outcome only by checking again.
     */
    public static boolean isGrantLocationPermission(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean b = act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!b) {
                act.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 321);
                return false;
            }
        }
        return true;

    }

    private static final String[] PERMISSIONS_STORAGE = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Code 823 decides from the first grant entry alone whether to start the service or show a
     * toast. Codes 111 and 222 combine every entry and answer the stored callback once through
     * detailData.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (permsRequestCode == 823) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Singleton.INSTANCE.startService(Mainactivity);
            } else {
                Toast.makeText(Mainactivity, "缺少通知权限", Toast.LENGTH_SHORT).show();
            }
        }
        if (permsRequestCode == 111) {
            // The result is 1 only if every entry is granted. An empty grantResults, as when the
            // prompt is cancelled, counts as not granted.
            int result = grantResults.length > 0 ? 1 : 0;
            // For example, grantResults {0, -1} (granted, denied) gives 1 & 1 = 1 and then 1 & 0 =
            // 0, so the callback receives false.
            for (int r : grantResults) {
                result = result & (r == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
            if (permsRequestCode == 111) {
                if (result == 1) {
                    JSONObject data = new JSONObject();
                    data.put("isLocationPermission", true);
                    detailData(locationCallback, false, data);
                } else {
                    JSONObject data = new JSONObject();
                    data.put("isLocationPermission", false);
                    detailData(locationCallback, false, data);
                }
            }
        } else if (permsRequestCode == 222) {
            // Same all-granted rule as for code 111, applied to the background location request.
            int result = grantResults.length > 0 ? 1 : 0;
            for (int r : grantResults) {
                result = result & (r == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
            if (permsRequestCode == 222) {
                if (result == 1) {
                    JSONObject data = new JSONObject();
                    data.put("isBGLocationPermission", true);
                    detailData(backgroundLocationCallback, false, data);
                } else {
                    JSONObject data = new JSONObject();
                    data.put("isBGLocationPermission", false);
                    detailData(backgroundLocationCallback, false, data);
                }
            }
        }
    }

    /**
     * Handles the VPN consent result for request code 822.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 822) {
            if (resultCode == Activity.RESULT_OK) {
                // The skip flag is set before startService, so that call already sees it.
                Singleton.INSTANCE.setSkipNextPrepare(true);
                Singleton.INSTANCE.startService(Mainactivity);
            } else {
                // On refusal the user sees the message from buildVpnBlockedError, VPN settings are
                // opened if possible (a failure there is ignored), and JS gets a
                // "connect"/"Stopped" event carrying error "vpn_permission_denied".
                String msg = SingletonKt.buildVpnBlockedError(Mainactivity);
                Toast.makeText(Mainactivity, msg, Toast.LENGTH_LONG).show();
                try {
                    Intent vpnSettingsIntent = new Intent(android.provider.Settings.ACTION_VPN_SETTINGS);
                    vpnSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Mainactivity.startActivity(vpnSettingsIntent);
                } catch (Exception e) {
                }
                if (myCallBack != null) {
                    JSONObject result = new JSONObject();
                    result.put("type", "connect");
                    result.put("msg", "Stopped");
                    result.put("error", "vpn_permission_denied");
                    result.put("errorMsg", msg);
                    // Keep-alive so that myCallBack can still deliver later connection events
                    // after this one.
                    myCallBack.invokeAndKeepAlive(result);
                }
            }
        }
    }

    /**
     * Chooses between a single-use and a keep-alive JS callback. Every call in this class passes
     * false, so each permission callback fires at most once.
     */
    public void detailData(UniJSCallback jsCallback, boolean keepAlive, JSONObject data) {
        if (keepAlive) {
            jsCallback.invokeAndKeepAlive(data);
        } else {
            jsCallback.invoke(data);
        }
    }

    /**
     * Returns 1 when the current time is strictly later than endTime, or when endTime does not
     * parse as "yyyy-MM-dd HH:mm:ss". It returns 0 otherwise, including an exact match. For
     * example, an end time one second in the past gives l1 - l2 of about 1000, so the result is 1.
     * Parsing uses the device's default time zone.
     */
    private int TimeCompare(String endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int re = 0;
        try {
            Date now = new Date(System.currentTimeMillis());
            Date arg = sdf.parse(endTime);
            long l1 = now.getTime();
            long l2 = arg.getTime();
            if (l1 - l2 > 0) {
                re = 1;
            }
        } catch (ParseException e) {
            re = 1;
            e.printStackTrace();
        }
        return re;
    }

    @UniJSMethod(uiThread = false)
    public void urlTest(String groupTag) {
        Log.i(TAG, "urlTest(JS) groupTag=" + groupTag);
        Singleton.INSTANCE.urlTest(groupTag);
    }

    /**
     * Delegates the probe to Singleton. Any exception becomes {"tcpDelay": -1, "error": message}
     * instead of reaching JS.
     */
    @UniJSMethod(uiThread = false)
    public String speedTestTCP(String outboundTag) {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Log.i(TAG, "speedTestTCP(JS) outboundTag=" + outboundTag);
        JSONObject result = new JSONObject();
        try {
            int tcpDelay = Singleton.INSTANCE.speedTestTCP(outboundTag);
            result.put("tcpDelay", tcpDelay);
            Log.i(TAG, "speedTestTCP result tcpDelay=" + tcpDelay);
        } catch (Exception e) {
            result.put("tcpDelay", -1);
            result.put("error", e.getMessage());
            Log.w(TAG, "speedTestTCP error: " + e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * Times a plain TCP connect to the first outbound whose "tag" equals outboundTag, using its
     * "server" and "server_port". A null outboundTag throws inside the loop and is reported
     * through the catch as an error.
     */
    @UniJSMethod(uiThread = false)
    public String speedTestTCPIsolated(String configJson, String outboundTag) {
        Mainactivity = (Activity) mUniSDKInstance.getContext();
        Log.i(TAG, "speedTestTCPIsolated(Java) outboundTag=" + outboundTag);
        JSONObject result = new JSONObject();
        try {
            JSONObject config = JSON.parseObject(configJson);
            JSONArray outbounds = config.getJSONArray("outbounds");
            String server = null;
            int serverPort = 0;
            if (outbounds != null) {
                for (int i = 0; i < outbounds.size(); i++) {
                    JSONObject ob = outbounds.getJSONObject(i);
                    String tag = ob.getString("tag");
                    if (outboundTag.equals(tag)) {
                        server = ob.getString("server");
                        // getIntValue yields 0 when "server_port" is absent, and the <= 0 check
                        // below then rejects it as invalid.
                        serverPort = ob.getIntValue("server_port");
                        break;
                    }
                }
            }
            if (server == null || server.isEmpty() || serverPort <= 0) {
                result.put("tcpDelay", -1);
                result.put("error", "outbound not found or invalid server/port");
            } else {
                int delay = tcpPing(server, serverPort);
                result.put("tcpDelay", delay);
                if (delay < 0) {
                    result.put("error", "connect failed");
                }
            }
            Log.i(TAG, "speedTestTCPIsolated result: " + result.toJSONString());
        } catch (Exception e) {
            result.put("tcpDelay", -1);
            result.put("error", e.getMessage());
            Log.w(TAG, "speedTestTCPIsolated error: " + e.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * At most 8 probes run at once in a batch, and each connect gives up after 2000 ms.
     */
    private static final int TCP_TEST_CONCURRENCY = 8;
    private static final int TCP_CONNECT_TIMEOUT = 2000;
    /**
     * speedTesting allows only one batch at a time. lastSpeedTestResult keeps the last finished
     * batch's JSON for the cached return paths.
     */
    private final AtomicBoolean speedTesting = new AtomicBoolean(false);
    private volatile String lastSpeedTestResult = null;
    private static final int LOCATION_INTERVAL = 10000;

    // While a test is running or a cached result exists, the cached result is returned at once.
    @UniJSMethod(uiThread = false)
    public String speedTestTCPIsolatedBatch(String configJson, String outboundTagsJson) {
        // A busy flag means another batch is running, so the cache, or an empty results list if
        // none exists, is returned without waiting.
        if (!speedTesting.compareAndSet(false, true)) {
            Log.i(TAG, "speedTestTCPIsolatedBatch 正在测速，返回缓存");
            return lastSpeedTestResult != null ? lastSpeedTestResult : "{\"results\":[]}";
        }
        if (lastSpeedTestResult != null) {
            Log.i(TAG, "speedTestTCPIsolatedBatch 有缓存，后台刷新");
            String cached = lastSpeedTestResult;
            // The background refresh clears the flag only once it finishes, so calls made until
            // then keep getting the old cache.
            new Thread(() -> {
                doSpeedTest(configJson, outboundTagsJson);
                speedTesting.set(false);
            }).start();
            return cached;
        }
        // The first call blocks for the whole batch, which is bounded by the 5-second wait inside
        // doSpeedTest, and returns the fresh JSON.
        Log.i(TAG, "speedTestTCPIsolatedBatch 首次调用，同步等待");
        doSpeedTest(configJson, outboundTagsJson);
        speedTesting.set(false);
        return lastSpeedTestResult;
    }

    /**
     * Probes the requested tags in parallel and stores {"results": [...]} in lastSpeedTestResult,
     * with rows in the same order as the tag array. A parse failure stores an "error" key beside
     * an empty results array.
     */
    private void doSpeedTest(String configJson, String outboundTagsJson) {
        Log.i(TAG, "doSpeedTest start tagsJsonLen=" + (outboundTagsJson != null ? outboundTagsJson.length() : 0));
        JSONObject result = new JSONObject();
        JSONArray results = new JSONArray();
        try {
            JSONObject config = JSON.parseObject(configJson);
            JSONArray outbounds = config.getJSONArray("outbounds");
            JSONArray tags = JSON.parseArray(outboundTagsJson);
            Map<String, JSONObject> byTag = new HashMap<>();
            if (outbounds != null) {
                for (int i = 0; i < outbounds.size(); i++) {
                    JSONObject ob = outbounds.getJSONObject(i);
                    String tag = ob.getString("tag");
                    // A later outbound with the same tag overwrites an earlier one, whereas
                    // speedTestTCPIsolated keeps the first match.
                    if (tag != null)
                        byTag.put(tag, ob);
                }
            }
            // A missing tag array counts as zero tags: the latch starts at 0, the wait returns at
            // once and results stays empty.
            int size = tags != null ? tags.size() : 0;
            JSONObject[] slots = new JSONObject[size];
            CountDownLatch latch = new CountDownLatch(size);
            // For example, 20 tags get 8 threads and 3 tags get 3; zero tags still get one thread
            // because of max(1, size).
            ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(TCP_TEST_CONCURRENCY, Math.max(1, size)));
            for (int i = 0; i < size; i++) {
                final int idx = i;
                final String tag = tags.getString(i);
                pool.execute(() -> {
                    JSONObject row = new JSONObject();
                    row.put("tag", tag);
                    try {
                        JSONObject ob = byTag.get(tag);
                        if (ob == null) {
                            row.put("tcpDelay", -1);
                            row.put("error", "outbound not found");
                        } else {
                            String server = ob.getString("server");
                            int serverPort = ob.getIntValue("server_port");
                            if (server == null || server.isEmpty() || serverPort <= 0) {
                                row.put("tcpDelay", -1);
                                row.put("error", "invalid server/port");
                            } else {
                                int delay = tcpPing(server, serverPort);
                                row.put("tcpDelay", delay);
                                if (delay < 0)
                                    row.put("error", "connect failed");
                            }
                        }
                    } catch (Exception e) {
                        row.put("tcpDelay", -1);
                        row.put("error", e.getMessage());
                    }
                    // Each task writes only its own index, so no row can overwrite another and the
                    // order follows the tag array.
                    slots[idx] = row;
                    latch.countDown();
                });
            }
            // The whole batch gets 5 seconds. For example, 20 unreachable servers on 8 threads run
            // in rounds of 8, 8 and 4 at up to 2000 ms each. The third round starts near 4000 ms
            // and is still connecting at the deadline, so those rows come back as empty objects.
            latch.await(5, TimeUnit.SECONDS);
            pool.shutdownNow();
            for (int i = 0; i < size; i++) {
                results.add(slots[i] != null ? slots[i] : new JSONObject());
            }
            Log.i(TAG, "doSpeedTest done count=" + results.size());
        } catch (Exception e) {
            result.put("error", e.getMessage());
            Log.w(TAG, "doSpeedTest error: " + e.getMessage());
        }
        result.put("results", results);
        // The sync path, the background refresh and the busy path all read this field.
        lastSpeedTestResult = result.toJSONString();
        speedTesting.set(false);
    }

    /**
     * Returns the connect time in milliseconds, or -1 for any failure, including the 2000 ms
     * timeout. The socket is passed to VPNService.protectSocket first and is always closed
     * afterwards.
     */
    private int tcpPing(String server, int port) {
        Socket socket = new Socket();
        try {
            VPNService.protectSocket(socket);
            long startTime = System.currentTimeMillis();
            // The InetSocketAddress is built after startTime is taken, so hostname resolution
            // counts toward the measured delay.
            socket.connect(new InetSocketAddress(server, port), TCP_CONNECT_TIMEOUT);
            return (int) (System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            Log.d(TAG, "tcpPing " + server + ":" + port + " failed: " + e.getMessage());
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void selectOutbound(String groupTag, String outboundTag) {
        Log.i(TAG, "selectOutbound(JS) groupTag=" + groupTag + " outboundTag=" + outboundTag);
        Singleton.INSTANCE.selectOutbound(groupTag, outboundTag);
    }

    /**
     * Always answers with {"success", "message"}. An exception, such as a missing context, becomes
     * success false instead of escaping.
     */
    @UniJSMethod(uiThread = true)
    public void switchAppIcon(int index, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            boolean success = AppIconSwitcher.INSTANCE.switchIcon(context.getApplicationContext(), index);
            result.put("success", success);
            result.put("message", success ? "图标切换成功，桌面图标将在几秒后更新" : "图标切换失败");
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "图标切换异常：" + e.getMessage());
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Reports the current icon plus a fixed list of 9 entries whose "index" runs from 1 to 9. For
     * example, index 1 pairs with names[0]. On any exception currentIcon falls back to 1 and
     * "error" is set.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAppIconInfo() {
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            int currentIndex = AppIconSwitcher.INSTANCE.getCurrentIcon(context.getApplicationContext());
            result.put("currentIcon", currentIndex);

            JSONArray iconList = new JSONArray();
            String[] names = { "默认", "文件", "保险箱", "到家邮件", "爱好收藏", "阅读", "旗帜", "指令", "位置" };
            for (int i = 0; i < 9; i++) {
                JSONObject icon = new JSONObject();
                icon.put("index", i + 1);
                icon.put("name", names[i]);
                iconList.add(icon);
            }
            result.put("iconList", iconList);
        } catch (Exception e) {
            result.put("currentIcon", 1);
            result.put("error", e.getMessage());
        }
        return result;
    }

    /**
     * Stores the endpoint exactly as given, with an asynchronous apply. A null endpoint removes
     * the key, so getStatEndpoint then returns an empty string.
     */
    @UniJSMethod(uiThread = true)
    public void setStatEndpoint(String endpoint, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        context.getSharedPreferences(PREF_STAT, Context.MODE_PRIVATE).edit().putString(KEY_ENDPOINT, endpoint).apply();
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("endpoint", endpoint);
        if (callback != null) {
            callback.invoke(res);
        }
    }

    /**
     * Returns an empty string when no endpoint has been saved.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getStatEndpoint() {
        Context ctx = mUniSDKInstance.getContext();
        String url = ctx.getSharedPreferences(PREF_STAT, Context.MODE_PRIVATE).getString(KEY_ENDPOINT, "");
        JSONObject res = new JSONObject();
        res.put("endpoint", url);
        return res;
    }
}
