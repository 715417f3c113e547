package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

/**
 * One piece of a text: a phrase looked up by key, a number, or a separator.
 */
public class TextPart {

    public enum Type {
        Phrase,
        Number,
        Separator
    }

    public enum SeparatorType {
        Comma,
        Period,
        Space,
        JoiningSpace
    }

    private Type type;
    private TextPartPhraseSource phraseSource;
    private String phraseKey;
    private long numberValue;
    private SeparatorType separatorType;

    private TextPart(Type type) {
        this.type = type;
    }

    public static TextPart phrase(TextPartPhraseSource phraseSource, String phraseKey) {
        TextPart part = new TextPart(Type.Phrase);
        part.phraseSource = phraseSource;
        part.phraseKey = phraseKey;
        return part;
    }

    public static TextPart number(long numberValue) {
        TextPart part = new TextPart(Type.Number);
        part.numberValue = numberValue;
        return part;
    }

    public static TextPart separator(SeparatorType separatorType) {
        TextPart part = new TextPart(Type.Separator);
        part.separatorType = separatorType;
        return part;
    }

    public Type getType() {
        return type;
    }

    public TextPartPhraseSource getPhraseSource() {
        return phraseSource;
    }

    public String getPhraseKey() {
        return phraseKey;
    }

    public long getNumberValue() {
        return numberValue;
    }

    /**
     * Null for parts that are not separators.
     */
    public SeparatorType getSeparatorType() {
        return separatorType;
    }

    /**
     * Name of the part in speech file names: the source's key prefix plus the phrase key, or the
     * number in decimal.
     */
    public String speechSynthesisKey() {
        switch (type) {
            case Phrase: return phraseSource.getKeyPrefix() + phraseKey;
            case Number: return String.valueOf(numberValue);
            default: return "";
        }
    }
}
