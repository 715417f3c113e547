/*
 * Turns danger-tracking events into sound notifications for the SoundNotificationQueue. It
 * subscribes through the shared NotificationCenter to nearest-danger and next-danger changes from
 * the tracker queue, to pass events from a DangerPassDetector, and to mark events from a
 * MultipleNotificationTracker. update routes each event by name to a synchronized handler. Each
 * handler reads the current danger, filters it through the enabled check and the recent-danger
 * list, and if it passes, builds a notification and adds it to the queue. Tracker-queue and pass
 * events arrive only after startNotifying subscribes to them, while the mark subscription is added
 * for each new nearest danger.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradarbasemodule.logic.tracking.multiple_notification.MultipleNotificationTracker;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class DangerSoundNotificationProducer implements Observer {

    // Dependencies

    private DangerTrackerQueue dangerTrackerQueue;
    private SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private LimitationManager limitationManager;

    // Nested objects

    private SoundNotificationQueue soundNotificationQueue;

    // Helpers

    private DangerPassDetector dangerPassDetector;
    /**
     * Null until a nearest danger is reported and again after stopTrackingMultipleNotifications,
     * so code that uses it checks for null first.
     */
    private MultipleNotificationTracker multipleNotificationTracker;
    /**
     * Shared with every DangerSoundNotification built here and read by shouldNotifyDanger to drop
     * dangers it still holds.
     */
    private SoundNotificationRecentDangerList recentDangerList;

    public DangerSoundNotificationProducer(DangerTrackerQueue dangerTrackerQueue,
                                           AverageSpeedTracker averageSpeedTracker,
                                           SpeechSynthesisConfiguration speechSynthesisConfiguration,
                                           LimitationManager limitationManager) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;

        this.soundNotificationQueue = new SoundNotificationQueue();

        // The average speed tracker is only handed to the pass detector. No multiple-notification
        // tracker is created until a nearest danger is reported.
        this.dangerPassDetector = new DangerPassDetector(dangerTrackerQueue, averageSpeedTracker);
        this.recentDangerList = new SoundNotificationRecentDangerList();
    }

    public SoundNotificationQueue getSoundNotificationQueue() {
        return this.soundNotificationQueue;
    }

    public synchronized void startNotifying() {
        this.startObservingDangerTrackerQueue();
        this.startDetectingDangerPass();
    }

    /**
     * Tears down roughly in reverse order: first the mark tracker and its subscription, then the
     * recent-list clear timer (the list keeps its entries), then pass detection, and last the
     * tracker-queue subscriptions.
     */
    public synchronized void stopNotifying() {
        this.stopTrackingMultipleNotifications();
        this.recentDangerList.stopClearing();
        this.stopDetectingDangerPass();
        this.stopObservingDangerTrackerQueue();
    }

    // Observer

    @Override
    public void update(Observable observable, Object arg) {
        // Names not in the switch are ignored. This method is not synchronized itself, but each
        // handler it calls locks on this producer, so events from different sources are handled
        // one at a time.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "TrackerQueueNearestDangerDidChange":
                this.dangerTrackerQueueNearestDangerDidChange();
                break;
            case "TrackerQueueNextDangerDidChange":
                this.dangerTrackerQueueNextDangerDidChange();
                break;
            case "DangerPassDetectorDidPass":
                this.dangerPassDetectorDidPass();
                break;
            case "MultipleNotificationTrackerDidPassMark":
                this.multipleNotificationTrackerDidPassMark();
                break;
        }
    }

    private synchronized void dangerTrackerQueueNearestDangerDidChange() {
        // The previous danger's mark tracker is stopped first so its marks cannot announce a
        // danger that is no longer nearest. If the new nearest danger is null, no tracker replaces
        // it.
        this.stopTrackingMultipleNotifications();

        Danger nearestDanger = this.dangerTrackerQueue.getNearestDanger();
        if (nearestDanger == null) {
            return;
        }

        // Tracking starts even when the initial announcement below is filtered out, so later marks
        // can still announce this danger.
        this.startTrackingMultipleNotifications(nearestDanger);

        // Mark index 0 marks the initial announcement. Later mark notifications use the tracker's
        // passed-mark count instead.
        if (!this.shouldNotifyDanger(nearestDanger,  false, 0)) {
            return;
        }

        // Only this initial announcement works out whether to attract attention; next-danger and
        // mark notifications always pass false.
        DangerSoundNotification notification = new DangerSoundNotification(
                this.dangerTrackerQueue,
                this.speechSynthesisConfiguration,
                this.limitationManager, this.recentDangerList, nearestDanger, false, 0,
                this.requiresAttentionAttraction(nearestDanger));
        this.soundNotificationQueue.addNotification(notification);
    }

    private synchronized void dangerTrackerQueueNextDangerDidChange() {
        Danger nextDanger = this.dangerTrackerQueue.getNextDanger();
        if (nextDanger == null) {
            return;
        }

        // Next-danger notifications carry a null mark index, and shouldNotifyDanger rejects speed
        // bumps for them.
        if (!this.shouldNotifyDanger(nextDanger, true, null)) {
            return;
        }

        DangerSoundNotification notification = new DangerSoundNotification(
                this.dangerTrackerQueue,
                this.speechSynthesisConfiguration,
                this.limitationManager, this.recentDangerList, nextDanger, true, null, false);
        this.soundNotificationQueue.addNotification(notification);
    }

    private synchronized void dangerPassDetectorDidPass() {
        Danger passedDanger = this.dangerPassDetector.getPassedDanger();
        // The notification is built from the detector rather than from this danger, so the enabled
        // check is the only place the passed danger is used here.
        if (!DangerPassSoundNotification.isEnabled(passedDanger, this.limitationManager)) {
            return;
        }

        DangerPassSoundNotification notification = new DangerPassSoundNotification(
                this.dangerPassDetector, this.limitationManager);
        this.soundNotificationQueue.addNotification(notification);
    }

    private synchronized void multipleNotificationTrackerDidPassMark() {
        Danger nearestDanger = this.dangerTrackerQueue.getNearestDanger();
        // The tracker is already null if stopTrackingMultipleNotifications ran before this event
        // was handled.
        if (nearestDanger == null || this.multipleNotificationTracker == null) {
            return;
        }

        int markIndex = this.multipleNotificationTracker.getPassedMarkCount();
        if (!this.shouldNotifyDanger(nearestDanger, false, markIndex)) {
            return;
        }

        DangerSoundNotification notification = new DangerSoundNotification(
                this.dangerTrackerQueue,
                this.speechSynthesisConfiguration,
                this.limitationManager, this.recentDangerList, nearestDanger, false, markIndex,
                false);
        this.soundNotificationQueue.addNotification(notification);
    }

    // Helpers

    private boolean shouldNotifyDanger(Danger danger, boolean isNextDanger, Integer markIndex) {
        // A speed bump is never announced in advance as the next danger, only once it becomes
        // nearest.
        if (isNextDanger && danger.getType() == DangerType.SpeedBump) {
            return false;
        }

        if (!DangerSoundNotification.isEnabled(danger, isNextDanger, markIndex, this.limitationManager)) {
            return false;
        }

        // Dangers still in the recent list are dropped, so one danger is not announced again by a
        // different event soon after.
        if (this.recentDangerList.shouldSkipDanger(danger)) {
            return false;
        }

        return true;
    }

    private boolean requiresAttentionAttraction(Danger danger) {
        if (danger.getType() == DangerType.SpeedBump) {
            return false;
        }

        // Null means the queue has not yet finished any notification, so the first non-speed-bump
        // announcement attracts attention.
        Date playingFinishDate = this.soundNotificationQueue.getPlayingFinishDate();
        if (playingFinishDate == null) {
            return true;
        }
        Date currentDate = new Date();
        long timeIntervalSinceFinishingPlaying = currentDate.getTime() - playingFinishDate.getTime();
        // For example, a finish 45000 ms ago meets the 30000 ms threshold and returns true, while
        // a finish 10000 ms ago returns false.
        final int attentionAttractionTimeInterval = 30 * 1000;
        if (timeIntervalSinceFinishingPlaying >= attentionAttractionTimeInterval) {
            return true;
        }
        return false;
    }

    // Multiple notification tracking

    private void startTrackingMultipleNotifications(Danger danger) {
        this.multipleNotificationTracker = new MultipleNotificationTracker();
        // The observer is registered before tracking starts so a mark passed at once is not
        // missed. The nearest-danger handler removes it through stopTrackingMultipleNotifications
        // before each new start.
        NotificationCenter.getInstance().addObserver("MultipleNotificationTrackerDidPassMark", this);
        this.multipleNotificationTracker.startTrackingForDanger(danger);
    }

    private void stopTrackingMultipleNotifications() {
        if (this.multipleNotificationTracker == null) {
            return;
        }
        this.multipleNotificationTracker.stopTracking();
        NotificationCenter.getInstance().removeObserver("MultipleNotificationTrackerDidPassMark", this);
        this.multipleNotificationTracker = null;
    }

    // DangerPassDetector

    private void startDetectingDangerPass() {
        NotificationCenter.getInstance().addObserver(
                "DangerPassDetectorDidPass", this);
        this.dangerPassDetector.startDetecting();
    }

    private void stopDetectingDangerPass() {
        // Detection stops before the observer is removed, so no pass event is raised while nothing
        // is listening.
        this.dangerPassDetector.stopDetecting();
        NotificationCenter.getInstance().removeObserver(
                "DangerPassDetectorDidPass", this);
    }

    // DangerTrackerQueue

    private void startObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().addObserver(
                "TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver(
                "TrackerQueueNextDangerDidChange", this);
    }

    private void stopObservingDangerTrackerQueue() {
        NotificationCenter.getInstance().removeObserver(
                "TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver(
                "TrackerQueueNextDangerDidChange", this);
    }

}
