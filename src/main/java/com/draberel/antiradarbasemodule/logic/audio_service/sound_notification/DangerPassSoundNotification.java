/*
 * A sound notification that plays a single "no dangers" beep once the road ahead is clear. Whether
 * it is still worth playing comes from the pass detector's current state combined with the sound
 * settings and purchase limits, all of which are checked again at call time. The notification asks
 * for no pause after it.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;

import java.util.ArrayList;
import java.util.List;

class DangerPassSoundNotification implements SoundNotification
{
	private DangerPassDetector dangerPassDetector;
	private LimitationManager limitationManager;
	
	// MARK: - Static:
	static boolean isEnabled(Danger passedDanger, LimitationManager limitationManager) {
		// The sound master switch and the no-dangers beep switch must both be on. A danger is
		// checked against purchase limitations only when there is one.
		AntiRadarSystem mainManager = AntiRadarSystem.getInstance();
		
		if (!mainManager.getSettings().isSoundEnabled()) {
			return false;
		}
		
		if (!mainManager.getSettings().isSoundNoDangersBeepEnabled()) {
			return false;
		}
		
		// A null passed danger skips the limitation check, so the beep still depends only on the
		// two settings.
		if (passedDanger != null && limitationManager.isAudioNotificationDisabledForDanger(passedDanger)) {
			return false;
		}
		
		return true;
	}
	
	// MARK: - Construction:
	
	DangerPassSoundNotification(DangerPassDetector dangerPassDetector, LimitationManager limitationManager) {
		this.dangerPassDetector = dangerPassDetector;
		this.limitationManager = limitationManager;
	}

	// MARK: - SoundNotification protocol implementation:
	
	@Override
	public boolean isActual() {
		// Rechecked at call time, so a danger that appeared since the pass stops the beep.
		if (!dangerPassDetector.isRoadClean()) {
			return false;
		}
		
		if (!isEnabled(dangerPassDetector.getPassedDanger(), limitationManager)) {
			return false;
		}
		
		return true;
	}

	@Override
	public List<Sound> getSounds() {
		// Each call builds a new sound instance.
		List<Sound> sounds = new ArrayList<>();
		Sound sound = UrlSound.systemSound("no_dangers");
		sounds.add(sound);
		return sounds;
	}

	@Override
	public boolean needsPause() {
		// No gap is requested after this beep.
		return false;
	}
}
