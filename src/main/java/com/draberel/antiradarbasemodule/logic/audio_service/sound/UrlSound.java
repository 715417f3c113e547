/*
 * Plays an MP3 bundled in the app's assets through an Android MediaPlayer and reports the end of
 * playback through the Sound handler. playAsync moves work onto the shared executor. There play
 * opens the asset, configures a new player and starts asynchronous preparation, and onPrepared
 * applies the rate and starts output. Normal completion, a setup failure and a start failure all
 * end in sendOnCompletion, which releases the player and then notifies the handler. The player,
 * prepared flag and handler are shared between the executor thread and the MediaPlayer callbacks.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.AudioSessionManager;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;

@SuppressWarnings("deprecation")
public class UrlSound extends Sound
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * An asset-relative path, opened with the asset manager rather than the file system.
     */
    private String filePath;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and a stop, error or release; stop() checks it before calling
     * MediaPlayer.stop.
     */
    private boolean isPrepared;
    private AudioAttributes mAudioAttributes;
    private SoundHandler handler = null;

    // MARK: - Getters

    private Context getContext() {
        return AntiRadarSystem.getInstance().getContext();
    }

    private AudioSessionManager getAudioSessionManager() {
        return AntiRadarSystem.getInstance().getAudioSessionManager();
    }

    // MARK: - Sound factory:
    public static UrlSound speedSound(int speed) {
        // Maps the digits 1 to 9 to their spoken asset, for example 5 to
        // "system_sounds/speed5.mp3". Any other value, such as 0 or 10, gives null, so callers
        // must check the result.
        UrlSound sound = null;
        if (speed >= 1 && speed <= 9)
        {
            String soundName = "speed" + speed;
            sound = systemSound(soundName);
        }
        return sound;
    }


    /**
     * Builds the asset path from a bare name, for example "no_dangers" becomes
     * "system_sounds/no_dangers.mp3", always at normal rate 1.0.
     */
    public static  UrlSound systemSound(String filename) {
        String filePath = "system_sounds/" + filename + ".mp3";
        return new UrlSound(filePath, 1.0f);
    }

    // MARK: - Construction:
    public UrlSound(String filePath, float rate)
    {
        super(rate);
        this.filePath = filePath;
    }

	// MARK: - Playback management:

    @Override
    public void playAsync(final float volume, final SoundHandler handler) {
        LogWriter.log(getClass().getSimpleName() + " playAsync: submit");
        // Opening the asset and setting up the player run on the executor, not on the caller's
        // thread.
        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                play(volume, handler);
            }
        });
    }

    private void play(float volume, SoundHandler handler) {
        if (filePath == null) {
            return;
        }

        LogWriter.log("UrlSound: " + filePath);
        // Stored before any setup step can fail, so the catch block below can still notify the
        // caller.
        this.handler = handler;

        try {
            // The asset is read through a descriptor with an offset and length because it lives
            // inside the packaged app, not as a standalone file.
            AssetFileDescriptor afd = getContext().getAssets().openFd(filePath);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            // Preparation is asynchronous, so the flag stays false until onPrepared runs.
            isPrepared = false;
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            // A partial wake lock keeps the CPU running while the device sleeps, so playback is
            // not cut off.
            mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Audio attributes exist only from Lollipop on; older systems get the legacy stream
            // type from the same session manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioAttributes = getAudioSessionManager().getAudioAttributes();
                mediaPlayer.setAudioAttributes(mAudioAttributes);
            } else {
                mediaPlayer.setAudioStreamType(getAudioSessionManager().getAudioStreamType());
            }
            // The descriptor can be closed once it has been handed to the player, because the
            // player keeps its own reference.
            afd.close();
            // Returns before any sound plays; output starts in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogWriter.logException(e);
            sendOnCompletion();
        }
    }

    @Override
    public void stop() {
        // Only a prepared player is stopped and released. This path does not call the handler.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null && isPrepared) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                // Cleared even if stop throws, so no later call treats the player as playable.
                isPrepared = false;
            }
            release();
        }
    }

    @Override
    public String toString() {
        return "UrlSound: " + filePath;
    }

    // MARK: - OnCompletionListener / OnErrorListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        sendOnCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, and the player is released and the handler notified through that path.
        isPrepared = false;
        LogWriter.log("UrlSound: onError (what/extra):" + what + "/" + extra + "(" + filePath + ")");
        return false;
    }

    // MARK: - OnPreparedListener

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepare callback that arrives after the player was released and the field
        // cleared.
        if (mediaPlayer == null) {
            return;
        }
        try {
            isPrepared = true;
            // PlaybackParams needs API 23. At the default rate 1.0 no parameters are set, so the
            // player's own defaults stay in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getRate() != 1.0f) {
                    PlaybackParams playbackParams = new PlaybackParams().allowDefaults();
                    playbackParams.setSpeed(getRate());
                    mediaPlayer.setPlaybackParams(playbackParams);
                }
            }
            mediaPlayer.start();
        } catch (Exception e) {
            LogWriter.logException(e);
            sendOnCompletion();
        }
    }

	// MARK: - Other:

    private void release() {
        // Copies the field into a local before releasing. The finally block clears the field and
        // the prepared flag even if release throws.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                LogWriter.logException(e);
            } finally {
                isPrepared = false;
                this.mediaPlayer = null;
            }
        }
    }

    private void sendOnCompletion() {
        // Releases first so the handler, which may start the next sound at once, does not overlap
        // a live player.
        release();
        SoundHandler handler = this.handler;
        if (handler != null) {
            handler.onCompletion();
        }
    }
}
