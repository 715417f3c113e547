/*
 * Starts the app when a charger is connected, provided the start-when-charging setting is on and
 * the app is not already initiated.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class OnPowerConnectionReceiver extends DefaultReceiver {

    /**
     * The same string as Intent.ACTION_POWER_CONNECTED.
     */
    private static final String ACTION_POWER_CONNECTED_ACTION = "android.intent.action.ACTION_POWER_CONNECTED";

    @Override
    public IntentFilter filter() {
        return new IntentFilter(ACTION_POWER_CONNECTED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();

        LogWriter.log("PowerConnectionReceiver: " + action);

        // The action is checked again even though the filter holds only this one, so an intent
        // sent with any other action does nothing.
        if (action.equals(ACTION_POWER_CONNECTED_ACTION)) {
            if (AntiRadarSystem.getInstance().getSettings().isStartAppWhenCharging()) {
                if (!AntiRadarSystem.getInstance().isInitiated()) {
                    AntiRadarSystem.getInstance().startApp();
                }
            }
        }
    }
}
