/*
 * Lets an event through exactly when the danger reports itself active now; the location is not
 * used.
 */
package com.draberel.antiradarbasemodule.logic.tracking.danger_tracker_condition;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;

/**
 Пропускает события только для опасностей, активных в текущий момент
 */
public class DangerPeriodCondition implements DangerTrackerCondition {

    @Override
    public boolean allowsEventForDanger(Danger danger, Location currentLocation) {
        return danger.isActiveNow();
    }
}
