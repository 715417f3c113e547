package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

/**
 * A danger followed by DangerTracker, with its status and its runs of dangerous and not
 * dangerous checks.
 */
public class DangerTrackerItem {

    public enum Status {
        OutOfSight,
        InSight,
        Dangerous,
        DrivenThrough
    }

    private Danger danger;
    private Status status = Status.OutOfSight;
    private int hitCount;
    private int missCount;

    public DangerTrackerItem(Danger danger) {
        this.danger = danger;
    }

    public Danger getDanger() {
        return danger;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public int getMissCount() {
        return missCount;
    }

    public void setMissCount(int missCount) {
        this.missCount = missCount;
    }
}
