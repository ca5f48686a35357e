package com.mivorio.dev396765.app379971;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the app's screens and services ask about it.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    /** Gives the state the application context to ask the connectivity service through. */
    static void init(Context appContext) {
        // Keeps the application context, not the calling screen, so the static field holds no
        // finished activity.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init() the device counts as offline.
        if (context == null) return null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        // Only Wi-Fi counts; any other connected type gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
