package com.draberel.antiradarbasemodule.logic.audio_service.sound_notification;

import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;

import java.util.List;

/**
 * SoundNotification
 */
public interface SoundNotification {
    /**
     * Says that sound notification requires to wait for specified duration if previous notification was recently finished.
     */
    boolean needsPause();

    /**
     * Indicates if current notification is actual.
     * If it isn't then notification queue will skip current notification and checks queued notifications to play.
     */
    boolean isActual();

    /**
     * Sounds which should to be played to provide that notification
     * @return list of sounds
     */
    List<Sound> getSounds();
}
