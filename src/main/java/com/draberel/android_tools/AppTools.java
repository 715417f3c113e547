/*
 * Static helpers that read app and device facts: the installed version name, the OS release,
 * manufacturer plus model, the package id, and whether the running process is a secondary one,
 * found by matching this process id among the running app processes.
 */
package com.draberel.android_tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class AppTools {

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package data. Any failure here, such as the package lookup
            // throwing, gives an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // Example: manufacturer "Acme" and model "X1" give "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppPackageId(Context context) {
        return context.getPackageName();
    }

    /**
     * True when the current process is not the app's main process (e.g. a ":remote" service
     * process). An unknown process name counts as the main process.
     */
    public static boolean isRemoteProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        // Only the entry whose pid matches this process decides the answer. Any non-null name
        // other than the package name counts as remote.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid && info.processName != null) {
                return !info.processName.equals(context.getPackageName());
            }
        }
        // No matching entry, or a match with a null name, falls through to the main-process
        // answer.
        return false;
    }
}
