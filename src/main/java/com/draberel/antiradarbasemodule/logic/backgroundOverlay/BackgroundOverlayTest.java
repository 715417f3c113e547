/*
 * Runs a test session that tells the handler when it starts and ends, and can end itself through a
 * scheduled timer. start and stop are guarded by the testing flag, so each callback fires once per
 * session. When autoEndAfterTime is set, start arms the timer, whose run calls stop, and stop
 * cancels the timer.
 */
package com.draberel.antiradarbasemodule.logic.backgroundOverlay;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;

public class BackgroundOverlayTest {

    public interface BackgroundViewTestHandler {
        void onTestStart();
        void onTestEnd();
    }

    private boolean testing;
    /**
     * -1 means no automatic end; start checks for exactly this value before arming the timer.
     */
    private int autoEndAfterTime = -1;
    private BackgroundViewTestHandler handler;
    private ScheduledResult timer;

    public BackgroundOverlayTest(BackgroundViewTestHandler handler) {
        this.handler = handler;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setAutoEndAfterTime(int autoEndAfterTime) {
        this.autoEndAfterTime = autoEndAfterTime;
    }

    public void start()
    {
        if (isTesting()) {
            return;
        }

        if (autoEndAfterTime != -1) {
            resetAutoEndTimer();
        }

        testing = true;
        handler.onTestStart();
    }

    public void stop()
    {
        if (!isTesting()) {
            return;
        }

        testing = false;
        handler.onTestEnd();
        stopTimer();
    }

    /**
     * Cancels any pending timer before scheduling a new one, so a call during a session restarts
     * the countdown instead of stacking timers.
     */
    public void resetAutoEndTimer() {
        stopTimer();

        LogWriter.log(getClass().getSimpleName() + " resetAutoEndTimer: Timer start");
        timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, autoEndAfterTime);
    }

    public void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

}
