/*
 * Shows a mirror-mode display of the current speed and of the nearest danger's distance, icon and
 * speed limit, refreshed whenever GPS data or the nearest danger changes. onCreate fills the views
 * once before subscribing, so the screen is not blank while it waits for the first notification.
 * Notifications reach update, which passes the refresh to the main thread. A one-shot scheduled
 * task hides the title, and a tap on the mirror view ends the activity.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

import java.util.Observable;
import java.util.Observer;

public class MirrorActivity extends BaseAppCompatActivity implements Observer {


    /**
     * Delay given to ScheduledExecutor before the title is hidden.
     */
    private static final long HIDE_TITLE_TIMER_DELAY = 5000;

    private TextView titleTextView;
    private TextView speedTextView;
    private TextView distanceTextView;
    private View nearestDangerView;
    private ImageView dangerImageView;
    private RoadSignView speedView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);

        init();
        updateSpeed();
        updateNearestDangerInfo();
        addObservers();
        startHideTitleTimer();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // updateInfo ignores this name and always refreshes both speed and danger. The refresh is
        // posted to the main looper because it changes views.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateInfo(notification);
            }
        });
    }

    private void init() {
        titleTextView = (TextView) findViewById(R.id.textViewMirrorModeTitle);
        speedTextView = (TextView) findViewById(R.id.textViewMirrorModeSpeed);
        distanceTextView = (TextView) findViewById(R.id.textViewMirrorModeNearestDangerDistance);
        nearestDangerView = findViewById(R.id.viewMirrorModeNearestDanger);
        dangerImageView = (ImageView) findViewById(R.id.imageViewMirrorModeNearestDanger);
        speedView = (RoadSignView) findViewById(R.id.viewMirrorModeNearestDangerSpeed);
        // Switches the road sign view to its mirror mode once, before any value is shown.
        speedView.setMirrorMode(true);

        findViewById(R.id.viewMirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorActivity.this.finish();
            }
        });
    }

    private void startHideTitleTimer() {

        LogWriter.log("MirrorActivity: Timer Start");

        // Runs once after the delay. hideTitle posts to the main looper, so the view change
        // happens on the UI thread whatever thread the executor uses.
        ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                hideTitle();
            }
        }, HIDE_TITLE_TIMER_DELAY);
    }

    private void hideTitle() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                titleTextView.setVisibility(View.GONE);
            }
        });
    }

    private void addObservers() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);
    }

    private void updateInfo(String notificationName) {
        updateSpeed();
        updateNearestDangerInfo();
    }

    private void updateSpeed() {
        String speedString = "--";
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // With no location the text is "--". A speed at or above Config.MIN_SPEED_FOR_DISPLAY is
        // formatted with both flags false. A negative speed gives "--", and a speed from 0 up to
        // the minimum shows "0", so slow drift is not shown.
        if (location != null && location.getSpeed() >= Config.MIN_SPEED_FOR_DISPLAY) {
            speedString = Formatter.speedToString(this, location.getSpeed(), false, false);
        } else if (location != null && location.getSpeed() < 0.0) {
            speedString = "--";
        } else if (location != null && location.getSpeed() < Config.MIN_SPEED_FOR_DISPLAY) {
            speedString = "0";
        }
        speedTextView.setText(speedString);
    }

    private void updateNearestDangerInfo() {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger == null) {
            nearestDangerView.setVisibility(View.GONE);
        } else {
            nearestDangerView.setVisibility(View.VISIBLE);
            updateNearestDangerDistance(nearestDanger);
            updateNearestDangerIcon(nearestDanger);
            updateNearestDangerSpeed(nearestDanger);
        }
    }

    private void updateNearestDangerDistance(Danger danger) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // If the location, its coordinate, the danger or the danger's coordinate is missing, the
        // distance text is blanked instead of computed.
        if (location == null || location.getCoordinate() == null || danger == null || danger.getCoord() == null) {
            distanceTextView.setText("");
        } else {
            double distance = location.getCoordinate().distanceTo(danger.getCoord());
            String distanceString = Formatter.distanceToString(this, distance);
            distanceTextView.setText(distanceString);
        }
    }

    private void updateNearestDangerIcon(Danger danger) {
        int dangerImageResource = danger.getImage();
        // A resource id of 0 means the danger has no image. The transparent colour then replaces
        // any earlier icon.
        if (dangerImageResource == 0) {
            dangerImageView.setImageResource(android.R.color.transparent);
        } else {
            dangerImageView.setImageResource(dangerImageResource);
        }
    }

    private void updateNearestDangerSpeed(Danger danger) {
        // The sign is hidden only when getSpeedLimit() is exactly 0. Otherwise it shows
        // currentSpeedLimit(), which is a different value from the one tested.
        if (danger.getSpeedLimit() == 0) {
            speedView.setVisibility(View.GONE);
        } else {
            speedView.setValue(danger.currentSpeedLimit());
            speedView.setVisibility(View.VISIBLE);
        }
    }
}
