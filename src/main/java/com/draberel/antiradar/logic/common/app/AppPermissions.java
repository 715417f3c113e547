/*
 * Checks runtime permissions and the draw-over-apps setting for an Activity, returning true only
 * when nothing is missing. When something is missing it shows a non-cancelable alert whose OK
 * button either starts the system permission request or opens a settings screen, and returns false
 * at once, so callers have to check again later, for example from their permission result through
 * checkRequestPermissionsResult. The static requestedPermissions set, shared by all calls, records
 * what has been requested since the process started and decides between asking again and sending
 * the user to app details. Permission requests and app details use request code 500, overlay
 * settings 501.
 */
package com.draberel.antiradar.logic.common.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draberel.android_tools.ActivityTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPermissions {

    /**
     * Held in memory only: after a process restart it is empty again, so each denied permission is
     * first requested through the system dialog once more.
     */
    private static final Set<String> requestedPermissions = new HashSet<>();

    private static Boolean permissionAllowed = false;
    public static Boolean getPermissionAllowed() {
        return permissionAllowed;
    }
    public static void setPermissionAllowed(Boolean permissionAllowed) {
        AppPermissions.permissionAllowed = permissionAllowed;
    }

    /**
     * Public, non-final targets for showGpsSettings; any other value opens the settings with no
     * toast.
     */
    public static int HIGH_ACCURACY_NEEDED = 1;
    public static int GPS_DISABLED = 2;

    /**
     * Only installs the click listener; on each click the location source settings open and a help
     * toast matching the target is queued.
     */
    public static void showGpsSettings(final Activity activity, TextView link, final int target) {
        link.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);

            if (target == HIGH_ACCURACY_NEEDED) {
                AntiRadarSystem.getToastQueue().showToast(R.string.GPS_only_network_enabled_message_help, Toast.LENGTH_LONG);
            }
            else if (target == GPS_DISABLED) {
                AntiRadarSystem.getToastQueue().showToast(R.string.GPS_disabled_help, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * If any permission is denied, an alert explains the need and only its OK button leads on to
     * checkPermissions; the call itself then returns false.
     */
    public static boolean checkStartAppPermissions(Activity activity, String[] permissions) {
        return notifyAboutPermissionIfNeeded(activity, permissions,
                activity.getString(R.string.GPS_permission),
                activity.getString(R.string.permission_tab_location));
    }

    public static boolean checkWriteExternalStoragePermission(Activity activity) {
        return checkPermissions(activity,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                activity.getString(R.string.permission_tab_storage));
    }

    /**
     * Below Android S the connect permission is not requested at runtime, so true is returned
     * without checking.
     */
    public static boolean checkBluetoothPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkPermissions(activity,
                    new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                    activity.getString(R.string.permission_tab_bluetooth));
        }
        return true;
    }

    /**
     * True when every result is granted; an empty array also gives true.
     */
    public static boolean checkRequestPermissionsResult(int[] grantResults) {
        for (int grantResult: grantResults) {
            if (grantResult != PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below Android M drawing over apps needs no grant. When it is missing, OK opens overlay
     * settings with request code 501, and the Cancel button is left off while the app is
     * deactivated, so the only way out is settings.
     */
    public static boolean checkDrawOverlaysSettings(Activity activity, String title) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Settings.canDrawOverlays(activity)) {
            return true;
        }

        DialogInterface.OnClickListener negativeListener = (dialog, which) -> dialog.cancel();

        if (AntiRadarSystem.getInstance().getAppState().isDeactivate()) {
            negativeListener = null;
        }
        showAlert(activity, title,
                (dialog, which) -> ActivityTools.showManageOverlayPermissionActivity(activity, 501),
                negativeListener);
        return false;
    }

    /**
     * Same test without any dialog, for callers that only need the answer.
     */
    public static boolean checkDrawOverlaysSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(activity);
    }

    private static boolean notifyAboutPermissionIfNeeded(Activity activity, String[] permissions, String alertMessage, String message) {
        boolean notify = getDeniedPermissions(activity, permissions).size() > 0;
        if (notify) {
            showAlert(activity, alertMessage,
                    (dialog, id) -> checkPermissions(activity, permissions, message),
                    null);
            return false;
        }
        return true;
    }

    /**
     * Example: a denied location permission not yet in requestedPermissions is recorded and
     * requested; if later denied while no rationale is shown, it lands in notDisplayingPermissions
     * and the settings alert appears instead, whose Cancel does nothing. If even one denied
     * permission is in that list, none are requested.
     */
    private static boolean checkPermissions(Activity activity, String[] permissions, String message) {
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        List<String> notDisplayingPermissions = getNotDisplayingPermissions(activity, deniedPermissions.toArray(new String[0]));

        if (deniedPermissions.size() != 0) {
            String[] deniedPermissionsArr = deniedPermissions.toArray(new String[0]);
            // When an already requested denied permission would show no rationale, the user is
            // sent to app details settings (request code 500) instead of the system request dialog.
            if (notDisplayingPermissions.size() != 0) {
                showAlert(activity, String.format(activity.getString(R.string.permission_demied_text), message),
                        (dialog, id) -> ActivityTools.showApplicationDetailsSettingsActivity(activity, 500),
                        (dialog, id) -> {});
            }
            else {
                requestedPermissions.addAll(deniedPermissions);
                ActivityCompat.requestPermissions(activity, deniedPermissionsArr, 500);
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps the input order, and a permission listed twice appears twice.
     */
    private static ArrayList<String> getDeniedPermissions(Activity activity, String[] permissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String eachPermission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, eachPermission) == PERMISSION_DENIED) {
                result.add(eachPermission);
            }
        }
        return result;
    }

    /**
     * The rationale flag is false both before the first request and after a permanent denial;
     * membership in requestedPermissions separates the two.
     */
    private static ArrayList<String> getNotDisplayingPermissions(Activity activity, String[] permissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (requestedPermissions.contains(permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    /**
     * Not cancelable, so back or an outside touch cannot dismiss it; Cancel appears only with a
     * negative listener, and a null positive listener makes OK just close the dialog.
     */
    private static void showAlert(Context context, String message,
                                  final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        if (negativeListener != null) {
            builder.setNegativeButton(android.R.string.cancel, negativeListener);
        }
        try {
            builder.show();
        }
        catch (Exception e) {
            // The dialog could not be shown: proceed as if it was confirmed
            if (positiveListener != null) {
                // The listener gets a null dialog here, so positive listeners must not use it.
                positiveListener.onClick(null, 0);
            }

        }
    }
}
