/*
 * Keeps an in-memory tree of dangers loaded from the online database around the user's position,
 * and decides when to fetch again. It observes gps_data_did_change notifications and, while
 * tracking is on, asks for a reload when the position comes within UPDATE_THRESHOLD of the edge of
 * the last loaded circle. A reload is skipped while one is running, within the request interval
 * after the last response, or when the settings are not in online mode. Otherwise an
 * OnlineDatabaseQuery fetches every danger within the remotely configured radius, a new tree
 * replaces the old one, and the delegate is told.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.DangersDataSourceDelegate;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.Tree;
import com.draberel.antiradarbasemodule.logic.user.Account;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OnlineDatabaseLoader implements Observer {

    /**
     * Reload margin: a reload is requested once less than this remains between the position and
     * the loaded area's boundary.
     */
    private static final double UPDATE_THRESHOLD = 2500.0;	// 2.5 km

    /**
     * Minimum gap in milliseconds between the last response and the next request, unless a forced
     * load resets the timer.
     */
    private long mRequestSendInterval = 30000L;

    private Tree<Danger> tree;

    /**
     * Centre and radius of the last successfully loaded area; a null coordinate means nothing has
     * been loaded yet.
     */
    private Coord lastCoordinate = null;
    private double lastRadius = 0.0;
    /**
     * Time of the last query response, whether it succeeded or failed; 0 lets the next request go
     * out at once.
     */
    private long lastRequestTime = 0;

    private boolean isUpdating;
    private DangersDataSourceDelegate delegate;
    private boolean excludeUserDangers;

    public OnlineDatabaseLoader() {
        tree = DangersTree.dangersTree();

        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    public void setRequestSendInterval(long mRequestSendInterval) {
        this.mRequestSendInterval = mRequestSendInterval;
    }

    public void setExcludeUserDangers(boolean exclude) {
        excludeUserDangers = exclude;
    }

    /**
     * Holds only if a circle of the given distance around coord lies inside the loaded one; before
     * any load the margin is 0, so only a distance of 0 or less counts as actual.
     */
    public boolean isDataActual(Coord coord, double distance) {
        double currentDistance = distanceFromLoadedAreaBoundsToCoordinate(coord);
        return (currentDistance >= distance);
    }

    public List<Danger> getDangers(Coord coord, double radius) {
        return tree.itemsNearCoord(coord, radius);
    }

    public void loadDangersForCoordinate(Coord coordinate) {
        loadDangersForCoordinate(coordinate, true);
    }

    /**
     * Example: with 10000 loaded around point A and the user now 8000 from A, the margin is 2000,
     * below 2500, so a reload is requested. Forcing only clears the request timer and never
     * bypasses the margin test.
     */
    public void loadDangersForCoordinate(Coord coordinate, boolean isForceReload) {
        boolean isNeedReload = false;
        if (lastCoordinate == null) {
            isNeedReload = true;
        }
        else {
            double distance = distanceFromLoadedAreaBoundsToCoordinate(coordinate);
            if (distance < UPDATE_THRESHOLD) {
                isNeedReload = true;
            }
        }

        if (isForceReload) {
            lastRequestTime = 0;
        }

        if (isNeedReload) {
            reloadForCoordinate(coordinate);
        }
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void update(Observable sender, Object data) {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        boolean isTrackingStarted = AntiRadarSystem.getInstance().isTrackingStarted();

        if (location != null && isTrackingStarted) {
            loadDangersForCoordinate(location.getCoordinate(), false);
        }
    }

    /**
     * Returns lastRadius minus the distance from the loaded centre, which goes negative outside
     * the loaded area; it is 0 when nothing is loaded or coordinate is null.
     */
    private double distanceFromLoadedAreaBoundsToCoordinate(Coord coordinate) {
        double result = 0.0;

        if ((lastCoordinate != null) && (coordinate != null)) {
            double currentDistance = coordinate.distanceTo(lastCoordinate);
            result = lastRadius - currentDistance;
        }

        return result;
    }

    private void reloadForCoordinate(final Coord coordinate) {
        // isUpdating prevents overlapping queries; it is set here and cleared only in the query
        // callback.
        if (isUpdating || !canSendNextRequest() || !AntiRadarSystem.getInstance().getSettings().isDbModeOnline()) {
            return;
        }

        isUpdating = true;

        // The radius is captured now, so the recorded area matches what was actually requested
        // even if remote settings change meanwhile.
        final double loadAreaRadius = AntiRadarSystem.getInstance().getRemoteSettings().getOnlineDatabaseLoadAreaRadius();
        OnlineDatabaseQuery query = new OnlineDatabaseQuery(coordinate, loadAreaRadius);

        if (excludeUserDangers) {
            query.setExceptUUID(Account.getInstance().getUuid());
        }

        query.perform(
                new OnlineDatabaseQuery.OnOnlineDatabaseQueryHandler() {
                    @Override
                    public void onOnlineDatabaseQueryResult(List<Danger> result) {
                        // Stamped on failure too, so a failed request also waits out the interval
                        // before the next attempt.
                        lastRequestTime = System.currentTimeMillis();

                        // A null result means the query failed; the previous tree and loaded area
                        // are kept.
                        if (result != null) {
                            // The old tree is discarded and replaced by one holding only this
                            // result.
                            tree = DangersTree.dangersTree();
                            tree.rebuildTree(result);
                            lastCoordinate = coordinate;
                            lastRadius = loadAreaRadius;

                            LogWriter.log("Parse.com - Loaded dangers: " + result.size());

                            if (delegate != null) {
                                delegate.onDangersLoaded();
                            }
                        }

                        isUpdating = false;
                    }
                }
        );
    }

    /**
     * True if no response has been stamped yet, or if more than mRequestSendInterval ms have
     * passed; with the default 30000, a response at time t allows the next request only after t +
     * 30 s.
     */
    private boolean canSendNextRequest() {
        if (lastRequestTime == 0) {
            return true;
        }
        else {
            long dt = System.currentTimeMillis() - lastRequestTime;
            return dt > mRequestSendInterval;
        }
    }
}
