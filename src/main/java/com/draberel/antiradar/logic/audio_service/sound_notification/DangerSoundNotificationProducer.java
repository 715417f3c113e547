/*
 * Turns danger-tracking events into DangerSoundNotification and DangerPassSoundNotification items
 * on a SoundNotificationQueue that it owns. startNotifying subscribes to the tracker queue's
 * nearest-danger and next-danger changes and to the pass detector. Each nearest-danger change also
 * replaces the MultipleNotificationTracker, whose mark events produce repeat alerts for that same
 * danger. All events arrive through update, dispatched by NotificationCenter notification name.
 * The handlers are synchronized, so replacing the tracker and queueing alerts do not interleave.
 * stopNotifying tears everything down.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradar.logic.tracking.multiple_notification.MultipleNotificationTracker;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class DangerSoundNotificationProducer implements Observer {

    // init
    private final SoundNotificationQueue soundNotificationQueue;
    private final DangerTrackerQueue dangerTrackerQueue;
    private final SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private final LimitationManager limitationManager;

    private final DangerPassDetector dangerPassDetector;
    private final SoundNotificationRecentDangerList recentDangerList;

    /**
     * Non-null only while a nearest danger is being tracked. It is replaced on every
     * nearest-danger change and set to null on stop.
     */
    private MultipleNotificationTracker multipleNotificationTracker;

    public DangerSoundNotificationProducer(DangerTrackerQueue dangerTrackerQueue,
                                           AverageSpeedTracker speedTracker,
                                           SpeechSynthesisConfiguration speechSynthesisConfiguration,
                                           LimitationManager limitationManager) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;

        this.soundNotificationQueue = new SoundNotificationQueue();
        // The pass detector and the recent-danger list are created and owned here. The list is
        // shared with every DangerSoundNotification built below.
        this.dangerPassDetector = new DangerPassDetector(dangerTrackerQueue, speedTracker);
        this.recentDangerList = new SoundNotificationRecentDangerList();
    }

    public SoundNotificationQueue getSoundNotificationQueue() {
        return soundNotificationQueue;
    }

    public synchronized void startNotifying() {
        startObservingDangerTrackerQueue();
        startDetectingDangerPass();
    }

    public synchronized void stopNotifying() {
        stopTrackingMultipleNotifications();
        recentDangerList.stopClearing();
        stopDetectingDangerPass();
        stopObservingDangerTrackerQueue();
    }

    private void startDetectingDangerPass() {
        // The observer is added before detection starts, so a pass reported as soon as detection
        // begins still reaches update.
        NotificationCenter.getInstance().addObserver("DangerPassDetectorDidPass", this);
        dangerPassDetector.startDetecting();
    }

    private void stopDetectingDangerPass() {
        // The reverse order of start: detection stops before the observer is removed.
        dangerPassDetector.stopDetecting();
        NotificationCenter.getInstance().removeObserver("DangerPassDetectorDidPass", this);
    }

    private void startObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNextDangerDidChange", this);
    }

    private void stopObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNextDangerDidChange", this);
    }

    // Observer

    @Override
    public void update(Observable observable, Object arg) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        // Notification names not listed here are ignored.
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                dangerTrackerQueueNearestDangerDidChange();
                break;
            case "TrackerQueueNextDangerDidChange":
                dangerTrackerQueueNextDangerDidChange();
                break;
            case "DangerPassDetectorDidPass":
                dangerPassDetectorDidPass();
                break;
            case "MultipleNotificationTrackerDidPassMark":
                multipleNotificationTrackerDidPassMark();
                break;
        }
    }

    // Events

    private synchronized void dangerTrackerQueueNearestDangerDidChange() {
        // Any tracker for the previous danger is stopped first, even when the new nearest danger
        // is null, so repeats for the old danger end.
        stopTrackingMultipleNotifications();

        Danger danger = dangerTrackerQueue.getNearestDanger();
        if (danger == null) {
            return;
        }
        // The repeat tracker starts even if the first alert below is suppressed, so later marks
        // are still evaluated on their own.
        startTrackingMultipleNotifications(danger);

        // A count of 0 marks this as the first alert: it passes the repeat rule and is spoken in
        // the Initial phase.
        if (!shouldNotifyDanger(danger, false, 0)) {
            return;
        }
        DangerSoundNotification soundNotification =
                new DangerSoundNotification(dangerTrackerQueue, speechSynthesisConfiguration, limitationManager,
                        recentDangerList, danger, false, 0,
                        requiresAttentionAttraction(danger), shouldSpeakForDanger(danger));
        soundNotificationQueue.addNotification(soundNotification);
    }

    private synchronized void dangerTrackerQueueNextDangerDidChange() {
        Danger danger = dangerTrackerQueue.getNextDanger();
        if (danger == null) {
            return;
        }
        // Next-danger alerts carry a null index and never request the attention beep.
        if (!shouldNotifyDanger(danger, true, null)) {
            return;
        }
        DangerSoundNotification soundNotification =
                new DangerSoundNotification(dangerTrackerQueue, speechSynthesisConfiguration, limitationManager,
                        recentDangerList, danger, true, null,
                        false, shouldSpeakForDanger(danger));
        soundNotificationQueue.addNotification(soundNotification);
    }

    private synchronized void dangerPassDetectorDidPass() {
        // The pass alert reads the passed danger from the detector and is gated by its own
        // isEnabled check.
        if (!DangerPassSoundNotification.isEnabled(dangerPassDetector.getPassedDanger(), limitationManager)) {
            return;
        }
        DangerPassSoundNotification soundNotification =
                new DangerPassSoundNotification(dangerPassDetector, limitationManager);
        soundNotificationQueue.addNotification(soundNotification);
    }

    private synchronized void multipleNotificationTrackerDidPassMark() {
        Danger danger = dangerTrackerQueue.getNearestDanger();
        // Guards against a mark that arrives after the tracker was stopped or after the nearest
        // danger was cleared.
        if (danger == null || multipleNotificationTracker == null) {
            return;
        }
        int passedMarkCount = multipleNotificationTracker.getPassedMarkCount();

        // The count is passed on as the alert's index. For example, 2 gives the Final phase, and
        // isEnabled rejects the alert when multiple notifications are disabled.
        if (!shouldNotifyDanger(danger,false, passedMarkCount)) {
            return;
        }
        DangerSoundNotification soundNotification =
                new DangerSoundNotification(dangerTrackerQueue, speechSynthesisConfiguration, limitationManager,
                        recentDangerList, danger, false, passedMarkCount,
                        false, shouldSpeakForDanger(danger));
        soundNotificationQueue.addNotification(soundNotification);
    }

    // Utils

    private boolean shouldNotifyDanger(Danger danger, boolean nextDanger, Integer passedNotificationsCount) {
        // Speed bumps are never announced as the next danger.
        if (nextDanger && danger.getType() == DangerType.SpeedBump) {
            return false;
        }

        if (!DangerSoundNotification.isEnabled(danger, nextDanger, passedNotificationsCount, limitationManager)) {
            return false;
        }

        // The recent-danger list, filled by DangerSoundNotification.getSounds, can veto a danger
        // even when the settings allow it.
        return !recentDangerList.shouldSkipDanger(danger);
    }

    /**
     * Speed bumps never get the beep. Other dangers get it if nothing has finished playing yet, or
     * if at least 30 s have passed since the last playback finished. For example, a playback that
     * finished 12 s ago gives 12000 < 30000, so there is no beep.
     */
    private boolean requiresAttentionAttraction(Danger danger) {
        if (danger.getType() == DangerType.SpeedBump) {
            return false;
        }
        Date finishDate = soundNotificationQueue.getPlayingFinishDate();
        if (finishDate != null) {
            return new Date().getTime() - finishDate.getTime() >= 30 * 1000;
        }
        return true;
    }

    private boolean shouldSpeakForDanger(Danger danger) {
        return AntiRadarSystem.getInstance().getDangerInfo().shouldSpeakDanger(danger);
    }

    private void startTrackingMultipleNotifications(Danger danger) {
        // A fresh tracker is created each time. Its observer is added before tracking starts so
        // that an early mark is not missed.
        multipleNotificationTracker = new MultipleNotificationTracker();
        NotificationCenter.getInstance().addObserver("MultipleNotificationTrackerDidPassMark", this);
        multipleNotificationTracker.startTrackingForDanger(danger);
    }

    private void stopTrackingMultipleNotifications() {
        if (multipleNotificationTracker == null) {
            return;
        }
        multipleNotificationTracker.stopTracking();
        // The field is cleared after the observer is removed, so any late mark is dropped by the
        // null guard in multipleNotificationTrackerDidPassMark.
        NotificationCenter.getInstance().removeObserver(
                "MultipleNotificationTrackerDidPassMark", this);
        multipleNotificationTracker = null;
    }

}
