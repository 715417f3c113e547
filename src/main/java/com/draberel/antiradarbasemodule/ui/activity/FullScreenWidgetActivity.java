/*
 * Shows the nearest danger full-screen, above the lock screen, with the current speed, the
 * distance, a progress bar of how far the danger has been approached, a bar colour and the speed
 * limit. It subscribes to the GPS and nearest-danger notifications and removes the same two names
 * in onDestroy. Each notification is passed to the main thread and calls updateInfo, which reads
 * the nearest danger from the tracker queue each time. The screen closes itself when no danger is
 * left or after the user down-votes the danger.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.danger_text_construction.DangerTextContext;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.common.ColorTools;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

import java.util.Observable;
import java.util.Observer;

public class FullScreenWidgetActivity extends BaseAppCompatActivity implements Observer {

    private ProgressBar distanceProgress;
    private TextView speedTextView;
    private TextView dangerNameTextView;
    private TextView distanceTextView;
    private ImageView dangerImageView;
    private ViewGroup speedLimitContainer;
    private RoadSignView speedLimitView;

    /**
     * Highest percentage shown on distanceProgress for the current danger. updateDangerDistance
     * only ever raises it, and updateInfo sets it back to 0 when the nearest danger changes, so
     * the bar never moves backwards while one danger is approached.
     */
    private int progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lock_screen_notifications);
        init();
        addObservers();
        // The first refresh uses an empty name, so progress is not reset. If no danger is queued
        // at start, the screen closes at once.
        updateInfo("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These are the same two names registered in addObservers, so callbacks stop reaching this
        // destroyed activity.
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // The name is read here, on the notifying thread, and kept for the posted runnable. The
        // runnable runs updateInfo on the main thread because updateInfo changes views.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateInfo(notification);
            }
        });
    }

    private void init() {
        distanceProgress = findViewById(R.id.distanceProgressBar);
        speedTextView = findViewById(R.id.fw_current_speed);
        distanceTextView = (TextView) findViewById(R.id.fw_danger_distance);
        dangerNameTextView = (TextView) findViewById(R.id.fw_danger_name);
        dangerImageView = (ImageView) findViewById(R.id.fw_danger_image);
        speedLimitView = (RoadSignView) findViewById(R.id.fw_danger_limit);
        speedLimitContainer = (ViewGroup) findViewById(R.id.fw_danger_limit_container);
        ImageButton closeButton = (ImageButton) findViewById(R.id.widget_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        ImageButton addToStopListButton = (ImageButton) findViewById(R.id.widget_add_to_stoplist_button);
        addToStopListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToStopList();
            }
        });

        // Lets the window show over the lock screen and turn the screen on, while the device may
        // still lock while the screen stays on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    private void close() {
        // Moves the whole task to the back before finishing, so other activities of this task are
        // not brought to the front when the widget closes.
        moveTaskToBack(true);
        finish();
    }

    private void addToStopList() {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger != null) {
            // Down-votes the danger that is nearest at the moment of the tap, then closes. With no
            // nearest danger the tap does nothing and the screen stays open.
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(nearestDanger);
            close();
        }
    }

    private void addObservers() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private void updateInfo(String notificationName) {
        // A new nearest danger restarts the bar from 0, so the progress of the new danger can be
        // shown.
        if ("TrackerQueueNearestDangerDidChange".equals(notificationName)) {
            progress = 0;
        }

        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger == null) {
            close();
        } else
        {
            updateDangerInfoWithDanger(nearestDanger);
        }
    }

    private void updateSpeed(int speed) {
        speedTextView.setText(String.valueOf(speed));
    }

    private void updateDangerInfo(Danger danger) {
        dangerImageView.setImageResource(danger.getImage());

        DangerTextContext dangerTextContext = DangerTextContext.screenMessageContext();
        dangerTextContext.setNextDanger(false);

        Text text = new Text();
        // The text is built as a screen message for the danger at distance 0.0, not at the live
        // distance, and is then turned into a plain string for the name label.
        text.constructForDanger(danger, 0.0, dangerTextContext);
        String dangerText = StringGenerator.stringForText(text);

        dangerNameTextView.setText(dangerText);

        int speedLimit = danger.getSpeedLimit();
        // Only a positive limit shows the road sign. A limit of 0 or less hides the whole
        // container.
        if (speedLimit > 0) {
            speedLimitContainer.setVisibility(View.VISIBLE);
            speedLimitView.setValue(speedLimit);
        } else {
            speedLimitContainer.setVisibility(View.GONE);
        }
    }

    private void updateDangerDistance(Danger danger, Location location) {
        String distanceString = "";
        double progressD ;
        if (location != null) {
            double distance = location.getCoordinate().distanceTo(danger.getCoord());
            distanceString = Formatter.distanceToString(this, distance);
            if (distance <= 0.0) {
                progressD = 1.0;
            } else {
                // The remaining share of the detection distance becomes a percentage already
                // travelled. With detectedOnDistance 500 and distance 200, 0.4 becomes 1 - 0.4 =
                // 0.6 and then 60. A remaining share below 0.01 counts as 0, which gives 100.
                progressD = distance / danger.detectedOnDistance;
                progressD = progressD * 1000.0 / 1000.0;
                if (progressD < 0.01) {
                    progressD = 0.0;
                }
                progressD = 1 - progressD;
                progressD *= 100;
            }

            // Only a larger value moves the bar and changes its colour, so a distance that briefly
            // grows never makes the bar shrink.
            if (progress < progressD) {
                progress = (int) (progressD);
                distanceProgress.setProgress(progress);

                updateColorWithProgress(distance, danger);
            }
        }
        distanceTextView.setText(distanceString);
    }

    private void updateDangerInfoWithDanger(Danger danger) {

        // Without a location, speed and distance keep their last values, and only the image, the
        // text and the limit of the danger are refreshed.
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (location != null) {
            updateSpeed((int) location.getSpeed());

            updateDangerDistance(danger, location);
        }

        updateDangerInfo(danger);
    }

    private void updateColorWithProgress(double distance, Danger danger)
    {
        // setProgressTintList exists only from API 21, so older devices keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            double modifier = 1.0;
            double startNotificationDistance = maxDistance(danger);
            double farDistance = danger.detectedOnDistance;
            // Past the start distance, the modifier falls in a straight line from 1 at that
            // distance to 0 at detectedOnDistance. For a camera with start 250 and
            // detectedOnDistance 750, a distance of 500 gives 1 - 250/500 = 0.5. Closer than 250,
            // the modifier stays 1.0.
            if (distance > startNotificationDistance) {
                modifier = 1 - (distance - startNotificationDistance) / (farDistance - startNotificationDistance);
            }
            int color = ColorTools.colorFromModifier(modifier);

            ColorStateList colorStateList = ColorStateList.valueOf(color);

            distanceProgress.setProgressTintList(colorStateList);
        }
    }

    private double maxDistance(Danger danger) {
        double maxDistance = 0.0;
        DangerType type = danger.getType();
        // Cameras and Ambush dangers reach the full colour modifier at 250. Every other type uses
        // 0, so its colour keeps changing until the danger itself is reached.
        if (DangerInfo.isCamera(type)||type == DangerType.Ambush) {
            maxDistance = 250.0;
        }
        return maxDistance;
    }
}
