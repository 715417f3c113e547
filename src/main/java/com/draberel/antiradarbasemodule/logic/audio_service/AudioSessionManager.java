/*
 * Coordinates app audio with the phone. It requests and releases audio focus, switches the device
 * between normal and communication mode for hands-free output over a Bluetooth headset, and
 * computes playback volume from settings, call state and focus. SoundPlayer drives it through
 * setPlaying: the first true call requests focus and activates the mode, and the matching false
 * call abandons focus and restores normal mode. A CallWatcher it owns posts
 * CallWatcherStatusDidChange, which this class observes between prepareAudioSession and
 * stopManagingAudioSession and turns into AudioSessionManagerInterruption while playing. Focus
 * changes arrive through handleFocusChange and update mCanPlay and requestAudioFocusResult, which
 * later requests and mode switches read.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;

import java.util.Observable;
import java.util.Observer;

public class AudioSessionManager implements Observer, AudioManager.OnAudioFocusChangeListener {

    /**
     * Value of requestAudioFocusResult while no request is held; it matches none of the
     * AudioManager request results, so the next requestAudioFocus call asks again.
     */
    public static final int UNDEFINED = -1;

    /**
     * Delay passed to ScheduledExecutor before a hands-free activation reports completion while a
     * Bluetooth headset is connected.
     */
    private static final long HANDS_FREE_MODE_DELAY = 2000;
    private Context context;
    private Settings settings;
    private CallWatcher callWatcher;
    /**
     * True between the first setPlaying(true) and the next setPlaying(false); only its transitions
     * change focus and audio mode.
     */
    private boolean playing;
    private boolean isNowPlaying;
    private int playingCounter = 0;
    private boolean didSetMaxChannelVolume;
    private AudioManager audioManager;
    /**
     * Whether focus allows playback. It is set by requestAudioFocus and handleFocusChange, and
     * checked before switching to communication mode.
     */
    private boolean mCanPlay;
    /**
     * Records whether this class last set MODE_IN_COMMUNICATION, so restoring normal mode leaves
     * alone an audio mode that other apps set.
     */
    private boolean handsFreeModeActivated;
    /**
     * Multiplier applied in getVolume outside reduced-volume calls; each assignment shown sets it
     * to 1.0.
     */
    private float mScaleVolumeDueToAudioFocusChange = 1.0f;


    private int requestAudioFocusResult = UNDEFINED;

    /**
     * Listener handed to the platform on each request and used again to abandon focus;
     * requestAudioFocus replaces it on every call that is not skipped.
     */
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Call watching only starts in prepareAudioSession; the constructor just fetches the audio
     * service and creates the CallWatcher.
     */
    public AudioSessionManager(Context context, Settings settings) {
        this.settings = settings;
        callWatcher = new CallWatcher(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
    }

    /**
     * Focus is requested before the mode switch because activateMode refuses hands-free mode while
     * mCanPlay is false.
     */
    public void activateCurrentMode(OnCompletion completion) {
        requestAudioFocus();
        activateMode(isHandsFreeMode(), completion);
    };

    /**
     * Passing false returns to MODE_NORMAL only if this class switched hands-free mode on.
     */
    public void restoreDefaultMode() {
        abandonAudioFocus();
        activateMode(false, null);
    };

    /**
     * Hands-free output goes to STREAM_MUSIC; otherwise the stream chosen in settings is used for
     * volume keys, audio attributes and the initial maximum volume.
     */
    public int getAudioStreamType() {
        if (isHandsFreeMode()) {
            return AudioManager.STREAM_MUSIC;
        } else {
            return AntiRadarSystem.getInstance().getSettings().getStreamChannel();
        }
    }

    public int getMaxVolumeForAudioStreamType(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    };

    public boolean isHandsFreeMode() {
        return AntiRadarSystem.getInstance().getSettings().isHandsFreeMode();
    }

    public void setVolumeControlStream(Activity activity) {
        activity.setVolumeControlStream(getAudioStreamType());
    }

    public CallWatcher getCallWatcher() {
        return callWatcher;
    }

    public void setPlaying(boolean playing) {
        setPlaying(playing, null);
    }

    /**
     * Only the change from not playing to playing hands the completion to activateCurrentMode,
     * which may call it later; every other call completes at once with true. Example: two true
     * calls in a row activate once and the second completes immediately, then one false call
     * restores the default mode.
     */
    public void setPlaying(boolean playing, OnCompletion completion) {
        if (playing) {
            playingCounter++;
            if (!this.playing) {
                this.playing = true;
                activateCurrentMode(completion);
                return;
            }
        } else {
            playingCounter--;
            isNowPlaying = false;
            if (this.playing) {
                this.playing = false;
                restoreDefaultMode();
            }
        }

        if (completion != null) {
            completion.onCompletion(true);
        }
    }

    /**
     * Maximum channel volume is set at most once per instance, and only when enabled in settings
     * and not during an app restart; the flag is set first, so a failing attempt is not retried.
     */
    public void prepareAudioSession() {
        callWatcher.startWatching();
        startObserving();
        if (didSetMaxChannelVolume == false && settings.isSoundChannelVolumeEnabled()) {
            if (AntiRadarSystem.getInstance().getAppState().isRestarting() == false) {
                didSetMaxChannelVolume = true;
                setMaxChannelVolume();
            }
        }
    }

    public void stopManagingAudioSession() {
        callWatcher.stopWatching();
        stopObserving();
    }


    /**
     * Example: volume 0.8 with a 25 percent call reduction gives 0.8 * 0.75 = 0.6 during a call;
     * without a call, or with another call handling, the focus scale applies instead.
     */
    public float getVolume() {
        float volume = AntiRadarSystem.getInstance().getSettings().getSoundVolume();
        // During a call the call reduction replaces the audio focus scale
        if (callWatcher.isActiveCalls() && callWatcher.getCallHandling() == CallWatcher.CallHandling.ReduceVolume) {
            return volume * callWatcher.getVolumeReductionScale();
        }
        volume *= mScaleVolumeDueToAudioFocusChange;
        return volume;
    }

    public int getNormalVolume() {
        return AntiRadarSystem.getInstance().getSettings().getIntSoundVolume();
    }


    /**
     * Checks run in order: ringing blocks, a call with Pause handling blocks, and communication
     * mode blocks only when pause-on-call is set and hands-free is off, since hands-free mode puts
     * the device in communication mode itself.
     */
    public boolean isPlaybackAllowed() {
        boolean isMute = AntiRadarSystem.getInstance().getSettings().isSoundPauseOnCall();
        int mode = audioManager.getMode();
        if (mode == AudioManager.MODE_RINGTONE) {
            return false;
        } else if (callWatcher.isActiveCalls() && callWatcher.getCallHandling() == CallWatcher.CallHandling.Pause) {
            return false;
        } else if (mode == AudioManager.MODE_IN_COMMUNICATION && isMute && !isHandsFreeMode()) {
            return false;
        } else {
            return true;
        }
    }

    // == Observer ==

    @Override
    public void update(Observable o, Object arg) {
        // Only CallWatcherStatusDidChange is handled; any other notification is ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        if (notificationName.equals("CallWatcherStatusDidChange")) {
            handleCallWatcherStatusDidChange();
        }
    }

    // == OnAudioFocusChangeListener

    @Override
    public void onAudioFocusChange(int focusChange) {
        handleFocusChange(focusChange);
    }

    private void handleCallWatcherStatusDidChange() {
        LogWriter.log("AudioSessionManager: handleCallWatcherStatusDidChange (isBluetoothScoOn=" + audioManager.isBluetoothScoOn() + ")");
        // The interruption is posted only while a session is active, so call changes between
        // sessions are not forwarded.
        if (playing) {
            notifyInterruption();
        }
    }

    public void requestAudioFocus() {
        // Skips the request while a granted focus is still held; handleFocusChange and
        // abandonAudioFocus reset the result so that a later call asks again.
        if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                handleFocusChange(focusChange);
            }
        };
        mCanPlay = false;
        // With music muffling off, no focus is requested: playback is allowed and
        // requestAudioFocusResult keeps its previous value.
        if (!AntiRadarSystem.getInstance().getSettings().isMuffleMusicEnabled()) {
            mCanPlay = true;
            return;
        }
        // API 26 and later take an AudioFocusRequest with the same duck-allowing transient gain
        // and the attributes from getAudioAttributes; older releases use the stream-based call on
        // STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .build();
            requestAudioFocusResult = audioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            requestAudioFocusResult = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        // A granted or delayed result allows playback; any other result leaves mCanPlay false.
        if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
                requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            mCanPlay = true;
        }
        LogWriter.log("AudioSessionManager requestAudioFocus: " + (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
    }

    private void handleFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                mCanPlay = true;
                mScaleVolumeDueToAudioFocusChange = 1.0f;
                break;
            // Being asked to duck keeps playback running at full scale.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mCanPlay = true;
                mScaleVolumeDueToAudioFocusChange = 1.0f;
                break;
            // A transient loss drops focus entirely, so the next request starts fresh instead of
            // waiting for focus to return.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mCanPlay = false;
                requestAudioFocusResult = UNDEFINED;
                abandonAudioFocus();
                break;
            // A permanent loss marks focus as not held but does not abandon it.
            case AudioManager.AUDIOFOCUS_LOSS:
                mCanPlay = false;
                requestAudioFocusResult = UNDEFINED;
                break;
        }
    }

    /**
     * Resets the result and the volume scale, so the next requestAudioFocus issues a fresh
     * request.
     */
    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        requestAudioFocusResult = UNDEFINED;
        mScaleVolumeDueToAudioFocusChange = 1.0f;
        LogWriter.log("AudioSessionManager abandonAudioFocus");
    }

    private void activateMode(boolean handsFreeMode, OnCompletion completion) {
           // During a call the audio mode is left untouched and the completion fires at once.
           if (callWatcher.isActiveCalls()) {
            sendChannelDidChangeEvent(completion);
            return;
        }

        activateMode(handsFreeMode);
        // With a connected headset in hands-free mode, the completion, and any first sound waiting
        // on it, is held back by HANDS_FREE_MODE_DELAY.
        if (handsFreeMode && BluetoothManager.isHeadsetEnabled()) {
            LogWriter.log("AudioSessionManager: Timer Start");
            ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    sendChannelDidChangeEvent(completion);
                }
            }, HANDS_FREE_MODE_DELAY);
        } else {
            sendChannelDidChangeEvent(completion);
        }
    }

    /**
     * Switching to hands-free changes nothing when hands-free is off in settings or no focus was
     * obtained, and normal mode is restored only after this class switched to hands-free. The
     * parameter only chooses between communication and normal mode.
     */
    private void activateMode(boolean handsFreeMode) {
        if (handsFreeMode && !AntiRadarSystem.getInstance().getSettings().isHandsFreeMode()) {
            return;
        }
        if (handsFreeMode && !mCanPlay) {
            return;
        }
        if (!handsFreeMode && !handsFreeModeActivated) {
            return;
        }
        int audioMode = AudioManager.MODE_NORMAL;
        if (handsFreeMode) {
            audioMode = AudioManager.MODE_IN_COMMUNICATION;
        }
        // A ringing phone keeps its mode, and handsFreeModeActivated is then not updated either.
        if (audioManager.getMode() == AudioManager.MODE_RINGTONE) {
            return;
        }

        audioManager.setMode(audioMode);
        handsFreeModeActivated = handsFreeMode;

        try {
            if (handsFreeMode) {
                // SCO is started only if it is not already on, and the music stream volume is set
                // from settings when starting it; when leaving hands-free mode, the volume is set
                // before SCO is stopped.
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.startBluetoothSco();
                    if (isHandsFreeMode()) {
                        setHandsFreeVolume();
                    }
                }
            } else {
                if (audioManager.isBluetoothScoOn()) {
                    if (isHandsFreeMode()) {
                        setHandsFreeVolume();
                    }
                    audioManager.stopBluetoothSco();
                }
            }
        } catch (Exception ex) {
            LogWriter.logException(ex);
            Log.i("Antiradar", "AudioSessionManager: setAudioManagerMode error");
        }
    }



    private void setMaxChannelVolume() {
        try {
            int channel = getAudioStreamType();
            int maxVolume = audioManager.getStreamMaxVolume(channel);
            int soundVolumePercentage = 100;
            // With the percentage fixed at 100, newVolume equals maxVolume, for example 15 * 100 /
            // 100 = 15.
            int newVolume = maxVolume * soundVolumePercentage / 100;
            audioManager.setStreamVolume(channel, newVolume, 0);
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }

    private void setHandsFreeVolume() {
        try {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int normalVolume = getNormalVolume();
            // Integer percentage of the stream maximum, for example a maximum of 15 and a normal
            // volume of 60 give 15 * 60 / 100 = 9.
            int newVolume = maxVolume * normalVolume / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
    }

    private void startObserving() {
        NotificationCenter.getInstance().addObserver("CallWatcherStatusDidChange", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("CallWatcherStatusDidChange", this);
    }


    private void notifyInterruption() {
        NotificationCenter.getInstance().postNotification("AudioSessionManagerInterruption", this);
    }

    /**
     * Only reports completion, and success is always true.
     */
    private void sendChannelDidChangeEvent(OnCompletion completion) {
        if (completion != null) {
            completion.onCompletion(true);
        }
    }


    /**
     * The attributes describe spoken navigation guidance, with the legacy stream matching
     * getAudioStreamType so that hands-free mode maps to STREAM_MUSIC.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setLegacyStreamType(getAudioStreamType())
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    public int getRequestAudioFocusResult() {
        return requestAudioFocusResult;
    }
}
