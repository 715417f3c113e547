/*
 * Pairs a text to find with the text that replaces it; both are set once in the constructor and
 * are never changed afterwards by this class.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

/**
 * One respelling: occurrences of value are replaced with replacement.
 */
public class SpeechSynthesisExceptionEntry {
    private String value;
    private String replacement;

    public SpeechSynthesisExceptionEntry(String value, String replacement) {
        this.value = value;
        this.replacement = replacement;
    }

    public String getValue() {
        return value;
    }

    public String getReplacement() {
        return replacement;
    }
}
