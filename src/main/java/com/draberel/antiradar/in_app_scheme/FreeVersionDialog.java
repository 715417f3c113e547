package com.draberel.antiradar.in_app_scheme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.ui.common.dialog.Dialogs;

public class FreeVersionDialog {

    private static final String SHOW_DIALOG_KEY = "FreeVersionDialog";

    public static boolean isNeedToShow(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(SHOW_DIALOG_KEY, true);
    }

    public static void resetNeedToShow(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(SHOW_DIALOG_KEY, false).apply();
    }


    public static void show(String price, Context context, DialogInterface.OnClickListener onClickListener) {
        resetNeedToShow(context);

        String text = String.format(context.getString(R.string.free_version_dialog_text), price);
        AlertDialog.Builder dialog = Dialogs.createDialogWithHtml(context, text);
        dialog.setTitle(R.string.free_version_dialog_title);
        dialog.setPositiveButton(android.R.string.ok, onClickListener);
        try {
            dialog.show();
        } catch (Exception e) {
            LogWriter.logException(e);
            if (onClickListener != null) {
                onClickListener.onClick(null, 0);
            }
        }
    }
}
