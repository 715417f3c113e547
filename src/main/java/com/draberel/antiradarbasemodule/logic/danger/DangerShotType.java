/*
 * Converts between stored integer codes and camera shot sides; each code is the constant's
 * declaration position.
 */
package com.draberel.antiradarbasemodule.logic.danger;

/**
 * Side a camera shoots. The value indexes DangerInfo.shotTypesNames().
 */
public enum DangerShotType {
    Front,
    Back,
    Both;

    public static DangerShotType fromInt(int value) {
        DangerShotType[] types = values();
        // Codes outside 0..2, such as -1 or 3, give Front.
        if (value < 0 || value >= types.length) {
            return Front;
        }
        return types[value];
    }

    public int getValue() {
        return ordinal();
    }
}
