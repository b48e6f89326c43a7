/*
 * An application startup hook stores the Application and this hook instance in static fields and
 * hands the context to the Go binding runtime. It then registers a receiver for package-added
 * broadcasts and caches four system services for static access elsewhere.
 */
package com.example.athree_singBox;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import go.Seq;

import io.dcloud.weex.AppHookProxy;
import io.solsatec.sfa.bg.AppChangeReceiver;

public class singBoxProxy implements AppHookProxy {

    @SuppressLint("StaticFieldLeak")
    public static NotificationManager notification;
    @SuppressLint("StaticFieldLeak")
    public static ConnectivityManager connectivity;
    @SuppressLint("StaticFieldLeak")
    public static PowerManager powerManager;
    @SuppressLint("StaticFieldLeak")
    public static WifiManager wifiManager;
    @SuppressLint("StaticFieldLeak")
    public static Application context;

    public static singBoxProxy application;

    /**
     * Throws NullPointerException if called before onCreate has set context.
     */
    public static Context getContext() {
        return context.getApplicationContext();
    }

    @Override
    public void onCreate(Application application) {
        context = application;
        singBoxProxy.application = this;

        Seq.setContext(application);

        // The package data scheme is required because package broadcasts carry a package: URI;
        // without it ACTION_PACKAGE_ADDED would not match.
        application.registerReceiver(new AppChangeReceiver(), new IntentFilter() {
            {
                addAction(Intent.ACTION_PACKAGE_ADDED);
                addDataScheme("package");
            }
        });

        // ContextCompat.getSystemService can return null, so any of these fields may be null.
        notification = ContextCompat.getSystemService(application, NotificationManager.class);
        connectivity = ContextCompat.getSystemService(application, ConnectivityManager.class);
        powerManager = ContextCompat.getSystemService(application, PowerManager.class);
        wifiManager = ContextCompat.getSystemService(application, WifiManager.class);
    }


}
