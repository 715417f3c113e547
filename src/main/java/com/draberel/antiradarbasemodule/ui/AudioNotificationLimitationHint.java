/*
 * Shows a long toast saying audio alerts are limited. It appears at most once per group of
 * minimumNotificationCount qualifying dangers, and no sooner than minimumTimeInterval after the
 * last showing. startShowing registers this object with NotificationCenter for nearest-danger
 * changes, but only while the LimitationManager reports limitations active; stopShowing
 * unregisters it. On each change, update reads the nearest danger from the DangerTrackerQueue. It
 * counts that danger only if it is non-null, confirmed, a different object from the last one
 * counted, and has audio notification disabled.
 */
package com.draberel.antiradarbasemodule.ui;

import android.content.Context;
import android.widget.Toast;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;

import java.util.Observable;
import java.util.Observer;

/**
 * Показывает информационное сообщение об ограничении звуковых оповещений
 */
public class AudioNotificationLimitationHint implements Observer {
    private Context context;
    private DangerTrackerQueue dangerTrackerQueue;
    private LimitationManager limitationManager;

    private int minimumNotificationCount;
    private long minimumTimeInterval;
    /**
     * Position within the current group of qualifying dangers; 0 means the next qualifying danger
     * may show the hint.
     */
    private int counter;

    private Danger lastDanger;
    /**
     * Wall-clock milliseconds of the last toast; 0 means the hint has never been shown, so no
     * interval applies.
     */
    private long lastShowTime;

    // Constructor
    public AudioNotificationLimitationHint(Context context, DangerTrackerQueue dangerTrackerQueue, LimitationManager limitationManager) {
        this.context = context;
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.limitationManager = limitationManager;
        this.minimumNotificationCount = 3;
        // 10*60*1000 = 600000 ms, so by default the toast repeats at most once every ten minutes.
        this.minimumTimeInterval = 10*60*1000;
    }

    // Accessors
    public int getMinimumNotificationCount() {
        return minimumNotificationCount;
    }

    public void setMinimumNotificationCount(int minimumNotificationCount) {
        this.minimumNotificationCount = minimumNotificationCount;
    }

    public long getMinimumTimeInterval() {
        return minimumTimeInterval;
    }

    public void setMinimumTimeInterval(long minimumTimeInterval) {
        this.minimumTimeInterval = minimumTimeInterval;
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public LimitationManager getLimitationManager() {
        return limitationManager;
    }

    // Public
    public void startShowing() {
        // Limitations are checked only here, so if they become active later, nothing is observed
        // until startShowing is called again.
        if (getLimitationManager().isLimitationsActive()) {
            startObservingNearestDanger();
        }
    }

    public void stopShowing() {
        stopObservingNearestDanger();
    }

    @Override
    public void update(Observable o, Object arg) {
        Danger nearestDanger = getDangerTrackerQueue().getNearestDanger();

        // Проверка на null
        if (nearestDanger == null) {
            return;
        }

        // Проверка, что опасность подтверждена
        if (!nearestDanger.isConfirmed()) {
            return;
        }

        // Проверка, что опасность сменилась
        if (nearestDanger == this.lastDanger) {
            return;
        }

        // Проверка существования ограничений для соответствующей опасности
        LimitationManager limitationManager = getLimitationManager();
        if (!limitationManager.isAudioNotificationDisabledForDanger(nearestDanger)) {
            return;
        }

        // With the default count of 3, the first qualifying danger (counter 0) shows the toast if
        // ten minutes have passed and moves counter to 1. The second and third dangers only
        // advance the counter, and the third resets it to 0, so the fourth may show again. If the
        // interval blocks at counter 0, the method returns before updating lastDanger and counter,
        // so the next change retries.
        if (this.counter == 0) {
            long currentTime = System.currentTimeMillis();
            if (this.lastShowTime != 0) {
                long timeElapsed = currentTime - this.lastShowTime;
                if (timeElapsed < getMinimumTimeInterval()) {
                    return;
                }
            }
            showLabel();
            // The time is captured before showLabel runs and is stored only when the toast was
            // actually shown.
            this.lastShowTime = currentTime;
        }

        this.lastDanger = nearestDanger;
        this.counter++;
        // With a count of 1 the counter resets after every danger, so each qualifying danger may
        // show the hint, limited only by the interval.
        if (counter == minimumNotificationCount) {
            counter = 0;
        }
    }

    // Private
    private void showLabel() {
        AntiRadarSystem.showToast(R.string.AudioNotificationLimitationHintText, Toast.LENGTH_LONG);
    }

    private void startObservingNearestDanger() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private void stopObservingNearestDanger() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
    }
}
