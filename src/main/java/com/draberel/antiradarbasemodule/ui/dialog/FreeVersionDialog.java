/*
 * Shows a one-time notice about the free version, including the upgrade price. A boolean in the
 * default shared preferences tracks it; the flag starts true and is cleared as soon as the dialog
 * is shown. One show overload looks up the price itself and falls back to the offline price text
 * when there is no in-app scheme manager or no purchase info. The other overload takes the price
 * directly.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseInfo;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.InAppPurchaseSchemeManager;

public class FreeVersionDialog {

    private static final String SHOW_DIALOG_KEY = "FreeVersionDialog";

    public static boolean isNeedToShow(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a fresh install shows the notice.
        return settings.getBoolean(SHOW_DIALOG_KEY, true);
    }

    public static void resetNeedToShow(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(SHOW_DIALOG_KEY, false).apply();
    }


    /**
     * Shows the store price, or the offline text while the store has not answered.
     */
    public static void show(Context context, DialogInterface.OnClickListener onClickListener) {
        String price = context.getString(R.string.Offline_price);
        InAppPurchaseSchemeManager schemeManager = AntiRadarSystem.getInstance().getLimitationManager().getInAppPurchaseSchemeManager();
        if (schemeManager != null) {
            InAppPurchaseInfo info = schemeManager.getUpgradeManager().getInAppPurchaseInfo();
            if (info != null) {
                price = info.getCurrentPrice();
            }
        }
        show(price, context, onClickListener);
    }

    public static void show(String price, Context context, DialogInterface.OnClickListener onClickListener) {
        // The flag is cleared before showing, so even a failed show does not repeat the notice.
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
