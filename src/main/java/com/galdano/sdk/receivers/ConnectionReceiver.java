/*
 * Reads connectivity through the context given at construction; it ignores the broadcast's own
 * context and the intent's contents.
 */
package com.galdano.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdano.sdk.managers.ConnectionManager;
import com.galdano.sdk.managers.GaldanoManager;
import com.galdano.sdk.utils.CLog;
import com.galdano.sdk.utils.Connectivity;

/**
 * Hears connectivity changes, updates ConnectionManager.isOnline and tells the internet status
 * observers when it changed.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private final Context context;

    public ConnectionReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean online = Connectivity.isConnected(context);
        // Repeated broadcasts with the same state notify no one. The flag is written before
        // notifying, so observers that read it see the new value.
        if (online != ConnectionManager.isOnline) {
            ConnectionManager.isOnline = online;
            CLog.i("Axeso5", "Online: " + online);
            GaldanoManager.internetStatusSubject.notifyObservers();
        }
    }
}
