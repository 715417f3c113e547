/*
 * Plays SoundNotification items one at a time through a SoundPlayer. Items that need a pause start
 * at least 2 s after the previous playback finished. addNotification either starts an item or
 * appends it behind the current one. When the player reports that all sounds ended, or playback is
 * stopped, finishPlayingNotification records the finish time, informs observers and pulls the next
 * queued item that is still actual. Delayed starts run through ScheduledExecutor and are cancelled
 * by bumping a generation counter. Queue state is guarded by the instance lock, and observers are
 * called while that lock is held.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.SoundPlayer;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoundNotificationQueue implements SoundPlayer.SoundPlayerDelegate {

    public interface Observer {

        void soundNotificationQueueWillStartPlaying(SoundNotificationQueue soundNotificationQueue,
                                                    SoundNotification soundNotification);
        void soundNotificationQueueDidFinishPlaying(SoundNotificationQueue soundNotificationQueue,
                                                    SoundNotification soundNotification);
    }

    private final SoundPlayer soundPlayer;
    /**
     * Non-null while an item is playing or waiting for its delayed start; new items queue behind
     * it.
     */
    private SoundNotification currentNotification;
    private final long minimumPauseDuration;
    private final List<SoundNotification> queuedNotifications;
    /**
     * Null until the first playback finishes. It is used for the pause gap and for the producer's
     * 30 s beep rule.
     */
    private Date playingFinishDate;
    private final List<Observer> observers;
    /**
     * Each scheduled start captures the current value. Incrementing it turns any pending start
     * into a no-op.
     */
    private long scheduledPlaybackGeneration;

    public SoundNotificationQueue() {
        soundPlayer = new SoundPlayer();
        soundPlayer.setDelegate(this);
        minimumPauseDuration = 2 * 1000;

        queuedNotifications = new ArrayList<>();
        observers = new ArrayList<>();
    }

    public synchronized void addNotification(SoundNotification soundNotification) {
        // When the audio session disallows playback, the item is discarded, not queued.
        if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            return;
        }
        if (currentNotification != null) {
            queuedNotifications.add(soundNotification);
        }
        else {
            currentNotification = soundNotification;
            processNotification();
        }
    }

    public synchronized void clearNotifications() {
        queuedNotifications.clear();
    }

    public synchronized boolean hasCurrentNotification() {
        return currentNotification != null;
    }

    public synchronized void stopPlayingCurrentNotification() {
        if (currentNotification == null) {
            return;
        }
        // The generation is bumped first so that a delayed start still pending for this item does
        // nothing. Finishing then moves on to the next queued item.
        scheduledPlaybackGeneration++;
        soundPlayer.stopAll();
        finishPlayingNotification();
    }

    public synchronized Date getPlayingFinishDate() {
        return playingFinishDate;
    }

    // Observers
    public synchronized void addObserver(Observer observer) {
        observers.add(observer);
    }
    public synchronized void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    // SoundPlayerDelegate
    @Override
    public void soundPlayerDidBeginPlayingSound(SoundPlayer soundPlayer, Sound sound) {
        // do nothing
    }

    @Override
    public void soundPlayerDidEndPlayingSound(SoundPlayer soundPlayer, Sound sound) {
        // do nothing
    }

    @Override
    public synchronized void soundPlayerDidEndPlayingAllSounds(SoundPlayer soundPlayer) {
        finishPlayingNotification();
    }

    private void processNotification() {
        // For example, if the previous playback finished 500 ms ago and the item needs a pause,
        // its start waits 1500 ms.
        Long pauseDuration = getPauseDuration(currentNotification);
        if (pauseDuration != null) {
            scheduleNotificationPlayback(pauseDuration);
        }
        else {
            playNotification();
        }
    }

    private void playNotification() {
        notifyWillStartPlaying(currentNotification);
        List<Sound> sounds = currentNotification.getSounds();
        // An item with no sounds finishes at once, without using the player and without updating
        // playingFinishDate.
        if (!sounds.isEmpty()) {
            soundPlayer.addSounds(sounds);
        }
        else {
            notifyDidFinishPlaying(currentNotification);
            checkQueuedNotifications();
        }
    }

    private void finishPlayingNotification() {
        playingFinishDate = new Date();
        notifyDidFinishPlaying(currentNotification);
        // If playback became disallowed, every waiting item is dropped instead of played.
        if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            resetNotificationState();
        }
        else {
            checkQueuedNotifications();
        }
    }

    private void checkQueuedNotifications() {
        SoundNotification notificationToPlay = null;
        // Stale items are discarded from the head until an actual one is found. If none is found,
        // the queue goes idle.
        while (!queuedNotifications.isEmpty()) {
            notificationToPlay = queuedNotifications.get(0);
            queuedNotifications.remove(0);
            if (notificationToPlay.isActual()) {
                break;
            }
            notificationToPlay = null;
        }
        if (notificationToPlay == null) {
            currentNotification = null;
        }
        else {
            currentNotification = notificationToPlay;
            processNotification();
        }
    }

    private void resetNotificationState() {
        queuedNotifications.clear();
        currentNotification = null;
    }

    private void scheduleNotificationPlayback(final long duration) {
        LogWriter.log(this.getClass().getSimpleName() +
                " scheduleNotificationPlayback: Timer start");
        final long generation = scheduledPlaybackGeneration;
        // The timer callback takes the same lock, then compares generations, so a cancelled start
        // never plays.
        ScheduledExecutor.schedule(() -> {
            synchronized (this) {
                if (generation == scheduledPlaybackGeneration) {
                    checkScheduledNotification();
                }
            }
        }, duration);
    }

    private void checkScheduledNotification() {
        if (!soundPlayer.getAudioSessionManager().isPlaybackAllowed()) {
            resetNotificationState();
        }
        else {
            // The item may have gone stale during the wait; in that case the queue skips ahead to
            // the next actual item.
            if (!currentNotification.isActual()) {
                checkQueuedNotifications();
            }
            else {
                playNotification();
            }
        }
    }

    private Long getPauseDuration(SoundNotification soundNotification) {
        if (!soundNotification.needsPause()) {
            return null;
        }

        if (playingFinishDate == null) {
            return null;
        }

        long timeIntervalSincePlayingDidFinish = new Date().getTime() - playingFinishDate.getTime();
        // A gap of 2000 ms or more since the last finish means no wait.
        if (timeIntervalSincePlayingDidFinish >= minimumPauseDuration) {
            return null;
        }
        return minimumPauseDuration - timeIntervalSincePlayingDidFinish;
    }

    // Observers
    private void notifyWillStartPlaying(SoundNotification soundNotification) {
        for (Observer observer : observers) {
            observer.soundNotificationQueueWillStartPlaying(this, soundNotification);
        }
    }

    private void notifyDidFinishPlaying(SoundNotification soundNotification) {
        for (Observer observer : observers) {
            observer.soundNotificationQueueDidFinishPlaying(this, soundNotification);
        }
    }

}
