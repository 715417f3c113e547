/*
 * Holds the current synthesizer, voice and rate, and turns a Text into sounds through them. The
 * voice is resolved lazily from the settings on first read and then cached. Each voice lookup
 * falls back to the synthesizer's first voice when no identifier matches. speechSoundsForText
 * wraps the text in an utterance and hands it to the current synthesizer. testSpeechSounds builds
 * a sample danger message so the current voice can be heard.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.speech;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesisConfiguration {

    private SpeechSynthesizer currentSythesizer = null;
    private SpeechVoice currentVoice = null;
    /**
     * Copied into each utterance; starts at 1.0.
     */
    private float currentRate;

    public SpeechSynthesisConfiguration() {

        currentSythesizer = new CustomSpeechSynthesizer();
        currentRate = 1.0f;
    }

    public SpeechSynthesizer getCurrentSythesizer() {
        return currentSythesizer;
    }

    public void setCurrentSythesizer(SpeechSynthesizer currentSythesizer) {
        // The cached voice is not cleared here, so it stays the one chosen from the previous
        // synthesizer's list.
        this.currentSythesizer = currentSythesizer;
    }

    public SpeechVoice getCurrentVoice() {
        if (this.currentVoice == null) {
            // Resolved only on the first read; later changes to the settings reach the voice only
            // through setCurrentVoice.
            this.currentVoice = getSpeechVoiceWithIdentifer(AntiRadarSystem.getInstance().getSettings().getSoundSpeechVoiceIdentifier());
        }
        return this.currentVoice;
    }

    public void setCurrentVoice(String voiceIdentifer) {
        this.currentVoice = getSpeechVoiceWithIdentifer(voiceIdentifer);
    }

    public float getCurrentRate() {
        return currentRate;
    }

    public void setCurrentRate(float currentRate) {
        this.currentRate = currentRate;
    }


    public List<SpeechSynthesizer> getAvailableSynthesizers() {

        // A new instance on each call, so it is never the same object as currentSythesizer.
        CustomSpeechSynthesizer synthesizer = new CustomSpeechSynthesizer();

        ArrayList<SpeechSynthesizer> result = new ArrayList<>();
        result.add(synthesizer);

        return result;
    }

    public List<Sound> speechSoundsForText(Text text) {
        SpeechUtterance utterance = new SpeechUtterance(this.currentRate, text, getCurrentVoice());
        return currentSythesizer.soundsForUtterance(utterance);
    }

    public List<Sound> testSpeechSounds() {
        Text text = new Text(getCurrentVoice().getLanguageCode());
        // A confirmed static camera at the zero coordinate that covers all directions, with a
        // speed limit of 90; it is then built into text with 550 in the initial audio phase.
        Danger danger = new Danger(DangerType.StaticCamera, Coord.zeroCoord(), DangerDirectionType.All, 0);
        danger.setSpeedLimit(90);
        danger.setConfirmed(true);
        text.constructForDanger(danger, 550, DangerTextContext.audioMessageContextWithPhase(DangerTextContext.AudioMessagePhase.Initial));

        return speechSoundsForText(text);
    }

    private SpeechVoice getSpeechVoiceWithIdentifer(String identifer) {
        List<SpeechVoice> voices = currentSythesizer.getAvailableVoices();
        // Fallback when nothing matches; an empty voice list makes get(0) throw.
        SpeechVoice result = voices.get(0);

        for (SpeechVoice voice : voices) {
            if (voice.getIdentifier().equals(identifer)) {
                result = voice;
                break;
            }
        }

        return result;
    }
}
