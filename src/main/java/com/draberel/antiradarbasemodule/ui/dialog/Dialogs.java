/*
 * Static helpers that build an AlertDialog.Builder with a message and buttons, then show it
 * through the private show method. That method catches any exception from builder.show() and logs
 * it, so callers never see it. The error variants start from createWarningDialog, so they carry
 * the warning icon. createDialogWithHtml instead hands back an unshown builder for the caller to
 * finish. No state is kept between calls.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

/**
 * The app's plain alert dialogs. A dialog that cannot be shown (a finished activity) is logged.
 */
public class Dialogs {

    /**
     * A null listener on OK still closes the dialog when tapped; it just runs nothing else.
     */
    public static void showDialog(Context context, String message) {
        show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null));
    }

    public static void showErrorDialog(Context context, String message) {
        show(createWarningDialog(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * The cancel listener may be null.
     */
    public static void showErrorDialogWithRetry(Context context, String message,
                                                DialogInterface.OnClickListener retryListener,
                                                DialogInterface.OnClickListener cancelListener) {
        // Not cancelable: back and outside taps do nothing, so the user must pick Retry or Cancel.
        show(createWarningDialog(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.main_retry, retryListener)
                .setNegativeButton(android.R.string.cancel, cancelListener));
    }

    /**
     * The cancel listener may be null.
     */
    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        show(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener));
    }

    public static AlertDialog.Builder createWarningDialog(Context context) {
        return new AlertDialog.Builder(context).setIcon(R.drawable.warning);
    }

    /**
     * The one-argument Html.fromHtml is deprecated on newer API levels; the annotation silences
     * that warning.
     */
    @SuppressWarnings("deprecation")
    public static AlertDialog.Builder createDialogWithHtml(Context context, String html) {
        // The caller adds buttons and shows this builder itself, so a failure there is not caught
        // by show below.
        return new AlertDialog.Builder(context).setMessage(Html.fromHtml(html));
    }

    private static void show(AlertDialog.Builder builder) {
        // Showing can throw, for example when the context's window is already gone; the exception
        // is logged and no dialog appears.
        try {
            builder.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }
}
