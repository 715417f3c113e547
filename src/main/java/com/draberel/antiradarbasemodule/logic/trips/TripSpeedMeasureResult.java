/*
 * Holds the speeds sampled before and after a danger, plus the speed at the switch point, and
 * computes per-phase and combined maximum and average speeds from them.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import java.util.List;

public class TripSpeedMeasureResult {

    private List<Double> speedMeasuresBeforeDanger;
    private List<Double> speedMeasuresAfterDanger;
    private double drivenThroughSpeed;

    public TripSpeedMeasureResult(List<Double> speedMeasuresBeforeDanger,
                                  List<Double> speedMeasuresAfterDanger, double drivenThroughSpeed) {
        this.speedMeasuresBeforeDanger = speedMeasuresBeforeDanger;
        this.speedMeasuresAfterDanger = speedMeasuresAfterDanger;
        this.drivenThroughSpeed = drivenThroughSpeed;
    }

    /**
     * Starts from 0.0, so an empty list yields 0 and negative values never become the maximum.
     */
    public double maximumSpeedBeforeDanger() {
        double maxSpeed = 0.0;
        for (double speed : getSpeedMeasuresBeforeDanger()) {
            maxSpeed = Math.max(maxSpeed, speed);
        }
        return maxSpeed;
    }

    public double averageSpeedBeforeDanger() {
        if (getSpeedMeasuresBeforeDanger().size() == 0)
            return 0;
        double totalSpeed = 0.0;
        for (double speed : getSpeedMeasuresBeforeDanger()) {
            totalSpeed += speed;
        }
        return totalSpeed / getSpeedMeasuresBeforeDanger().size();
    }

    public double maximumSpeedAfterDanger() {
        double maxSpeed = 0.0;
        // Iterates boxed values and skips nulls; the other loops unbox directly and do not skip
        // them.
        for (Double speed : getSpeedMeasuresAfterDanger()) {
            if (speed != null)
                maxSpeed = Math.max(maxSpeed, speed);
        }
        return maxSpeed;
    }

    public double averageSpeedAfterDanger() {
        if (getSpeedMeasuresAfterDanger().size() == 0)
            return 0;
        double totalSpeed = 0.0;
        for (double speed : getSpeedMeasuresAfterDanger()) {
            totalSpeed += speed;
        }
        return totalSpeed / getSpeedMeasuresAfterDanger().size();
    }

    public double maximumSpeed() {
        return Math.max(maximumSpeedBeforeDanger(), maximumSpeedAfterDanger());
    }

    /**
     * Pools every sample rather than averaging the two phase averages: with before [50, 70] and
     * after [90] it returns 210 / 3 = 70, not (60 + 90) / 2 = 75.
     */
    public double averageSpeed() {
        int size = getSpeedMeasuresBeforeDanger().size() + getSpeedMeasuresAfterDanger().size();
        if (size == 0)
            return 0;
        double totalSpeed = 0.0;
        for (double speed : getSpeedMeasuresBeforeDanger()) {
            totalSpeed += speed;
        }
        for (double speed : getSpeedMeasuresAfterDanger()) {
            totalSpeed += speed;
        }
        return totalSpeed / size;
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
}
