package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from ConnectivityManager, and whether downloads can be stored.
 * It needs the application context, which AudioCacheService hands in when it is created; before
 * that it reports no network.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    public static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the app's files folder, where AudioCacheService keeps its downloads, can be written. */
    public static boolean isStorageAvailable() {
        return context != null && context.getFilesDir().canWrite();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null)
            return null;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
