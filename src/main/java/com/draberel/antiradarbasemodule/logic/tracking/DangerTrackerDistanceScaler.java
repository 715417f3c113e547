/*
 * Supplies DangerTracker with its search radius, either a fixed distance from settings or one that
 * grows in steps with speed. It observes the settings notification from construction on, and
 * observes the GPS notification only while in speed mode. Each change of the distance posts a
 * current_distance_did_change notification. Speed steps use thresholds above and below the current
 * step, so the radius changes only after the speed leaves that band.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.Observable;
import java.util.Observer;

public class DangerTrackerDistanceScaler implements Observer {

    double speedToStartScaling = 60;
    double minimumDistance = 500;
    /**
     * This cap is applied only on read in getCurrentDistance; currentDistance itself can grow past
     * it.
     */
    double maximumDistance = 2400;
    boolean scaled;

    // Ступенчатое изменение радиуса
    double speedStep = 10;
    double currentDistance;
    double scale = 15;
    /**
     * These thresholds sit one speedStep above and below the current step. Crossing one moves the
     * distance by scale * speedStep.
     */
    double increaseSpeed;
    double decreaseSpeed;

    public DangerTrackerDistanceScaler() {
        updateDistance();
        startObservingSettings();
    }

    public double getSpeedToStartScaling() {
        return speedToStartScaling;
    }

    public void setSpeedToStartScaling(double speedToStartScaling) {
        this.speedToStartScaling = speedToStartScaling;
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public double getSpeedStep() {
        return speedStep;
    }

    public void setSpeedStep(double speedStep) {
        this.speedStep = speedStep;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getCurrentDistance() {
        // Values above maximumDistance are reported as 2400. With the defaults this happens from
        // speed 190, which gives 500 + 130 * 15 = 2450.
        return currentDistance > maximumDistance ? maximumDistance : currentDistance;
    }

    public boolean isScaled() {
        return scaled;
    }

    @Override
    public void update(Observable observable, Object arg) {
        NotificationCenter center = NotificationCenter.getInstance();
        String notificationName = center.getNotificationNameFromObservable(observable);
        if (notificationName.equals("settings_did_change")) {
            // Only a change of the notification-distance setting reapplies the mode, and arg is
            // expected to be that setting's name as a String.
            if (arg != null && ((String)arg).equals("DangerParameterDistanceBeforeNotification")) {
                updateDistance(AntiRadarSystem.getInstance().getSettings().getRadarDistance());
            }
        } else if (notificationName.equals("gps_data_did_change")) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location != null) {
                updateScaledDistanceForSpeed(location.getSpeed());
            }
        }
    }

    private void updateDistance() {
        updateDistance(AntiRadarSystem.getInstance().getSettings().getRadarDistance());
    }

    private void updateDistance(int freeDistance) {
        // A nonzero setting fixes the distance and stops GPS observation; zero selects the
        // speed-dependent mode.
        if (freeDistance != 0) {
            stopObservingLocation();
            scaled = false;
            currentDistance = freeDistance;
            postCurrendDistanceDidChangeNotification();
        } else {
            // Дистанция зависит от скорости
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            scaled = true;
            double speed = location == null ? 0 : location.getSpeed();
            // scale*(speedStep*n)+minDistance = scale*(speed-startSpeed)+minDistance
            // speedStep*n = speed-startSpeed
            double speedCeil = speedStep * (int)(speed / speedStep);
            speedCeil = Math.max(speedCeil, speedToStartScaling);
            currentDistance = minimumDistance + (speedCeil-speedToStartScaling)*scale;

            increaseSpeed = speedCeil + speedStep;
            decreaseSpeed = speedCeil - speedStep;

            postCurrendDistanceDidChangeNotification();
            startObservingLocation();
        }
    }

    private void updateScaledDistanceForSpeed(double speed) {
        // Below the start speed the distance drops straight to the minimum, with thresholds around
        // the start speed, 70 and 50 by default.
        if (speed < speedToStartScaling) {
            if (currentDistance != minimumDistance) {
                currentDistance = minimumDistance;
                increaseSpeed = speedToStartScaling + speedStep;
                decreaseSpeed = speedToStartScaling - speedStep;
                postCurrendDistanceDidChangeNotification();
            }
            return;
        }

        boolean changed = false;

        // Each loop may run several times when the speed jumps. Example from thresholds 70 and 90:
        // speed 105 adds 150 twice, reaching 1100 with thresholds 90 and 110.
        while (speed > increaseSpeed) {
            currentDistance += scale*speedStep;
            decreaseSpeed = increaseSpeed - speedStep;
            increaseSpeed = increaseSpeed + speedStep;
            changed = true;
        }

        while (speed < decreaseSpeed) {
            currentDistance -= scale*speedStep;
            increaseSpeed = decreaseSpeed + speedStep;
            decreaseSpeed = decreaseSpeed - speedStep;
            changed = true;
        }

        if (changed) {
            postCurrendDistanceDidChangeNotification();
        }
    }

    private void startObservingSettings() {
        NotificationCenter.getInstance().addObserver("settings_did_change", this);
    }

    private void stopObservingSettings(){
        NotificationCenter.getInstance().removeObserver("settings_did_change", this);
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation(){
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void postCurrendDistanceDidChangeNotification() {
        NotificationCenter.getInstance().postNotification("current_distance_did_change",
                null);
    }
}
