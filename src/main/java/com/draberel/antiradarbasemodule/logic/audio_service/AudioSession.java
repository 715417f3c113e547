/*
 * Reads the playback volume from the app settings and gives a fixed speech scale hint of 1.0.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class AudioSession {

    public float getVolume() {
        return AntiRadarSystem.getInstance().getSettings().getSoundVolume();
    }

    public float getSpeechVolumeScaleHint() {
        return 1.0f;
    }
}
