/*
 * Holds the lifecycle and menu behaviour that the base activity classes forward their own
 * callbacks to. onStart asks the audio session manager to set the activity's volume-control
 * stream, and if the activity is an Observer it subscribes it to "settings_did_change". onStop
 * removes that subscription, so each onStart must be paired with an onStop. update applies the
 * volume stream again only when that notification carries "StreamChannel".
 */
package com.draberel.antiradarbasemodule.ui.activity.base;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

public class BaseActivityHelper {
    public static void onStart(Activity activity) {
        AntiRadarSystem.getInstance().getAudioSessionManager().setVolumeControlStream(activity);

        if (activity instanceof Observer) {
            NotificationCenter.getInstance().addObserver("settings_did_change", (Observer) activity);
        }
    }

    public static void onStop(Activity activity) {
        if (activity instanceof Observer) {
            NotificationCenter.getInstance().removeObserver("settings_did_change", (Observer) activity);
        }
    }

    public static void update(Activity activity, Observable observable, Object data) {
        if ((NotificationCenter.getInstance().getNotificationNameFromObservable(observable)).equals("settings_did_change")) {
            // The payload is cast to String, so this notification's data must be a String naming
            // the changed setting or be null.
            if (data != null && ((String)data).equals("StreamChannel")) {
                AntiRadarSystem.getInstance().getAudioSessionManager().setVolumeControlStream(activity);
            }
        }
    }

    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        // Only the action bar's Home/Up item is handled, by closing the activity; returning false
        // lets the caller fall through to its own handling.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }

    public static void initActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
