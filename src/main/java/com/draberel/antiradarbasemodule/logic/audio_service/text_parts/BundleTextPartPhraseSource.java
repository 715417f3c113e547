/*
 * A phrase source with an empty key prefix; string lookup is inherited unchanged.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.text_parts;

public class BundleTextPartPhraseSource extends TextPartPhraseSource {

    public BundleTextPartPhraseSource() {}

    @Override
    public String getKeyPrefix() {
        return "";
    }
}
