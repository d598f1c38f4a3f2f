/*
 * Static network queries that reach the system ConnectivityManager through the shared context
 * field.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/** Asks the ConnectivityManager of the context AudioCacheService sets in its onCreate. */
final class NetworkChecker {
    /**
     * Must be set before any call; while it is null, manager() throws NullPointerException.
     */
    static Context context;

    private NetworkChecker() { }

    static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // An active network is not enough: it must also be connected.
        return info != null && info.isConnected();
    }

    /** Downloads start by themselves only on an unmetered network. */
    static boolean canAutoDownload() {
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager());
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
