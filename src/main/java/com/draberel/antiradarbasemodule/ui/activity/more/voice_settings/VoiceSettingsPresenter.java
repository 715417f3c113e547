package com.draberel.antiradarbasemodule.ui.activity.more.voice_settings;

import com.draberel.antiradarbasemodule.logic.audio_service.SoundPlayer;
import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechVoice;

import java.util.List;

/**
 * Gives the settings screen the voices of the current synthesizer (titles and the identifiers that
 * Settings stores under "SoundSpeechVoiceIdentifier", index for index) and plays the test message.
 */
public class VoiceSettingsPresenter {

    private SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private SoundPlayer soundPlayer;

    public VoiceSettingsPresenter(SpeechSynthesisConfiguration speechSynthesisConfiguration) {
        this.speechSynthesisConfiguration = speechSynthesisConfiguration;
    }

    public CharSequence[] getVoiceTitleList() {
        List<SpeechVoice> voices = speechSynthesisConfiguration.getCurrentSythesizer().getAvailableVoices();
        CharSequence[] result = new CharSequence[voices.size()];
        for (int i = 0; i < voices.size(); i++) {
            result[i] = voices.get(i).getName();
        }
        return result;
    }

    public CharSequence[] getVoiceValueList() {
        List<SpeechVoice> voices = speechSynthesisConfiguration.getCurrentSythesizer().getAvailableVoices();
        CharSequence[] result = new CharSequence[voices.size()];
        for (int i = 0; i < voices.size(); i++) {
            result[i] = voices.get(i).getIdentifier();
        }
        return result;
    }

    /**
     * Speaks a sample warning with the current voice and rate. Taps in a row are queued, not mixed.
     */
    public void playTestSound() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        soundPlayer.addSounds(speechSynthesisConfiguration.testSpeechSounds());
    }
}
