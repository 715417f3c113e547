/*
 * Keeps an average-speed display in step with tracker state by listening for seven named
 * notifications and sending each to a handler that updates the attached view. Each notification is
 * moved onto the view's thread with post. The handlers read fresh values from the average-speed
 * tracker, the approach calculator or the speed tracker and ignore the notification payload.
 * Attaching a view triggers a full refresh, while later notifications update only the part that
 * changed. startObserving and stopObserving use the same list of names, so calls to them should be
 * paired.
 */
package com.draberel.antiradarbasemodule.ui.views.average_speed;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.common.Requirements;
import com.draberel.antiradarbasemodule.logic.common.notification.NewNotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedApproachCalculator;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.SpeedTracker;

import java.util.Map;

@SuppressWarnings({"JavaDoc", "WeakerAccess"})
class AverageSpeedViewModel implements NewNotificationCenter.Observer {

    // Used only to open the stop dialog; unlike the three trackers it is not checked for null.
    private final Context context;
    // Nullable; every notification is dropped while it is null, and setting a non-null view
    // redraws it from the current tracker state.
    private AverageSpeedView view;
    private final SpeedTracker speedTracker;
    private final AverageSpeedTracker averageSpeedTracker;
    private final AverageSpeedApproachCalculator averageSpeedApproachCalculator;

    AverageSpeedViewModel(Context context, SpeedTracker speedTracker,
                          AverageSpeedTracker averageSpeedTracker,
                          AverageSpeedApproachCalculator averageSpeedApproachCalculator) {
        this.context = context;
        // Each collaborator goes through Requirements.notNull before it is stored, because the
        // handlers call them without further checks.
        this.speedTracker = Requirements.notNull(speedTracker);
        this.averageSpeedTracker = Requirements.notNull(averageSpeedTracker);
        this.averageSpeedApproachCalculator = Requirements.notNull(averageSpeedApproachCalculator);
    }

    void setView(AverageSpeedView view) {
        this.view = view;
        // Clearing the view with null skips the refresh, which would otherwise dereference it.
        if (view != null) {
            updateView();
        }
    }

    // Subscribes this object under seven names; stopObserving must remove the same list, or a name
    // stays registered after stopping.
    void startObserving() {
        NewNotificationCenter.instance.addObserver("gps_data_did_change", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedTrackerDidStartTracking", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedTrackerDidStopTracking", this);
        NewNotificationCenter.instance.addObserver("AverageSpeedApproachCalculatorDidChange", this);
        NewNotificationCenter.instance.addObserver("speedNotifierDidStopTimer", this);
        NewNotificationCenter.instance.addObserver("speedNotifierWillBeginTick", this);
        NewNotificationCenter.instance.addObserver("speedNotifierDidEndTick", this);
    }

    void stopObserving() {
        NewNotificationCenter.instance.removeObserver("gps_data_did_change", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedTrackerDidStartTracking", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedTrackerDidStopTracking", this);
        NewNotificationCenter.instance.removeObserver("AverageSpeedApproachCalculatorDidChange", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierDidStopTimer", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierWillBeginTick", this);
        NewNotificationCenter.instance.removeObserver("speedNotifierDidEndTick", this);
    }

    void stopTracking() {
        // Does not stop the tracker itself; it opens AverageSpeedStopDialog with the stored
        // context.
        AverageSpeedStopDialog.show(context);
    }

    // NewNotificationCenterObserver

    @Override
    public void onNotification(final String name, Map<String, Object> userInfo) {
        // Returns early when no view is attached, because the view is needed to post the work.
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because setView(null) may detach the view
                // between posting and running.
                if(view == null) {
                    return;
                }
                // Names not listed fall through the switch and are ignored.
                switch (name) {
                    case "gps_data_did_change":
                        locationManagerDidChangeLocation();
                        break;
                    case "AverageSpeedTrackerDidStartTracking":
                        averageSpeedTrackerDidStartTracking();
                        break;
                    case "AverageSpeedTrackerDidStopTracking":
                        averageSpeedTrackerDidStopTracking();
                        break;
                    case "AverageSpeedApproachCalculatorDidChange":
                        averageSpeedApproachCalculatorDidChangeApproach();
                        break;
                    case "speedNotifierDidStopTimer":
                        soundNotifierDidEnd();
                        break;
                    case "speedNotifierWillBeginTick":
                        soundNotifierDidBeginTick();
                        break;
                    case "speedNotifierDidEndTick":
                        soundNotifierDidEndTick();
                        break;
                }
            }
        });
    }

    // Full refresh used when a view is attached: it does nothing unless tracking is active, and
    // otherwise shows the camera's average-speed limit, the identifier flag, the current average
    // and the approach.
    private void updateView() {
        if (!averageSpeedTracker.isTracking()) {
            return;
        }

        Danger speedCamera = averageSpeedTracker.getSpeedCamera();
        // The second argument is true when the camera's relation identifier differs from the fixed
        // string literal it is compared with.
        view.show(speedCamera.getAverageSpeedLimit(), !speedCamera.getAverageSpeedRelationObjectIdentifer().equals("          "));

        // The cast truncates toward zero, so an average of 59.8 is shown as 59.
        view.setAverageSpeed((int)averageSpeedTracker.getAverageSpeed());
        view.setApproach(averageSpeedApproachCalculator.getApproach());
    }

    // Only the average speed changes with position; the limit and the approach are updated by
    // their own notifications.
    private void locationManagerDidChangeLocation() {
        if (!averageSpeedTracker.isTracking()) {
            return;
        }
        view.setAverageSpeed((int)averageSpeedTracker.getAverageSpeed());
    }

    private void averageSpeedTrackerDidStartTracking() {
        Danger speedCamera = averageSpeedTracker.getSpeedCamera();
        // A start notification without a camera leaves the view untouched.
        if (speedCamera == null) {
            return;
        }
        view.show(speedCamera.getAverageSpeedLimit(), !speedCamera.getAverageSpeedRelationObjectIdentifer().equals("          "));
    }

    private void averageSpeedTrackerDidStopTracking() {
        view.hide();
    }

    private void averageSpeedApproachCalculatorDidChangeApproach() {
        view.setApproach(averageSpeedApproachCalculator.getApproach());
    }

    // Stopping the notifier's timer ends the exceeding tick the same way as the end of a single
    // tick, so the tick state is cleared either way.
    private void soundNotifierDidEnd() {
        view.endSpeedExceedingTick();
    }

    private void soundNotifierDidBeginTick() {
        // A tick starts only while the speed tracker reports that the average-speed camera limit
        // is exceeded; tick ends are always forwarded.
        if (!speedTracker.isExceedingAverageSpeedCameraLimit()) {
            return;
        }
        view.beginSpeedExceedingTick();
    }

    private void soundNotifierDidEndTick() {
        view.endSpeedExceedingTick();
    }
}
