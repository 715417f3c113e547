/*
 * Turns danger-tracking events into audio announcements and keeps one playback session open while
 * they play. Notification handlers and timer tasks all take decisionLock and call
 * notifyStateChangeIfNeeded only while the SoundPlayer is idle. That method chooses at most one
 * message: the nearest danger, the next danger, the end of an average-speed section, or "no
 * dangers". It queues the sounds and posts a begin-interruption event if the session was inactive.
 * When playback drains, a timer re-checks after speechPauseDuration and ends the session if
 * nothing new was queued.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradarbasemodule.logic.tracking.multiple_notification.MultipleNotificationTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * start() must be called before any tracker events reach this object; stop() removes the observers
 * again.
 */
public class AudioNotifier
        implements SoundPlayer.SoundPlayerDelegate, Observer {

    private AverageSpeedTracker averageSpeedTracker;
    private DangerTrackerQueue dangerTrackerQueue;
    private SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private LimitationManager limitationManager;

    private SoundPlayer soundPlayer;


    /**
     * Last nearest danger chosen for announcement; a different danger from the queue, or new
     * passed marks, triggers a new announcement.
     */
    private Danger notifiedDanger;
    private Danger notifiedAsNextDanger;
    /**
     * Passed-mark count of the multiple-notification tracker at the time of the last
     * nearest-danger decision; 0 when no tracker exists.
     */
    private int notifiedMarkCount;
    /**
     * Set only by a DrivenToEnd stop of the average-speed tracker; the paired flag makes the
     * section-end message try to play at most once per such event.
     */
    private Danger speedCameraToNotifySectionEnd;
    private boolean speedSectionEndNotified;
    /**
     * When true, no beep or speech is added to any sound list, so announcements return false and
     * the session is not activated by them.
     */
    private boolean notificationsAudioMuted;

    /**
     * Delay in milliseconds between the end of playback and the next decision.
     */
    private long speechPauseDuration;


    /**
     * Set only when speech for a danger is queued; they decide which "did finish speaking" event
     * is posted when playback ends.
     */
    private boolean notifyingNearestDanger;
    private boolean notifyingNextDanger;

    private MultipleNotificationTracker multipleNotificationTracker;
    /**
     * Holds at most two recently announced dangers; a repeat while listed is suppressed, and the
     * list is emptied 60 seconds after the last addition.
     */
    private ArrayList<Danger> ignoredDangers;
    private Timer clearTimer;

    /**
     * decisionLock serialises the decision logic between notification handlers and timer threads. playbackEndLock
     * guards only the end-of-playback callback.
     */
    private final Object decisionLock;
    private final Object playbackEndLock;

    /**
     * Time the player last drained its queue; used to skip the attention beep shortly afterwards.
     */
    private Date playingEnd;
    /**
     * Snapshot of the queue's driven-through state, taken when the nearest danger changes and read
     * by shouldNotifyNoDangers.
     */
    private boolean drivenThroughNotifiedDanger;

    /**
     * Dangers silenced by muteCurrentNotifications; each stays muted until the announced danger
     * becomes a different object.
     */
    private Danger mutedNearestDanger;
    private Danger mutedNextDanger;

    /**
     * True between the begin- and end-interruption events; activate and deactivate only post when
     * this flag actually flips.
     */
    private boolean active;

    public AudioNotifier(AverageSpeedTracker averageSpeedTracker
            , DangerTrackerQueue dangerTrackerQueue
            , SpeechSynthesisConfiguration speechSynthesisConfiguration
            , LimitationManager limitationManager) {
        this.averageSpeedTracker = averageSpeedTracker;
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;

        decisionLock = new Object();
        playbackEndLock = new Object();

        soundPlayer = new SoundPlayer();
        soundPlayer.setDelegate(this);

        // 2L * 1000L gives 2000 ms, a two-second pause after each playback.
        speechPauseDuration = 2L * 1000L;

        ignoredDangers = new ArrayList<>();
    }

    public void start() {
        // Calling stop() first removes any earlier registrations, so repeated start() calls do not
        // register this observer twice.
        stop();
        // Starting again forgets recently announced dangers, so the first sighting after a restart
        // is spoken.
        ignoredDangers.clear();
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    public void stop() {
        // The mark-passed observer is removed before the tracker stops, so this object receives no
        // further mark events from it.
        stopObservingMultipleNotifications();
        if (multipleNotificationTracker != null) {
            multipleNotificationTracker.stopTracking();
        }
        stopClearTimer();

        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    /**
     * Records the dangers being announced now and cuts playback; the end-of-playback callback then
     * still runs its normal delayed re-check.
     */
    public void muteCurrentNotifications() {
        mutedNearestDanger = notifiedDanger;
        mutedNextDanger = notifiedAsNextDanger;
        soundPlayer.stopAll();
    }

    public long getSpeechPauseDuration() {
        return speechPauseDuration;
    }

    @SuppressWarnings("unused")
    public void setSpeechPauseDuration(long speechPauseDuration) {
        this.speechPauseDuration = speechPauseDuration;
    }

    public AverageSpeedTracker getAverageSpeedTracker() {
        return averageSpeedTracker;
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public SpeechSynthesisConfiguration getSpeechSynthesisConfiguration() {
        return speechSynthesisConfiguration;
    }

    public LimitationManager getLimitationManager() {
        return limitationManager;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isNotificationsAudioMuted() {
        return notificationsAudioMuted;
    }

    /**
     * Only affects sound lists built after this call; sounds already queued keep playing.
     */
    public void setNotificationsAudioMuted(boolean notificationsAudioMuted) {
        this.notificationsAudioMuted = notificationsAudioMuted;
    }

    @Override
    public void update(Observable observable, Object o) {

        // Routes by notification name; names not listed are ignored.
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        switch (name) {
            case "TrackerQueueNearestDangerDidChange":
                handleDangerTrackerQueueNearestDangerDidChangeNotification(o);
                break;
            case "TrackerQueueNextDangerDidChange":
                handleDangerTrackerQueueNextDangerDidChangeNotification(o);
                break;
            case "AverageSpeedTrackerDidStopTracking":
                handleAverageSpeedTrackerDidStopTrackingNotification(o);
                break;
            case "MultipleNotificationTrackerDidPassMark":
                handleMultipleNotificationTrackerDidPassMarkNotification(o);
                break;
            default:
        }
    }

    @Override
    public void soundPlayerDidBeginPlayingSound(SoundPlayer soundPlayer, Sound sound) {

    }

    @Override
    public void soundPlayerDidEndPlayingSound(SoundPlayer soundPlayer, Sound sound) {


    }

    /**
     * Runs when the player's queue empties; it posts the matching finish event and schedules one
     * delayed re-check.
     */
    @Override
    public void soundPlayerDidEndPlayingAllSounds(SoundPlayer soundPlayer) {

        synchronized (playbackEndLock) {

            // Recorded before the pause so shouldAttractAttentionForDanger measures its 30-second
            // window from the real end of playback.
            playingEnd = new Date();

            // At most one finish event is posted per drain; nearest takes priority if both flags
            // were somehow set.
            if (notifyingNearestDanger) {
                notifyingNearestDanger = false;
                postNotificationWithName("AudioNotifierDidFinishSpeakingNearestDanger");
            } else if (notifyingNextDanger) {
                notifyingNextDanger = false;
                postNotificationWithName("AudioNotifierDidFinishSpeakingNextDanger");
            }

            Timer timer;

            // A fresh Timer per drain; the task cancels it after running, so its thread does not
            // outlive the single task.
            timer = new Timer();

            LogWriter.log("AudioNotifier: Timer Start");

            // After the speech pause, announce the next change or end the interruption
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   synchronized (decisionLock) {
                                       // If sounds were queued meanwhile, the check is left to the
                                       // next drain; otherwise the session ends only when no new
                                       // message was chosen.
                                       if (!soundPlayer.hasSounds() && !notifyStateChangeIfNeeded()) {
                                           deactivate();
                                       }
                                   }
                                   timer.cancel();
                               }
                           }
                    , speechPauseDuration);

        }
    }

    // -------------------- Private methods --------------------

    private boolean notifyStateChangeIfNeeded() {

        // Both the nearest danger and a current location are needed to speak any danger message;
        // without them only the section-end and no-dangers branches can play.
        Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (nearestDanger != null && location != null) {

            // Re-announces the same danger when the tracker has passed a new mark, e.g.
            // notifiedMarkCount 0 and getPassedMarkCount() 1.
            if (!nearestDanger.equals(notifiedDanger)
                    || multipleNotificationTracker != null && notifiedMarkCount != multipleNotificationTracker.getPassedMarkCount()) {

                // The danger is recorded as notified even if nothing ends up playing, so the same
                // decision is not retried on every event.
                notifiedDanger = nearestDanger;
                if (mutedNearestDanger != null) {
                    if (notifiedDanger != mutedNearestDanger) {
                        mutedNearestDanger = null;
                    }
                }

                // Stored before playSoundsForDanger so the phase and beep decisions see the
                // current mark count.
                notifiedMarkCount = multipleNotificationTracker == null ? 0 : multipleNotificationTracker.getPassedMarkCount();

                // Before any mark, a danger already spoken as "next" is skipped;
                // shouldIgnoreTestingDanger is evaluated only in that case, since it also records
                // the danger.
                if (notifiedMarkCount > 0
                        || (!nearestDanger.equals(notifiedAsNextDanger) && !shouldIgnoreTestingDanger(nearestDanger))) {

                    // Нужно озвучить опасность
                    return playSoundsForDanger(nearestDanger, location, false);

                }

            }


            // Reached when the nearest danger was not spoken; the next danger is considered only
            // if the setting allows it and it was not already announced as next.
            Danger nextDanger = dangerTrackerQueue.getNextDanger();
            if (nextDanger != null && AntiRadarSystem.getInstance().getSettings().isNotifyNextDanger()
                    && shouldNotifyNextDanger(nextDanger, nearestDanger)
                    && !nextDanger.equals(notifiedAsNextDanger)) {

                // Marked as notified before the ignore check, so a suppressed repeat is not
                // retried on later events.
                notifiedAsNextDanger = nextDanger;

                if (mutedNextDanger != null) {
                    if (notifiedAsNextDanger != mutedNextDanger) {
                        mutedNextDanger = null;
                    }
                }

                if (!shouldIgnoreTestingDanger(nextDanger)) {

                    // Нужно озвучить опасность
                    return playSoundsForDanger(nextDanger, location, true);
                }
            }

        }


        if (speedCameraToNotifySectionEnd != null && !speedSectionEndNotified) {

            boolean cameraWillBeSpoken = !limitationManager.isAudioNotificationDisabledForDanger(speedCameraToNotifySectionEnd);
            // Set before the disabled check, so a disabled camera does not cause the message to be
            // attempted again.
            speedSectionEndNotified = true;

            // Нужно озвучить выход из зоны действия камеры
            if (cameraWillBeSpoken) {
                return playSoundsForAverageSpeedSectionEnd();
            }
        }

        if (nearestDanger == null) {
            // Computed before clearing the fields below, because shouldNotifyNoDangers reads
            // notifiedDanger and speedCameraToNotifySectionEnd.
            boolean should = shouldNotifyNoDangers();
            notifiedDanger = null;
            notifiedMarkCount = 0;
            speedCameraToNotifySectionEnd = null;

            if (should) {
                // Нужно произнести, что опасностей нет
                return playNoDangersSound();
            }
        }

        // False means no sounds were queued, which lets the delayed re-check deactivate the
        // session.
        return false;
    }

    /**
     * Needs both the general sound setting and the no-dangers beep setting; returns true only when
     * the beep was queued.
     */
    private boolean playNoDangersSound() {
        if (isNotificationsAudioMuted()) {
            return false;
        }

        boolean soundEnabled = AntiRadarSystem.getInstance().getSettings().isSoundEnabled();
        boolean shouldPlayNoDangersSound = AntiRadarSystem.getInstance().getSettings().isSoundNoDangersBeepEnabled();

        if (soundEnabled && shouldPlayNoDangersSound) {

            Sound noDangersSound = UrlSound.systemSound("no_dangers");
            ArrayList<Sound> sounds = new ArrayList<>();
            sounds.add(noDangersSound);
            return playSounds(sounds);
        }
        return false;
    }

    /**
     * Speaks the section-end text in the current voice's language; only the voice setting is
     * checked, with no beep.
     */
    private boolean playSoundsForAverageSpeedSectionEnd() {
        if (isNotificationsAudioMuted()) {
            return false;
        }

        boolean shouldSpeak = AntiRadarSystem.getInstance().getSettings().isVoiceEnabled();
        if (shouldSpeak) {
            Text text = new Text(speechSynthesisConfiguration.getCurrentVoice().getLanguageCode());
            text.constructForDangerType(DangerType.SpeedCameraEnd);
            List<Sound> soundList = speechSynthesisConfiguration.speechSoundsForText(text);

            return playSounds(soundList);
        }
        return false;
    }

    /**
     * Builds an optional attention beep followed by optional speech and queues them together;
     * returns false if the danger is filtered out or the list stays empty.
     */
    public boolean playSoundsForDanger(Danger danger, Location location, boolean nextDanger) {

        boolean shouldNotify = shouldNotifyDanger(danger, nextDanger);

        if (shouldNotify) {

            ArrayList<Sound> sounds = new ArrayList<>();

            boolean shouldAttractAttention = shouldAttractAttentionForDanger(danger);
            if (shouldAttractAttention && !isNotificationsAudioMuted()) {
                sounds.add(UrlSound.systemSound("danger"));
            }

            boolean shouldSpeak = AntiRadarSystem.getInstance().getSettings().isVoiceEnabled();

            boolean dangerSpoken = AntiRadarSystem.getInstance().getDangerInfo().shouldSpeakDanger(danger);
            if (!isNotificationsAudioMuted() && shouldSpeak && dangerSpoken) {

                // Phase follows the mark count: 0 gives Initial, 1 gives Extra, 2 or more gives
                // Final.
                DangerTextContext.AudioMessagePhase phase = DangerTextContext.AudioMessagePhase.Initial;
                if (notifiedMarkCount > 1) {
                    phase = DangerTextContext.AudioMessagePhase.Final;
                } else if (notifiedMarkCount > 0) {
                    phase = DangerTextContext.AudioMessagePhase.Extra;
                }

                // Distance from the current coordinate to the danger, passed into the text so the
                // spoken phrase can include it.
                double distance = location.getCoordinate().distanceTo(danger.getCoord());


                DangerTextContext context = DangerTextContext.audioMessageContextWithPhase(phase);
                context.setNextDanger(nextDanger);
                Text text = new Text(speechSynthesisConfiguration.getCurrentVoice().getLanguageCode());

                text.constructForDanger(danger, distance, context);

                List<Sound> soundList = speechSynthesisConfiguration.speechSoundsForText(text);
                sounds.addAll(soundList);

                // The "will start" event is posted before the sounds are queued, and only when
                // speech was added, so a beep alone posts no start or finish event.
                if (nextDanger) {
                    notifyingNextDanger = true;
                    postNotificationWithName("AudioNotifierWillStartSpeakingNextDanger");
                } else {
                    notifyingNearestDanger = true;
                    postNotificationWithName("AudioNotifierWillStartSpeakingNearestDanger");
                }
            }
            return playSounds(sounds);
        }
        return false;
    }


    /**
     * An empty list leaves the session state untouched and returns false.
     */
    private boolean playSounds(List<Sound> soundList) {
        if (soundList.size() != 0) {
            activate();
            soundPlayer.addSounds(soundList);
            return true;
        }
        return false;
    }

    /**
     * Posts the begin event only on the inactive-to-active transition, so several announcements in
     * one session post it once.
     */
    private void activate() {
        // Активируем сессию
        if (!active) {
            active = true;
            NotificationCenter.getInstance().postNotification("AudioNotifierDidBeginInterruption", this);
        }
    }

    private void deactivate() {
        // Деактивируем сессию
        if (active) {
            active = false;
            NotificationCenter.getInstance().postNotification("AudioNotifierDidEndInterruption", this);
        }
    }

    /**
     * A disabled danger is never spoken; a muted next danger is only checked for next-danger
     * messages, while a muted nearest danger blocks both kinds.
     */
    private boolean shouldNotifyDanger(Danger danger, boolean nextDanger) {
        if (limitationManager.isAudioNotificationDisabledForDanger(danger)) {
            return false;
        }
        if (nextDanger) {
            if (danger == mutedNextDanger) {
                return false;
            }
        }
        return danger != mutedNearestDanger;
    }

    private boolean shouldNotifyNextDanger(Danger nextDanger, Danger nearestDanger) {
        if (nextDanger.getType() == DangerType.SpeedBump) {
            return false;
        }
        return true;
    }

    /**
     * No beep for repeat (mark) announcements, for speed bumps, or within 30000 ms of the last
     * playback end; e.g. a playback that ended 10 s ago gives no beep.
     */
    private boolean shouldAttractAttentionForDanger(Danger danger) {
        if (!AntiRadarSystem.getInstance().getSettings().isSoundEnabled()) {
            return false;
        }
        if (notifiedMarkCount > 0) {
            return false;
        }
        if (danger.getType() == DangerType.SpeedBump) {
            return false;
        }
        if (playingEnd != null) {
            Date now = new Date();
            if (now.getTime() - playingEnd.getTime() < 30000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Speaks "no dangers" after driving through a notified danger that is not a speed camera, or
     * after a spoken average-speed section end.
     */
    private boolean shouldNotifyNoDangers() {
        if (notifiedDanger != null) {
            if (drivenThroughNotifiedDanger) {
                if (limitationManager.isAudioNotificationDisabledForDanger(notifiedDanger)) {
                    return false;
                }
                // A driven-through speed camera returns false here without reaching the
                // section-end check below.
                return notifiedDanger.getType() != DangerType.SpeedCamera;
            }
        }
        if (speedCameraToNotifySectionEnd != null && speedSectionEndNotified) {
            return !limitationManager.isAudioNotificationDisabledForDanger(speedCameraToNotifySectionEnd);
        }
        return false;
    }

    /**
     * First sighting returns false and records the danger, second sighting within the window
     * returns true. With A and B listed, adding C drops A, giving [B, C], so A is spoken again.
     */
    private boolean shouldIgnoreTestingDanger(Danger danger) {
        int index = ignoredDangers.indexOf(danger);
        if (index != -1) {

            // Ignore danger
            return true;
        }

        // Add danger

        ignoredDangers.add(danger);
        // Each new entry restarts the 60-second clear timer, so the list empties 60 s after the
        // most recent addition.
        startClearTimer();

        int ignoredDangerCount = ignoredDangers.size();
        if (ignoredDangerCount > 2) {
            ignoredDangers.remove(0);
        }
        return false;
    }

    private void startObservingMultipleNotifications() {
        NotificationCenter.getInstance().addObserver("MultipleNotificationTrackerDidPassMark", this);
    }

    private void stopObservingMultipleNotifications() {
        NotificationCenter.getInstance().removeObserver("MultipleNotificationTrackerDidPassMark", this);
    }

    /**
     * Replaces any pending clear timer; the task takes decisionLock so clearing never interleaves
     * with a decision in progress.
     */
    private void startClearTimer() {
        stopClearTimer();
        clearTimer = new Timer();

        LogWriter.log("AudioNotifier: Timer Start");

        clearTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (decisionLock) {

                    LogWriter.log("AudioNotifier: queue1: stopClearTimer() did start: " + decisionLock.toString() + " " + clearTimer.toString());

                    // Cancels this timer's own thread and drops the reference before clearing the
                    // list.
                    stopClearTimer();
                    ignoredDangers.clear();
                }
            }
        }, 60000);
    }

    /**
     * cancel() discards pending tasks, and setting the field to null lets startClearTimer create a
     * fresh timer.
     */
    private void stopClearTimer() {
        if (clearTimer != null) {
            clearTimer.cancel();
            clearTimer.purge();
            clearTimer = null;
        }
    }

    // ---------- Notification handling ----------

    private void handleDangerTrackerQueueNearestDangerDidChangeNotification(Object object) {

        // The observer for the old tracker is removed first, so its marks cannot update the new
        // decision.
        Danger danger = dangerTrackerQueue.getNearestDanger();
        stopObservingMultipleNotifications();
        if (danger != null) {
            boolean multipleNotification = AntiRadarSystem.getInstance().getSettings().isSoundUseMultipleNotifications();
            if (multipleNotificationTracker != null) {
                multipleNotificationTracker.stopTracking();
                // Only the null assignment is under decisionLock, so a decision running on another
                // thread never reads a stopped tracker half-replaced.
                synchronized (decisionLock) {
                    multipleNotificationTracker = null;
                }
            }
            // The observer is registered before tracking starts, so the first mark event is not
            // missed.
            if (multipleNotification) {
                multipleNotificationTracker = new MultipleNotificationTracker();
                startObservingMultipleNotifications();
                multipleNotificationTracker.startTrackingForDanger(danger);
            }
        }

        synchronized (decisionLock) {

            if (danger != null) {
                LogWriter.log("AudioNotifier: queue1: handleDangerTrackerQueueNearestDangerDidChangeNotification. DangerID: " + danger.getObjectIdentifier());
            }

            // Refreshed on every nearest-danger change before deciding, since
            // shouldNotifyNoDangers relies on it.
            drivenThroughNotifiedDanger = dangerTrackerQueue.isDrivenThrough();
            // Ongoing playback is never interrupted; the change is picked up by the re-check after
            // playback ends.
            if (!soundPlayer.hasSounds()) {
                notifyStateChangeIfNeeded();
            }
        }
    }

    /**
     * Same idle check as the other handlers; while sounds play, the post-playback timer handles
     * the change.
     */
    private void handleDangerTrackerQueueNextDangerDidChangeNotification(Object o) {
        synchronized (decisionLock) {
            if (!soundPlayer.hasSounds()) {
                notifyStateChangeIfNeeded();
            }
        }
    }

    /**
     * Only a DrivenToEnd stop arms the section-end message; other stop reasons are ignored.
     */
    private void handleAverageSpeedTrackerDidStopTrackingNotification(Object o) {
        synchronized (decisionLock) {
            // Expects a map carrying the "StopReason" key and, for DrivenToEnd, the camera under
            // "SpeedCamera".
            HashMap<String, Object> userInfo = (HashMap<String, Object>) o;
            AverageSpeedTracker.StopReason reason = (AverageSpeedTracker.StopReason) userInfo.get("StopReason");
            if (reason == AverageSpeedTracker.StopReason.DrivenToEnd) {
                speedCameraToNotifySectionEnd = (Danger) userInfo.get("SpeedCamera");
                // Resetting the flag lets a new section end be spoken even if an earlier one was.
                speedSectionEndNotified = false;
                if (!soundPlayer.hasSounds()) {
                    notifyStateChangeIfNeeded();
                }
            }
        }
    }

    /**
     * A passed mark changes getPassedMarkCount(), which makes notifyStateChangeIfNeeded announce
     * the same nearest danger again.
     */
    private void handleMultipleNotificationTrackerDidPassMarkNotification(Object o) {
        synchronized (decisionLock) {
            if (!soundPlayer.hasSounds()) {
                notifyStateChangeIfNeeded();
            }
        }
    }

    /**
     * Posts with this object as the payload, like activate and deactivate.
     */
    private void postNotificationWithName(String name) {
        NotificationCenter.getInstance().postNotification(name, this);
    }
}
