package com.draberel.antiradarbasemodule.logic.audio_service.speech;

/**
 * A voice offered by a synthesizer. The identifier is matched against settings.
 * CustomSpeechSynthesizer uses the name in file paths.
 */
public class SpeechVoice {

    private String identifier;
    private String languageCode;
    private String name;
    private Quality quality;

    public enum Quality {
        Default,
        Enhanced
    }

    public SpeechVoice(String identifier, String languageCode, String name, Quality quality) {
        this.identifier = identifier;
        this.languageCode = languageCode;
        this.name = name;
        this.quality = quality;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getName() {
        return name;
    }

    public Quality getQuality() {
        return quality;
    }


    /**
     * Two voices are equal when their identifiers match, whatever their name or quality. A null
     * identifier on this voice throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;

        // If the object is compared with itself then return true
        if (super.equals(object)) return true;

        /* Check if the passed object is an instance of SpeechVoice or not */
         if (!(object instanceof SpeechVoice))
             return false;

        SpeechVoice obj = (SpeechVoice)object;

        // Voices are equal when their identifiers match
        return this.identifier.equals(obj.identifier);
    }
}
