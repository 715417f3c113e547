/*
 * Handles taps on the notification's buttons: the exit action shuts the app down, and the activate
 * action deactivates and then reactivates it. An intent is dropped if it has no action, has no
 * explicit component, or targets another package.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

/**
 * Receives click notifications of the buttons from the notification
 */
public class NotificationButtonsReceiver extends BroadcastReceiver {

    public static final String APP_ACTIVATE_ACTION = "com.draberel.antiradarbasemodule.APP_ACTIVATE_ACTION";
    public static final String APP_EXIT_ACTION = "com.draberel.antiradarbasemodule.APP_EXIT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        ComponentName compName = intent.getComponent();
        String packageId = AppTools.getAppPackageId(context);

        // Requires an explicit component in this app's own package, so implicit broadcasts that
        // carry these action strings are ignored.
        if (action == null || compName == null || !packageId.equals(compName.getPackageName())) {
            return;
        }

        LogWriter.log("NotificationButtonsReceiver: action=" + action
                + ", package=" + compName.getPackageName());

        // Any other action falls through the switch with no effect.
        switch (action) {
            case APP_EXIT_ACTION:
                AntiRadarSystem.getInstance().exit();
                break;

            case APP_ACTIVATE_ACTION:
                // A failed deactivate is only logged, and activate still runs afterwards, so
                // activation is not blocked by a failed teardown.
                try {
                    AntiRadarSystem.getInstance().deactivate();
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
                AntiRadarSystem.getInstance().activate(false);
                break;
        }
    }

}
