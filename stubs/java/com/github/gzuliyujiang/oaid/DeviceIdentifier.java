package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Replacement for the OAID library's identifier: register works out the client id once, from the
 * OAID, else the Android ID, else a pseudo id from Build fields, else a GUID kept in the app's
 * preferences. No vendor OAID service exists here.
 */
public final class DeviceIdentifier {
    private static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private DeviceIdentifier() {
    }

    public static void register(Application application, boolean debug, IRegisterCallback callback) {
        new Thread(() -> {
            Exception error = null;
            String id = getOAID(application);
            if (TextUtils.isEmpty(id)) {
                error = new UnsupportedOperationException("OAID unsupported: no vendor OAID service on this device");
                id = getAndroidID(application);
            }
            if (TextUtils.isEmpty(id)) {
                id = getPseudoID();
            }
            if (TextUtils.isEmpty(id)) {
                id = getGUID(application);
            }
            DeviceID.clientId = id;
            if (callback != null) {
                callback.onComplete(id, error);
            }
        }).start();
    }

    public static String getClientId() {
        String id = DeviceID.getClientId();
        return id == null ? "" : id;
    }

    /**
     * Ignores the context and gives the stored oaid, or "" when it is unset, whereas the OAID
     * library asks the device's vendor OAID service.
     */
    public static String getOAID(Context context) {
        return DeviceID.getOAID();
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || "9774d56d682e549c".equals(id) ? "" : id;
    }

    public static String getGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("oaid_guid", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    public static String getPseudoID() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        try {
            return DeviceID.hex("MD5", fields.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWidevineID() {
        try (MediaDrm drm = new MediaDrm(WIDEVINE)) {
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return id == null ? "" : DeviceID.hex(id);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }
}
