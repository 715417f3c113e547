/*
 * Remembers up to two recently announced dangers so that shouldSkipDanger can suppress repeats,
 * and forgets them all once a minute passes with no new addition. Each addDanger appends an entry,
 * evicts the oldest when there are more than two, and restarts a single 60-second timer whose task
 * clears the list. stopClearing cancels that timer without emptying the list. All access,
 * including the timer task, locks on this instance.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.danger.Danger;

import java.util.ArrayList;

/**
 * SoundNotificationRecentDangerList
 *
 * Avoids playing sound notification of same danger several times in the row.
 */
class SoundNotificationRecentDangerList {
    // Nested objects

    /**
     * List of recently notified dangers.
     * Capacity = 2
     */
    private ArrayList<Danger> dangers;

    // Internal state

    private ScheduledResult clearTimer;

    SoundNotificationRecentDangerList() {
        this.dangers = new ArrayList<>();
    }

    synchronized void stopClearing() {
        this.stopClearTimer();
    }

    // Public

    synchronized boolean shouldSkipDanger(Danger danger) {
        // Membership is tested with the dangers' equals through indexOf.
        int index = this.dangers.indexOf(danger);
        return index != -1;
    }

    synchronized void addDanger(Danger danger) {
        this.dangers.add(danger);
        // For example, adding A, B, then C leaves [B, C].
        if (this.dangers.size() > 2) {
            // Remove oldest item if capacity is exceeded
            this.dangers.remove(0);
        }

        this.startClearTimer();
    }

    // Helpers

    private void startClearTimer() {
        this.stopClearTimer();

        final long interval = 60 * 1000;
        LogWriter.log(getClass().getSimpleName() + " clearTimer: Timer start");
        this.clearTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (SoundNotificationRecentDangerList.this) {
                    // The task drops its own timer handle before emptying the list, so a later
                    // addDanger schedules a fresh timer.
                    SoundNotificationRecentDangerList.this.stopClearTimer();
                    SoundNotificationRecentDangerList.this.dangers.clear();
                }
            }
        }, interval);
    }

    private void stopClearTimer() {
        if (this.clearTimer == null) {
            return;
        }

        this.clearTimer.cancel();
        this.clearTimer = null;
    }
}
