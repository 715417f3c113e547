package com.draberel.antiradar.in_app_scheme;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class TrialMessages {

    public static void showTrialModeIsOverDialog() {
        if (AntiRadarSystem.getInstance().getSettings().shouldDisplayTrialWarning()) {
            AntiRadarSystem.getToastQueue().showToast(R.string.TrialWarning, Toast.LENGTH_LONG);
        }
    }

    public static void showDaysLeftDialog(Context context, int daysLeft) {
        String message = createMessage(context, daysLeft);
        AntiRadarSystem.getToastQueue().showToast(message);
    }

    public static void showDbModeDialog(Context context) {
        String message =context.getString(R.string.iap_alert_db_mode);
        showAlert(context, message);
    }

    private static void showUpgradeDescription(Context context) {
        AntiRadarSystem.getLimitationManager().showLimitationsDescription(context);
    }

    private static void showAlert(Context context, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.iap_alert_title);

        alertDialog.setMessage(message);

        alertDialog.setIcon(R.drawable.warning);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(R.string.iap_alert_buy, (dialog, which) -> showUpgradeDescription(context));

        alertDialog.setNegativeButton(R.string.iap_alert_later, null);

        AlertDialog dialog = alertDialog.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        dialog.show();

    }

    private static String createMessage(Context context, int daysLeft) {
        String message;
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
        message += ". " + context.getString(R.string.iap_alert_to_unlock_all_features_purchase_upgrade) + ".";
        return message;
    }


}
