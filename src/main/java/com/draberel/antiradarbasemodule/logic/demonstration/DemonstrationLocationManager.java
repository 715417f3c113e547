package com.draberel.antiradarbasemodule.logic.demonstration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;

import java.util.List;

/**
 * Drives along a demonstration track in place of the GPS: one fix a second on the main thread, at
 * the demo speed, with the course of the current track segment. At the last point the car stands
 * (speed 0) and no more fixes come.
 */
public class DemonstrationLocationManager extends LocationManager {

    private static final long TICK_PERIOD = 1000;
    private static final double DEFAULT_SPEED = 60; // km/h

    private DemonstrationTrack track;
    private double speed = DEFAULT_SPEED;
    private int pointIndex; // start point of the current segment
    private double pointOffset; // metres driven from that point
    private double course;
    private boolean firstTick;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public DemonstrationLocationManager(Context context, DemonstrationTrack track) {
        super(context);
        this.track = track;
    }

    /**
     * Starts from the track's first point.
     */
    @Override
    public void start() {
        super.start();
        pointIndex = 0;
        pointOffset = 0;
        firstTick = true;
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(tickRunnable);
        super.stop();
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public Settings getSettings() {
        return Settings.SettingsSatellite;
    }

    @Override
    public void setLocationAvailable(boolean available) {
    }

    private void tick() {
        List<Coord> points = track.getCoordinates();
        if (points.isEmpty()) {
            return;
        }

        if (!firstTick) {
            pointOffset += speed / 3.6 * TICK_PERIOD / 1000;
        }
        firstTick = false;

        // Passes the segments the distance covers.
        while (pointIndex < points.size() - 1) {
            double segmentLength = points.get(pointIndex).distanceTo(points.get(pointIndex + 1));
            if (pointOffset < segmentLength) {
                break;
            }
            pointOffset -= segmentLength;
            pointIndex++;
        }

        boolean trackEnd = pointIndex >= points.size() - 1;
        Coord coord = points.get(pointIndex);
        if (!trackEnd) {
            course = coord.headingTo(points.get(pointIndex + 1));
            coord = coord.coordWithBearing(course, pointOffset);
        }

        setLocation(new Location(coord.getLatitude(), coord.getLongitude(), trackEnd ? 0 : speed, course, System.currentTimeMillis(), 5));

        if (!trackEnd) {
            handler.postDelayed(tickRunnable, TICK_PERIOD);
        }
    }
}
