package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

/**
 * Source of the strings of phrase parts. The key prefix plus the phrase key names the part's
 * prerecorded speech file.
 */
public abstract class TextPartPhraseSource {

    public TextPartPhraseSource() {}

    public abstract String getKeyPrefix();

    /**
     * The string resource named by the key. Without such a resource the key itself is returned, so
     * a text never holds an empty phrase.
     */
    public String stringForKey(String key, String languageCode) {
        Context context = AntiRadarSystem.getInstance().getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        return key;
    }
}
