/*
 * Tracks whether a phone call is in progress, announces each change, and turns the call-related
 * sound settings into a handling mode and a volume scale. The constructor builds only one
 * listener, chosen by API level: a TelephonyCallback on API 31 (S) and later, a PhoneStateListener
 * below that. startWatching registers that listener. Each call-state event re-reads the telephony
 * call state and posts "CallWatcherStatusDidChange" only when the active/idle answer flips.
 * activeCalls stays false until the first event that reports a non-idle state.
 */
package com.draberel.antiradar.logic.audio_service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class CallWatcher {

    /**
     * Result of getCallHandling, which reads it from the current sound settings.
     */
    public enum CallHandling {
        None,
        Pause,
        ReduceVolume
    }

    // init
    private final TelephonyManager telephonyManager;
    private final Context context;

    // subscription
    private final CallStateListener callStateListener;
    private final PhoneStateListener phoneStateListener;
    /**
     * Lets stopWatching skip unregistering when nothing was registered, for example when
     * READ_PHONE_STATE was missing on API 31 and later.
     */
    private boolean callStateListenerRegistered = false;

    // state
    private boolean activeCalls;

    public CallWatcher(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.context = context;

        // Only one of the two listener fields is non-null. Both callbacks ignore the state they
        // receive and re-query it in updateForCallEvent.
        callStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateListener() {
            @Override
            public void onCallStateChanged(int state) {
                updateForCallEvent();
            }
        } : null;

        phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                updateForCallEvent();
            }
        } : null;
    }

    public void startWatching() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later, registering for call state needs READ_PHONE_STATE. Without it
            // nothing is registered and activeCalls stays false. Callbacks run on the main
            // executor.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(ContextCompat.getMainExecutor(context), callStateListener);
                callStateListenerRegistered = true;
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            callStateListenerRegistered = true;
        }
    }

    public void stopWatching() {
        if (!callStateListenerRegistered) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The permission is checked again here, so unregistering is skipped if the permission
            // was revoked after start.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.unregisterTelephonyCallback(callStateListener);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public boolean isActiveCalls() {
        return activeCalls;
    }

    public CallHandling getCallHandling() {
        // Pause takes precedence over volume reduction. A reduction of 0 means calls need no
        // handling.
        if (AntiRadarSystem.getInstance().getSettings().isSoundPauseOnCall()) {
            return CallHandling.Pause;
        }
        if (AntiRadarSystem.getInstance().getSettings().getSoundCallVolumeReduction() == 0) {
            return CallHandling.None;
        }
        return CallHandling.ReduceVolume;
    }

    public float getVolumeReductionScale() {
        // The reduction is a percentage. For example, 30 gives 1 - 0.3 = 0.7, and 100 gives 0
        // (silent).
        return 1.0f - AntiRadarSystem.getInstance().getSettings().getSoundCallVolumeReduction() / 100.0f;
    }

    /**
     * Joins TelephonyCallback with its CallStateListener interface so that one anonymous class can
     * be passed to registerTelephonyCallback.
     */
    private static abstract class CallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {
    }

    private void updateForCallEvent() {
        // Ringing and off-hook both count as active; only idle counts as no call.
        boolean active = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        // Repeated events with the same outcome post nothing.
        if (active == activeCalls) {
            return;
        }
        activeCalls = active;
        NotificationCenter.getInstance().postNotification("CallWatcherStatusDidChange", this);
    }
}
