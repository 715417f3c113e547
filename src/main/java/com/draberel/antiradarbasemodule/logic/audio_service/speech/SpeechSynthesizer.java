/*
 * Contract for speech back ends: each one lists its voices, reports whether it speaks dynamically
 * or from prerecorded sounds, and turns an utterance into an ordered list of sounds.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.speech;

import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;

import java.util.List;

/**
 * Абстрактный класс для синтеза речи
 */
public abstract class SpeechSynthesizer {


    public enum Type {
        Dynamic,
        PrerecordedSounds
    }
    public abstract List<SpeechVoice> getAvailableVoices();
    public abstract SpeechSynthesizer.Type getType();

    public abstract List<Sound> soundsForUtterance(SpeechUtterance utterance);


}
