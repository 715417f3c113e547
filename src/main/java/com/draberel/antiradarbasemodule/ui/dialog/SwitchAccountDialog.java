package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class SwitchAccountDialog {
    /**
     * Asks whether to leave the signed-in account for the one in a login link. Only the confirm
     * button runs the listener; Cancel keeps the current account.
     */
    public static void show(Activity activity, String currentUserName, DialogInterface.OnClickListener onConfirm) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            dialog.setTitle(R.string.account_switch_title);
            dialog.setMessage(activity.getString(R.string.account_switch_message, currentUserName));

            dialog.setPositiveButton(R.string.account_switch_confirm, onConfirm);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }
}
