/*
 * Tracks whether any phone call is in progress by listening to telephony call-state changes, and
 * posts CallWatcherStatusDidChange only when that yes/no state flips. It also turns sound settings
 * into a call handling choice and a volume scale, which AudioSessionManager uses for volume and
 * playback checks. Listening runs between startWatching and stopWatching.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

public class CallWatcher {

    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The reported state is only logged; updateForCallEvent rereads the current call state
            // itself.
            super.onCallStateChanged(state, incomingNumber);
            LogWriter.log("CallStateListener: state=" + state);
            updateForCallEvent();
        }
    }

    public enum CallHandling {
        None,
        Pause,
        ReduceVolume,
    }

    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;
    private boolean activeCalls;

    public CallWatcher(Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
    }

    public void startWatching() {
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopWatching() {
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public boolean isActiveCalls() {
        return activeCalls;
    }

    public CallHandling getCallHandling() {
        // Pause on call wins over any volume reduction, and a reduction of 0 means calls are
        // ignored.
        if (AntiRadarSystem.getInstance().getSettings().isSoundPauseOnCall()) {
            return CallHandling.Pause;
        } else if (AntiRadarSystem.getInstance().getSettings().getSoundCallVolumeReduction() == 0) {
            return CallHandling.None;
        } else {
            return CallHandling.ReduceVolume;
        }
    }

    public float getVolumeReductionScale() {
        // The reduction is a percentage: 25 gives 1 - 0.25 = 0.75, and 100 gives 0.
        return 1 - AntiRadarSystem.getInstance().getSettings().getSoundCallVolumeReduction() / 100.0f;
    }

    private void updateForCallEvent() {
        // Ringing and off-hook both count as an active call.
        boolean hasCalls = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (hasCalls != activeCalls) {
            activeCalls = hasCalls;
            NotificationCenter.getInstance().postNotification("CallWatcherStatusDidChange", this);
        }
    }
}
