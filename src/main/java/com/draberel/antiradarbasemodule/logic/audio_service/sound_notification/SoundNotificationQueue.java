package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.audio_service.SoundPlayer;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SoundNotificationQueue
 *
 * Plays notification in sequental order and makes pauses between notifications if required.
 */
public class SoundNotificationQueue implements SoundPlayer.SoundPlayerDelegate {

    // region nested types
    /**
     * To receive changes of sound notification queue state
     */
    public interface Observer {
        /**
         * Called when queue begins playing sounds
         * @param queue
         * @param notification
         */
        void soundNotificationQueueWillStartPlaying(
                SoundNotificationQueue queue, SoundNotification notification);

        /**
         * Called when queue finishes playing sounds
         * @param queue
         * @param notification
         */
        void soundNotificationQueueDidFinishPlaying(
                SoundNotificationQueue queue, SoundNotification notification);
    }
    // endregion

    // region dependencies
    private List<Observer> observers;
    // endregion

    // region nested objects
    private SoundPlayer soundPlayer;
    // endregion

    // region variable state
    /**
     * Date when notification finished playing sounds
     */
    private Date playingFinishDate;
    /**
     * Notification which is playing or is waiting for end of pause
     */
    private SoundNotification currentNotification;
    /**
     * Notifications which are waiting for end of playing current notification
     */
    private List<SoundNotification> queuedNotifications;
    /**
     * Timer task which will play current notification after pause, null if none is pending
     */
    private Runnable scheduledPlayback;
    // endregion

    // region constant properties
    /**
     * Minimum pause duration
     * If play sound notification queue request to play new notification with needsPause=true
     * and current time less than playingFinishDate + minimumPauseDuration
     * then queue will wait until playingFinishDate + minimumPauseDuration
     */
    private long minimumPauseDuration;
    // endregion

    // region init
    public SoundNotificationQueue() {
        this.soundPlayer = new SoundPlayer();
        this.soundPlayer.setDelegate(this);

        // 2000 ms is the minimum gap between the end of one notification and the start of a
        // following one whose needsPause is true.
        this.minimumPauseDuration = 2 * 1000;
        this.queuedNotifications = new ArrayList<>();

        this.observers = new ArrayList<>();
    }
    // endregion

    // region public methods
    /**
     * Adds sound notification to playback.
     * May play it immediatelly or wait until playing current notification.
     * @param notification notification to playback
     */
    public synchronized void addNotification(SoundNotification notification) {
        // While the audio session disallows playback, new notifications are dropped, not queued
        // for later.
        if (!this.soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            return;
        }

        // A non-null current notification means one is playing or waiting out its pause. Anything
        // added meanwhile waits in FIFO order.
        if (this.currentNotification != null) {
            this.queuedNotifications.add(notification);
        } else {
            // begin playing
            this.currentNotification = notification;
            this.processNotification();
        }
    }

    /**
     * Clear queue of pending notifications
     */
    public synchronized void clearNotifications() {
        this.queuedNotifications.clear();
    }

    /**
     * Indicates if queue has current notification.
     * @return true if there are notification which is playing or waiting for end of pause
     */
    public synchronized boolean hasCurrentNotification() {
        return this.currentNotification != null;
    }

    /**
     * Stop playing current queued notification if there is any.
     * Leave other queued notifications as is.
     */
    public synchronized void stopPlayingCurrentNotification() {
        // Stopping still goes through finishPlayingNotification, so the finish date is stamped and
        // the next pause is measured from now.
        if (this.currentNotification == null) {
            return;
        }

        // Drop pending pause timer for current notification if there is any.
        this.scheduledPlayback = null;
        // Stop playing current sounds.
        this.soundPlayer.stopAll();
        // Then queue will remove notification and proceed processing queued notifications.
        this.finishPlayingNotification();
    }

    public synchronized Date getPlayingFinishDate() { return this.playingFinishDate; }
    // endregion

    // region observer methods
    public synchronized void addObserver(Observer observer) {
        this.observers.add(observer);
    }

    public synchronized void removeObserver(Observer observer) {
        this.observers.remove(observer);
    }
    // endregion

    // region delegate

    @Override
    public void soundPlayerDidBeginPlayingSound(SoundPlayer soundPlayer, Sound sound) {

    }

    @Override
    public void soundPlayerDidEndPlayingSound(SoundPlayer soundPlayer, Sound sound) {

    }

    /**
     * The only callback that advances the queue. Per-sound begin/end events above are ignored.
     */
    @Override
    public synchronized void soundPlayerDidEndPlayingAllSounds(SoundPlayer soundPlayer) {
        this.finishPlayingNotification();
    }
    // endregion

    // region helpers

    /**
     * Takes current sound notification and decides does it require pause for playing.
     * If required then it wait for pause ends and then calls playNotification() to play sounds.
     * If not then it calls playNotification() immediatelly.
     */
    private void processNotification() {
        // If need wait pause?
        Long delay = this.getPauseDuration(this.currentNotification);
        // A delay exists only when the notification needs a pause and the previous one finished
        // less than 2 s ago.
        if (delay != null) {
            this.scheduleNotificationPlayback(delay);
        } else {
            this.playNotification();
        }
    }

    /**
     * Start playing current sound notification
     */
    private void playNotification() {
        // Observers hear about the start before the sounds are handed to the player.
        this.notifyWillStartPlaying(this.currentNotification);

        List<Sound> sounds = this.currentNotification.getSounds();
        this.soundPlayer.addSounds(sounds);
    }

    /**
     * Finishes playing sound notification and starts playing next notification.
     */
    private void finishPlayingNotification() {
        // The finish date is recorded before the playback check, so pause timing stays current
        // even when the queue is then reset.
        this.playingFinishDate = new Date();

        this.notifyDidFinishPlaying(this.currentNotification);

        // If playback became disallowed, pending notifications are discarded rather than kept for
        // later.
        if (!this.soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            this.resetNotificationState();
            return;
        }

        this.checkQueuedNotifications();
    }

    /**
     * Finish current notification and starts to play next queued notification if there is any.
     */
    private void checkQueuedNotifications() {
        SoundNotification nextNotification = null;
        // Stale notifications are removed from the head until an actual one is found. Skipped ones
        // are dropped, not requeued.
        while (nextNotification == null && !this.queuedNotifications.isEmpty()) {
            nextNotification = this.queuedNotifications.get(0);
            this.queuedNotifications.remove(0);

            // Skip not actual notifications
            if (!nextNotification.isActual()) {
                nextNotification = null;
            }
        }

        // Clearing the current notification lets the next addNotification start playing
        // immediately.
        if (nextNotification == null) {
            // No queued notifications
            this.currentNotification = null;
        } else {
            // Queued sound notification found
            this.currentNotification = nextNotification;
            this.processNotification();
        }
    }

    private void resetNotificationState() {
        this.queuedNotifications.clear();
        this.currentNotification = null;
    }

    /**
     * Starts scheduled timer for when sound notifications will be played.
     * @param interval timer interval
     */
    private void scheduleNotificationPlayback(long interval) {
        LogWriter.log(getClass().getSimpleName() + " scheduleNotificationPlayback: Timer start");
        Runnable playback = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. It takes the queue's lock so it cannot interleave
                // with addNotification or player callbacks.
                synchronized (SoundNotificationQueue.this) {
                    if (SoundNotificationQueue.this.scheduledPlayback != this) {
                        return;
                    }
                    SoundNotificationQueue.this.scheduledPlayback = null;
                    SoundNotificationQueue.this.checkScheduledNotification();
                }
            }
        };
        this.scheduledPlayback = playback;
        ScheduledExecutor.schedule(playback, interval);
    }

    /**
     * Called right after pause ends to check sound notification is actual and play it or its replacement.
     */
    private void checkScheduledNotification() {
        if (!this.soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            this.resetNotificationState();
            return;
        }

        // Actuality is rechecked after the pause. A stale notification is dropped and the queue
        // moves on, and the replacement may schedule its own pause.
        if (!this.currentNotification.isActual()) {
            this.checkQueuedNotifications();
            return;
        }
        this.playNotification();
    }

    /**
     * Returns null for no wait, otherwise the remaining milliseconds. For example, finished 500 ms
     * ago gives 1500, and finished 2000 ms or more ago gives null. Before anything has finished,
     * there is no wait.
     */
    private Long getPauseDuration(SoundNotification notification) {
        if (!notification.needsPause()) {
            return null;
        }

        if (this.playingFinishDate == null) {
            return null;
        }
        Date currentDate = new Date();
        long timeIntervalSinceFinishingPlaying = currentDate.getTime() - this.playingFinishDate.getTime();

        if (timeIntervalSinceFinishingPlaying >= this.minimumPauseDuration) {
            return null;
        }

        long remainingTime = this.minimumPauseDuration - timeIntervalSinceFinishingPlaying;
        return remainingTime;
    }

    private void notifyWillStartPlaying(SoundNotification notification) {
        for (Observer observer : this.observers) {
            observer.soundNotificationQueueWillStartPlaying(this, notification);
        }
    }

    private void notifyDidFinishPlaying(SoundNotification notification) {
        for (Observer observer : this.observers) {
            observer.soundNotificationQueueDidFinishPlaying(this, notification);
        }
    }

    // endregion
}
