/*
 * Static helpers that tell the user about trial and purchase limits: toasts for the trial end and
 * the remaining days, a warning dialog for the device limit, and a non-cancelable alert for the
 * restricted database mode. That alert's buy button opens the upgrade description screen. Messages
 * are built from string resources; day counts 1 to 4 use their own strings, and larger counts use
 * a formatted one.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.ui.activity.UpgradeDescriptionActivity;

public class TrialMessages {

    public static void showTrialModeIsOverDialog(Context context) {
        // The toast appears only when the settings allow the trial warning.
        if (AntiRadarSystem.getInstance().getSettings().shouldDisplayTrialWarning()) {
            AntiRadarSystem.showToast(R.string.TrialWarning, Toast.LENGTH_LONG);
        }
    }

    /**
     * The account bought on the web has no free device slot left. An activity gets the account
     * page's alert that frees the slots, the application context a toast.
     */
    public static void showDeviceLimitDialog(Context context) {
        final LimitationManager limitationManager = AntiRadarSystem.getInstance().getLimitationManager();
        String message = String.format(context.getString(R.string.DeviceLimitAlertMessage),
                limitationManager.getAccountPurchaseProvider().getDeviceCount());

        // A dialog needs an Activity, so any other context gets the message as a long toast with
        // no way to free the slots.
        if (!(context instanceof Activity)) {
            AntiRadarSystem.showToast(message, Toast.LENGTH_LONG);
            return;
        }

        Dialogs.createWarningDialog(context)
                .setMessage(message)
                .setPositiveButton(R.string.RemoveDevices, (dialog, which) -> limitationManager.getSchemeManager().clearDevices())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showDaysLeftDialog(Context context, int daysLeft) {
        String message = createMessage(context, daysLeft);
        AntiRadarSystem.showToast(message);
    }

    public static void showDbModeDialog(Context context) {
        String message =context.getString(R.string.iap_alert_db_mode);
        showAlert(context, message);
    }

    private static void showUpgradeDescription(Context context) {
        Intent intent = new Intent(context, UpgradeDescriptionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting from a non-Activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void showAlert(Context context, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.iap_alert_title);

        alertDialog.setMessage(message);

        alertDialog.setIcon(R.drawable.warning);

        // Not cancelable, so the user must choose buy or later; later just closes it.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(R.string.iap_alert_buy, (dialog, which) -> showUpgradeDescription(context));

        alertDialog.setNegativeButton(R.string.iap_alert_later, null);

        AlertDialog dialog = alertDialog.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Clears the dim flag so the screen behind stays undimmed while the alert is up.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        dialog.show();

    }

    private static String createMessage(Context context, int daysLeft) {
        String message;
        // Zero days gives the trial-over text. Otherwise 3 days gives the will-end-in text
        // followed by the days_3 string, and 7 formats 7 into days_n.
        if (daysLeft == 0) {
            message = context.getString(R.string.iap_alert_trial_mode_is_over);
        }  else {
            String daysString;
            switch (daysLeft) {
                case 1:
                    daysString = context.getString(R.string.days_1);
                    break;
                case 2:
                    daysString = context.getString(R.string.days_2);
                    break;
                case 3:
                    daysString = context.getString(R.string.days_3);
                    break;
                case 4:
                    daysString = context.getString(R.string.days_4);
                    break;
                default:
                    daysString = String.format(context.getString(R.string.days_n), daysLeft);
            }
            message = context.getString(R.string.iap_alert_trial_mode_will_end_in) + " " + daysString;
        }
        // Every message, whatever the count, ends with the upgrade prompt sentence.
        message += ". " + context.getString(R.string.iap_alert_to_unlock_all_features_purchase_upgrade) + ".";
        return message;
    }


}
