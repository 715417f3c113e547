/*
 * Once registered through DefaultReceiver, listens for the connectivity broadcast, logs each one
 * and relays it to NotificationCenter with no object, keeping no network state of its own.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

/**
 * Posts NetworkStateDidChange on every connectivity change; the observers ask isOnline themselves.
 */
public class NetworkChangeReceiver extends DefaultReceiver {

    /**
     * CONNECTIVITY_ACTION is deprecated; the annotation only silences that warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    public IntentFilter filter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check keeps a missing intent from throwing; it is logged as null.
        LogWriter.log("NetworkChangeReceiver: " + (intent != null ? intent.getAction() : null));
        NotificationCenter.getInstance().postNotification("NetworkStateDidChange", null);
    }
}
