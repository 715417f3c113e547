/*
 * Keeps live statistics for the current drive: distance summed from filtered GPS points, maximum
 * speed, elapsed time and average speed. It listens for trip start and end notifications and trip
 * detector status changes. start stamps the start time, begins a timer that posts
 * TrackStatisticUpdated and subscribes to GPS updates, while reset stops both, clears every value
 * and posts once more. The getters and reset lock a shared monitor so a reader never sees a partly
 * cleared set of values.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.trips.filters.MultipleTripCoordinateFilter;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class TrackStatistic implements Observer {

    /**
     * Each statistic is null rather than zero until it has been measured, and the getters return
     * null in that state.
     */
    private Double distance; // in meters
    private Double maxSpeed;
    private Date startDate;
    private Coord lastCoord;
    private MultipleTripCoordinateFilter coordinateFilter;
    private ScheduledResult timer;
    private TripManager tripManager;

    /**
     * Lock shared by the getters and reset.
     */
    private final Object gettersSincObj;

    public TrackStatistic(TripManager tripManager) {
        this.tripManager = tripManager;
        this.coordinateFilter = MultipleTripCoordinateFilter.defaultFilter();
        this.gettersSincObj = new Object();

        // Trip notifications are observed from construction, so statistics can start without
        // startGathering.
        this.startObservingTrips();
    }

    /**
     * Also starts at once if the detector already reports a started trip, so a trip already under
     * way is picked up.
     */
    public void startGathering()
    {
        this.startObservingTrips();
        if(this.tripManager.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Started)
        {
            this.start();
        }
    }
    /**
     * Stops notifications and the timer but keeps the last values, so the getters still return
     * them.
     */
    public void stopGathering()
    {
        this.stopObservingTrips();
        this.stopObservingLocation();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /// Accessors

    public TripManager getTripManager() {
        return tripManager;
    }

    /// Getters

    public Double getDistance()
    {
        synchronized (gettersSincObj) {
            return distance;
        }
    }

    public Double getMaxSpeed()
    {
        synchronized (gettersSincObj) {
            return maxSpeed;
        }
    }

    /**
     * Uses whole seconds and multiplies by 3.6, the m/s to km/h factor: a distance of 1500 over
     * 125000 ms gives 125 s and 1500 / 125 * 3.6 = 43.2. Returns null before start, with no
     * distance yet, or under one second.
     */
    public Double getAverageSpeed()
    {
        Long ms = getTrackTime();

        synchronized (gettersSincObj) {
            if(ms == null || ms <= 0 || distance == null)
            {
                return null;
            }

            long s = ms /1000;

            if( s == 0 )
            {
                return null;
            }
            else
            {
                return (distance / s) * 3.6;
            }
        }
    }

    public Long getTrackTime()
    {
        synchronized (gettersSincObj) {
            if (startDate == null)
                return null;

            // Measured against the clock at the time of the call, so the value keeps growing
            // between GPS updates.
            return System.currentTimeMillis() - startDate.getTime();
        }
    }

    /// Messages

    @Override
    public void update(Observable observable, Object info) {

        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "TripManagerDidStartCurrentTrip":
                this.handleTripManagerDidStartCurrentTripNotification();
                break;
            case "TripManagerDidEndCurrentTrip":
                this.handleTripManagerDidEndCurrentTripNotification();
                break;
            case "CurrentTripDetectorDidChangeStatus":
                this.handleCurrentTripDetectorDidChangeStatusNotification();
                break;
            case "gps_data_did_change":
                this.handleGPSDataUpdatedNotification();
                break;
        }
    }


    /// Private

    private void startObservingTrips()
    {
        NotificationCenter.getInstance().addObserver("TripManagerDidStartCurrentTrip", this);
        NotificationCenter.getInstance().addObserver("TripManagerDidEndCurrentTrip", this);
        NotificationCenter.getInstance().addObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    private void stopObservingTrips()
    {
        NotificationCenter.getInstance().removeObserver("TripManagerDidStartCurrentTrip", this);
        NotificationCenter.getInstance().removeObserver("TripManagerDidEndCurrentTrip", this);
        NotificationCenter.getInstance().removeObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    private void startObservingLocation()
    {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }
    private void stopObservingLocation()
    {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    /**
     * Any running timer is replaced. start alone does not clear distance or maximum speed; restart
     * runs reset first.
     */
    private void start() {

        LogWriter.log("TrackStatistic start");

        if (this.timer != null) {
            this.timer.cancel();
        }
        this.startDate = new Date();

        LogWriter.log("TrackStatistic: Timer Start");

        // The timer only runs secondPassed, which posts TrackStatisticUpdated, so listeners can
        // refresh elapsed time and average speed without new GPS data.
        this.timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                secondPassed();
            }
        }, 0, 1000);


        this.startObservingLocation();
    }

    private void secondPassed() {

        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }

    private void reset() {

        LogWriter.log("TrackStatistic reset");
        this.stopObservingLocation();

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        synchronized (this.gettersSincObj) {
            this.distance = null;
            this.maxSpeed = null;
            this.lastCoord = null;
            this.startDate = null;
        }

        // Posted after clearing so listeners show the empty values.
        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }

    private void restart() {
        this.reset();
        this.start();
    }

    /// Handlers

    private void handleTripManagerDidStartCurrentTripNotification() {
        this.restart();
    }

    private void handleTripManagerDidEndCurrentTripNotification() {
        AntiRadarSystem.getInstance().stopTracking();
        this.reset();
    }

    /**
     * Returns early when automatic start (or end) is enabled and the change did not come from the
     * demo, or when the recorder already holds trip data; otherwise it starts or resets directly.
     * Because && binds tighter than ||, the demo check only qualifies the settings flag.
     */
    private void handleCurrentTripDetectorDidChangeStatusNotification() {
        CurrentTripDetector.Status status = this.getTripManager().getCurrentTripDetector().getStatus();
        boolean isStatusChangedByDemo = this.getTripManager().getCurrentTripDetector().isDemoStarted();

        if (status == CurrentTripDetector.Status.Started) {
            if((AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyStart() && !isStatusChangedByDemo) ||
                    this.getTripManager().getCurrentTripRecorder().hasTripData()) {
                return;
            }
            this.start();

        } else if (this.getTripManager().getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended) {
            if(AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyEnd() && !isStatusChangedByDemo || this.getTripManager().getCurrentTripRecorder().hasTripData()) {
                return;
            }
            this.reset();
        }
    }

    /**
     * Distance grows only when the filter accepts the reading and a previous point exists, but
     * lastCoord moves on every reading, so a rejected point still starts the next segment: A, then
     * rejected B, then accepted C adds only the distance from B to C. Maximum speed takes every
     * reading.
     */
    private void handleGPSDataUpdatedNotification() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (location == null) {
            return;
        }

        TripCoordinateReading coordinateReading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());
        boolean coordinatePassed = this.coordinateFilter.checkCoordinateWithReading(coordinateReading);

        if(coordinatePassed) {
            if (this.lastCoord != null) {
                double distacne = this.lastCoord.distanceTo(location.getCoordinate());

                if(this.distance == null) {
                    this.distance = distacne;
                }
                else {
                    this.distance += distacne;
                }
            }
        }
        this.lastCoord = location.getCoordinate();
        if (this.maxSpeed == null) {
            this.maxSpeed = location.getSpeed();
        } else {
            this.maxSpeed = Math.max(this.maxSpeed, location.getSpeed());
        }

        NotificationCenter.getInstance().postNotification("TrackStatisticUpdated", this);
    }
}
