/*
 * Keeps the map camera following the device location. startManagingCamera subscribes to GPS
 * notifications through NotificationCenter, and each "gps_data_did_change" or
 * "current_distance_did_change" notification posts a camera move to the main looper while
 * following is true. MoveAndScale derives the zoom from the DangerTrackerDistanceScaler's current
 * distance, while Move keeps the current zoom and shifts the center ahead along the course. After
 * setNeedCameraReturn stops following, GPS fixes faster than returnSpeed start two timers that
 * restore following, and slower fixes cancel them. Timer state is guarded by the instance lock
 * because timer runs, notification callbacks and main-looper moves touch the same fields.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerDistanceScaler;

import java.util.Observable;
import java.util.Observer;

public class MapCameraManager implements Observer {

    public enum FollowMode {
        Move,
        MoveAndScale
    }

    public interface Delegate {
        void didUpdateCameraAnimated(MapCameraManager cameraManager, boolean animated);
    }

    private Context context;
    /**
     * Compared against Location.getSpeed() to decide whether the return timers run, with a default
     * of 5.0.
     */
    private double returnSpeed;
    /**
     * In milliseconds, passed to ScheduledExecutor for both of its interval arguments; the default
     * 10*1000 gives 10,000 ms.
     */
    private long returnInterval;
    private long zoomRestoreInterval;
    /**
     * Fraction of the viewport height removed at the top and again at the bottom; the default 0.1
     * leaves 80% of the height for fitting.
     */
    private float viewportInsetPercentage;
    /**
     * Must be set before a follow position is computed, because the position calculation reads its
     * height with no null check.
     */
    private Size viewportSize;

    /**
     * Non-null only while a return is pending, which lets handleGPSSDataUpdatedNotification skip
     * rescheduling and lets the task detect a cancel that raced with its run.
     */
    private ScheduledResult returnTimer;
    private ScheduledResult zoomRestoreTimer;
    /**
     * Set once the user takes the camera away; while it is true and following is false, GPS fixes
     * drive the timers.
     */
    private boolean needCameraReturn;
    private boolean following;
    private DangerTrackerDistanceScaler distanceScaler;
    private LocationManager locationManager;
    private FollowMode followMode;
    /**
     * Last position sent to the map, reset to null when following stops.
     */
    private MapCameraPosition mapCameraPosition;
    private MapManager mapManager;

    private Delegate delegate;

    public MapCameraManager(Context context, MapManager mapManager, LocationManager locationManager, DangerTrackerDistanceScaler distanceScaler) {
        this.distanceScaler = distanceScaler;
        this.locationManager = locationManager;
        this.mapManager = mapManager;
        this.context = context;
        this.returnSpeed = 5.0;
        this.returnInterval = 10*1000;
        this.zoomRestoreInterval = 5*1000;
        this.viewportInsetPercentage = 0.1f;
    }

    //Getters Setters
    public DangerTrackerDistanceScaler getDistanceScaler() {
        return distanceScaler;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public MapManager getMapManager() {
        return mapManager;
    }

    public void setMapManager(MapManager mapManager) {
        this.mapManager = mapManager;
    }

    public long getReturnInterval() {
        return returnInterval;
    }

    public void setReturnInterval(long returnInterval) {
        this.returnInterval = returnInterval;
    }

    public double getReturnSpeed() {
        return returnSpeed;
    }

    public void setReturnSpeed(double returnSpeed) {
        this.returnSpeed = returnSpeed;
    }

    public float getViewportInsetPercentage() {
        return viewportInsetPercentage;
    }

    public void setViewportInsetPercentage(float viewportInsetPercentage) {
        this.viewportInsetPercentage = viewportInsetPercentage;
    }

    public Size getViewportSize() {
        return viewportSize;
    }

    public void setViewportSize(Size viewportSize) {
        this.viewportSize = viewportSize;
    }

    public long getZoomRestoreInterval() {
        return zoomRestoreInterval;
    }

    public void setZoomRestoreInterval(long zoomRestoreInterval) {
        this.zoomRestoreInterval = zoomRestoreInterval;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public boolean isFollowing() {
        return following;
    }

    public FollowMode getFollowMode() {
        return followMode;
    }

    public MapCameraPosition getMapCameraPosition() {
        return mapCameraPosition;
    }


    // Public Methods

    public void startManagingCamera() {
        // The first move is posted before GPS observation starts, so it uses the current or saved
        // location.
        startFollowingWithMode(FollowMode.MoveAndScale, false);
        startObservingLocationManager();
    }

    public synchronized void stopManagingCamera() {
        stopObservingLocationManager();
        stopFollowing();
        cancelReturnTimer();
        cancelZoomRestoreTimer();
    }

    public void updateCameraIfFollowing() {
        if (following) {
            updateCameraAnimated(false);
        }
    }

    /**
     * Clears both pending timers, so the return countdown restarts from the next fast GPS fix.
     */
    public synchronized void setNeedCameraReturn() {
        stopFollowing();
        cancelReturnTimer();
        cancelZoomRestoreTimer();
        needCameraReturn = true;
    }

    public void forceStartFollowing() {
        // When already following, only the mode is reset to MoveAndScale and an unanimated move is
        // posted; the distance observation is not added again here.
        if (following) {
            followMode = FollowMode.MoveAndScale;
            updateCameraAnimated(false);
        } else {
            startFollowingWithMode(FollowMode.MoveAndScale, true);
        }
    }

    // Notification Center Observer Callback

    @Override
    public void update(Observable observable, Object arg) {
        // Resolves the notification name from the Observable; names other than the two handled
        // ones are ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "gps_data_did_change":
                this.handleGPSDataUpdatedNotification();
                break;
            case "current_distance_did_change":
                this.handleCurrentDistanceDidChangeNotification();
                break;
        }
    }

    // Private Methods

    private void stopFollowing() {
        // The distance subscription is dropped because scale changes only move the camera while it
        // is following.
        stopObservingDistanceScaler();
        mapCameraPosition = null;
        following = false;
    }

    private void startFollowingWithMode(FollowMode followMode, boolean animated) {
        // Clearing needCameraReturn first stops later GPS fixes from restarting the return timers.
        needCameraReturn = false;
        following = true;
        this.followMode = followMode;
        updateCameraAnimated(animated);
        // Only MoveAndScale subscribes to distance changes; switching to Move leaves an existing
        // subscription in place.
        if (followMode == FollowMode.MoveAndScale) {
            startObservingDistanceScaler();
        }
    }

    private void updateCameraAnimated(final boolean animated) {
        // The position is computed inside the posted task, so it reflects the state when the task
        // runs on the main thread, not when it was posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A move posted before the user took the camera over is dropped.
                if (!following) {
                    return;
                }
                mapCameraPosition = cameraPositionToFollowWithMode(followMode);
                // The result is null when the map is missing or when there is neither a live
                // location nor a saved coordinate; then nothing moves and the delegate is not
                // told.
                if (mapCameraPosition != null && mapManager != null) {
                    mapManager.moveCameraToPosition(mapCameraPosition, animated);
                    if (delegate != null)
                    {
                        delegate.didUpdateCameraAnimated(MapCameraManager.this, animated);
                    }
                }
            }
        });
    }

    private MapCameraPosition cameraPositionToFollowWithMode(FollowMode mode) {
        // A live fix supplies its course as the bearing; the saved-coordinate fallback uses
        // bearing 0, which points north.
        Location location = locationManager.getLocation();
        if (location != null) {
            return cameraPositionToFollowWithMode(mode, location.getCoordinate(), location.getCourse());
        } else {
            Coord coord = locationManager.getSavedCoordinate();
            if (coord != null) {
                return cameraPositionToFollowWithMode(mode, coord, 0.0);
            }
        }

        return null;
    }

    private MapCameraPosition cameraPositionToFollowWithMode(FollowMode mode, Coord fromCoord, double bearing) {
        if (mapManager == null) {
            return null;
        }

        // Viewport height without the top and bottom insets
        float insetViewportHeight = viewportSize.getHeight() * (1 - 2 * viewportInsetPercentage);

        if (mode == FollowMode.Move) {
            float cameraZoom = mapManager.cameraZoom();

            // Example: a 1000-point viewport with a 0.1 inset leaves 800 points; at 200 points per
            // 100 m, 100 * (800 / 2 / 200) = 200 m, so the center sits 200 m ahead and the user
            // appears at the bottom edge of the inset area.
            double pointsPerHundredMetters = mapManager.pointsForMeters(100, fromCoord);

            double distance = 100 * (insetViewportHeight / 2.0 / pointsPerHundredMetters);

            Coord coordToFollow = fromCoord.coordWithBearing(bearing, distance);
            return MapCameraPosition.cameraWithCoordinate(coordToFollow, bearing, cameraZoom);
        } else {
            double diagonalDistance = distanceScaler.getCurrentDistance();

            // Centering half the distance ahead places the user and the point diagonalDistance
            // ahead symmetrically about the center.
            Coord centerCoordToFollow = fromCoord.coordWithBearing(bearing, diagonalDistance / 2.0);
            // The span is always measured due north, whatever the bearing, because the zoom helper
            // fits a north-south latitude span into the viewport height.
            Coord topCoord = fromCoord.coordWithBearing(0.0, diagonalDistance);

            float cameraZoom = MapCameraPosition.zoomForNorthLatitude(topCoord.getLatitude(), fromCoord.getLatitude(), insetViewportHeight);

            return MapCameraPosition.cameraWithCoordinate(centerCoordToFollow, bearing, cameraZoom);
        }
    }

    private void startObservingLocationManager() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void startObservingDistanceScaler() {
        NotificationCenter.getInstance().addObserver("current_distance_did_change", this);
    }

    private void stopObservingLocationManager() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void stopObservingDistanceScaler() {
        NotificationCenter.getInstance().removeObserver("current_distance_did_change", this);
    }

    /**
     * While following, each fix simply posts a move; otherwise fixes only matter if a return is
     * awaited.
     */
    private void handleGPSDataUpdatedNotification() {
        if (following) {
            updateCameraAnimated(false);
        } else if (needCameraReturn) {
            Location location = locationManager.getLocation();

            if (location != null) {
                // Example: at speed 8 with returnSpeed 5, both timers start once, and the null
                // check stops later fast fixes from rescheduling them; a fix at 3 cancels both
                // timers, so the countdown restarts on the next fast fix.
                if (location.getSpeed() > returnSpeed) {
                  if (returnTimer == null) {
                      startReturnTimer();
                      startZoomRestoreTimer();
                  }
                } else {
                    cancelReturnTimer();
                    cancelZoomRestoreTimer();
                }
            }
        }
    }

    /**
     * The posted move drops itself if following has ended, so this handler needs no check of its
     * own.
     */
    private void handleCurrentDistanceDidChangeNotification() {
        updateCameraAnimated(false);
    }

    private synchronized void startReturnTimer() {
        LogWriter.log("MapCameraManager: Timer Start");
        returnTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The task runs off the main thread, so it takes the instance lock before reading
                // the timer that a concurrent cancel may have nulled.
                synchronized (MapCameraManager.this) {
                    if (returnTimer == null) {
                        return;
                    }
                    // Cancelling right after the first run makes the periodic schedule act once.
                    // With the defaults, the 5 s zoom restore fires first, and this task then
                    // switches the mode to Move at 10 s, keeping the zoom the map has at that
                    // time.
                    startFollowingWithMode(FollowMode.Move, true);
                    cancelReturnTimer();
                }
            }
        }, returnInterval, returnInterval);
    }

    private synchronized void startZoomRestoreTimer() {
        LogWriter.log(getClass().getSimpleName() + " zoomRestoreTimer: Timer start");
        zoomRestoreTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (MapCameraManager.this) {
                    if (zoomRestoreTimer == null) {
                        return;
                    }
                    startFollowingWithMode(FollowMode.MoveAndScale, true);
                    cancelZoomRestoreTimer();
                }
            }
        }, zoomRestoreInterval, zoomRestoreInterval);
    }

    /**
     * Calling this again does nothing once the timer is cancelled, and the null it leaves tells
     * handleGPSDataUpdatedNotification that no return is pending.
     */
    private synchronized void cancelReturnTimer() {
        if (returnTimer != null) {
            returnTimer.cancel();
            returnTimer = null;
        }
    }

    private synchronized void cancelZoomRestoreTimer() {
        if (zoomRestoreTimer != null) {
            zoomRestoreTimer.cancel();
            zoomRestoreTimer = null;
        }
    }
}
