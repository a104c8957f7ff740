package com.sellerex.alarm.main;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context so that Broadcast can send without one.
 */
public class MainApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
