/*
 * Holds a snapshot of a danger's type, direction type, direction, speed limit, shot type and
 * control flags, taken when the user votes, so the stored vote can later be compared with the
 * danger's current state. VoteStorage builds these from a Danger and keeps them in a map that it
 * saves to internal storage, which is why the class is serializable.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;

import java.io.Serializable;

public class VoteDangerData implements Serializable {
    private DangerType type;
    private DangerDirectionType directionType;
    private int direction;
    private int speedLimit;
    private DangerShotType shootType;
    private int controlFlags;

    public VoteDangerData(DangerType aType, DangerDirectionType aDirectionType, int aDirection, int aSpeedLimit, DangerShotType aShootType, int aControlFlags) {
        type = aType;
        directionType = aDirectionType;
        direction = aDirection;
        speedLimit = aSpeedLimit;
        shootType = aShootType;
        controlFlags = aControlFlags;
    }

    public DangerType getType() {
        return type;
    }

    public DangerDirectionType getDirectionType() {
        return directionType;
    }

    public int getDirection() {
        return direction;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public DangerShotType getShootType() {
        return shootType;
    }

    public int getControlFlags() {
        return controlFlags;
    }

    /**
     * Two instances are equal only when all six fields match: the three object fields compare by
     * reference with != and the ints by value, while the super.equals call is just an identity
     * shortcut. For example, the same danger stored with speed limit 60 and now reporting 80 gives
     * false, which VoteStorage reads as the danger having changed.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (super.equals(obj)) {
            return true;
        }

        if (!(obj instanceof VoteDangerData)) {
            return false;
        }

        VoteDangerData that = (VoteDangerData) obj;

        if (this.getType() != that.getType()) {
            return false;
        }

        if (this.getDirectionType() != that.getDirectionType()) {
            return false;
        }

        if (this.getDirection() != that.getDirection()) {
            return false;
        }

        if (this.getSpeedLimit() != that.getSpeedLimit()) {
            return false;
        }

        if (this.getShootType() != that.getShootType()) {
            return false;
        }

        if (this.getControlFlags() != that.getControlFlags()) {
            return false;
        }

        return true;
    }

}
