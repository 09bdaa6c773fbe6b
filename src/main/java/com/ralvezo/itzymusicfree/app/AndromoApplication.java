package com.ralvezo.itzymusicfree.app;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class. It keeps the application context so that code without a context
 * of its own (such as NetworkUtils) can reach the system services.
 */
public class AndromoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field; the application context lives as long as the process and is tied
        // to no activity.
        appContext = getApplicationContext();
    }

    /** Returns the application context, or null before the application has been created. */
    public static Context getAppContext() {
        return appContext;
    }
}
