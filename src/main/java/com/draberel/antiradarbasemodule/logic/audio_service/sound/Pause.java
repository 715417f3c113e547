/*
 * A silent Sound that waits a fixed time and then reports completion, so that gaps can sit in a
 * playback sequence alongside audible sounds. playAsync keeps the handler and schedules a one-shot
 * timer. Either the timer firing or stop() ends the pause through the same completion path, which
 * cancels any pending timer before it notifies the handler.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;

public class Pause extends Sound {
    /**
     * Passed unchanged as the delay to ScheduledExecutor.schedule, so its unit is whatever that
     * executor expects.
     */
    private long duration;

    private ScheduledResult timer = null;
    private SoundHandler handler = null;

    /**
     * The rate is fixed at 1.0 because a pause has no playback speed.
     */
    public Pause(long duration) {
        super(1.0f);
        this.duration = duration;
    }

    /**
     * The volume is ignored; only the handler and duration matter.
     */
    @Override
    public void playAsync(float volume, final SoundHandler handler) {
        this.handler = handler;
        LogWriter.log("Pause: Timer Start");

        timer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                sendOnCompletion();
            }
        }, duration);
    }

    /**
     * Stopping does not abort silently: it fires completion early, so a waiting sequence moves on
     * at once.
     */
    @Override
    public void stop() {
        sendOnCompletion();
    }

    /**
     * Reads the field into a local and clears it, so a timer that already fired is not cancelled a
     * second time.
     */
    private void sendOnCompletion() {
        ScheduledResult timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }

        SoundHandler handler = this.handler;
        if (handler != null) {
            handler.onCompletion();
        }
    }
}
