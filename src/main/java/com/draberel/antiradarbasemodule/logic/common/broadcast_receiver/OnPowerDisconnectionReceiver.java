/*
 * Exits the app when a charger is unplugged, if the isStopAppWhenCharging setting is on. Unlike
 * the connection receiver, it calls exit without first checking whether the app is running.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class OnPowerDisconnectionReceiver extends DefaultReceiver {

    /**
     * The same string as Intent.ACTION_POWER_DISCONNECTED.
     */
    private static final String ACTION_POWER_DISCONNECTED_ACTION = "android.intent.action.ACTION_POWER_DISCONNECTED";

    @Override
    public IntentFilter filter() {
        return new IntentFilter(ACTION_POWER_DISCONNECTED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();

        LogWriter.log("PowerConnectionReceiver: " + action);

        // The action is compared again, so only this action leads to an exit, whatever delivers
        // the intent.
        if (action.equals(ACTION_POWER_DISCONNECTED_ACTION)) {
            if (AntiRadarSystem.getInstance().getSettings().isStopAppWhenCharging()) {
                AntiRadarSystem.getInstance().exit();
            }
        }
    }
}
