package io.dcloud.common.util;

import android.content.Context;
import android.content.res.Configuration;

/** Stand-in for the uni-app runtime: whether the app shows in dark mode. */
public class AppRuntime {
    public static boolean getAppDarkMode(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
