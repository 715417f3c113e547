package com.draberel.antiradarbasemodule.ui.views.average_speed;

import android.content.Context;

import com.draberel.antiradarbasemodule.ui.dialog.CancelAverageSpeedTrackingDialog;

/**
 * Asks whether to stop the current average-speed section.
 */
class AverageSpeedStopDialog {

    static void show(Context context) {
        CancelAverageSpeedTrackingDialog.show(context);
    }
}
