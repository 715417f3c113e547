/*
 * Rejects danger events while the vehicle is slower than the configured minimal detection speed,
 * except static cameras flagged for public transport or parking control, which pass at any speed.
 */
package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;

/**
 Пропускает события если скорость выше минимальной скорости для детектирования опасностей
 */
public class MinimumSpeedCondition implements DangerTrackerCondition {
    @Override
    public boolean allowsEventForDanger(Danger danger, Location currentLocation) {
        if ((danger.getType() == DangerType.StaticCamera)
                && (danger.hasFlag(DangerFlag.PublicTransportControl)
                || danger.hasFlag(DangerFlag.Parking))) {
            return true;
        }

        int minimalSpeed = AntiRadarSystem.getInstance().getSettings().getMinimalSpeedForDangerDetection();
        // Example: with a minimal speed of 20, a speed of 19.5 is rejected and 20.0 passes.
        return currentLocation.getSpeed() >= minimalSpeed;
    }
}
