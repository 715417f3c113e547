/*
 * Runs a dashcam screen that shows the camera preview of the shared recorder, the current speed,
 * and the nearest tracked danger with its distance and speed limit. onCreate binds the views,
 * configures the UI and requests storage, audio and camera permissions. On API 23 and up the
 * recorder is initialized on a background thread only after all requested permissions are granted;
 * before API 23 it starts straight away. Its preview is then attached on the UI thread. Between
 * onStart and onStop the activity observes named NotificationCenter events, and update hands each
 * one to updateWithNotification on the UI thread. A repeating Timer alternates the nearest-danger
 * icon with its speed-limit sign.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.recorder.Recorder;
import com.draberel.antiradarbasemodule.logic.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradarbasemodule.ui.activity.EditSpeedLimitActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;
import com.draberel.antiradarbasemodule.ui.activity.main.BaseMainActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainTopPanels;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;
import com.draberel.antiradarbasemodule.ui.views.average_speed.AverageSpeedView;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DVRActivity extends BaseMainActivity {
    private AverageSpeedView averageSpeedView;
    private ImageView currentDangerImageView;
    private RoadSignView currentDangerSpeedLimit;
    /**
     * Cached from the tracker queue by nearestDangerChanged and read by updateNearestDangerInfo on
     * every speed-panel refresh.
     */
    private Danger nearestDanger;
    private Danger nextDanger;
    private View speedView;
    private TextView speedText;
    private View nearestDangerView;
    private TextView distanceTextView;
    private DVRControls controls;

    /**
     * The danger last drawn in the panel. It is compared by reference, so the icon, sign and timer
     * are rebuilt only when the tracker hands over a different object.
     */
    private Danger oldNearestDangerForView;
    private Timer nearestDangerViewTimer;
    /**
     * Phase of the icon/sign toggle. It is not reset when the timer is recreated, so the
     * alternation keeps its phase across dangers.
     */
    private boolean nearestDangerViewTimerVisibleFlag;
    /**
     * Timer period in milliseconds, so the icon and the sign each stay visible for 5 seconds at a
     * time.
     */
    private static final long NEAREST_DANGER_VIEW_TIMER_DELAY = 5000;

    /**
     * Taken from AntiRadarSystem rather than created here, so this activity only attaches and
     * detaches its preview view and forwards lifecycle calls to it.
     */
    private Recorder recorder;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to getPermissions.
     */
    private static final int PERMISSIONS_REQUEST = 29;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr);
        // Must be assigned before initSubViews, which passes it to the controls view.
        recorder = AntiRadarSystem.getInstance().getRecorder();

        initSubViews();
        // Runs after initSubViews because it writes to speedText and the panel backgrounds found
        // there.
        configureUI();
        getPermissions();
    }

    private void getPermissions() {
        // From API 23 the permissions are granted at runtime, so the camera start is deferred to
        // onRequestPermissionsResult. On older platforms they are granted at install and the
        // camera starts directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
            return;
        }
        initCamera();
    }

    private void initCamera() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    recorder.initialize();
                } catch (InterruptedException e) {
                    LogWriter.logException(e);
                } finally {
                    // Because this is in finally, initPreview is posted even if the sleep is
                    // interrupted or initialize throws. initPreview then checks isInitialized and
                    // shows the camera-off state instead of the preview.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initPreview();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the toggle timer's thread so that no further ticks are posted to the views of a
        // destroyed activity.
        if (nearestDangerViewTimer != null) {
            nearestDangerViewTimer.cancel();
            nearestDangerViewTimer = null;
        }

        // The preview view belongs to the long-lived recorder and outlives this activity. A view
        // that still has a parent cannot be added to another container, so it is detached here.
        // The id check limits removal to this screen's camera frame.
        View preview = recorder.getPreview();
        if (preview == null)
            return;
        ViewGroup parent = (ViewGroup) preview.getParent();
        if (parent != null && parent.getId() == R.id.dvr_camera_view) {
            parent.removeView(preview);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, newConfig.orientation, R.id.dvr_speed_view_container);
    }

    @Override
    public boolean isStartOnlyService() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startObserving();
        // Called again on every start because notifications sent while the activity was stopped
        // were not observed, so speed, the panel and the alert colours are resynced.
        configureUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        recorder.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with startObserving in onStart, so no notifications are handled while the screen
        // is not visible.
        stopObserving();
        recorder.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add-danger result carries the created danger under created_danger_key.
        // handleDangerDidCreate ignores a null extra.
        if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Danger createdDanger = (Danger) data.getSerializableExtra("created_danger_key");
            handleDangerDidCreate(createdDanger);
        }
    }

    @Override
    public void update(Observable o, final Object arg) {
        super.update(o, arg);

        // update may arrive on any thread. The name is resolved here, and all view work is posted
        // to the UI thread.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        final String finalNotification = notificationName;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWithNotification(finalNotification, arg);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            boolean isAllGranted = true;

            // check if all permissions are granted
            for (int grantResultValue : grantResults) {
                if (grantResultValue != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // if all permissions are granted
                initCamera();
                return;
            }
            // Any denied permission closes the activity instead of showing the preview.
            finish();
        }
    }

    // Controls

    public void onAddDangerButtonPressed() {
        // Adding dangers is disabled in demo mode.
        if (isDemo()) {
            return;
        }

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // Adding from this screen needs a known location with a speed above 10 in the units
        // Location.getSpeed returns. A missing location or a slower speed only shows a toast.
        if (location == null || location.getSpeed() <= 10) {
            Toast.makeText(this, R.string.AddDangerInMapWhenNotMoving, Toast.LENGTH_SHORT).show();
            return;
        }

        showAddDangerActivity();
    }

    // Logic

    private void showAddDangerActivity() {
        Intent addDangerIntent = new Intent(this, AddDangerActivity.class);
        // The location is read again here rather than reusing the value checked in
        // onAddDangerButtonPressed.
        addDangerIntent.putExtra(AddDangerActivity.LOCATION_KEY, AntiRadarSystem.getInstance().getLocationManager().getLocation());
        startActivityForResult(addDangerIntent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    private void updateWithNotification(String notificationName, Object arg) {
        // Names not listed are ignored. speedNotifierDidStopTimer resets the backgrounds the same
        // way as the end of a tick.
        switch (notificationName) {
            case "gps_data_did_change":
                updateSpeedPanel();
                break;
            case "TrackerQueueNearestDangerDidChange":
                // nearestDanger must be refreshed before updateSpeedPanel so that the panel
                // redraws with the new danger.
                nearestDangerChanged();
                updateSpeedPanel();
                break;
            case "TrackerQueueNextDangerDidChange":
                nextDangerChanged();
                break;
            case "TrackerQueueVisibleDangersDidChange":
                updateSpeedPanel();
                break;
            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;
            case "speedNotifierDidEndTick":
                speedNotifierDidEndTick();
                break;
            case "speedNotifierDidStopTimer":
                speedNotifierDidEndTick();
                break;
            case "app_visible_did_change":
                handleAppVisibleDidChange();
                break;
        }
    }

    private void handleAppVisibleDidChange() {
        // In demo mode, the app going to the background stops demo mode and closes this screen.
        // Outside demo mode, visibility changes have no effect here.
        if (isDemo() && Foreground.get().isBackground()) {
            AntiRadarSystem.getInstance().stopDemoMode();
            finish();
            return;
        }
    }

    private void handleDangerDidCreate(Danger danger) {
        if (danger == null)
            return;

        LogWriter.log("DVRActivity: handleDangerDidCreate");

        // The thanks toast is shown before the danger is handed to AddDangerRequest, whatever that
        // request's outcome.
        showThanksMessage();
        AddDangerRequest.addDangerRequest(danger, null);
    }

    private void showThanksMessage() {
        Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
    }

    private void initPreview() {
        ImageView cameraIcon = findViewById(R.id.dvr_camera_icon);
        // On success the preview fills the camera frame, the controls are activated and the
        // placeholder icon is hidden. On failure the icon switches to its off image, a
        // not-initialized message appears, and the controls are never activated.
        if (recorder.isInitialized()) {
            FrameLayout cameraView = findViewById(R.id.dvr_camera_view);
            cameraView.addView(recorder.getPreview());
            controls.activate();
            cameraIcon.setVisibility(View.GONE);
        }
        else {
            cameraIcon.setImageResource(R.drawable.dvr_camera_icon_off);
            findViewById(R.id.dvr_camera_not_init_text).setVisibility(View.VISIBLE);
        }
    }

    private void initSubViews() {
        averageSpeedView = findViewById(R.id.dvr_average_speed_view);
        nearestDangerView = findViewById(R.id.dvr_nearest_danger_container);
        currentDangerImageView = findViewById(R.id.dvr_nearest_danger_image_view);
        currentDangerSpeedLimit = findViewById(R.id.dvr_nearest_danger_speed_limit);
        speedView = findViewById(R.id.dvr_speed_view_container);
        speedText = findViewById(R.id.dvr_speed_text);
        distanceTextView = findViewById(R.id.dvr_nearest_danger_distance_text);
        controls = findViewById(R.id.dvr_controls);
        // The controls get the recorder here, before initPreview can activate them.
        controls.setRecorder(recorder);

        ImageButton addDangerButton = findViewById(R.id.dvr_add_danger_button);
        addDangerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDangerButtonPressed();
            }
        });

        // The sign reacts to taps only in edit mode, which nearestDangerChanged sets for each new
        // nearest danger.
        currentDangerSpeedLimit.setOnClickForEditListener(new RoadSignView.OnClickForEditListener() {
            @Override
            public void onClickForEdit() {
                showEditSpeedLimitDialog();
            }
        });

        // The panel stays hidden until updateNearestDangerInfo sees a non-null nearest danger.
        nearestDangerView.setVisibility(View.GONE);
    }

    private void configureUI() {
        updateSpeedPanel();

        MainTopPanels.updateAverageSpeedViewLayout(this, averageSpeedView, getResources().getConfiguration().orientation, R.id.dvr_speed_view_container);

        // Restores the alert or normal background to match the speed tracker's current state,
        // because tick notifications may have been missed.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            speedNotifierWillBeginTick();
        } else {
            speedNotifierDidEndTick();
        }
    }

    private void showEditSpeedLimitDialog() {
        Intent intent = new Intent(this, EditSpeedLimitActivity.class);
        startActivity(intent);
    }

    // Notifications

    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().addObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    // Danger tracker queue

    private void nearestDangerChanged() {
        nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();

        // nearestDanger may be null here when the queue has no nearest danger, and the manager
        // decides whether the limit is editable.
        currentDangerSpeedLimit.setEditMode(AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(nearestDanger));
    }

    private void nextDangerChanged() {
        nextDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger();
    }

    // Update Speed Panel

    private void updateSpeedPanel() {
        // Callers already run on the UI thread, and runOnUiThread then executes the runnable
        // immediately rather than queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSpeed();
                updateNearestDangerInfo();
            }
        });
    }

    private void updateSpeed() {
        String speedString = null;

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null) {
            double speed = location.getSpeed();
            // Below MIN_SPEED_FOR_DISPLAY the text is "0", and with no location it is "--". A NaN
            // speed fails both comparisons, so it also ends as "--".
            if (speed >= Config.MIN_SPEED_FOR_DISPLAY) {
                speedString = Formatter.speedToString(this, speed, false, false);
            } else if (speed < Config.MIN_SPEED_FOR_DISPLAY) {
                speedString = "0";
            }
        }

        if (speedString == null) {
            speedString = "--";
        }

        speedText.setText(speedString);
    }

    // Update Nearest Danger panel

    private void updateNearestDangerInfo() {
        // The icon, sign and visibility are rebuilt only on a change of danger. For example, A
        // followed by B rebuilds them, while A followed by A only refreshes the distance.
        if (nearestDanger != oldNearestDangerForView) {
            oldNearestDangerForView = nearestDanger;
            updateNearestDangerSpeedLimitAndIcon(nearestDanger);
            nearestDangerView.setVisibility(nearestDanger == null ? View.GONE : View.VISIBLE);
        }

        if (nearestDanger != null)
            updateNearestDangerDistance(nearestDanger);
    }

    private void updateNearestDangerSpeedLimitAndIcon(Danger danger) {
        // With no danger or a zero limit, the toggle timer is stopped so that it cannot later flip
        // views belonging to a different danger.
        if (danger == null || danger.currentSpeedLimit() == 0) {
            if (nearestDangerViewTimer != null) {
                nearestDangerViewTimer.cancel();
                nearestDangerViewTimer.purge();
                nearestDangerViewTimer = null;
            }
        }

        if (danger != null) {
            currentDangerImageView.setImageResource(danger.getImage());
            int speedLimit = danger.currentSpeedLimit();
            // A zero limit on a non-camera danger shows only the icon. A camera with a zero limit
            // takes the else branch: the timer cancelled above is recreated, and the sign shows 0
            // alternating with the icon.
            if (speedLimit == 0 && !DangerInfo.isCamera(danger.getType())) {
                currentDangerSpeedLimit.setVisibility(View.GONE);
                currentDangerImageView.setVisibility(View.VISIBLE);
            } else {
                currentDangerSpeedLimit.setValue(speedLimit);
                // A running timer is reused when moving between dangers that have limits. A new
                // timer fires its first tick at delay 0, then every 5 seconds.
                if (nearestDangerViewTimer == null) {
                    nearestDangerViewTimer = new Timer();
                    nearestDangerViewTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own thread, so the visibility
                                    // change is posted to the UI thread.
                                    nearestDangerViewTimerTick();
                                }
                            });
                        }
                    }, 0, NEAREST_DANGER_VIEW_TIMER_DELAY);
                }
            }
        }
    }

    private void nearestDangerViewTimerTick() {
        // With the flag false the first tick shows the icon, 5 seconds later the sign, and so on,
        // because the flag flips after each tick.
        if (nearestDangerViewTimerVisibleFlag) {
            currentDangerImageView.setVisibility(View.GONE);
            currentDangerSpeedLimit.setVisibility(View.VISIBLE);
        } else {
            currentDangerImageView.setVisibility(View.VISIBLE);
            currentDangerSpeedLimit.setVisibility(View.GONE);
        }
        nearestDangerViewTimerVisibleFlag = !nearestDangerViewTimerVisibleFlag;
    }

    private void updateNearestDangerDistance(Danger danger) {
        // The distance text is cleared when there is no location, rather than keeping a stale
        // value.
        String distanceString = "";

        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null) {
            distanceTextView.setText(distanceString);
            return;
        }

        // The distance is measured from the current coordinate to the danger's coordinate and
        // formatted by Formatter.
        distanceString = Formatter.distanceToString(this, location.getCoordinate().distanceTo(danger.getCoord()));

        distanceTextView.setText(distanceString);
    }

    // Speed Counter

    private void speedNotifierWillBeginTick() {
        // The alert background is applied only if the tracker still reports the limit being
        // exceeded at the time the tick starts.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            speedView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
            nearestDangerView.setBackgroundResource(R.drawable.map_exceeding_panel_bg);
        }
    }

    private void speedNotifierDidEndTick() {
        // Parsed as ARGB: black with alpha 0x40 out of 0xFF, about 25% opacity. It is shared by
        // both panels.
        speedView.setBackgroundColor(Color.parseColor("#40000000"));
        nearestDangerView.setBackgroundColor(Color.parseColor("#40000000"));
    }

}
