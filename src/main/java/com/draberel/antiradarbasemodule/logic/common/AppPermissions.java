/*
 * Wraps runtime permission checks for location and storage, plus the overlay-drawing setting, and
 * when a message is given asks the user through a non-cancelable alert before the system request.
 * The check methods return true only when everything is already granted. A false result means a
 * dialog or system request has been started; for permissions the answer comes later through the
 * activity's result callback with PERMISSION_REQUEST_CODE, which checkRequestPermissionsResult can
 * evaluate. showGpsSettings separately wires a text view to open the location settings and show a
 * help toast.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draberel.android_tools.ActivityTools;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;

import java.util.ArrayList;

public class AppPermissions
{
    public static Boolean getPermissionAllowed() {
        return permissionAllowed;
    }
    public static void setPermissionAllowed(Boolean permissionAllowed) {
        AppPermissions.permissionAllowed = permissionAllowed;
    }

    private static Boolean permissionAllowed = false;

    /**
     * Help ids for showGpsSettings; any other value opens the settings without a toast.
     */
    public static int HIGH_ACCURACY_NEEDED = 1;
    public static int GPS_DISABLED = 2;

    /**
     * Only installs the click listener, so nothing opens until the text view is tapped; the toast
     * is shown right after the settings activity is started.
     */
    public static void showGpsSettings(final Activity activity, TextView textView, final int helpID)
    {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                if(helpID == HIGH_ACCURACY_NEEDED) {
                    AntiRadarSystem.showToast(R.string.GPS_only_network_enabled_message_help, Toast.LENGTH_LONG);
                }
                else if(helpID == GPS_DISABLED) {
                    AntiRadarSystem.showToast(R.string.GPS_disabled_help, Toast.LENGTH_LONG);
                }
            }
        });
    }


    /**
     * Both location levels; each one still denied is requested, and the granted ones are skipped.
     */
    private static final String[] CHECK_START_APP_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The explanation dialog has only an OK button here because no negative listener is passed;
     * tapping it starts the system request.
     */
    public static boolean checkStartAppPermissions(final Activity activity) {
        String message = activity.getString(R.string.GPS_permission);
        return  AppPermissions.checkPermissions(activity, CHECK_START_APP_PERMISSIONS, message, null);
    }

    /**
     * With no message, a missing permission is requested straight away without any dialog.
     */
    public static boolean checkWriteExternalStoragePermission(final Activity activity, final DialogInterface.OnClickListener onClickListener) {
        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        return AppPermissions.checkPermissions(activity, permissions, null, onClickListener);
    }

    /**
     * True only if every entry is PERMISSION_GRANTED, so [GRANTED, DENIED] gives false; an empty
     * array yields true.
     */
    public static boolean checkRequestPermissionsResult(int[] grantResults) {
        for (int r:grantResults)
        {
            if (r != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }


    /**
     * Denied permissions are gathered first so that only those are requested; with fine denied and
     * coarse granted, the request carries fine alone.
     */
    private static boolean checkPermissions(final Activity activity, String[] permissions, String message, final DialogInterface.OnClickListener onClickListener) {
        ArrayList<String> neededPermissions = new ArrayList<>();
        for (String permission : permissions)
        {
            int result = ContextCompat.checkSelfPermission(activity, permission);
            if (result == PackageManager.PERMISSION_DENIED)
            {
                neededPermissions.add(permission);
            }
        }

        if (neededPermissions.size() != 0)
        {
            final String[] requestPermissions = neededPermissions.toArray(new String[0]);

            // With a message, the request waits for the dialog's positive button; a non-null
            // listener adds a Cancel button that runs it.
            if (message != null) {
                DialogInterface.OnClickListener myOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        ActivityCompat.requestPermissions(activity, requestPermissions, RequestCodeList.PERMISSION_REQUEST_CODE);
                    }
                };
                AppPermissions.showAlert(activity, message, myOnClickListener, onClickListener);
            }
            else
            {
                ActivityCompat.requestPermissions(activity, requestPermissions, RequestCodeList.PERMISSION_REQUEST_CODE);
            }
            return false;
        }

        return true;
    }


    /**
     * Settings.canDrawOverlays exists only from API 23, so older versions count as allowed.
     */
    public static boolean checkDrawOverlaysSettings(final Activity activity, String message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Settings.canDrawOverlays(activity)) {  return true;  }
        DialogInterface.OnClickListener myOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                ActivityTools.showManageOverlayPermissionActivity(activity, RequestCodeList.DRAW_OVERLAYS_SETTINGS_REQUEST_CODE);
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        };

        AppState state = AntiRadarSystem.getInstance().getAppState();
        // While the app is deactivated the dialog shows only OK, with no way to decline; otherwise
        // a Cancel button closes it.
        DialogInterface.OnClickListener onClickListener = state.isDeactivate() ? null : cancelListener;

        AppPermissions.showAlert(activity, message, myOnClickListener, onClickListener);

        return false;
    }

    /**
     * Check without a dialog, with the same API-level rule as the overload above.
     */
    public static boolean checkDrawOverlaysSettings(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(activity);
    }




    /**
     * Non-cancelable, so back or an outside tap cannot dismiss it and a button must be pressed.
     * Labels depend on the negative listener: OK alone without it, Allow and Cancel with it.
     */
    private static void showAlert(final Context context, String message, DialogInterface.OnClickListener myOnClickListener, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (onClickListener == null)
        {
            builder.setPositiveButton(android.R.string.ok, myOnClickListener);
        }
        else
        {
            builder.setPositiveButton(R.string.allow, myOnClickListener);
            builder.setNegativeButton(android.R.string.cancel, onClickListener);
        }
        // If the dialog cannot be shown, the positive action runs directly with a null dialog, so
        // the permission request or settings screen still follows.
        try {
            builder.show();
        }
        catch (Exception e) {
            if (myOnClickListener != null) {
                myOnClickListener.onClick(null, 0);
            }
        }
    }
}
