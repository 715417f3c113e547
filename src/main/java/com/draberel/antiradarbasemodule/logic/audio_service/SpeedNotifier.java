/*
 * Turns speed-limit events into a repeating audible warning. Seven named notifications are
 * observed on the shared NotificationCenter: begin and end of exceeding a danger limit, a user
 * limit and an average-speed-camera limit, plus an audio interruption. Each begin or end
 * recomputes a repeating timer whose runs alternate between a sound phase and a reschedule phase.
 * The timer start and stop notifications go out only when the first condition begins or the last
 * one ends. The constructor already registers the observers, so callers need to call stop to
 * detach, and muteNotificationsForCurrentDangers silences only the danger and camera exceeded at
 * that moment.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.audio_service.sound_notification.DangerSoundNotificationProducer;
import com.draberel.antiradarbasemodule.logic.audio_service.tick_duration_function.DecreasingTickDurationFunction;
import com.draberel.antiradarbasemodule.logic.audio_service.tick_duration_function.TickDurationFunction;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.tracking.SpeedTracker;

import java.util.Observable;
import java.util.Observer;

public class SpeedNotifier implements Observer
{
    private Context context;
    private SpeedTracker speedTracker;
    private DangerSoundNotificationProducer dangerSoundNotificationProducer;
    private LimitationManager limitationManager;

    private TickDurationFunction tickDurationFunction;

    private SoundPlayer soundPlayer;

    /**
     * Flipped on every timer run: true marks the sound phase, false the reschedule phase; reset to
     * false whenever a new timer is scheduled so each timer starts with a sound phase.
     */
    private boolean tickStarted;
    private ScheduledResult timer;

    /**
     * Muting compares object references, so a different Danger instance for the same place is
     * treated as unmuted.
     */
    Danger mutedDanger;
    Danger mutedSpeedCamera;

    public SpeedNotifier(Context context, SpeedTracker speedTracker,
                         DangerSoundNotificationProducer dangerSoundNotificationProducer,
                         LimitationManager limitationManager)
    {
        this.context = context;
        this.speedTracker = speedTracker;
        this.dangerSoundNotificationProducer = dangerSoundNotificationProducer;
        this.limitationManager = limitationManager;

        this.soundPlayer = new SoundPlayer();
        this.tickDurationFunction = new DecreasingTickDurationFunction();

        // Registers observers immediately; calling start again adds the same registrations a
        // second time.
        start();
    }

    public void start()
    {
        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingDangerSpeedLimit", this);

        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingUserSpeedLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingUserSpeedLimit", this);

        NotificationCenter.getInstance().addObserver("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
        NotificationCenter.getInstance().addObserver("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);

        NotificationCenter.getInstance().addObserver("AudioNotifierDidBeginInterruption", this);
    }

    public void stop()
    {
        // Cancels the timer before unregistering so no further ticks fire once this returns.
        stopTimer();

        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingDangerSpeedLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingDangerSpeedLimit", this);

        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingUserSpeedLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingUserSpeedLimit", this);

        NotificationCenter.getInstance().removeObserver("SpeedTrackerBeginExceedingAverageSpeedCameraLimit", this);
        NotificationCenter.getInstance().removeObserver("SpeedTrackerEndExceedingAverageSpeedCameraLimit", this);

        NotificationCenter.getInstance().removeObserver("AudioNotifierDidBeginInterruption", this);
    }

    public void muteNotificationsForCurrentDangers()
    {
        mutedDanger = speedTracker.getDangerWithSpeedLimitExceeding();
        mutedSpeedCamera = speedTracker.getAverageSpeedTracker().getSpeedCamera();
        // Stores the currently exceeded danger and camera, which may be null, and cuts any sound
        // already playing; later ticks still run but notificationTypeForCurrentSpeedExceeding
        // skips these exact objects.
        soundPlayer.stopAll();
    }

    public SpeedTracker getSpeedTracker()
    {
        return speedTracker;
    }

    public DangerSoundNotificationProducer getDangerSoundNotificationProducer()
    {
        return dangerSoundNotificationProducer;
    }

    public TickDurationFunction getTickDurationFunction()
    {
        return tickDurationFunction;
    }

    public void setTickDurationFunction(TickDurationFunction tickDurationFunction)
    {
        // A new function only affects intervals computed at the next scheduleNextTickIfNeeded
        // call, not a timer already running.
        this.tickDurationFunction = tickDurationFunction;
    }

    /**
     * None plays nothing, UserSpeedLimit picks the user-limit sound index, Other picks the
     * danger-limit sound index.
     */
    public enum SpeedNotificationType
    {
        None,
        UserSpeedLimit,
        Other,
    }

    @Override
    public void update(Observable observable, Object o)
    {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        // Names not listed here fall through the switch and are ignored.
        switch (notificationName) {
            case "SpeedTrackerBeginExceedingDangerSpeedLimit":
                handleSpeedTrackerBeginExceedingDangerSpeedLimitNotification();
                break;

            case "SpeedTrackerEndExceedingDangerSpeedLimit":
                handleSpeedTrackerEndExceedingDangerSpeedLimitNotification();
                break;

            case "SpeedTrackerBeginExceedingUserSpeedLimit":
                handleSpeedTrackerBeginExceedingUserSpeedLimitNotification();
                break;

            case "SpeedTrackerEndExceedingUserSpeedLimit":
                handleSpeedTrackerEndExceedingUserSpeedLimitNotification();
                break;

            case "SpeedTrackerBeginExceedingAverageSpeedCameraLimit":
                handleSpeedTrackerBeginExceedingAverageSpeedCameraLimitNotification();
                break;

            case "SpeedTrackerEndExceedingAverageSpeedCameraLimit":
                handleSpeedTrackerEndExceedingAverageSpeedCameraLimitNotification();
                break;

            case "AudioNotifierDidBeginInterruption":
                handleAudioNotifierDidBeginInterruptionNotification();
                break;
        }
    }

    private void handleSpeedTrackerBeginExceedingDangerSpeedLimitNotification()
    {
        // Clears the mute once the tracker reports a different danger, so a new danger is heard
        // even if the old one was muted.
        if (mutedDanger != null && speedTracker.getDangerWithSpeedLimitExceeding() != mutedDanger) {
            mutedDanger = null;
        }

        // The other two conditions are checked so the start notification is posted only when this
        // is the first active condition.
        if (!speedTracker.isExceedingUserSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);

        scheduleNextTickIfNeeded();
    }

    private void handleSpeedTrackerEndExceedingDangerSpeedLimitNotification()
    {
        soundPlayer.getAudioSessionManager().setPlaying(false);

        // Rescheduling comes before the stop notice so the remaining conditions, if any, keep
        // ticking at their own interval; with none left nothing is scheduled here and a running
        // timer stops itself at its next reschedule phase.
        scheduleNextTickIfNeeded();
        if (!speedTracker.isExceedingUserSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    private void handleSpeedTrackerBeginExceedingUserSpeedLimitNotification()
    {
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);

        scheduleNextTickIfNeeded();
    }

    private void handleSpeedTrackerEndExceedingUserSpeedLimitNotification()
    {
        soundPlayer.getAudioSessionManager().setPlaying(false);

        scheduleNextTickIfNeeded();
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingAverageSpeedCameraLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    private void handleSpeedTrackerBeginExceedingAverageSpeedCameraLimitNotification()
    {
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingUserSpeedLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierWillStartTimer", this);
        }

        soundPlayer.getAudioSessionManager().setPlaying(true);

        scheduleNextTickIfNeeded();
    }

    private void handleSpeedTrackerEndExceedingAverageSpeedCameraLimitNotification()
    {
        soundPlayer.getAudioSessionManager().setPlaying(false);

        scheduleNextTickIfNeeded();
        if (!speedTracker.isExceedingDangerSpeedLimit() && !speedTracker.isExceedingUserSpeedLimit()) {
            NotificationCenter.getInstance().postNotification("speedNotifierDidStopTimer", this);
        }
    }

    /**
     * An interruption only stops current sounds; the timer keeps running and the next sound phase
     * can play again.
     */
    private void handleAudioNotifierDidBeginInterruptionNotification()
    {
        soundPlayer.stopAll();
    }

    private void handleActionForTimer()
    {
        // Example with interval 1000 ms: first run at 1000 ms turns tickStarted true and plays,
        // second run at 2000 ms turns it false and reschedules, so one sound per 2000 ms.
        tickStarted = !tickStarted;
        if (tickStarted) {
            if (speedTracker.isExceedingDangerSpeedLimit() || speedTracker.isExceedingUserSpeedLimit() || speedTracker.isExceedingAverageSpeedCameraLimit()) {
                NotificationCenter.getInstance().postNotification("speedNotifierWillBeginTick", this);
            }

            // A sound is skipped rather than queued while a danger notification is playing, so the
            // two do not overlap.
            if (!dangerSoundNotificationProducer.getSoundNotificationQueue().hasCurrentNotification()) {
                playSoundForSpeedExceeding();
            }
        } else {
            if (speedTracker.isExceedingDangerSpeedLimit() || speedTracker.isExceedingUserSpeedLimit() || speedTracker.isExceedingAverageSpeedCameraLimit()) {
                NotificationCenter.getInstance().postNotification("speedNotifierDidEndTick", this);
            }
            // The timer is replaced instead of kept so the interval is recomputed, which lets a
            // danger's tick rate follow the shrinking distance.
            stopTimer();
            scheduleNextTickIfNeeded();
        }
    }

    private void scheduleNextTickIfNeeded()
    {
        // User and average-camera limits take priority with a fixed 1500 ms half-period, giving a
        // sound every 3000 ms even when a danger limit is also exceeded.
        if (speedTracker.isExceedingUserSpeedLimit() || speedTracker.isExceedingAverageSpeedCameraLimit()) {
            scheduleTimerWithInterval(1500);
        } else if (speedTracker.isExceedingDangerSpeedLimit()) {
            Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
            Danger danger = speedTracker.getDangerTrackerQueue().getNearestDanger();

            // Without a location or a nearest danger nothing is scheduled, so ticking pauses until
            // the next begin or end event.
            if (location != null && danger != null) {
                double dangerDistance = location.getCoordinate().distanceTo(danger.getCoord());
                // Halved because a full cycle spans two timer runs; a duration of 2000 ms gives
                // interval 1000 ms and thus one sound every 2000 ms.
                long interval = tickDurationFunction.tickDurationForDistance(dangerDistance) / 2;
                scheduleTimerWithInterval(interval);
            }
        }
    }

    /**
     * Synchronized with stopTimer because it runs both on event delivery and on the executor
     * thread via handleActionForTimer, and both write the timer field.
     */
    private synchronized void scheduleTimerWithInterval(final long interval)
    {
        stopTimer();
        tickStarted = false;

        try {
            LogWriter.log("SpeedNotifier: Timer Start");
            // The same value is passed as initial delay and period, so the first sound comes one
            // interval after scheduling, not immediately.
            timer = ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    handleActionForTimer();
                }
            }, interval, interval);
        } catch (Exception e) {
            // On failure the timer stays null and no ticks occur until another event triggers
            // scheduling.
            LogWriter.logException(e);
            timer = null;
        }
    }

    private synchronized void stopTimer()
    {
        // Null check makes this safe to call repeatedly, as scheduleTimerWithInterval and stop
        // both do.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void playSoundForSpeedExceeding()
    {
        SpeedNotificationType notificationType = notificationTypeForCurrentSpeedExceeding();
        if (notificationType != SpeedNotificationType.None) {
            int soundIndex = notificationType == SpeedNotificationType.UserSpeedLimit ? AntiRadarSystem.getInstance().getSettings().getUserSpeedLimitSoundIndex() : AntiRadarSystem.getInstance().getSettings().getDangerSpeedLimitSoundIndex();
            UrlSound sound = UrlSound.speedSound(soundIndex);
            // speedSound may yield null for an index it does not map, in which case the tick stays
            // silent.
            if (sound != null) {
                soundPlayer.addSound(sound);
            }
        }
    }

    private SpeedNotificationType notificationTypeForCurrentSpeedExceeding()
    {
        // Global sound setting overrides everything, including an unmuted danger.
        if (!AntiRadarSystem.getInstance().getSettings().isSoundEnabled()) {
            return SpeedNotificationType.None;
        } else if (speedTracker.isExceedingDangerSpeedLimit() && mutedDanger != speedTracker.getDangerWithSpeedLimitExceeding()) {
            return SpeedNotificationType.Other;
        }
        if (speedTracker.isExceedingAverageSpeedCameraLimit()) {
            Danger speedCamera = getSpeedTracker().getAverageSpeedTracker().getSpeedCamera();
            // The camera is audible only when it differs from the muted one and the limitation
            // manager does not disable audio for it.
            if (mutedSpeedCamera != speedCamera && !limitationManager.isAudioNotificationDisabledForDanger(speedCamera)) {
                return SpeedNotificationType.Other;
            }
        }

        // Reached when no danger or camera sound applies, so a muted danger with an exceeded user
        // limit still plays the user-limit sound.
        if (speedTracker.isExceedingUserSpeedLimit()) {
            return SpeedNotificationType.UserSpeedLimit;
        } else {
            return SpeedNotificationType.None;
        }
    }
}
