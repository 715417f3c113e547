/*
 * Drives a camera2 preview on a TextureView and records the camera to consecutive video parts,
 * handing the actual MediaRecorder capture to RecorderBackgroundService. The call order is
 * initialize, then onResume, which starts the background handler thread and opens the camera.
 * Opening the camera leads to onOpened, which builds a preview session. startRecording trims old
 * parts, creates a storage item, closes the preview session and starts the service. The service
 * calls back into createMediaRecorder and createCaptureRequest to build a record session. A
 * CountDownTimer ends each part and starts the next one. The closed flag, cameraDevice and
 * mPreviewSession are shared between these calls and the camera callbacks, which run on the
 * background thread; onStop and the session callback change them only while holding this object's
 * lock.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Recorder {
    /**
     * Also used by the service to build its session, so it must outlive the service and stay
     * reachable through AntiRadarSystem.
     */
    private Context context;
    private RecorderStorage storage;

    private boolean initialized;

    private TextureView textureView;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private CameraManager cameraManager;

    /**
     * Id of the last camera in the system list whose lens facing equals cameraType; stays null
     * until setUpCamera finds one, and openCamera does nothing while it is null.
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraDevice.StateCallback stateCallback;
    /**
     * Holds the display's pixel size, not a camera output size; it sizes the texture buffer and
     * the preview transform.
     */
    private Size previewSize;
    /**
     * Holds a CameraCharacteristics LENS_FACING value; initialize sets it to the back lens and
     * setCameraType accepts only the front or back value.
     */
    private int cameraType = 0;
    /**
     * Output sizes of the selected camera for SurfaceTexture targets, searched by
     * getBestWidthForHeight when a recording profile is built.
     */
    private Size[] availableQualities;

    private CountDownTimer timer;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Intent recordingServiceIntent;

    private RecordStorageItem currentItem;
    private boolean recording;
    /**
     * Lock state for new parts: createNewItem passes it to storage, and toggleFileLock also
     * applies it to the part being recorded.
     */
    private boolean locked;
    private Settings settings;
    /**
     * Package-private because RecorderBackgroundService reads it directly to report start and
     * stop.
     */
    RecorderDelegate recorderDelegate;
    /**
     * Set by onStop so that a camera or session callback already on its way drops its result
     * instead of reusing a device being shut down.
     */
    private boolean closed;

    public Recorder(Context context) {
        this.context = context;
        storage = new RecorderStorage();
        settings = AntiRadarSystem.getInstance().getSettings();
    }

    /**
     * Builds the preview view and both callback objects once; a second call returns early unless
     * deinitialize cleared the flag. getPreview returns null before the first call, and onResume
     * does nothing until then.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        textureView = new TextureView(context);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        cameraType = CameraCharacteristics.LENS_FACING_BACK;

        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                setUpCamera();
                openCamera();
                transformImage(width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Only the camera choice and the transform are refreshed here; an open camera and
                // session are kept.
                setUpCamera();
                transformImage(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                // onStop may have run while the open request was pending, so the new device is
                // closed at once instead of being stored.
                if (closed) {
                    cameraDevice.close();
                    return;
                }

                Recorder.this.cameraDevice = cameraDevice;
                createPreviewSession();
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                cameraDevice.close();
                Recorder.this.cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error) {
                cameraDevice.close();
                Recorder.this.cameraDevice = null;
            }
        };

        initialized = true;
    }

    /**
     * Rotates and scales the view's content to the display rotation. The preview rectangle swaps
     * width and height to match the camera's landscape output. For ROTATION_90 (1) the rotation is
     * 90*(1-2) = -90 degrees, and for ROTATION_270 (3) it is +90 degrees. In both cases the scale
     * is the larger of the two view-to-preview ratios, so the frame covers the whole view.
     * ROTATION_180 only rotates by 180 degrees, and ROTATION_0 leaves an identity matrix.
     */
    private void transformImage(int width, int height) {
        if (previewSize == null || textureView == null)
            return;
        Matrix matrix = new Matrix();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        RectF textureRectF = new RectF(0, 0, width, height);
        RectF previewRectF = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = textureRectF.centerX();
        float centerY = textureRectF.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());
            matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) width / previewSize.getWidth(),
                    (float) height / previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static int getCurrentOrientation(WindowManager windowManager) {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int result;
        switch (rotation) {
            case Surface.ROTATION_0:
                result = 90;
                break;
            case Surface.ROTATION_90:
                result = 0;
                break;
            case Surface.ROTATION_180:
                result = 270;
                break;
            case Surface.ROTATION_270:
                result = 180;
                break;
            default:
                result = 0;
        }
        return result;
    }

    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private void closeBackgroundThread() {
        // Checks the handler rather than the thread, so a second call after the fields were
        // cleared does nothing; quitSafely lets messages already queued run before the looper
        // stops.
        if (backgroundHandler != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void openBackgroundThread() {
        backgroundThread = new HandlerThread("camera_background_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Scans every camera without stopping at the first match, so with several cameras facing the
     * same way the last one listed wins. When none matches, cameraId, previewSize and
     * availableQualities keep their earlier values.
     */
    private void setUpCamera() {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == cameraType) {
                    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    availableQualities = map.getOutputSizes(SurfaceTexture.class);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    manager.getDefaultDisplay().getMetrics(displayMetrics);
                    previewSize = new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);

                    cameraId = id;
                }
            }
        } catch (CameraAccessException e) {
            LogWriter.logException(e);
        }
    }

    private void openCamera() {
        try {
            // Without the CAMERA permission nothing is opened and no callback arrives, so the
            // preview stays empty without an error.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (cameraId != null) {
                    cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
                }
            }
        } catch (CameraAccessException e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Only clears the flag; the view and callbacks stay, and the next initialize replaces them
     * with new ones.
     */
    public void deinitialize() {
        initialized = false;
    }

    /**
     * While recording, the service owns the camera session, so a stop such as leaving the screen
     * keeps the camera running.
     */
    public void onStop() {
        if (isRecording()) {
            return;
        }
        synchronized (this) {
            closed = true;
            closePreviewSession();
            closeCamera();
        }
        closeBackgroundThread();
    }

    /**
     * Restarts the background thread that camera callbacks run on. If the surface already exists,
     * the camera is opened directly; otherwise the listener is attached again so
     * onSurfaceTextureAvailable opens it later.
     */
    public void onResume() {
        if (textureView == null || isRecording()) {
            return;
        }
        closed = false;
        openBackgroundThread();
        if (textureView.isAvailable()) {
            setUpCamera();
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    private void createPreviewSession() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // Without a surface no session can target the preview, so the device is released instead
        // of being left open.
        if (texture == null) {
            closeCamera();
            return;
        }

        // Puts the longer side first so the buffer matches the camera's landscape output; a
        // 1080x2340 display gives a 2340x1080 buffer.
        Size maxPreviewSize = new Size(
                Math.max(previewSize.getWidth(), previewSize.getHeight()),
                Math.min(previewSize.getWidth(), previewSize.getHeight()));

        texture.setDefaultBufferSize(maxPreviewSize.getWidth(), maxPreviewSize.getHeight());

        createCaptureRequest(
                Collections.singletonList(new Surface(texture)),
                CameraDevice.TEMPLATE_PREVIEW,
                null);
    }

    /**
     * Shared by the preview (callback null) and the recording service; the same surfaces become
     * both the request targets and the session outputs. The callback's onStart runs only after the
     * session is stored and its repeating request is running. onStart is skipped entirely when the
     * device has gone or closed is set by then.
     */
    void createCaptureRequest(List<Surface> targets,
                              int captureRequestTemplate,
                              RecorderStartCaptureSessionCallback callback) {
        try {
            mPreviewBuilder = cameraDevice.createCaptureRequest(captureRequestTemplate);
            for (Surface target : targets) {
                mPreviewBuilder.addTarget(target);
            }

            cameraDevice.createCaptureSession(targets,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // Taken under the same lock as onStop, so a session configured after
                            // shutdown is not stored or started.
                            synchronized (Recorder.this) {
                                if (null == cameraDevice || closed) {
                                    return;
                                }

                                mPreviewSession = session;
                                updatePreview();
                            }
                            if (callback != null)
                                callback.onStart();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            if (callback != null)
                                callback.onFail();
                        }
                    },
                    backgroundHandler);
        } catch (CameraAccessException e) {
            LogWriter.logException(e);
        }
    }

    public TextureView getPreview() {
        return textureView;
    }

    Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Must run after startRecord has set currentItem, because the output file path comes from it.
     * The profile comes from the quality setting, with its frame width replaced by the widest
     * camera size of the same height. Audio and video sources are set before setProfile, which
     * MediaRecorder requires.
     */
    MediaRecorder createMediaRecorder() {
        CamcorderProfile profile = CamcorderProfile.get(settings.getDVRQuality());
        profile.videoFrameWidth = getBestWidthForHeight(profile.videoFrameHeight);

        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFile(currentItem.getItemPath());
        mediaRecorder.setProfile(profile);
        mediaRecorder.setOrientationHint(getCurrentOrientation((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)));

        return mediaRecorder;
    }

    /**
     * Returns the widest supported output width whose height equals the given one, or 320 when
     * nothing matches or no sizes are known. For height 720 and sizes 960x720 and 1280x720, the
     * result is 1280.
     */
    private int getBestWidthForHeight(int height) {
        int result = 320;
        if (availableQualities != null) {
            for (Size size : availableQualities) {
                if (size.getHeight() == height) {
                    if (result < size.getWidth()) {
                        result = size.getWidth();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing unless a device is open, the preview surface exists and a size is known. The
     * item is saved to storage, with a first location point, before the service starts writing
     * into it.
     */
    private void startRecord() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }

        currentItem = createNewItem();
        updateCurrentItemPosition();
        storage.addItem(context, currentItem);

        startBackgroundService();
    }

    private void updateCurrentItemPosition() {
        if (currentItem != null) {
            currentItem.addPoint(new RecordPoint(new Date(), AntiRadarSystem.getInstance().getLocationManager().getLocation()));
        }
    }

    private void startBackgroundService() {
        // The preview session is closed first; the service then opens a new session on the same
        // device that includes the preview surface again.
        closePreviewSession();

        recordingServiceIntent = new Intent();
        recordingServiceIntent.setClass(context, RecorderBackgroundService.class);
        context.startService(recordingServiceIntent);
    }

    private void stopBackgroundService() {
        if (recordingServiceIntent != null) {
            context.stopService(recordingServiceIntent);
            recordingServiceIntent = null;
        }
    }

    /**
     * Called by the service when preparing, configuring or starting fails. It drops the storage
     * entry that was never written, clears the recording state, returns to plain preview and stops
     * the service.
     */
    void failedToStart() {
        storage.removeItem(currentItem);
        storage.saveRecordsInfo(context);
        stopTimer();
        currentItem = null;
        recording = false;
        createPreviewSession();
        stopBackgroundService();
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    private void closePreviewSession() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
    }

    /**
     * Each call reapplies automatic control mode and replaces the session's repeating request;
     * callbacks go to the background handler.
     */
    private void updatePreview() {
        if (null == cameraDevice || mPreviewSession == null) {
            return;
        }

        try {
            setUpCaptureRequestBuilder(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Stopping the service first makes its onDestroy stop and release the MediaRecorder before the
     * record session is stopped. The preview session is then rebuilt on the still-open device.
     */
    private void stopRecordingVideo() throws Exception {
        try {
            stopBackgroundService();
            synchronized (this) {
                mPreviewSession.stopRepeating();
                closePreviewSession();
            }
        } catch (CameraAccessException e) {
            LogWriter.logException(e);
        }

        createPreviewSession();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Ends any running part first, then deletes old parts and checks free space using the
     * configured bit rate and part length. It returns false, without recording, when the check
     * fails or throws.
     */
    public boolean startRecording() {
        stopRecording();

        boolean clearPartsResult = false;
        try {
            clearPartsResult = clearPartsIfNeeded();
        } catch (Exception ignored) {
            LogWriter.logException(ignored);
        }

        if (!clearPartsResult) {
            return false;
        }

        startRecord();

        startTimer();
        recording = true;

        return true;
    }

    /**
     * The last location point is added before the records info is saved, so each part's track ends
     * at its stop time.
     */
    public void stopRecording() {
        if (isRecording()) {
            try {
                stopRecordingVideo();
            } catch (Exception ignored) {
                LogWriter.logException(ignored);
            }
            stopTimer();
            updateCurrentItemPosition();
            storage.saveRecordsInfo(context);
            currentItem = null;
            recording = false;
        }
    }

    /**
     * Runs one second longer than the part length and ticks every second; for 5 minutes that is
     * 301000 ms with a location point on each tick. onFinish closes the part and starts the next
     * one.
     */
    private void startTimer() {
        stopTimer();
        timer = new CountDownTimer(getPartDuration() + 1000, 1000) {
            @Override
            public void onTick(long l) {
                updateCurrentItemPosition();
                callOnTimerTickDelegate();
            }

            @Override
            public void onFinish() {
                partFinished();
            }
        };
        timer.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void callOnTimerTickDelegate() {
        if (recorderDelegate != null) {
            recorderDelegate.onTimerTick();
        }
    }

    /**
     * startRecording would also stop the part itself; calling stopRecording first means its own
     * stop call finds nothing running.
     */
    private void partFinished() {
        stopRecording();
        startRecording();
    }

    private AudioManager getAudioManager(Application application) {
        return (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isMuted(Application application) {
        return getAudioManager(application).isMicrophoneMute();
    }

    public void setMuted(Application application, boolean value) {
        AudioManager audioManager = getAudioManager(application);
        try {
            audioManager.setMicrophoneMute(value);
        } catch (Exception e) {
            LogWriter.log("DVR. Change mic mute state failed");
            LogWriter.logException(e);
        }
    }

    /**
     * A running recording is stopped and later restarted so that the new lens gets a fresh record
     * session and a new part.
     */
    public void toggleCamera() {
        boolean isRecording = isRecording();
        if (isRecording) {
            stopRecording();
        }

        if (cameraType == CameraCharacteristics.LENS_FACING_BACK) {
            setCameraType(CameraCharacteristics.LENS_FACING_FRONT);
        } else {
            setCameraType(CameraCharacteristics.LENS_FACING_BACK);
        }

        if (isRecording) {
            startRecording();
        }
    }

    private void setCameraType(int newValue) {
        if (cameraType == newValue) {
            return;
        }

        // LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, so this check rejects external lenses
        // and any other value.
        if (newValue > CameraCharacteristics.LENS_FACING_BACK ||
                newValue < CameraCharacteristics.LENS_FACING_FRONT) {
            return;
        }

        // onStop then onResume closes the current device and opens the newly selected lens through
        // setUpCamera and openCamera. onStop does nothing while recording, which is why
        // toggleCamera stops the recording first.
        onStop();
        cameraType = newValue;
        onResume();
    }

    /**
     * The new state applies to the part being recorded now and, through createNewItem, to every
     * part created after it.
     */
    public void toggleFileLock() {
        locked = !locked;

        if (currentItem != null) {
            currentItem.setLocked(locked);
            storage.saveRecordsInfo(context);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setRecorderDelegate(RecorderDelegate recorderDelegate) {
        this.recorderDelegate = recorderDelegate;
    }

    /**
     * Converts the minutes setting to milliseconds; 5 minutes gives 5 * 60 * 1000 = 300000.
     */
    private int getPartDuration() {
        return getPartDurationInMinutes() * 60 * 1000;
    }

    private int getPartDurationInMinutes() {
        return settings.getDVRDuration();
    }

    private RecordStorageItem createNewItem() {
        return storage.createNewRecord(context, locked);
    }

    /**
     * Reloads the records info before trimming, so the deletion works on what is stored now. Its
     * result is only the free-space check, which is based on the profile's video bit rate and the
     * part length in minutes.
     */
    private boolean clearPartsIfNeeded() {
        int storageSize = settings.getDVRStorageSize();
        int partDuration = getPartDurationInMinutes();
        CamcorderProfile profile = CamcorderProfile.get(settings.getDVRQuality());
        long bitRate = profile.videoBitRate;
        storage.loadRecordsInfo(context);
        storage.clearPartsIfNeeded(storageSize, bitRate, partDuration);
        return RecorderStorage.checkSpace(context, bitRate, partDuration);
    }

    public RecorderStorage getStorage() {
        return storage;
    }

    /**
     * onTimerTick is called by the Recorder's timer; onStartRecording and onStopRecording are
     * called by the background service.
     */
    public interface RecorderDelegate {
        void onTimerTick();
        void onStartRecording();
        void onStopRecording();
    }

    /**
     * Reports whether the record session configured: onStart once its repeating request is
     * running, onFail when configuration failed.
     */
    public interface RecorderStartCaptureSessionCallback {
        void onStart();
        void onFail();
    }
}
