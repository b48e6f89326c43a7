/*
 * Sends the user to a screen where the app can be allowed to start on its own. The maker's own
 * screen is used when the device's maker is listed and that screen resolves; otherwise the
 * system's details page for this app opens.
 */
package com.example.athree_singBox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public class Util {

    /** Maker (as in Build.MANUFACTURER), package and activity of each known auto-start screen. */
    private static final String[][] AUTO_START_SCREENS = {
            { "xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
            { "huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
            { "honor", "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
            { "oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
            { "vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
            { "meizu", "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity" },
            { "samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity" },
    };

    /**
     * Opens the maker's auto-start management screen when one resolves on this device, else the
     * app's details settings page.
     */
    public static void startToAutoStartSetting(Activity activity) {
        // Locale.ROOT keeps the lowercase form independent of the device language.
        String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String[] screen : AUTO_START_SCREENS) {
            if (maker.equals(screen[0])) {
                Intent intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null result means that activity is absent on this device, so the loop falls
                // through to the details page instead of failing in startActivity.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return;
                }
            }
        }
        // The "package:" URI selects this app's page; NEW_TASK lets it open as its own task.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
