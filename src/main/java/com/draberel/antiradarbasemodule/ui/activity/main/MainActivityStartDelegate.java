package com.draberel.antiradarbasemodule.ui.activity.main;

import android.app.Activity;

import com.draberel.antiradarbasemodule.logic.navigator_launch.NavigatorLauncher;

/**
 * What the radar and the map screens do when they start: offer the chosen navigator, once per
 * task, so coming back from another screen or switching between radar and map asks no more.
 */
public class MainActivityStartDelegate {

    private static int lastStartedTaskId = -1;

    public static void onMainActivityStart(Activity activity) {
        onStart(activity);
    }

    public static void onMapMainActivityStart(Activity activity) {
        onStart(activity);
    }

    private static void onStart(Activity activity) {
        if (activity.getTaskId() == lastStartedTaskId) {
            return;
        }
        lastStartedTaskId = activity.getTaskId();

        NavigatorLauncher.onMainActivityStart(activity);
    }
}
