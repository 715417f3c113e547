/*
 * Records one danger moving from an old to a new tracker status; DangerTracker builds these and
 * passes them to subscriber handlers, and nothing changes them after construction.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

public class DangerTrackerChange {
    private Danger danger;
    private DangerTrackerItem.Status oldStatus;
    private DangerTrackerItem.Status newStatus;

    public DangerTrackerChange(Danger danger, DangerTrackerItem.Status oldStatus, DangerTrackerItem.Status newStatus) {
        this.danger = danger;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    public Danger getDanger() {
        return danger;
    }

    public DangerTrackerItem.Status getOldStatus() {
        return oldStatus;
    }

    public DangerTrackerItem.Status getNewStatus() {
        return newStatus;
    }

    /**
     * True only when entering InSight or Dangerous from OutOfSight or DrivenThrough. A move
     * between InSight and Dangerous is neither visible nor invisible, and getBecomesInvisible
     * mirrors this rule.
     */
    public boolean getBecomesVisible() {
        return (oldStatus == DangerTrackerItem.Status.OutOfSight || oldStatus == DangerTrackerItem.Status.DrivenThrough) &&
                (newStatus == DangerTrackerItem.Status.InSight || newStatus == DangerTrackerItem.Status.Dangerous);
    }

    public boolean getBecomesInvisible() {
        return (oldStatus == DangerTrackerItem.Status.InSight || oldStatus == DangerTrackerItem.Status.Dangerous) &&
                (newStatus == DangerTrackerItem.Status.OutOfSight || newStatus == DangerTrackerItem.Status.DrivenThrough);
    }
}
