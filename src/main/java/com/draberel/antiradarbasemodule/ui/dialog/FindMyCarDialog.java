/*
 * Shows a dialog that switches the find-my-car feature on or off through the shared
 * FindMyCarManager, then passes the chosen state to the completion if there is one. show looks up
 * the manager once, and both button listeners hand it to setActive, which applies the state before
 * calling back.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.find_my_car.FindMyCarManager;

/**
 * Turns find my car on or off. The completion, which may be null, gets whether it is on.
 */
public class FindMyCarDialog {

    public static void show(Activity activity, final OnCompletion completion) {
        final FindMyCarManager manager = AntiRadarSystem.getInstance().getFindMyCarManager();
        // When AntiRadarSystem has no manager, no dialog appears and the completion is never
        // called.
        if (manager == null) {
            return;
        }

        // The dialog stays cancelable, so leaving it with back or an outside tap runs neither
        // listener, and the completion is not called.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.find_my_car_label_title)
                .setMessage(R.string.find_my_car_dialog_message)
                .setPositiveButton(R.string.find_my_car_dialog_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setActive(manager, true, completion);
                    }
                })
                .setNegativeButton(R.string.find_my_car_dialog_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setActive(manager, false, completion);
                    }
                })
                .show();
    }

    private static void setActive(FindMyCarManager manager, boolean active, OnCompletion completion) {
        // The manager is updated first, so a completion that reads it sees the new state.
        manager.setActive(active);
        if (completion != null) {
            completion.onCompletion(active);
        }
    }
}
