package io.dcloud.common.adapter.util;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Stand-in for the uni-app runtime's resource helper: reads the app's manifest meta-data. */
public class AndroidResources {
    public static String getMetaValue(String name) {
        try {
            Context context = ActivityThread.currentApplication();
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (Exception e) {
            return null;
        }
    }
}
