/*
 * Wraps a single DangerTrackerHandler callback, which receives each DangerTrackerChange from the
 * tracker.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

public class DangerTrackerSubscription {
    private DangerTrackerHandler handler;

    public DangerTrackerSubscription(DangerTrackerHandler handler) {
        this.handler = handler;
    }

    public DangerTrackerHandler getHandler() { return handler; }

    public interface DangerTrackerHandler {
        void onDangerTrackerHandler(DangerTrackerChange change);
    }
}
