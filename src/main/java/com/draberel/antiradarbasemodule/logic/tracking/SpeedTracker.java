/*
 * Watches NotificationCenter for GPS updates, nearest-danger changes, average-speed tracking start
 * and stop, and settings changes, registering in the constructor. It keeps three states: speed
 * above the nearest danger's limit plus the warning delta, speed above the user limit, and average
 * speed above an average-speed camera's limit plus the delta. Each test reads the current location
 * and settings from the AntiRadarSystem singleton and posts a Begin or End notification only when
 * its state flips. Enabling or disabling a warning in settings sets or ends the matching states
 * directly.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Observable;
import java.util.Observer;

public class SpeedTracker implements Observer {
    private DangerTrackerQueue dangerTrackerQueue;
    private AverageSpeedTracker averageSpeedTracker;
    private boolean exceedingDangerSpeedLimit;
    private boolean exceedingUserSpeedLimit;
    /**
     * Holds the nearest danger from the moment the danger state became true, and is nulled when it
     * ends. It is not replaced if the nearest danger changes while the speed stays above the
     * limit.
     */
    private Danger dangerWithSpeedLimitExceeding;
    /**
     * Also forced to false when the warning setting is off or average tracking stops.
     */
    private boolean exceedingAverageSpeedCameraLimit;

    public SpeedTracker(DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.averageSpeedTracker = averageSpeedTracker;

        startObserving();
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public AverageSpeedTracker getAverageSpeedTracker() {
        return averageSpeedTracker;
    }

    /**
     * Settings are read live on every call; nothing is cached here.
     */
    public boolean isDangerSpeedLimitEnabled() {
        return AntiRadarSystem.getInstance().getSettings().isSpeedLimitExceedingWarningEnabled();
    }

    public boolean isUserSpeedLimitEnabled() {
        return AntiRadarSystem.getInstance().getSettings().isUserSpeedLimitEnabled();
    }

    public boolean isExceedingDangerSpeedLimit() {
        return exceedingDangerSpeedLimit;
    }

    public boolean isExceedingUserSpeedLimit() {
        return exceedingUserSpeedLimit;
    }

    public boolean isExceedingAverageSpeedCameraLimit() {
        return exceedingAverageSpeedCameraLimit;
    }

    /**
     * The delta is added to danger and average-speed camera limits, but never to the user limit.
     */
    public double getDangerSpeedLimitDelta() {
        return AntiRadarSystem.getInstance().getSettings().getSpeedLimitExceedingWarningDelta();
    }

    public double getUserSpeedLimit() {
        return AntiRadarSystem.getInstance().getSettings().getUserSpeedLimitValue();
    }

    public Danger getDangerWithSpeedLimitExceeding() {
        return dangerWithSpeedLimitExceeding;
    }

    @Override
    public void update(Observable observable, Object arg) {
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (name) {
            case "gps_data_did_change":
                handleGPSDataChangedNotification();
                break;
            case "TrackerQueueNearestDangerDidChange":
                handleDangerTrackerQueueNearestDangerDidChangeNotification();
                break;
            case "AverageSpeedTrackerDidStartTracking":
                handleAverageSpeedTrackerDidStartTrackingNotification();
                break;
            case "AverageSpeedTrackerDidStopTracking":
                handleAverageSpeedTrackerDidStopTrackingNotification();
                break;
            case "settings_did_change":
                handleSettingsDidChangeNotification(arg);
                break;
        }
    }

    /**
     * Because registration happens in the constructor, notifications can arrive as soon as the
     * object exists.
     */
    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStartTracking", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
        NotificationCenter.getInstance().addObserver("settings_did_change", this);
    }

    /**
     * A null location turns the danger and user tests into no-ops, while the average test still
     * runs because it does not use the location.
     */
    private void handleGPSDataChangedNotification() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        testSpeedForDangerLimitWithLocation(location);
        testSpeedForUserLimitWithLocation(location);
        testSpeedForAverageSpeedCameraLimit();
    }

    private void handleDangerTrackerQueueNearestDangerDidChangeNotification() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        testSpeedForDangerLimitWithLocation(location);
    }

    private void handleAverageSpeedTrackerDidStartTrackingNotification() {
        testSpeedForAverageSpeedCameraLimit();
    }

    private void handleAverageSpeedTrackerDidStopTrackingNotification() {
        testSpeedForAverageSpeedCameraLimit();
    }

    /**
     * The arg of settings_did_change is the setting name; names not listed here are ignored. The
     * user limit on/off flag is keyed "OverLimitNotification".
     */
    private void handleSettingsDidChangeNotification(Object settingName) {
        if (settingName == null)
            return;
        String name = (String)settingName;

        if (name.equals("SpeedLimitExceedingWarningEnabled"))
            speedLimitExceedingWarningEnabledParameterDidChange(AntiRadarSystem.getInstance().getSettings().isSpeedLimitExceedingWarningEnabled());
        else if (name.equals("SpeedLimitExceedingWarningDelta"))
            speedLimitExceedingWarningDeltaParameterDidChange();
        else if (name.equals("OverLimitNotification"))
            userSpeedLimitEnabledParameterDidChange(AntiRadarSystem.getInstance().getSettings().isUserSpeedLimitEnabled());
        else if (name.equals("EnableSmoothSpeedSelection") ||
                 name.equals("MySpeedLimitStaticValuesSelector") ||
                 name.equals("MySpeedLimitSmoothValueSelector"))
            userSpeedLimitValueParameterDidChange();
    }

    /**
     * Enabling only raises states and returns early without a location fix, skipping the average
     * check too. Disabling ends both danger and average episodes with End notifications.
     */
    private void speedLimitExceedingWarningEnabledParameterDidChange(Object para) {
        if ((Boolean)para) {
            Danger nearestDanger = getDangerTrackerQueue().getNearestDanger();
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location == null)
                return;

            if (nearestDanger != null) {
                if (isExceedingSpeedLimitForDanger(nearestDanger, location.getSpeed())) {
                    exceedingDangerSpeedLimit = true;
                    dangerWithSpeedLimitExceeding = nearestDanger;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
                }
            }
            
            if (averageSpeedTracker.isTracking()) {                
               if (isExceeedingAverageSpeed()) {
                    exceedingAverageSpeedCameraLimit = true;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
                }
            }
        } else {
            if (isExceedingDangerSpeedLimit()) {
                exceedingDangerSpeedLimit = false;
                dangerWithSpeedLimitExceeding = null;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingDangerSpeedLimit", this);
            }

            if (isExceedingAverageSpeedCameraLimit()) {
                exceedingAverageSpeedCameraLimit = false;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
            }
        }
    }

    /**
     * Only the danger test is rerun; the average-camera state is re-evaluated on the next GPS
     * update.
     */
    private void speedLimitExceedingWarningDeltaParameterDidChange() {
        if (!isDangerSpeedLimitEnabled())
            return;
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null)
            testSpeedForDangerLimitWithLocation(location);
    }

    private void userSpeedLimitEnabledParameterDidChange(Object para) {
        if ((Boolean)para) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location != null && isExceedingUserSpeedLimitForSpeed(location.getSpeed())) {
                exceedingUserSpeedLimit = true;
                NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingUserSpeedLimit", this);
            }
        } else {
            if (isExceedingUserSpeedLimit()) {
                exceedingUserSpeedLimit = false;
                NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingUserSpeedLimit", this);
            }
        }
    }

    private void userSpeedLimitValueParameterDidChange() {
        if (!isUserSpeedLimitEnabled())
            return;
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null)
            testSpeedForUserLimitWithLocation(location);
    }

    /**
     * When the danger warning is disabled, the state is left alone here; turning it off is done in
     * speedLimitExceedingWarningEnabledParameterDidChange.
     */
    private void testSpeedForDangerLimitWithLocation(Location location) {
        if (location == null)
            return;
        if (isDangerSpeedLimitEnabled()) {
            Danger nearestDanger = getDangerTrackerQueue().getNearestDanger();
            boolean isExceeding = isExceedingSpeedLimitForDanger(nearestDanger, location.getSpeed());
            // Posts only on transitions. With limit 60 and delta 5: 65 is not exceeding (65 > 65
            // is false), 66 posts Begin, 70 posts nothing, and 64 posts End.
            if (isExceeding != isExceedingDangerSpeedLimit()) {
                exceedingDangerSpeedLimit = isExceeding;
                if (isExceeding) {
                    dangerWithSpeedLimitExceeding = nearestDanger;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
                } else {
                    dangerWithSpeedLimitExceeding = null;
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingDangerSpeedLimit", this);
                }
            }
        }
    }

    private void testSpeedForUserLimitWithLocation(Location location) {
        if (location == null)
            return;

        if (isUserSpeedLimitEnabled()) {
            boolean isExceeding = isExceedingUserSpeedLimitForSpeed(location.getSpeed());
            if (isExceeding != isExceedingUserSpeedLimit()) {
                exceedingUserSpeedLimit = isExceeding;
                if (isExceeding)
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingUserSpeedLimit", this);
                else
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingUserSpeedLimit", this);
            }
        }
    }

    /**
     * When the warning is off or no average tracking is running, an active episode is ended rather
     * than left stale.
     */
    private void testSpeedForAverageSpeedCameraLimit() {
        if (isDangerSpeedLimitEnabled() && getAverageSpeedTracker().isTracking()) {
            boolean isExceeding = isExceeedingAverageSpeed();
            if (isExceedingAverageSpeedCameraLimit() != isExceeding) {
                exceedingAverageSpeedCameraLimit = isExceeding;
                if (isExceeding)
                    NotificationCenter.getInstance().postNotification("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
                else
                    NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
            }
        } else if (isExceedingAverageSpeedCameraLimit()) {
            exceedingAverageSpeedCameraLimit = false;
            NotificationCenter.getInstance().postNotification("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);
        }
    }
    
    private boolean isExceedingUserSpeedLimitForSpeed(double speed) {
        // Strict comparison with no delta: with a limit of 90, a speed of exactly 90 does not
        // exceed it.
        return speed > getUserSpeedLimit();
    }

    /**
     * A current limit of 0 counts as no limit, and only the four camera and ambush types are
     * checked; any other type never exceeds.
     */
    private boolean isExceedingSpeedLimitForDanger(Danger danger, double speed) {
        if (danger == null || danger.currentSpeedLimit() == 0)
            return false;
        
        double speedLimit = 0;
        switch (danger.getType()) {
            case StaticCamera:
            case SpeedCamera:
            case MobileCamera:
            case Ambush:
                speedLimit = danger.currentSpeedLimit();
                break;
            default:
                return false;
        }

        return speed > speedLimit + getDangerSpeedLimitDelta();
    }
    
    /**
     * Null camera means no average-speed section, so the result is false. Example: average 72,
     * limit 60, delta 10 gives 72 > 70, so it is exceeding.
     */
    private synchronized boolean isExceeedingAverageSpeed() {
        Danger speedCamera = getAverageSpeedTracker().getSpeedCamera();
        if (speedCamera != null) {
            double averageSpeed = getAverageSpeedTracker().getAverageSpeed();
            double limit = getAverageSpeedTracker().getSpeedCamera().getAverageSpeedLimit();
            return averageSpeed > limit + getDangerSpeedLimitDelta();
        }
        return false;
    }

    private void stopObserving() {

    }
}
