package com.draberel.antiradarbasemodule.logic.danger;

/**
 * Kinds of danger. The value is the code used everywhere a type is stored or named: the binary
 * database, the Parse field "type", the danger_<value> drawables, the dangers_info_*_<value>
 * strings, dangers_info.xml and the should_display/speak_danger_type_<value> preferences.
 * Codes (value = ordinal): 0 OtherDangers, 1 StaticCamera, 2 SpeedCamera, 3 SpeedCameraEnd,
 * 4 RedLightCamera, 5 EmbeddedCamera, 6 MobileCamera, 7 Ambush, 8 LaneControlCamera, 9 Videoblock,
 * 10 VideoMonitoring, 11 DummyCamera, 12 SpeedLimitSign, 13 SpeedBump, 14 BadRoad, 15 Accident,
 * 16 RoadWorks, 17 DangerousTurn, 18 DangerousCrossroads, 19 DangerousCrosswalk, 20 RailwayCrossing.
 * DangerFlag: bit 1 << value, 0 RoadsideControl .. 9 Marking. DangerDirectionType: 0 None,
 * 1 Defined, 2 TwoDirections, 3 All. DangerShotType: 0 Front, 1 Back, 2 Both.
 */
public enum DangerType {
    OtherDangers,
    StaticCamera,
    SpeedCamera,
    SpeedCameraEnd,
    RedLightCamera,
    EmbeddedCamera,
    MobileCamera,
    Ambush,
    LaneControlCamera,
    Videoblock,
    VideoMonitoring,
    DummyCamera,
    SpeedLimitSign,
    SpeedBump,
    BadRoad,
    Accident,
    RoadWorks,
    DangerousTurn,
    DangerousCrossroads,
    DangerousCrosswalk,
    RailwayCrossing;

    /**
     * Unknown codes give OtherDangers.
     */
    public static DangerType fromInt(int value) {
        DangerType[] types = values();
        if (value < 0 || value >= types.length) {
            return OtherDangers;
        }
        return types[value];
    }

    public int getValue() {
        return ordinal();
    }
}
