/*
 * Offers once per install on Xiaomi devices to open MIUI's power-keeper screen for this app.
 * isNeedToShow checks the manufacturer and a flag in the default shared preferences. show does not
 * check isNeedToShow itself. It sets the flag at once, then reports through the completion from
 * whichever of its two buttons is pressed. The settings button first tries to start the MIUI
 * activity for a result.
 */
package com.draberel.antiradarbasemodule.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;

/**
 * On Xiaomi (MIUI) devices the battery saver stops background apps. Once, the user is offered
 * MIUI's battery settings for the app; the start flow runs again when they return (request 506).
 */
public class XiaomiDialog {

    /**
     * Default shared-preferences key. Once it is true, isNeedToShow returns false on every later
     * call.
     */
    private static final String DID_SHOW_KEY = "XiaomiDialogDidShow";

    public static boolean isNeedToShow(Activity activity) {
        // The manufacturer match ignores case, so "Xiaomi" and "XIAOMI" both match. The flag reads
        // false when it was never stored, so a fresh install on such a device qualifies.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) &&
                !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(DID_SHOW_KEY, false);
    }

    /**
     * The completion gets false only when the settings screen could not be opened.
     */
    public static void show(final Activity activity, final OnCompletion completion) {
        // The flag is saved before the dialog appears, so the offer is not repeated even if the
        // app is closed with the dialog still open. apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(DID_SHOW_KEY, true).apply();

        // The dialog is not cancelable, so one of the two buttons always ends it. Both buttons
        // call the completion without a null check, so callers must pass one.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.main_xiaomi_dialog_title)
                .setMessage(R.string.main_xiaomi_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.main_xiaomi_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.onCompletion(showPowerSettings(activity));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.onCompletion(true);
                    }
                })
                .show();
    }

    private static boolean showPowerSettings(Activity activity) {
        try {
            Intent intent = new Intent();
            // Explicit component inside MIUI's app. The extras tell it which package and label to
            // show. On devices without that component, starting the activity throws, and the catch
            // below handles it.
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", activity.getPackageName());
            intent.putExtra("package_label", activity.getString(R.string.app_name));
            // The result comes back to the activity's onActivityResult under this request code.
            activity.startActivityForResult(intent, RequestCodeList.MIUI_POWER_HIDE_MODE_SETTINGS_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            // Any failure to start is logged and reported as false. Choosing cancel reports true.
            LogWriter.logException(e);
            return false;
        }
    }
}
