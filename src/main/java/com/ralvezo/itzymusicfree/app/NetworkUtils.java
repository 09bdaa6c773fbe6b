package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the system's ConnectivityManager, reached through the application context
 * that AndromoApplication keeps.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network; both checks below treat that as not
        // connected.
        return manager.getActiveNetworkInfo();
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is connected over Wi-Fi, Bluetooth or Ethernet, where
     * downloads do not use mobile data.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        int type = info.getType();
        // Any other type, mobile data included, counts as not Wi-Fi.
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_BLUETOOTH
                || type == ConnectivityManager.TYPE_ETHERNET;
    }
}
