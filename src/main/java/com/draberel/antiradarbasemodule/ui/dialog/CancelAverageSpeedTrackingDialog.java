/*
 * Shows a yes/no alert asking whether to cancel average speed tracking; only the yes button acts,
 * by telling the shared AntiRadarSystem's average speed tracker to stop tracking manually. Any
 * exception while building or showing the dialog is logged to Crashlytics and not rethrown.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class CancelAverageSpeedTrackingDialog {

    public static void show(Context context) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            alertDialog.setMessage(R.string.CancelAverageSpeedTracking);

            // Back presses and outside taps do not dismiss it, so the user must pick one of the
            // two buttons.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                AntiRadarSystem
                            .getInstance()
                            .getAverageSpeedTracker()
                            .manuallyStopTracking();
                }
            });
            // A null listener only dismisses the dialog, leaving tracking running.
            alertDialog.setNegativeButton(android.R.string.no, null);
            alertDialog.show();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }
}
