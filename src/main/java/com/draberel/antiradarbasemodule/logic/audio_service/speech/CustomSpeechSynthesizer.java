/*
 * Turns an utterance into a list of prerecorded MP3 sounds, one sound per run of phrase and number
 * parts. soundsForUtterance walks the text's parts and joins their synthesis keys with "+" across
 * joining spaces. It closes the current file name at any other separator or at the end of the
 * text. Each file sits under a folder named after the voice's name, and each sound takes its
 * playback rate from the system settings. getAvailableVoices builds three Russian voices afresh on
 * each call.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.speech;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Pause;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.UrlSound;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.TextPart;

import java.util.ArrayList;
import java.util.List;

public class CustomSpeechSynthesizer extends SpeechSynthesizer {

    @Override
    public SpeechSynthesizer.Type getType() {
        return SpeechSynthesizer.Type.PrerecordedSounds;
    }

    @Override
    public List<SpeechVoice> getAvailableVoices() {
        SpeechVoice girl1 = new SpeechVoice("Anna_ru", "ru", "Anna", SpeechVoice.Quality.Default);
        SpeechVoice girl2 = new SpeechVoice("Maria_ru", "ru", "Maria", SpeechVoice.Quality.Default);
        SpeechVoice man = new SpeechVoice("Petr_ru", "ru", "Petr", SpeechVoice.Quality.Default);

        ArrayList<SpeechVoice> result = new ArrayList<>();

        result.add(girl1);
        result.add(girl2);
        result.add(man);

        return result;
    }

    @Override
    public List<Sound> soundsForUtterance(SpeechUtterance utterance) {

        // Uses the voice name, not its identifier, so the Anna_ru voice reads files from
        // speech/Anna/.
        String filePathPrefix = "speech/" + utterance.getVoice().getName() + "/";

        ArrayList<Sound> result = new ArrayList<>();

        int currentPartIndex = 0;
        String currentSoundName = "";

        // Runs one step past the last part; that extra pass has no part and forces the final name
        // to be closed.
        while (true) {
            boolean finishPhrase = false;
            TextPart currentPart = null;
            if (currentPartIndex < utterance.getText().getParts().size()) {
                currentPart = utterance.getText().getParts().get(currentPartIndex);
            }
            else {
                finishPhrase = true;
            }

            if (currentPart != null) {
                switch (currentPart.getType()) {
                    case Phrase:
                    case Number:
                        // Example: keys A and B with a JoiningSpace between them build A+B, which
                        // becomes speech/Anna/A+B.mp3 once the name is closed.
                        currentSoundName += currentPart.speechSynthesisKey();
                        break;
                    case Separator:
                        if (currentPart.getSeparatorType() == TextPart.SeparatorType.JoiningSpace) {
                            currentSoundName += "+";
                        } else {
                            // Any separator other than JoiningSpace ends the current name and adds
                            // no character to it.
                            finishPhrase = true;
                        }
                        break;


                }

            }

            if (finishPhrase) {
                // At the end of the text, a name left empty by a trailing separator adds no
                // further sound once at least one sound exists.
                if (currentPart == null && currentSoundName.isEmpty() && !result.isEmpty()) break;
                // sound name complete
                String filePath = filePathPrefix + currentSoundName + ".mp3";
                // The rate is read from the settings for each sound, not from the utterance.
                float rate = AntiRadarSystem.getInstance().getSettings().getSpeechRate();
                result.add(new UrlSound(filePath, rate));
                // Cleared so the next run of parts starts a new file name.
                currentSoundName = "";
                if (currentPart == null) break;
            }

            ++currentPartIndex;
        }

        return result;
    }

    private Pause pauseForSeparatorType(TextPart.SeparatorType type, float rate) {
        long duration = pauseDurationForSeparatorType(type);
        if (duration == 0) return null;

        long pauseDuration = (long)(duration * rate);
        return new Pause(pauseDuration);
    }

    private long pauseDurationForSeparatorType(TextPart.SeparatorType type) {
        switch (type) {
            case Period: return 500;
            case Comma: return 100;
            default: return 0;
        }
    }
}
