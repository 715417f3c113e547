package com.draberel.antiradarbasemodule.logic.danger;

/**
 * Additional control types of a static camera. A danger keeps them as a bitmask, 1 << value. The
 * id names the flag in preference keys and in the dangerflag_<id> drawables.
 */
public enum DangerFlag {
    RoadsideControl(0, "RoadsideControl"),
    OngoingControl(1, "PassingControl"),
    LaneControl_Reserved(2, "LaneControl"),
    LorryControl(3, "LorryControl"),
    CrosswalkControl(4, "CrosswalkControl"),
    PublicTransportControl(5, "PublicTransportControl"),
    StoplineControl(6, "StoplineControl"),
    CrossroadControl(7, "CrossroadControl"),
    Parking(8, "ParkingControl"),
    Marking(9, "MarkingControl"),
    NotAFlag(-1, "NotAFlag");

    private final int value;
    private final String id;

    DangerFlag(int value, String id) {
        this.value = value;
        this.id = id;
    }

    public static DangerFlag fromInt(int value) {
        for (DangerFlag flag : values()) {
            if (flag.value == value) {
                return flag;
            }
        }
        return NotAFlag;
    }

    public int getValue() {
        return value;
    }

    public String getId() {
        return id;
    }

    public String getImageId() {
        return id;
    }
}
