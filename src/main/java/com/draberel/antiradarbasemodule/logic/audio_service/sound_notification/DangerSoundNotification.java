/*
 * Wraps one danger announcement for the sound queue: an optional attention sound followed by
 * synthesized speech describing the danger. Whether it should still play is judged again at play
 * time: the danger must still occupy its slot in the tracker queue, as the nearest one or the next
 * one, and the voice settings and purchase limits must allow it. Building the sounds records the
 * danger in the recent list, reads the current location to compute the distance, and turns the
 * index into an audio message phase before the text is constructed in the current voice's
 * language.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;

import java.util.ArrayList;
import java.util.List;

class DangerSoundNotification implements SoundNotification {
	private Danger danger;
	private boolean nextDanger;
	/**
	 * Which repeat of the announcement this is; it is nullable, and null is treated as the first
	 * announcement.
	 */
	private Integer index;
	private DangerTrackerQueue dangerTrackerQueue;
	private SpeechSynthesisConfiguration speechSynthesisConfiguration;
	private LimitationManager limitationManager;
	private SoundNotificationRecentDangerList recentDangerList;
	/**
	 * Asks for the leading "danger" sound, which is still suppressed when general sound is off.
	 */
	private boolean requireAttentionAttraction;
	
	// MARK: - Static:
	static boolean isEnabled(Danger danger, boolean nextDanger, Integer index, LimitationManager limitationManager) {
		// Checks run in order and the first failure returns false: voice switch, per-danger speak
		// rule, next-danger setting, repeat setting, purchase limitation.
		AntiRadarSystem mainManager = AntiRadarSystem.getInstance();

		if (!mainManager.getSettings().isVoiceEnabled()) {
			return false;
		}

		if (!mainManager.getDangerInfo().shouldSpeakDanger(danger)) {
			return false;
		}

		if (nextDanger && !mainManager.getSettings().isNotifyNextDanger()) {
			return false;
		}

		// A null index skips the repeat check. Index 0 always passes, while for example index 2 is
		// refused when multiple notifications are turned off.
		if (index != null)
		{
			if ((index != 0) && !mainManager.getSettings().isSoundUseMultipleNotifications()) {
				return false;
			}
		}

		if (limitationManager.isAudioNotificationDisabledForDanger(danger)) {
			return false;
		}

		return true;
	}

	// MARK: - Construction:
	DangerSoundNotification(DangerTrackerQueue dangerTrackerQueue, SpeechSynthesisConfiguration speechSynthesisConfiguration, 
		LimitationManager limitationManager, SoundNotificationRecentDangerList recentDangerList,
		Danger danger, boolean nextDanger, Integer index, boolean requireAttentionAttraction)
	{
		this.dangerTrackerQueue = dangerTrackerQueue;
		this.speechSynthesisConfiguration = speechSynthesisConfiguration;
		this.limitationManager = limitationManager;
		this.recentDangerList = recentDangerList;
		this.danger = danger;
		this.nextDanger = nextDanger;
		this.index = index;
		this.requireAttentionAttraction = requireAttentionAttraction;
	}

	// MARK: - SoundNotification protocol implementation:
	@Override
	public boolean isActual() {
		// The queue may have changed since this notification was created, so the danger must still
		// occupy the same slot, next or nearest, to be played.
		if (nextDanger) {
			Danger nextDanger = dangerTrackerQueue.getNextDanger();
			if (!danger.equals(nextDanger)) {
				return false;
			}
		} else {
			Danger nearestDanger = dangerTrackerQueue.getNearestDanger();
			if (!danger.equals(nearestDanger)) {
				return false;
			}
		}

		// Settings and limits are read again, so changes made after the notification was queued
		// take effect.
		if (!isEnabled(danger, nextDanger, index, limitationManager)) {
			return false;
		}

		return true;
	}

	/**
	 * Building the sounds also records the danger in the recent list, so calling this method
	 * counts as announcing the danger.
	 */
	@Override
	public List<Sound> getSounds() {
		// recordingDangerAsPassed:
		recentDangerList.addDanger(danger);
		// :recordingDangerAsPassed
		
		List<Sound> sounds = new ArrayList<>();
		
		// Attention attraction:
		if (requireAttentionAttraction && isAttentionAttractionEnabled()) {
			// The attention sound comes first in the list, so it plays before the speech.
			Sound sound = UrlSound.systemSound("danger");
			sounds.add(sound);
		}
		// Danger sound:
		AntiRadarSystem manager = AntiRadarSystem.getInstance();
		
		// Measured from the current location to the danger's coordinate, at the moment the sounds
		// are built rather than when the notification was queued.
		double distance = manager.getLocationManager().getLocation().getCoordinate().distanceTo(danger.getCoord());
		// The audio context reads the camera-model and speak-distance settings now; only the
		// next-danger flag is added afterwards.
		DangerTextContext context = DangerTextContext.audioMessageContextWithPhase(getAudioMessagePhase());
		context.setNextDanger(nextDanger);
		// Uses the current voice's language so the text matches the voice that will speak it.
		Text text = new Text(speechSynthesisConfiguration.getCurrentVoice().getLanguageCode());
		text.constructForDanger(danger, distance, context);
		List<Sound> speechSounds = speechSynthesisConfiguration.speechSoundsForText(text);
		sounds.addAll(speechSounds);
		return sounds;
	}

	@Override
	public boolean needsPause() {
		// Asks for a gap after this announcement.
		return true;
	}

	/**
	 * Maps the index to a phase: null or 0 gives Initial, 1 gives Extra, and 2 or more gives
	 * Final. Any other value, such as -1, falls through to Extra.
	 */
	private DangerTextContext.AudioMessagePhase getAudioMessagePhase() {
		if(index == null) {
			return DangerTextContext.AudioMessagePhase.Initial;
		}

		if (index == 0) {
			return DangerTextContext.AudioMessagePhase.Initial;
		}

		if (index > 1) {
			return DangerTextContext.AudioMessagePhase.Final;
		}

		return DangerTextContext.AudioMessagePhase.Extra;
	}
	
	/**
	 * The attention sound depends only on the general sound switch, not on the voice switch that
	 * gates the speech.
	 */
	private boolean isAttentionAttractionEnabled() {
		if (!AntiRadarSystem.getInstance().getSettings().isSoundEnabled()) {
			return false;
		}
		return true;
	}
}
