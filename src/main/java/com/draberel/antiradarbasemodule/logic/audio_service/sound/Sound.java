/*
 * Base type for anything that can be played in sequence: an asynchronous play with a completion
 * callback, a stop, and a playback rate fixed at construction.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound;

public abstract class Sound {

    /**
     * Called once the sound has finished or been cut short, letting a caller chain the next sound.
     */
    public interface SoundHandler {
        void onCompletion();
    }

    // MARK: - Properties:

    private float rate;

    public float getRate() {
        return rate;
    }

    // MARK: - Playback management:

    public abstract void playAsync(float volume, SoundHandler handler);
    public abstract void stop();

    public Sound(float rate) {
        this.rate = rate;
    }

}
