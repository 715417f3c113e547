/*
 * Plays sounds one at a time from a first-in first-out queue, holding the shared
 * AudioSessionManager session open while the queue keeps sounds coming. Adding sounds requests
 * focus and drops them if playback is refused. The first sound starts the session through
 * setPlaying(true) and waits for its completion, and each finished sound's completion calls
 * checkNextSound, which starts the next sound or ends the session with setPlaying(false). Every
 * change to the queue and the current sound happens while holding the queue lock, and the delegate
 * hears about each start, each end and the end of the queue.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.audio_service.sound.Sound;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SoundPlayer implements Observer {
    public interface SoundPlayerDelegate {
        void soundPlayerDidBeginPlayingSound(SoundPlayer soundPlayer, Sound sound);

        void soundPlayerDidEndPlayingSound(SoundPlayer soundPlayer, Sound sound);

        void soundPlayerDidEndPlayingAllSounds(SoundPlayer soundPlayer);
    }

    /**
     * No delegate is set on this player, so the caller gets no start or end notifications.
     */
    public static void playSound(Sound sound) {
        SoundPlayer soundPlayer = new SoundPlayer();
        soundPlayer.addSound(sound);
    }

    private SoundPlayerDelegate delegate;
    private Sound currentSound = null;
    private ArrayList<Sound> queuedSounds = new ArrayList<>();
    private AudioSessionManager audioSessionManager = AntiRadarSystem.getInstance().getAudioSessionManager();

    public SoundPlayerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(SoundPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public AudioSessionManager getAudioSessionManager() {
        return audioSessionManager;
    }

    /**
     * Reports only a sound that is actually playing; sounds still queued behind a pending session
     * start do not count.
     */
    public boolean hasSounds() {
        synchronized (queue) {
            if (currentSound == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void clearQueue() {
        synchronized (queue) {
            queuedSounds.clear();
        }
    }

    /**
     * When playback is refused, the sound is dropped and the focus just requested is released. A
     * new sound starts playback only if none is playing and no session start is pending; otherwise
     * it waits in the queue.
     */
    public void addSound(Sound sound) {
        synchronized (queue) {
            audioSessionManager.requestAudioFocus();
            if (!audioSessionManager.isPlaybackAllowed()) {
                audioSessionManager.abandonAudioFocus();
                return;
            }
            queuedSounds.add(sound);
            if (currentSound == null && !waitingForSession) {
                checkNextSound();
            }
        }
    }

    public void addSounds(List<Sound> soundList) {
        // An empty list returns before any focus request.
        if (soundList.size() == 0) {
            return;
        }
        synchronized (queue) {
            audioSessionManager.requestAudioFocus();
            if (!audioSessionManager.isPlaybackAllowed()) {
                audioSessionManager.abandonAudioFocus();
                return;
            }
            queuedSounds.addAll(soundList);
            if (currentSound == null && !waitingForSession) {
                checkNextSound();
            }
        }
    }

    /**
     * Ends the session only if a sound was playing; a pending session start finds the queue empty
     * and releases the session itself.
     */
    public void stopAll() {
        synchronized (queue) {
            queuedSounds.clear();

            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
                audioSessionManager.setPlaying(false);
            }
        }
    }


    // == Observer
    @Override
    public void update(Observable o, Object arg) {
        // Any notification this player observes stops all playback.
        stopAll();
    }

    private final Object queue = new Object();

    /**
     * True while the first sound waits for the session to activate; guarded by queue.
     */
    private boolean waitingForSession = false;

    /**
     * Callers hold the queue lock. It reports the finished sound, then ends the session if the
     * queue is empty or else plays the next sound, starting the session first when no sound is
     * current.
     */
    private void checkNextSound() {
            if (currentSound != null) {
                if (delegate != null) {
                    delegate.soundPlayerDidEndPlayingSound(this, currentSound);
                }
            }
            if (queuedSounds.size() == 0) {
                currentSound = null;
                audioSessionManager.setPlaying(false);
                if (delegate != null) {
                    delegate.soundPlayerDidEndPlayingAllSounds(this);
                }
            }
            else {
                if (currentSound == null) {
                    waitingForSession = true;
                    audioSessionManager.setPlaying(true, new OnCompletion() {
                        @Override
                        public void onCompletion(boolean success) {
                            // Java monitors are reentrant, so taking the lock here also works when
                            // the completion runs on the calling thread inside addSound.
                            synchronized (queue) {
                                waitingForSession = false;
                                // The queue may have been cleared while waiting, in which case the
                                // session is released instead.
                                if (queuedSounds.size() == 0) {
                                    audioSessionManager.setPlaying(false);
                                    return;
                                }
                                playNextSound();
                            }
                        }
                    });
                } else {
                    playNextSound();
                }
            }
    }

    private void playNextSound() {
        if (queuedSounds.size() == 0) {
            return;
        }

        currentSound = queuedSounds.get(0);
        queuedSounds.remove(0);

        // Volume is read for each sound, so setting or call changes apply from the next sound on.
        float volume = audioSessionManager.getVolume();

        if (delegate != null) {
            delegate.soundPlayerDidBeginPlayingSound(this, currentSound);
        }

        currentSound.playAsync(volume,  new Sound.SoundHandler() {
            @Override
            public void onCompletion() {
                synchronized (queue) {
                    checkNextSound();
                }
            }
        });
    }

    private void startObservingInterruption() {
        NotificationCenter.getInstance().addObserver("AudioSessionManagerInterruption", this);
    }
}
