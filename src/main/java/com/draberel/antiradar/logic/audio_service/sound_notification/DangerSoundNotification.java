/*
 * A queued audio alert for one danger: isActual decides just before playback whether the alert
 * still matters, and getSounds builds its beep and speech. DangerSoundNotificationProducer calls
 * the static isEnabled gate before creating an instance. isActual repeats that gate so that
 * settings changed while the alert waited in SoundNotificationQueue are still honoured. getSounds
 * records the danger in the shared recent-danger list. It then adds an optional "danger" system
 * beep, followed by synthesized speech whose wording phase comes from index.
 */
package com.draberel.antiradar.logic.audio_service.sound_notification;

import com.draberel.antiradar.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradar.logic.audio_service.sound.Sound;
import com.draberel.antiradar.logic.audio_service.sound.UrlSound;
import com.draberel.antiradar.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradar.logic.audio_service.text_parts.Text;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.purchases.LimitationManager;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.tracking.DangerTrackerQueue;

import java.util.ArrayList;
import java.util.List;

class DangerSoundNotification implements SoundNotification {

    /**
     * Returns false in four cases: voice and beep are both off; this is a next-danger alert and
     * next-danger alerts are disabled; this is a repeat (count non-null and non-zero) and multiple
     * notifications are disabled; or the limitation manager blocks audio for this danger. Null and
     * 0 both mean a first alert.
     */
    static boolean isEnabled(Danger danger, boolean isNextDanger, Integer passedNotificationsCount,
                                    LimitationManager limitationManager)
    {
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (!settings.isVoiceEnabled() && !settings.isAttentionAttractionBeepEnabled()) {
            return false;
        }
        if (isNextDanger && !settings.isNotifyNextDanger()) {
            return false;
        }
        if (passedNotificationsCount != null && passedNotificationsCount != 0 && !settings.isSoundUseMultipleNotifications()) {
            return false;
        }

        return !limitationManager.isAudioNotificationDisabledForDanger(danger);
    }

    private final DangerTrackerQueue dangerTrackerQueue;
    private final SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private final LimitationManager limitationManager;
    private final SoundNotificationRecentDangerList recentDangerList;

    private final Danger danger;
    private final boolean nextDanger;
    /**
     * Null for next-danger alerts, 0 for the first nearest-danger alert, otherwise the passed mark
     * count of a repeat. It selects the message phase and the repeat rule in isEnabled.
     */
    private final Integer index;
    /**
     * Chosen by the producer; the beep still also needs the beep setting when sounds are built.
     */
    private final boolean requireAttentionAttraction;
    private final boolean shouldSpeak;

    DangerSoundNotification(
            DangerTrackerQueue dangerTrackerQueue,
            SpeechSynthesisConfiguration speechSynthesisConfiguration,
            LimitationManager limitationManager,
            SoundNotificationRecentDangerList recentDangerList,
            Danger danger, boolean nextDanger, Integer index,
            boolean requireAttentionAttraction, boolean shouldSpeak) {
        this.dangerTrackerQueue = dangerTrackerQueue;
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
        this.limitationManager = limitationManager;
        this.recentDangerList = recentDangerList;

        this.danger = danger;
        this.nextDanger = nextDanger;
        this.index = index;
        this.requireAttentionAttraction = requireAttentionAttraction;
        this.shouldSpeak = shouldSpeak;
    }

    @Override
    public boolean isActual() {
        // no longer the tracked next or nearest danger
        if (nextDanger) {
            // The alert is dropped if the tracker queue has moved on to a different danger since
            // the alert was queued. The check uses equals against the current next or nearest
            // danger.
            if (!danger.equals(dangerTrackerQueue.getNextDanger())) {
                return false;
            }
        }
        else {
            if (!danger.equals(dangerTrackerQueue.getNearestDanger())) {
                return false;
            }
        }

        return isEnabled(danger, nextDanger, index, limitationManager);
    }

    @Override
    public List<Sound> getSounds() {
        // The danger is recorded when its sounds are built, that is, at play time, even if both
        // branches below add nothing.
        recentDangerList.addDanger(danger);
        List<Sound> sounds = new ArrayList<>();

        Settings settings = AntiRadarSystem.getInstance().getSettings();

        // BEEP
        if (requireAttentionAttraction && settings.isAttentionAttractionBeepEnabled()) {
            UrlSound beepSound = UrlSound.systemSound("danger");
            sounds.add(beepSound);
        }

        // VOICE
        if (this.shouldSpeak && settings.isVoiceEnabled()) {
            // Assumes a current location is available, because the call chain dereferences it
            // directly.
            double distance = AntiRadarSystem.getInstance().getLocationManager().
                    getLocation().getCoordinate().distanceTo(this.danger.getCoord());
            DangerTextContext textContext =
                    DangerTextContext.audioMessageContextWithPhase(getAudioMessagePhase());
            textContext.setNextDanger(this.nextDanger);
            // The text is built in the current voice's language so that the wording matches the
            // synthesizer speaking it.
            Text messageText = new Text(speechSynthesisConfiguration.getCurrentVoice().
                    getLanguageCode());
            messageText.constructForDanger(danger, distance, textContext);
            sounds.addAll(speechSynthesisConfiguration.speechSoundsForText(messageText));
        }

        return sounds;
    }

    /**
     * Maps index to a phase: null or 0 gives Initial, 1 gives Extra, and 2 or more gives Final.
     * For example, a third mark (index 3) gives Final.
     */
    private DangerTextContext.AudioMessagePhase getAudioMessagePhase() {
        if (index == null || index == 0) {
            return DangerTextContext.AudioMessagePhase.Initial;
        }
        if (index > 1) {
            return DangerTextContext.AudioMessagePhase.Final;
        }
        return DangerTextContext.AudioMessagePhase.Extra;
    }

    @Override
    public boolean needsPause() {
        // Always true, so the queue waits until at least its minimum gap has passed since the
        // previous playback finished.
        return true;
    }
}
