/*
 * Holds the future of a scheduled task so callers can cancel it, interrupting the task if it is
 * already running.
 */
package com.draberel.antiradarbasemodule.logic.common;

import java.util.concurrent.ScheduledFuture;

public class ScheduledResult {

    private ScheduledFuture mFuture;

    public ScheduledResult(ScheduledFuture future) {
        mFuture = future;
    }

    public boolean cancel() {
        return mFuture.cancel(true);
    }
}
