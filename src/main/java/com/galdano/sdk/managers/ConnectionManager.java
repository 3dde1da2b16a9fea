/*
 * Keeps a static online flag that a ConnectionReceiver updates while it is registered for
 * connectivity broadcasts. The register and unregister calls pair up through the isRegistered
 * flag.
 */
package com.galdano.sdk.managers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.galdano.sdk.receivers.ConnectionReceiver;
import com.galdano.sdk.utils.Connectivity;

/**
 * Whether the device is online. The receiver keeps isOnline up to date while registered (between
 * onResume and onPause).
 */
public class ConnectionManager {
    public static boolean isOnline = true;
    public static ConnectionReceiver connectionReceiver;
    private static boolean isRegistered = false;

    public static void registerConnectivityBroadcastReceiver(Context context) {
        // Refreshed on every call, so the flag is current even when the receiver is already
        // registered or not set.
        isOnline = Connectivity.isConnected(context);
        // With no receiver set, nothing is registered and isRegistered stays false.
        if (!isRegistered && connectionReceiver != null) {
            context.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isRegistered = true;
        }
    }

    public static void unregisterConnectivityBroadcastReceiver(Context context) {
        if (isRegistered) {
            context.unregisterReceiver(connectionReceiver);
            isRegistered = false;
        }
    }
}
