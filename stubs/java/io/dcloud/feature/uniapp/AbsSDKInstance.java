package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's page instance: the page's context, and the global events
 * that the host delivers to the page.
 */
public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The host overrides this to hand the event to the page. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}
