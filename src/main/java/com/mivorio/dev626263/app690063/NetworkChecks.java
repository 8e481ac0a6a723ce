/*
 * Reports whether there is a connected active network, through the ConnectivityManager reached via
 * MivorioApplication's stored Context. It gives false when there is no active network at all.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is on a network now.
 */
public final class NetworkChecks {
    private NetworkChecks() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
