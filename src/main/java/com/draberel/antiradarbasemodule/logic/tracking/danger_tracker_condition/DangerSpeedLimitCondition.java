/*
 * Filters danger events by how far the current speed exceeds the danger's current speed limit, but
 * only when the over-limit-only setting is on; with it off every danger passes.
 */
package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;

/**
 Пропускает события если скорость выше разрешенной на данную величиину, или нет ограничения скорости
 */
public class DangerSpeedLimitCondition implements DangerTrackerCondition {
    @Override
    public boolean allowsEventForDanger(Danger danger, Location currentLocation) {
        if (!AntiRadarSystem.getInstance().getSettings().isOverLimitDangerDetectionOnlyEnabled()) {
            return true;
        }

        int currentSpeedLimit = danger.currentSpeedLimit();
        // A limit of 0 means no limit, so the danger passes.
        if (currentSpeedLimit == 0) return true;

        // Static cameras with any flag set pass regardless of speed.
        if (danger.getType() == DangerType.StaticCamera && danger.getFlags() != 0) {
            return true;
        }

        int overLimitSpeed = AntiRadarSystem
                .getInstance()
                .getSettings()
                .getOverLimitSpeedForDangerDetection();
        // Example: limit 60 and over-limit setting 20: speed 75 gives 15 and is rejected, speed 80
        // gives 20 and passes.
        return (currentLocation.getSpeed() - currentSpeedLimit) >= overLimitSpeed;
    }
}
