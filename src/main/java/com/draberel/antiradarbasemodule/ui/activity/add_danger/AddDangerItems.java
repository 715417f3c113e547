/*
 * Builds one fixed, ordered catalogue of template Danger objects when the object is constructed,
 * and getDangerList returns that same list. Every entry is placed at the zero coordinate with no
 * direction and a last argument of 0. Entries differ only by their type, and for the static-camera
 * entries also by a single flag. That gives 22 entries in all. The list is the live field, not a
 * copy, so any change a caller makes to it is seen by every later reader of this instance.
 */
package com.draberel.antiradarbasemodule.ui.activity.add_danger;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.ArrayList;
import java.util.List;

public class AddDangerItems {

    public List<Danger> getDangerList() {
        return dangerList;
    }

    public AddDangerItems() {
        prepareDangers();
    }

    /**
     * Filled once by prepareDangers from the constructor and never rebuilt; the list's order is
     * the order callers see.
     */
    private ArrayList<Danger> dangerList;

    private void prepareDangers() {
        dangerList = new ArrayList<Danger>();

        DangerType types[] = {DangerType.Ambush, DangerType.MobileCamera, DangerType.StaticCamera};

        for (DangerType dangerType: types) {
            dangerList.add(dangerWithType(dangerType));
        }

        // These static-camera entries all share one type and differ only in the flag set on each,
        // so each flag variant counts as its own catalogue item.
        Danger danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.CrossroadControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.RoadsideControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.PublicTransportControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.StoplineControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.LorryControl);
        dangerList.add(danger);

        // Video monitoring and dummy camera are added without a flag, and their position here puts
        // them between the two groups of flagged static cameras.
        danger = dangerWithType(DangerType.VideoMonitoring);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.DummyCamera);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.OngoingControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.Marking);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.CrosswalkControl);
        dangerList.add(danger);

        danger = dangerWithType(DangerType.StaticCamera);
        danger.setFlag(DangerFlag.Parking);
        dangerList.add(danger);

        // The same local array is reused for the trailing road-hazard types, which, like the first
        // three types, are added with no flag.
        types = new DangerType[]{
                DangerType.Accident,
                DangerType.RoadWorks,
                DangerType.BadRoad,
                DangerType.DangerousCrosswalk,
                DangerType.SpeedBump,
                DangerType.DangerousCrossroads,
                DangerType.DangerousTurn,
                DangerType.RailwayCrossing,
        };

        for (DangerType dangerType: types) {
            dangerList.add(dangerWithType(dangerType));
        }
    }

    /**
     * Coord.zeroCoord(), DangerDirectionType.None and 0 are shared defaults, so the catalogue
     * entries carry no real placement.
     */
    private Danger dangerWithType(DangerType type) {
        return new Danger(type, Coord.zeroCoord(), DangerDirectionType.None, 0);
    }
}
