/*
 * Holds the tunable limits DangerTracker reads on every rating: angle limits in degrees, road
 * width, hit and miss thresholds, and an ordered list of conditions that can hold back a Dangerous
 * status. defaultConfiguration fills in the speed-dependent divergence function and five
 * conditions. A plain constructor leaves the function null, which makes DangerTracker skip both
 * the direction and the condition checks.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.DangerPeriodCondition;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.DangerSpeedLimitCondition;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.DangerTrackerCondition;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.MaximumSpeedForParkingControlCondition;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.MinimumSpeedCondition;
import com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition.PublicTransportControlCondition;
import com.draberel.antiradarbasemodule.logic.tracking.speed_function.DynamicCourseAndHeadingDivergenceFunction;
import com.draberel.antiradarbasemodule.logic.tracking.speed_function.SpeedFunction;

import java.util.ArrayList;

public class DangerTrackerConfiguration {

    // Допустимая дивергенция курса и направления на опасность в зависимости от скорости
    private SpeedFunction maximumCourseAndHeadingDivergenceFunction;

    // Параметры maximumDangerDirectionAndHeadingDivergence и maximumDangerDirectionAndCourseDivergence являются
    // постоянными, в то время как maximumCourseAndHeadingDivergenceFunction изменяется
    // в зависимости от скорости.
    private double maximumDangerDirectionAndHeadingDivergence = 22.5;
    /**
     * Both bound the divergences that statusOfDanger folds by direction type, so a danger of type
     * All never exceeds them.
     */
    private double maximumDangerDirectionAndCourseDivergence = 22.5;

    /**
     * Only half is used: a danger counts as on the road when its sideways offset from the course
     * line is at most roadWidth / 2, which is 22.5 by default.
     */
    private double roadWidth = 45;

    // Сколько подряд попаданий/промахов нужно для смены статуса
    private int minimumHitCount = 3;
    /**
     * With 3, a danger must rate Dangerous on 3 ticks in a row before it is reported, and a
     * reported status holds through up to 2 following non-dangerous ticks.
     */
    private int minimumMissCount = 3;

    /**
     * statusOfDanger evaluates these in list order and stops at the first one that refuses.
     * getConditions returns this list itself, so callers can change it in place.
     */
    private ArrayList<DangerTrackerCondition> conditions = new ArrayList<>();

    public static DangerTrackerConfiguration defaultConfiguration() {
        DangerTrackerConfiguration configuration = new DangerTrackerConfiguration();

        configuration.maximumCourseAndHeadingDivergenceFunction = new DynamicCourseAndHeadingDivergenceFunction();

        MinimumSpeedCondition minimumSpeedCondition = new MinimumSpeedCondition();
        DangerSpeedLimitCondition dangerSpeedLimitCondition = new DangerSpeedLimitCondition();
        PublicTransportControlCondition publicTransportControlCondition = new PublicTransportControlCondition();
        DangerPeriodCondition dangerPeriodCondition = new DangerPeriodCondition();
        MaximumSpeedForParkingControlCondition maximumSpeedForParkingControlCondition = new MaximumSpeedForParkingControlCondition();

        // The order of these adds is the order in which the conditions are checked.
        configuration.conditions.add(minimumSpeedCondition);
        configuration.conditions.add(dangerSpeedLimitCondition);
        configuration.conditions.add(publicTransportControlCondition);
        configuration.conditions.add(dangerPeriodCondition);
        configuration.conditions.add(maximumSpeedForParkingControlCondition);
        return configuration;
    }

    public SpeedFunction getMaximumCourseAndHeadingDivergenceFunction() {
        return maximumCourseAndHeadingDivergenceFunction;
    }

    public void setMaximumCourseAndHeadingDivergenceFunction(SpeedFunction maximumCourseAndHeadingDivergenceFunction) {
        this.maximumCourseAndHeadingDivergenceFunction = maximumCourseAndHeadingDivergenceFunction;
    }

    public double getMaximumDangerDirectionAndHeadingDivergence() {
        return maximumDangerDirectionAndHeadingDivergence;
    }

    public void setMaximumDangerDirectionAndHeadingDivergence(double maximumDangerDirectionAndHeadingDivergence) {
        this.maximumDangerDirectionAndHeadingDivergence = maximumDangerDirectionAndHeadingDivergence;
    }

    public double getMaximumDangerDirectionAndCourseDivergence() {
        return maximumDangerDirectionAndCourseDivergence;
    }

    public void setMaximumDangerDirectionAndCourseDivergence(double maximumDangerDirectionAndCourseDivergence) {
        this.maximumDangerDirectionAndCourseDivergence = maximumDangerDirectionAndCourseDivergence;
    }

    public double getRoadWidth() {
        return roadWidth;
    }

    public void setRoadWidth(double roadWidth) {
        this.roadWidth = roadWidth;
    }

    public int getMinimumHitCount() {
        return minimumHitCount;
    }

    public void setMinimumHitCount(int minimumHitCount) {
        this.minimumHitCount = minimumHitCount;
    }

    public int getMinimumMissCount() {
        return minimumMissCount;
    }

    public void setMinimumMissCount(int minimumMissCount) {
        this.minimumMissCount = minimumMissCount;
    }

    public ArrayList<DangerTrackerCondition> getConditions() {
        return conditions;
    }
}
