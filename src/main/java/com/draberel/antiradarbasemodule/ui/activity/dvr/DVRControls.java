/*
 * A control bar for a dashcam-style recorder. It inflates the dvr_controls layout and wires each
 * button to a Recorder, and it registers itself as that recorder's delegate so start, stop and
 * timer callbacks update the buttons and the timestamp. setRecorder must run before any button is
 * tapped and before activate(), because the handlers and activate() use the recorder without a
 * null check. The camera and record buttons start greyed out and disabled until activate() is
 * called. Several handlers cast the view's context to Activity, so the view must be hosted
 * directly by an Activity.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.ImageTools;
import com.draberel.antiradarbasemodule.logic.recorder.Recorder;

import java.text.SimpleDateFormat;
import java.util.Date;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DVRControls extends LinearLayout implements Recorder.RecorderDelegate {
    /**
     * Null until setRecorder; each action handler and activate() dereference it directly.
     */
    private Recorder                    recorder;

    private ImageButton                 switchCameraButton;
    private ImageButton                 toggleRecordButton;
    private ImageButton                 toggleLockButton;
    private ImageButton                 showSettingsButton;
    private ImageButton                 showRecordsListButton;
    private ImageButton                 muteMicMuteButton;

    /**
     * Container for the timestamp text; shown only between onStartRecording and onStopRecording.
     */
    private View                        recTimestampView;
    private TextView                    recTimeStampText;


    public DVRControls(Context context) {
        this(context, null);
    }

    public DVRControls(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DVRControls(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is inflated into this view as its root, so the findViewById calls below find
        // its children; the lookups must come after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.dvr_controls, this);

        ImageButton backButton = this.findViewById(R.id.dvr_back_button);
        this.switchCameraButton = this.findViewById(R.id.dvr_switch_camera_button);
        this.toggleRecordButton = this.findViewById(R.id.dvr_toggle_record_button);
        this.toggleLockButton = this.findViewById(R.id.dvr_lock_record_button);
        this.showSettingsButton = this.findViewById(R.id.dvr_settings_button);
        this.showRecordsListButton = this.findViewById(R.id.dvr_records_list_button);
        this.muteMicMuteButton = this.findViewById(R.id.dvr_mute_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });
        this.switchCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSwitchCamera();
            }
        });
        this.toggleRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });
        this.toggleLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock();
            }
        });
        this.showSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        this.showRecordsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordsList();
            }
        });
        this.muteMicMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });

        this.recTimestampView = this.findViewById(R.id.dvr_recording_timestamp_view);
        this.recTimeStampText = this.findViewById(R.id.dvr_recording_timestamp_text);
        // No recording exists yet at construction, so the timestamp starts hidden.
        this.recTimestampView.setVisibility(GONE);

        // The camera and record buttons stay greyed out and disabled until activate() is called.
        this.deactivate();
    }

    /**
     * Registering this view as the delegate is what routes the recorder's start, stop and tick
     * callbacks here. The lock and mic icons are then synced to the recorder's current state.
     * Passing null throws here.
     */
    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
        this.recorder.setRecorderDelegate(this);

        this.updateLockButton();
        this.updateMicButton();
    }

    /**
     * Picks the stop icon if the recorder is already recording, so a view attached mid-recording
     * shows the right action.
     */
    public void activate() {
        this.setButtonEnabled(true, this.switchCameraButton, R.drawable.dvr_switch_camera_button);

        int icon = R.drawable.dvr_start_recording_button;
        if (this.recorder.isRecording()) {
            icon = R.drawable.dvr_stop_recording;
        }
        this.setButtonEnabled(true, this.toggleRecordButton, icon);
    }

    private void deactivate() {
        this.setButtonEnabled(false, this.switchCameraButton, R.drawable.dvr_switch_camera_button);
        this.setButtonEnabled(false, this.toggleRecordButton, R.drawable.dvr_start_recording_button);
    }

    //Recorder.RecorderDelegate

    @Override
    public void onStopRecording() {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            // The view changes run on the UI thread whichever thread the recorder calls from. The
            // record button is re-enabled because toggleRecord disabled it, and settings and the
            // records list become available again.
            @Override
            public void run() {
                recTimestampView.setVisibility(GONE);
                toggleRecordButton.setImageResource(R.drawable.dvr_start_recording_button);
                toggleRecordButton.setEnabled(true);

                setImageButtonEnabled(true, showSettingsButton, R.drawable.dvr_setting_button);
                setImageButtonEnabled(true, showRecordsListButton, R.drawable.dvr_records_list_button);
            }
        });
    }

    /**
     * Mirrors onStopRecording. Settings and the records list are greyed out and disabled for as
     * long as a recording runs.
     */
    @Override
    public void onStartRecording() {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recTimestampView.setVisibility(VISIBLE);
                toggleRecordButton.setImageResource(R.drawable.dvr_stop_recording);
                toggleRecordButton.setEnabled(true);

                setImageButtonEnabled(false, showSettingsButton, R.drawable.dvr_setting_button);
                setImageButtonEnabled(false, showRecordsListButton, R.drawable.dvr_records_list_button);
            }
        });
    }

    /**
     * Each tick shows the current wall-clock time, not the elapsed recording length.
     */
    @Override
    public void onTimerTick() {
        this.updateTimeStamp();
    }

    // Actions

    private void handleBackButton() {
        // An active recording is stopped before the recorder is deinitialized.
        if (this.recorder.isRecording()) {
            this.recorder.stopRecording();
        }

        // The recorder is released before the hosting Activity is finished.
        this.recorder.deinitialize();

        ((Activity)getContext()).finish();
    }

    private void handleSwitchCamera() {
        this.recorder.toggleCamera();
    }

    /**
     * The icon is read back from isLocked() after the toggle, so it shows the recorder's real
     * state rather than an assumed flip.
     */
    private void toggleLock() {
        this.recorder.toggleFileLock();
        this.updateLockButton();
    }

    private void toggleRecord() {
        // Blocks repeated taps. Only onStartRecording(), onStopRecording() or a failed start turns
        // the button back on.
        this.toggleRecordButton.setEnabled(false);

        if (this.recorder.isRecording()) {
            // Only requests the stop; the UI changes when onStopRecording arrives.
            this.stopRecording();
        }
        else {
            this.startRecording();
        }
    }

    /**
     * The mute flag is read and written through the application context, and the icon is then
     * refreshed from the recorder.
     */
    private void toggleMute() {
        Application app = (Application)getContext().getApplicationContext();

        this.recorder.setMuted(app, !this.recorder.isMuted(app));
        this.updateMicButton();
    }

    /**
     * On success the timestamp is filled at once, so it isn't blank before the first tick. On
     * failure no delegate callback will re-enable the button, so it is re-enabled here; otherwise
     * it would stay dead.
     */
    private void startRecording() {
        if (this.recorder.startRecording()) {
            updateTimeStamp();
        }
        else {
            this.toggleRecordButton.setEnabled(true);
        }
    }

    private void stopRecording() {
        this.recorder.stopRecording();
    }

    /**
     * Opens the settings screen from this view's context; the button is disabled while recording.
     */
    private void showSettings() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DVRSettingsActivity.class);
        getContext().startActivity(intent);
    }

    private void showRecordsList() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DVRRecordsListActivity.class);
        getContext().startActivity(intent);
    }

    // Helpful methods

    private void updateTimeStamp() {
        // The pattern gives a 19-character, 24-hour value such as year-month-day
        // hours:minutes:seconds, in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        this.recTimeStampText.setText(currentDateandTime);
    }

    /**
     * Called after setRecorder and after each lock toggle.
     */
    private void updateLockButton() {
        if (this.recorder.isLocked()) {
            this.toggleLockButton.setImageResource(R.drawable.dvr_records_locked_button);
        }
        else {
            this.toggleLockButton.setImageResource(R.drawable.dvr_records_unlocked_button);
        }
    }

    private void updateMicButton() {
        Application app = (Application)getContext().getApplicationContext();

        if (this.recorder.isMuted(app)) {
            this.muteMicMuteButton.setImageResource(R.drawable.dvr_muted_button);
        }
        else {
            this.muteMicMuteButton.setImageResource(R.drawable.dvr_unmuted_button);
        }
    }

    /**
     * Sets both the enabled state and the image, greyed when disabled.
     */
    private void setButtonEnabled(boolean isEnabled, ImageButton button, int imageId) {
        this.setImageButtonEnabled(isEnabled, button, imageId);
        button.setEnabled(isEnabled);
    }

    /**
     * The drawable is loaded fresh on each call. Only when the button is disabled is it converted
     * to grey scale through ImageTools; enabled buttons get the unmodified resource.
     */
    private void setImageButtonEnabled(boolean isEnabled, ImageButton button, int imageId) {
        button.setEnabled(isEnabled);

        Drawable image = getResources().getDrawable(imageId);
        if (!isEnabled) {
            image = ImageTools.convertDrawableToGrayScale(image);
        }

        button.setImageDrawable(image);
    }
}
