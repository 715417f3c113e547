/*
 * A phrase source for danger descriptions: it maps a few text keys to dictionary keys that belong
 * to one danger type, and looks them up through the inherited stringForKey.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

import com.draberel.antiradarbasemodule.logic.danger.DangerType;

public class DictionaryTextPartPhraseSource extends TextPartPhraseSource {

    private String keyPrefix;

    private DangerType dangerType;

    public DictionaryTextPartPhraseSource(String keyPrefix, DangerType dangerType) {
        this.keyPrefix = keyPrefix;
        this.dangerType = dangerType;
    }

    public DangerType getDangerType() {
        return dangerType;
    }


    @Override
    public String getKeyPrefix() {
        // Set in the constructor; stringForKey does not use it.
        return this.keyPrefix;
    }

    @Override
    public String stringForKey(String key, String languageCode) {
        String dictionaryKey = "";

        // Only these five keys are known; any other key gives an empty string instead of a lookup.
        switch (key) {
            case "Name":
                dictionaryKey = "dangers_info_" + "name"; break;
            case "NameWithSpeedLimit":
                dictionaryKey = "dangers_info_" +  "name_with_speed_limit"; break;
            case "Subtitle":
                dictionaryKey = "dangers_info_" + "subtitle"; break;
            case "SubtitleWithSpeedLimit":
                dictionaryKey = "dangers_info_" + "subtitle_with_speed_limit"; break;
            case "NameShort":
                dictionaryKey = "dangers_info_" + "name_short"; break;
            default:
                return "";
        }

        // Example: NameShort, for a danger type whose getValue() is v, becomes
        // dangers_info_name_short_v.
        dictionaryKey += "_" + this.dangerType.getValue();

        return super.stringForKey(dictionaryKey, languageCode);
    }
}
