/*
 * Holds back static parking cameras, those with no speed limit and only the Parking flag, unless
 * the speed is at most 10; all other dangers pass.
 */
package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;

/**
 Пропускает опасности для контроля паркинга если скорость не больше 10 км\ч
 */
public class MaximumSpeedForParkingControlCondition implements DangerTrackerCondition {
    @Override
    public boolean allowsEventForDanger(Danger danger, Location currentLocation) {
        if (danger.getType() != DangerType.StaticCamera) {
            return true;
        }

        if (danger.getSpeedLimit() != 0) {
            return true;
        }

        // Any flags other than exactly the Parking bit, such as Parking combined with another
        // flag, let the camera through.
        boolean isParking = (danger.getFlags() != 0)
                && (danger.getFlags() != (1 << DangerFlag.Parking.getValue()));
        if (isParking) {
            return true;
        }

        boolean isParkingControl = (danger.getType() == DangerType.StaticCamera)
                && (danger.getSpeedLimit() == 0)
                && (danger.hasFlag(DangerFlag.Parking));
        if (isParkingControl) {
            // The speed is truncated before comparing, so 10.9 passes and 11.0 does not.
            return ((int)currentLocation.getSpeed() <= 10);
        } else {
            // Reached only for static cameras with no speed limit, so this yields true.
            return (danger.getType() == DangerType.StaticCamera) && (danger.getSpeedLimit() == 0);
        }
    }
}
