/*
 * Shows a warning-style dialog reporting a cancelled purchase; its Go button runs the caller's
 * listener and its cancel button only closes it, while failures are logged to Crashlytics.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;
import com.draberel.antiradarbasemodule.R;

public class ErrorBuyDialog {
    public static void show(final Context context, DialogInterface.OnClickListener onClickGoListener) {
        try {
            AlertDialog.Builder dialog = Dialogs.createWarningDialog(context);

            dialog.setTitle(R.string.BuyCancelTitle);
            dialog.setMessage(R.string.BuyCancelMessage);

            // What Go does is decided entirely by the caller; a null listener would just close the
            // dialog.
            dialog.setPositiveButton(R.string.Go, onClickGoListener);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }
}
