package com.draberel.antiradarbasemodule.logic.danger;

/**
 * None: no direction (templates). Defined: one direction. TwoDirections: both ways along the
 * direction. All: any direction.
 */
public enum DangerDirectionType {
    None,
    Defined,
    TwoDirections,
    All;

    /**
     * Unknown codes give All, so such a danger is not filtered by direction.
     */
    public static DangerDirectionType fromInt(int value) {
        DangerDirectionType[] types = values();
        if (value < 0 || value >= types.length) {
            return All;
        }
        return types[value];
    }

    public int getValue() {
        return ordinal();
    }
}
