/*
 * Predicts the vehicle's course by extrapolating the course change over a sliding window of recent
 * location readings. startAnalyzing creates a fresh list and starts a self-rescheduling chain:
 * each timer run, under the object's lock, calls recordMeasure and then schedules the next run
 * pollTimeInterval later. recordMeasure keeps up to predictionInertiaTimeInterval /
 * pollTimeInterval course readings and rewrites predictedCourse, which getPredictedCourse reads
 * under the same lock. stopAnalyzing clears the started flag, so the next run neither records nor
 * reschedules.
 */
package com.draberel.antiradarbasemodule.logic.tracking.course_prediction;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;

public class TurningAnalyzer {
    private long pollTimeInterval = 500;
    /**
     * Length of the course window in milliseconds; divided by pollTimeInterval it gives the window
     * size, 4000 / 500 = 8 readings by default.
     */
    private long predictionInertiaTimeInterval = 4000;
    private float predictionFactor = 1.0f;
    /**
     * Cap on the predicted course change in either direction, in the same degree units as the
     * course; with the default, any wider change is clamped to ±30.
     */
    private double maximumDelta = 30.0;
    /**
     * Prediction is applied only when the current speed is at least this value; below it the
     * predicted course equals the latest reading.
     */
    private double minimumSpeed = 90.0;

    private ScheduledResult timer;
    private ArrayList<Double> courseMeasures;
    /**
     * Stays 0 until the first reading with a location is recorded.
     */
    private double predictedCourse;
    private boolean started;

    public synchronized void startAnalyzing() {
        courseMeasures = new ArrayList<>();
        started = true;
        // Замер пока происходит с фиксированным интервалом, а не в зависимости от путя или скорости. Так что включим
        // сразу механизм автоматичского запроса замеров LocationManager
        scheduleNextMeasure();
    }

    /**
     * Clears the flag and cancels the scheduled run, so a quick stop and start does not leave two
     * polling chains.
     */
    public void stopAnalyzing() {
        // Set under the lock so that a run already waiting for the lock sees false and neither
        // records nor schedules another run.
        synchronized (this) { started = false; }
        if (timer != null) {
            timer.cancel();
        }
    }

    public double getMaximumDelta() {
        return maximumDelta;
    }

    public void setMaximumDelta(double maximumDelta) {
        this.maximumDelta = maximumDelta;
    }

    public double getMinimumSpeed() {
        return minimumSpeed;
    }

    public void setMinimumSpeed(double minimumSpeed) {
        this.minimumSpeed = minimumSpeed;
    }

    public long getPollTimeInterval() {
        return pollTimeInterval;
    }

    public void setPollTimeInterval(long pollTimeInterval) {
        this.pollTimeInterval = pollTimeInterval;
    }

    public float getPredictionFactor() {
        return predictionFactor;
    }

    public void setPredictionFactor(float predictionFactor) {
        this.predictionFactor = predictionFactor;
    }

    public long getPredictionInertiaTimeInterval() {
        return predictionInertiaTimeInterval;
    }

    public void setPredictionInertiaTimeInterval(long predictionInertiaTimeInterval) {
        this.predictionInertiaTimeInterval = predictionInertiaTimeInterval;
    }

    public synchronized double getPredictedCourse() {
        return this.predictedCourse;
    }

    private void recordMeasure() {
        synchronized (this) {
            // Window size, 8 with the defaults; the oldest reading is dropped before the new one
            // is added, so with steady polling the list holds at most that many.
            long measuresCountForInertiaPeriod = this.predictionInertiaTimeInterval / this.pollTimeInterval;
            if (this.courseMeasures.size() == measuresCountForInertiaPeriod)
                this.courseMeasures.remove(0);
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            // With no location the window may already have lost its oldest reading, and
            // predictedCourse keeps its previous value.
            if (location == null)
                return;
            this.courseMeasures.add(location.getCourse());
            double predictedDelta = 0.0f;

            // Only a full window at sufficient speed yields a delta; a partly filled window or
            // slow driving leaves the delta at 0.
            if (this.courseMeasures.size() == measuresCountForInertiaPeriod && location.getSpeed() >= minimumSpeed)
            {
                // Wrapped at 0/360: 350 to 10 is +20, not -340.
                double deltaBetweenMeasures = Functions.normalize180(this.courseMeasures.get(this.courseMeasures.size() - 1) -
                        this.courseMeasures.get(0));
                // Example: first reading 350, last 10 gives +20; with factor 1 and cap 30 it stays
                // 20, while +50 would be clamped to 30 and -50 to -30.
                predictedDelta = deltaBetweenMeasures * this.predictionFactor;

                predictedDelta = Math.max(Math.min(predictedDelta, this.maximumDelta), -this.maximumDelta);
            }
            // Kept in [0, 360), as Functions.angleDivergence expects.
            this.predictedCourse = (this.courseMeasures.get(this.courseMeasures.size() - 1) + predictedDelta + 360) % 360;
        }
    }

    private void scheduleNextMeasure() {
        // Captures the list made by the current start; a later startAnalyzing replaces
        // courseMeasures, so a run from an older chain finds a different list and stops without
        // rescheduling.
        final ArrayList<Double> measures = this.courseMeasures;
        this.timer = ScheduledExecutor.schedule(
            new Runnable() {
                @Override
                public void run() {
                    synchronized (TurningAnalyzer.this) {
                        // Checked under the lock so a concurrent stop or restart cannot interleave
                        // with recording; recordMeasure re-enters the same lock.
                        if (started && measures == courseMeasures) {
                            recordMeasure();
                            scheduleNextMeasure();
                        }
                    }
                }
            }, this.pollTimeInterval
        );
    }
}
