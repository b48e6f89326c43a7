package io.dcloud.weex;

import android.app.Application;

/** Stand-in for the uni-app runtime's app-start hook, called once with the application. */
public interface AppHookProxy {
    void onCreate(Application application);
}
