package com.draberel.antiradarbasemodule.logic.danger;

/**
 * Camera models known to the binary database, stored there by value. Count is not a model: its
 * value is the number of models, Unknown included.
 */
public enum DangerCameraModel {
    Unknown(""),
    Avtouragan("Автоураган"),
    AvtoPatrul("АвтоПатруль"),
    MultaRadar("MultaRadar"),
    Traffipax("TRAFFIPAX"),
    Mesta("Mesta"),
    RoadScan("Road Scan"),
    KeonA("Keon-A"),
    Integra("Интегра"),
    Count("");

    private final String string;

    DangerCameraModel(String string) {
        this.string = string;
    }

    public static DangerCameraModel fromInt(int value) {
        if (value < 0 || value >= Count.getValue()) {
            return Unknown;
        }
        return values()[value];
    }

    public static DangerCameraModel fromString(String string) {
        for (int i = 0; i < Count.getValue(); i++) {
            if (values()[i].string.equals(string)) {
                return values()[i];
            }
        }
        return Unknown;
    }

    public String getString() {
        return string;
    }

    public int getValue() {
        return ordinal();
    }
}
