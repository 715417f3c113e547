package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

/**
 * A receiver that registers itself at run time for the broadcasts of its filter. Registering or
 * unregistering twice does nothing.
 */
public abstract class DefaultReceiver extends BroadcastReceiver {

    private boolean registered;

    public abstract IntentFilter filter();

    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        // The filters hold system broadcasts only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter(), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter());
        }
        registered = true;
    }

    public synchronized void unregister(Context context) {
        if (!registered) {
            return;
        }
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            LogWriter.logException(e);
        }
        registered = false;
    }
}
