/*
 * Builds a fixed, ordered list of template Danger entries, one for each hazard kind a user can
 * pick when adding a danger. The constructor fills the list once through prepareDangers, and
 * getDangerList hands it out. All 27 entries sit at the zero coordinate with no direction. They
 * differ only in DangerType and, for static cameras, in the DangerFlag set on them. The list order
 * is the order of the add calls: three plain types, then flagged static cameras mixed with video
 * monitoring and dummy camera, then ten road hazards.
 */
package com.draberel.antiradar.ui.main.add_danger;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerFlag;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.ArrayList;
import java.util.List;

public class AddDangerItems
{
    /**
     * Created and filled only in prepareDangers; a Danger's position here is the order in which it
     * was added.
     */
    private ArrayList<Danger> dangerList;

    public AddDangerItems()
    {
        this.prepareDangers();
    }

    /**
     * Returns the internal list itself rather than a copy, so anything a caller adds or removes is
     * seen by every later caller.
     */
    public List<Danger> getDangerList()
    {
        return dangerList;
    }


    private void prepareDangers()
    {
        dangerList = new ArrayList<>();

        // These three get no flag, so this StaticCamera is the unflagged variant, separate from
        // the flagged ones below.
        DangerType [] dangerTypes1 = new DangerType []{DangerType.Ambush, DangerType.MobileCamera, DangerType.StaticCamera};

        for (DangerType type : dangerTypes1) {
            dangerList.add(dangerWithType(type));
        }

        {
            // Each block builds a fresh Danger before setting its flag; reusing one object would
            // leave every list slot pointing at the same instance carrying only the last flag set.
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.CrossroadControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.RoadsideControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.PublicTransportControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.StoplineControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.LorryControl);
            dangerList.add(danger);
        }


        {
            // Video monitoring and the dummy camera are separate types and take no flag.
            Danger danger = dangerWithType(DangerType.VideoMonitoring);
            dangerList.add(danger);
        }


        {
            Danger danger = dangerWithType(DangerType.DummyCamera);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.OngoingControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.Marking);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.CrosswalkControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.Parking);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.LaneControl);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.PhoneTalking);
            dangerList.add(danger);
        }

        {
            Danger danger = dangerWithType(DangerType.StaticCamera);
            danger.setFlag(DangerFlag.SafetyBelt);
            dangerList.add(danger);
        }


        // Ten general road hazards added without flags, ending the list at 27 entries (3 + 14
        // single blocks + 10).
        DangerType [] dangerTypes = new DangerType[]{
                DangerType.Accident, DangerType.RoadWorks, DangerType.BadRoad, DangerType.DangerousCrosswalk, DangerType.SpeedBump,
                DangerType.DangerousCrossroads, DangerType.DangerousTurn, DangerType.RailwayCrossing, DangerType.WildAnimals, DangerType.DangerousSection
        };

        for (DangerType type : dangerTypes) {
            dangerList.add(dangerWithType(type));
        }

    }

    /**
     * Every template gets Coord.zeroCoord(), DangerDirectionType.None and 0 as the last argument,
     * so only type and flag tell entries apart.
     */
    private Danger dangerWithType(DangerType dangerType) {
        return new Danger(dangerType, Coord.zeroCoord(), DangerDirectionType.None, 0);    }
}
