/*
 * Service that performs the actual video capture for Recorder while a part is being recorded. In
 * onCreate it adds a 1x1 non-focusable overlay SurfaceView, and the surface's creation triggers
 * startRecord. If the overlay window can't be added, recording starts at once without that
 * surface. startRecord gets a prepared MediaRecorder from Recorder and then asks Recorder for a
 * record session on the preview texture, the recorder surface and the overlay surface.
 * MediaRecorder starts only once that session is configured. Every failure goes back to
 * Recorder.failedToStart, and stopService leads to onDestroy, which ends the file and notifies the
 * delegate.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecorderBackgroundService extends Service implements SurfaceHolder.Callback {
    /**
     * Created anew for each service start by Recorder.createMediaRecorder; onDestroy clears it
     * before stopping.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * True only while the overlay surface should be part of the record session; cleared after the
     * session fails once with it.
     */
    private boolean initializedBackgroundView;
    /**
     * Kept apart from initializedBackgroundView, because the overlay stays attached after a retry
     * without its surface and must still be removed in onDestroy.
     */
    private boolean overlayViewAdded;
    private SurfaceView surfaceView;
    private WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        surfaceView = new SurfaceView(this);
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O onward and
        // TYPE_SYSTEM_OVERLAY before it.
        int LAYOUT_FLAG = Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                LAYOUT_FLAG,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        try {
            windowManager.addView(surfaceView, params);
            overlayViewAdded = true;
            initializedBackgroundView = true;
        } catch (Exception e) {
            // Without the overlay view no surface callback arrives, so start recording right away
            startRecord();
            LogWriter.logException(e);
        }
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * A failed prepare is logged and rethrown, so startRecord reports the start as failed.
     */
    private void prepareRecorder() throws Exception {
        mediaRecorder = getRecorder().createMediaRecorder();
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            LogWriter.logException(e);
            throw e;
        }
    }

    private Recorder getRecorder() {
        return AntiRadarSystem.getInstance().getRecorder();
    }

    private TextureView getPreviewView() {
        return getRecorder().getPreview();
    }

    private Size getPreviewSize() {
        return getRecorder().getPreviewSize();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void surfaceCreated(SurfaceHolder holder) {
        startRecord();
    }

    private void startRecord() {
        try {
            prepareRecorder();

            startCapturing();
        } catch (Exception e) {
            callOnStartFailed();
            LogWriter.logException(e);
        }
    }

    /**
     * The texture buffer uses the same landscape size as the preview session. The preview texture
     * stays on screen during recording because it is included in the session.
     */
    private void startCapturing() {
        Size maxPreviewSize = new Size(
                Math.max(getPreviewSize().getWidth(), getPreviewSize().getHeight()),
                Math.min(getPreviewSize().getWidth(), getPreviewSize().getHeight()));
        SurfaceTexture texture = getPreviewView().getSurfaceTexture();
        texture.setDefaultBufferSize(maxPreviewSize.getWidth(), maxPreviewSize.getHeight());

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(new Surface(texture));
        surfaces.add(mediaRecorder.getSurface());

        if (initializedBackgroundView) {
            surfaces.add(surfaceView.getHolder().getSurface());
        }

        getRecorder().createCaptureRequest(
                surfaces,
                CameraDevice.TEMPLATE_RECORD,
                new Recorder.RecorderStartCaptureSessionCallback() {
                    @Override
                    public void onStart() {
                        try {
                            // The recorder starts only after the session's repeating request is
                            // running, so frames are already reaching its surface.
                            mediaRecorder.start();

                            callOnStartRecordingDelegate();
                            showNotification();
                        } catch (Exception e) {
                            callOnStartFailed();
                            LogWriter.logException(e);
                        }
                    }

                    @Override
                    public void onFail() {
                        // Retry once without the overlay surface
                        if (initializedBackgroundView) {
                            initializedBackgroundView = false;
                            startCapturing();
                        } else {
                            LogWriter.log("Failed to create capture request on record start");
                            callOnStartFailed();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        try {
            MediaRecorder recorder = mediaRecorder;
            mediaRecorder = null;
            try {
                recorder.stop();
            } catch (Exception e) {
                LogWriter.logException(e);
            }
            recorder.reset();
            recorder.release();
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        callOnStopRecordingDelegate();
        hideNotification();

        // Only removes the overlay if addView succeeded; removing a view that was never added
        // would throw.
        if (overlayViewAdded) {
            windowManager.removeView(surfaceView);
        }
    }

    private void callOnStartRecordingDelegate() {
        if (getRecorder().recorderDelegate != null) {
            getRecorder().recorderDelegate.onStartRecording();
        }
    }

    private void callOnStopRecordingDelegate() {
        if (getRecorder().recorderDelegate != null) {
            getRecorder().recorderDelegate.onStopRecording();
        }
    }

    /**
     * Reverts Recorder to preview, removes the unwritten part and stops this service.
     */
    private void callOnStartFailed() {
        Recorder recorder = getRecorder();
        if (recorder != null) {
            recorder.failedToStart();
        }
    }

    /**
     * Posts the same event as hideNotification, once capture has started.
     */
    private void showNotification() {
        NotificationCenter.getInstance().postNotification("app_state_did_change", this);
    }

    private void hideNotification() {
        NotificationCenter.getInstance().postNotification("app_state_did_change", this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
