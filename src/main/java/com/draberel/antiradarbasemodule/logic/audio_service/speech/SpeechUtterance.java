/*
 * Bundles the rate, text and voice for one request; SpeechSynthesisConfiguration builds it and a
 * synthesizer reads it. The fields are set once in the constructor and have no setters.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.speech;

import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;

public class SpeechUtterance {

    private float rate;
    private Text text;
    private SpeechVoice voice;

    public SpeechUtterance(float rate, Text text, SpeechVoice voice) {
        this.rate = rate;
        this.text = text;
        this.voice = voice;
    }

    public float getRate() {
        return rate;
    }

    public Text getText() {
        return text;
    }

    public SpeechVoice getVoice() {
        return voice;
    }
}
