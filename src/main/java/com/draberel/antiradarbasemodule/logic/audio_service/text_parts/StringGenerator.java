/*
 * Builds a readable string from a Text's parts, for display or, with the speech flag and a
 * dictionary set, for speech. generate concatenates the string of each part, optionally respells
 * it, capitalizes sentence starts and stores the result. getString returns that result and is null
 * before generate runs. stringForText is a one-call shortcut that uses the defaults.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

public class StringGenerator {

    private Text text;
    private String string;
    /**
     * False unless set; without it the dictionary is ignored even when one is present.
     */
    private boolean generateSpeechSynthesisString;
    private SpeechSynthesisExceptionDictionary speechSynthesisExceptionDictionary;

    public StringGenerator(Text text) {
        this.speechSynthesisExceptionDictionary = null;
        this.text = text;
    }

    public Text getText() {
        return text;
    }

    public boolean isGenerateSpeechSynthesisString() {
        return generateSpeechSynthesisString;
    }

    public void setGenerateSpeechSynthesisString(boolean generateSpeechSynthesisString) {
        this.generateSpeechSynthesisString = generateSpeechSynthesisString;
    }

    public SpeechSynthesisExceptionDictionary getSpeechSynthesisExceptionDictionary() {
        return speechSynthesisExceptionDictionary;
    }

    public void setSpeechSynthesisExceptionDictionary(SpeechSynthesisExceptionDictionary speechSynthesisExceptionDictionary) {
        this.speechSynthesisExceptionDictionary = speechSynthesisExceptionDictionary;
    }

    public String getString() {
        return string;
    }

    /**
     * Respellings are applied per part, so a name split across parts is never replaced. They run
     * before capitalization. The first non-empty part, and the first one after a Period, is
     * capitalized.
     */
    public void generate() {
        String result = "";
        boolean isFirstSubstring = true;

        // Example: parts Phrase "камера", Comma, Number 90, Period, Phrase "далее" yield "Камера,
        // 90. Далее".
        for (TextPart part: text.getParts()) {
            String substring = stringForTextPart(part);

            if (this.generateSpeechSynthesisString) {
                if (this.speechSynthesisExceptionDictionary != null) {
                    substring = this.speechSynthesisExceptionDictionary.stringByReplacingExceptionsInString(substring, text.getLanguageCode());
                }
            }

            // A leading separator also counts as the first substring because its text is
            // non-empty, and a number takes the flag without changing.
            if (isFirstSubstring && !substring.isEmpty()) {
                isFirstSubstring = false;
                substring = stringByCapitalizingFirstLetterInString(substring);
            }

            result += substring;

            // Checked after the Period's own text is added, so the next non-empty part is the one
            // that gets capitalized.
            if (part.getSeparatorType() == TextPart.SeparatorType.Period) {
                isFirstSubstring = true;
            }

        }

        this.string = result;
    }

    // Вспомогательные методы

    public static String stringForText(Text text) {
        // Uses the default settings, so the result is never respelled.
        StringGenerator instance = new StringGenerator(text);
        instance.generate();
        return instance.getString();
    }

    private String stringForTextPart(TextPart part) {
        switch (part.getType()) {
            case Phrase: return part.getPhraseSource().stringForKey(part.getPhraseKey(), text.getLanguageCode());
            // Written with String.valueOf, so no grouping or locale formatting is applied.
            case Number: return String.valueOf(part.getNumberValue());
            case Separator: return stringForSeparatorType(part.getSeparatorType());
            default: break;
        }
        return "";
    }

    private String stringForSeparatorType(TextPart.SeparatorType type) {
        switch (type) {
            case Comma: return ", ";
            case Period: return ". ";
            // Both space kinds print the same; the difference matters only to the synthesizer,
            // which joins names across a JoiningSpace.
            case Space:
            case JoiningSpace:
                return " ";
            default:
                break;
        }
        return "";
    }

    /**
     * Requires a non-empty string; generate passes over an empty part, such as an unknown
     * dictionary key gives.
     */
    private String stringByCapitalizingFirstLetterInString(String string) {
        // toUpperCase without a locale uses the device's default locale, and the rest of the
        // string keeps its case.
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }


}
