/*
 * Samples the current location speed on a repeating timer into one buffer. The buffer is split
 * into a before list when the caller switches to the after stage, and into an after list when it
 * stops. startMeasuringSpeedBeforeDanger must be called first because it creates the buffer and
 * the timer. The timer thread and the callers share the buffer under the lock on this instance.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;
import java.util.List;

public class TripSpeedRecorder {

    public enum TripSpeedMeasureStage {
        /**
         * Speed measures are recording before user approach Danger
         */
        BeforeDanger,
        /**
         * Speed measures are recording after user approach Danger
         */
        AfterDanger
    }

    private List<Double> speedMeasuresBeforeDanger;
    private List<Double> speedMeasuresAfterDanger;

    private ScheduledResult pollTimer;
    private long measureInterval = 1000;

    /**
     * Working buffer for the phase in progress; it is null before start and after stop.
     */
    private ArrayList<Double> speedMeasures;
    private boolean measuringSpeedAfterDanger;
    private double drivenThroughSpeed;


    public TripSpeedRecorder() {

    }

    public void startMeasuringSpeedBeforeDanger() {
        // Start speed measure
        speedMeasures = new ArrayList<>();
        LogWriter.log("TripSpeedRecorder: Timer Start");
        // Passes 0 and measureInterval to ScheduledExecutor.schedule together with the task that
        // appends one sample.
        pollTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                recordMeasure();
            }
        }, 0, measureInterval);
    }

    /**
     * Acts only on the first call. The same timer keeps running, and the cleared buffer then
     * collects after-danger samples.
     */
    public synchronized void startMeasuringSpeedAfterDanger() {
        if (!measuringSpeedAfterDanger) {
            measuringSpeedAfterDanger = true;
            speedMeasuresBeforeDanger = new ArrayList<>(speedMeasures);
            speedMeasures.clear();
            // Defaults to 0 when no location is available at the moment of the switch.
            drivenThroughSpeed = 0.0f;
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            if (location != null) {
                drivenThroughSpeed = location.getSpeed();
            }
        }
    }

    public synchronized void stopMeasuringSpeed() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // Stopping with no buffer still produces an empty list. The buffer goes to the list for
        // the current stage, so a recorder stopped before the switch leaves the after list null.
        ArrayList<Double> measures = (speedMeasures == null) ? new ArrayList<Double>() : speedMeasures;
        if (measuringSpeedAfterDanger) {
            speedMeasuresAfterDanger = new ArrayList<>(measures);
        } else {
            speedMeasuresBeforeDanger = new ArrayList<>(measures);
        }
        speedMeasures = null;
    }

    public synchronized TripSpeedMeasureStage measureStage() {
        return measuringSpeedAfterDanger ? TripSpeedMeasureStage.AfterDanger : TripSpeedMeasureStage.BeforeDanger;
    }

    public long getMeasureInterval() {
        return measureInterval;
    }

    public void setMeasureInterval(long measureInterval) {
        this.measureInterval = measureInterval;
    }

    public List<Double> getSpeedMeasuresBeforeDanger() {
        return speedMeasuresBeforeDanger;
    }

    public List<Double> getSpeedMeasuresAfterDanger() {
        return speedMeasuresAfterDanger;
    }

    public double getDrivenThroughSpeed() {
        return drivenThroughSpeed;
    }

    private synchronized void recordMeasure() {
        // save current speed measure
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null) {
            try {
                speedMeasures.add(location.getSpeed());
            } catch (OutOfMemoryError | Exception e) {
                LogWriter.logException(e);
            }
        }
    }
}
