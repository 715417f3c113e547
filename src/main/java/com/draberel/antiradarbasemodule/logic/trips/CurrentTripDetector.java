/*
 * Decides from GPS notifications whether a trip is under way, and exposes that as a Status plus
 * the flags tripResumed, forcedEnd and demoStarted. Callers begin with startDetectingForNewTrip or
 * startDetectingForBrokenTripWithLastCheckpoint, which subscribe to five notification names, and
 * stopDetecting unsubscribes. Each location fix runs three checks in order: resume near a saved
 * checkpoint, start once the speed test passes, and schedule or cancel a delayed end based on
 * speed and movement. Automatic changes post "CurrentTripDetectorDidChangeStatus", while the
 * manual start and end methods only reset state. Status stays null until a start method runs.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;
import com.draberel.antiradarbasemodule.logic.tracking.TestSpeed;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CurrentTripDetector implements Observer {

    public enum Status {
        Unknown,
        Started,
        Ended
    }

    /**
     * Samples are shared across fixes until isTestSpeedDone reports a start; they are cleared on
     * that start, on a manual end and on stopDetecting, so each automatic start needs a fresh run.
     */
    private TestSpeed testSpeed = new TestSpeed(Config.COUNT_MEASURES_FOR_START_TRACKING, Config.SPEED_FOR_START_TRACKING);
    /**
     * While a trip is started, the pending end timer is cancelled only when a fix lies farther
     * than this from lastCoordinate.
     */
    private double notMovingError = 50;
    private long tripEndTimeInterval = Config.TRIP_END_TIME_INTERVAL; // 20 min
    /**
     * Equals 300000 ms and is compared with the gap between now and a broken trip's end date.
     */
    private long maximumResumeTimeInterval = 1000 * 60 * 5; // 5 min
    private double maximumResumeDistance = 5000; // 5000 m

    /**
     * Set only when resuming a broken trip, and cleared by the first fix that decides between
     * resume and end.
     */
    private Coord lastTripCheckpoint;
    /**
     * Movement anchor that moves only when a fix exceeds notMovingError, so small steps add up.
     * Steps of 30 and 30 put a fix 60 from the anchor, which is over 50 and cancels the timer.
     */
    private Coord lastCoordinate;
    private Status status;
    private boolean tripResumed;
    private boolean forcedEnd;
    private double tripStartSpeed;
    private boolean demoStarted;
    /**
     * Non-null while an end task is pending, which stops scheduleTripEnd from queuing a second
     * one.
     */
    private ScheduledResult tripEndSchedule;

    public CurrentTripDetector() {}


    public void startDetectingForNewTrip() {
        status = Status.Unknown;
        startObserving();
    }

    /**
     * If the end date was 3 minutes ago, 180000 ≤ 300000, so the checkpoint is kept and the first
     * fix decides. At 10 minutes the trip ends with forcedEnd true and no notification. A null
     * checkpoint is only logged and observing never starts.
     */
    public void startDetectingForBrokenTripWithLastCheckpoint(Coord lastTripCheckpoint,
                                                              Date tripEndDate) {
        if (lastTripCheckpoint != null) {
            if (tripEndDate == null) {
                try {
                    // The exception is thrown and caught only to log it with a stack trace, and
                    // execution goes on with interval 0, so the resume path is taken.
                    throw new Exception("tripEndDate is null");
                } catch (Exception exception) {
                    LogWriter.logException(exception);
                }
            }
            Date date = new Date();
            // Math.abs makes an end date in the future count by its distance from now as well.
            long interval = tripEndDate != null ?
                    Math.abs(date.getTime() - tripEndDate.getTime()) : 0;
            if (interval <= getMaximumResumeTimeInterval()) {
                this.lastTripCheckpoint = lastTripCheckpoint;
                status = Status.Unknown;
            } else {
                status = Status.Ended;
                forcedEnd = true;
            }
            startObserving();
        } else {
            try {
                throw new Exception("lastTripCheckpoint is null");
            } catch (Exception exception) {
                LogWriter.logException(exception);
            }
        }
    }

    /**
     * No notification is posted here. Clearing the checkpoint stops a pending resume test from
     * overriding the manual start, and clearing lastCoordinate restarts the movement anchor.
     */
    public synchronized void updateDetectionForManuallyStartedTrip() {
        status = Status.Started;
        demoStarted = AntiRadarSystem.getInstance().getAppState().isDemo();
        tripResumed = false;
        lastTripCheckpoint = null;
        lastCoordinate = null;
    }

    /**
     * forcedEnd false marks an end the user chose, as opposed to the timer or resume-distance
     * ends, which set it true.
     */
    public synchronized void updateDetectionForManuallyEndedTrip() {
        testSpeed.clear();
        status = Status.Ended;
        forcedEnd = false;
        cancelTripEndSchedule();
        lastTripCheckpoint = null;
        lastCoordinate = null;
    }

    /**
     * Status is left as it is, so getStatus still reports the last decision after detection stops.
     */
    public synchronized void stopDetecting() {
        stopObserving();
        cancelTripEndSchedule();
        lastTripCheckpoint = null;
        lastCoordinate = null;
        testSpeed.clear();
    }

    public boolean isDemoStarted() {
        return demoStarted;
    }

    public double getNotMovingError() {
        return notMovingError;
    }

    public void setNotMovingError(double notMovingError) {
        this.notMovingError = notMovingError;
    }

    public double getMaximumResumeDistance() {
        return maximumResumeDistance;
    }

    public void setMaximumResumeDistance(double maximumResumeDistance) {
        this.maximumResumeDistance = maximumResumeDistance;
    }

    public long getTripEndTimeInterval() {
        return tripEndTimeInterval;
    }

    public void setTripEndTimeInterval(long tripEndTimeInterval) {
        this.tripEndTimeInterval = tripEndTimeInterval;
    }

    public long getMaximumResumeTimeInterval() {
        return maximumResumeTimeInterval;
    }

    public void setMaximumResumeTimeInterval(long maximumResumeTimeInterval) {
        this.maximumResumeTimeInterval = maximumResumeTimeInterval;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isTripResumed() {
        return tripResumed;
    }

    public boolean isForcedEnd() {
        return forcedEnd;
    }

    // Observer
    @Override
    public void update(Observable o, Object data) {
        // Names not listed here are ignored.
        switch (NotificationCenter.getInstance().getNotificationNameFromObservable(o)) {
            case "gps_data_did_change": {
                // GPS fixes are handled on the system thread handler, while the other
                // notifications run on the thread that delivered them.
                AntiRadarSystem.getInstance().getThreadHandler().post(new Runnable() {
                    @Override
                    public void run() { handleGPSDataUpdatedNotification(data); }
                });
                break;
            }
            case "gps_settings_did_change": {
                handleGPSStatusUpdatedNotification();
                break;
            }
            case "AutoGpsOff": {
                handleAutoGpsOffNotification();
                break;
            }
            case "gps_did_stop": {
                handleGPSDidStopNotification();
                break;
            }
            case "app_will_terminate": {
                handleApplicationWillTerminateNotification();
                break;
            }
        }
    }

    // Private
    private void startObserving() {
        // These names must stay in step with the cases in update and with the removals in
        // stopObserving.
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("gps_settings_did_change", this);
        NotificationCenter.getInstance().addObserver("AutoGpsOff", this);
        NotificationCenter.getInstance().addObserver("gps_did_stop", this);
        NotificationCenter.getInstance().addObserver("app_will_terminate", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("gps_settings_did_change", this);
        NotificationCenter.getInstance().removeObserver("AutoGpsOff", this);
        NotificationCenter.getInstance().removeObserver("gps_did_stop", this);
        NotificationCenter.getInstance().removeObserver("app_will_terminate", this);
    }

    /**
     * The resume check runs first, so a resumed trip is already Started when the speed test
     * returns early and when end scheduling runs. Payloads that are not a LocationManager, and
     * null locations, are ignored.
     */
    private synchronized void handleGPSDataUpdatedNotification(Object data) {
        if (data instanceof LocationManager == false) return;
        LocationManager locationManager = (LocationManager)data;
        Location location = locationManager.getLocation();
        if (location != null) {
            testDistanceForTripResumingWithCoordinate(location.getCoordinate());
            testForTripStartWithSpeed(location.getSpeed());
            testSpeedToScheduleTripEndWithLocation(location);
        }
    }

    /**
     * Below the end speed, a started trip gets an end timer. At or above it, movement beyond
     * notMovingError cancels the timer, so a slow crawl never cancels it.
     */
    private void testSpeedToScheduleTripEndWithLocation(Location location) {
        if (location.getSpeed() < Config.SPEED_FOR_END_TRACKING) {
            if (getStatus() == Status.Started) scheduleTripEnd();
        } else {
            testDistanceToCancelScheduleTripEndWithCoordinate(location.getCoordinate());
        }
    }

    /**
     * Like the GPS-stop, settings and terminate handlers, this ends a started trip at once with
     * forcedEnd false, posts the change, then drops any pending end timer.
     */
    private synchronized void handleAutoGpsOffNotification() {
        LogWriter.log("CurrentTripDetector: handleAutoGpsOffNotification");

        if (getStatus() == Status.Started) {
            status = Status.Ended;
            forcedEnd = false;
            notifyStatusChange();
            cancelTripEndSchedule();
        }
    }

    private synchronized void handleGPSStatusUpdatedNotification() {
        if (getStatus() == Status.Started) {
            // The trip ends only when the location manager reports its settings as not working,
            // and a settings change that keeps them working is ignored.
            if (AntiRadarSystem.getInstance().getLocationManager().isWorkingSettings() == false) {
                status = Status.Ended;
                forcedEnd = false;
                notifyStatusChange();
                cancelTripEndSchedule();
            }
        }
    }

    private synchronized void handleGPSDidStopNotification() {
        LogWriter.log("CurrentTripDetector: handleGPSDidStopNotification");

        if (getStatus() == Status.Started) {
            status = Status.Ended;
            forcedEnd = false;
            notifyStatusChange();
            cancelTripEndSchedule();
        }
    }

    private synchronized void handleApplicationWillTerminateNotification() {
        LogWriter.log("CurrentTripDetector: handleApplicationWillTerminateNotification");
        // Unsubscribing comes first and happens whatever the status, so no later fix can restart a
        // trip during shutdown.
        stopObserving();
        if (getStatus() == Status.Started) {
            status = Status.Ended;
            forcedEnd = false;
            notifyStatusChange();
            cancelTripEndSchedule();
        }
    }

    private void testDistanceForTripResumingWithCoordinate(Coord coordinate) {
        // This runs at most once per checkpoint. Within maximumResumeDistance, for example 3000 ≤
        // 5000, the trip resumes with tripResumed true; farther away it ends with forcedEnd true.
        // Either way the change is posted.
        if (lastTripCheckpoint != null && getStatus() != Status.Started) {
            if (lastTripCheckpoint.distanceTo(coordinate) <= getMaximumResumeDistance()) {
                status = Status.Started;
                demoStarted = AntiRadarSystem.getInstance().getAppState().isDemo();
                tripResumed = true;
            } else {
                status = Status.Ended;
                forcedEnd = true;
            }
            notifyStatusChange();
            lastTripCheckpoint = null;
        }
    }

    private void notifyStatusChange() {
        NotificationCenter.getInstance().postNotification(
                "CurrentTripDetectorDidChangeStatus", this);
    }

    private void testForTripStartWithSpeed(double speed) {
        // During a trip no speed samples are collected, so the test starts empty once the trip
        // ends.
        if (getStatus() == Status.Started) return;
        if (testSpeed.isTestSpeedDone(speed)) {
            testSpeed.clear(); // the next start, after this trip ends, needs fresh samples
            status = Status.Started;
            demoStarted = AntiRadarSystem.getInstance().getAppState().isDemo();
            tripResumed = false;
            notifyStatusChange();
        }
    }

    private void testDistanceToCancelScheduleTripEndWithCoordinate(Coord coordinate) {
        if (getStatus() == Status.Started) {
            // The first fix of a trip only sets the anchor and cannot cancel a timer.
            if (lastCoordinate != null) {
                if (lastCoordinate.distanceTo(coordinate) > getNotMovingError()) {
                    lastCoordinate = coordinate;
                    cancelTripEndSchedule();
                }
            } else {
                lastCoordinate = coordinate;
            }
        }
    }

    private synchronized void cancelTripEndSchedule() {
        if (tripEndSchedule != null) {
            // The reference is cleared only when cancel() reports success. Otherwise it stays set,
            // which also keeps scheduleTripEnd from adding another task.
            if (tripEndSchedule.cancel()) {
                tripEndSchedule = null;
                ScheduledExecutor.purge();
            }
        }
    }

    private synchronized void scheduleTripEnd() {
        if (tripEndSchedule != null) return;
        // After tripEndTimeInterval the task clears its own reference and ends the trip with
        // forcedEnd true.
        tripEndSchedule = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The lock is needed because the task runs on the executor's thread, alongside the
                // synchronized handlers.
                synchronized (CurrentTripDetector.this) {
                    cancelTripEndSchedule();
                    // A manual end or GPS stop before the timer fires leaves the status not
                    // Started, so the task does nothing.
                    if (status != Status.Started) return;
                    status = Status.Ended;
                    forcedEnd = true;
                    LogWriter.log("CurrentTripDetector: scheduleTripEnd: TripEnded");
                    notifyStatusChange();
                }
            }
        }, getTripEndTimeInterval());
    }
}
