/*
 * Starts the app after the device finishes booting, but only when the start-on-power-on setting is
 * on. The setting is read again at each delivery, so turning it off takes effect even while the
 * receiver stays registered.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class AutoStartBroadcastReceiver extends DefaultReceiver {

    @Override
    public IntentFilter filter() {
        return new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        LogWriter.log("AutoStartBroadcastReceiver: " + intent.getAction());

        boolean isStartApp = AntiRadarSystem.getInstance().getSettings().isStartAppWhenTurnOnDevice();

        if (isStartApp) {
            AntiRadarSystem.getInstance().startApp();
        }
    }
}
