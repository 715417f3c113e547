/*
 * Tracks each danger through a measuring cycle driven by GPS updates. prepareWithDelegate
 * subscribes to the "gps_data_did_change" notification, and each update runs checkDangers against
 * the current location. A pending danger that comes within getDistance() moves to measuredDangers
 * and gets a new TripSpeedRecorder, keyed by object identifier, sampling in its before stage. A
 * caller switches that recorder with startCheckingSpeedAfterDanger; once the location is farther
 * than getDistance() again, the recorder is stopped and removed, and its samples go to the
 * delegate. All public mutators and the check run under the lock on this instance.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives location-change callbacks as an Observer registered with NotificationCenter, not from a
 * Java Observable directly.
 */
public class TripSpeedChecker implements Observer {

    public interface Delegate {
        void speedCheckerDidRetrieveMeasureForDangerWithIdentifier(TripSpeedChecker version, String dangerId,
                                                                   TripSpeedMeasureResult measureResult);
    }

    private Delegate delegate;
    /**
     * Copied into each recorder when it is created, so changing it later affects only dangers that
     * enter range afterwards.
     */
    private long measureInterval = 1000;
    /**
     * Radius used both to start and to stop measuring, in the units Coord.distanceTo returns: with
     * 400, a danger 350 away starts a recorder, and after the switch one 401 away ends it.
     */
    private double distance = 400f;

    private ArrayList<Danger> dangersToStartMeasuringSpeed = new ArrayList<>();
    private ArrayList<Danger> measuredDangers = new ArrayList<>();
    /**
     * Keyed by Danger.getObjectIdentifier(); an entry exists from the time a danger enters range
     * until it is cancelled or reported by the stop check.
     */
    private HashMap<String, TripSpeedRecorder> recorders = new HashMap<>();

    public TripSpeedChecker() {

    }

    /**
     * Must be called before any measuring happens, because without the subscription checkDangers
     * never runs.
     */
    public void prepareWithDelegate(Delegate delegate) {
        this.delegate = delegate;
        startObservingLocation();
    }

    /**
     * Also unsubscribes from GPS updates, so nothing further moves or stops until
     * prepareWithDelegate is called again.
     */
    public void stopCheckingSpeedForAllDangers() {
        synchronized (this) {
            stopObservingLocation();
            dangersToStartMeasuringSpeed.clear();
            for (Map.Entry<String, TripSpeedRecorder> entry : recorders.entrySet()) {
                // Only recorders already past the danger are stopped and reported here; recorders
                // still in the BeforeDanger stage are neither stopped nor reported.
                if (entry.getValue().measureStage() == TripSpeedRecorder.TripSpeedMeasureStage.AfterDanger) {
                    entry.getValue().stopMeasuringSpeed();
                    notifyDidRetrieveMeasureForDangerWithIdentifier(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Null is ignored. A danger whose object identifier is already pending or being measured is
     * not added again.
     */
    public void startCheckingSpeedForDanger(Danger d) {
        synchronized (this) {
            if (d != null) {
                boolean contains = false;
                for (Danger danger : dangersToStartMeasuringSpeed) {
                    if (danger.getObjectIdentifier().equals(d.getObjectIdentifier())) {
                        contains = true;
                        break;
                    }
                }
                // A danger is pending or already has a recorder, never both, because moving it
                // into measuring removes it from the pending list.
                if (!contains && !recorders.containsKey(d.getObjectIdentifier())) {
                    dangersToStartMeasuringSpeed.add(d);
                }
            }
        }
    }


    /**
     * Has no effect until the danger has entered range and has a recorder; the recorder itself
     * ignores repeated calls.
     */
    public synchronized void startCheckingSpeedAfterDanger(Danger danger) {
        // Begin speed measure after approachDanger
        if (danger != null) {
            TripSpeedRecorder recorder = recorders.get(danger.getObjectIdentifier());
            if (recorder != null) {
                recorder.startMeasuringSpeedAfterDanger();
            }
        }

    }

    public void cancelCheckingSpeedForDanger(Danger d) {
        synchronized (this) {
            if (d != null) {
                Danger danger = null;
                for (Danger dnr : dangersToStartMeasuringSpeed) {
                    if (dnr.getObjectIdentifier().equals(d.getObjectIdentifier())) {
                        danger = dnr;
                        break;
                    }
                }
                // A pending danger has no recorder yet, so removing it from the list is enough;
                // otherwise its recorder is stopped without any delegate notification.
                if (danger != null) {
                    dangersToStartMeasuringSpeed.remove(danger);
                } else {
                    TripSpeedRecorder recorder = recorders.get(d.getObjectIdentifier());
                    if (recorder != null) {
                        recorder.stopMeasuringSpeed();
                        recorders.remove(d.getObjectIdentifier());
                        for (int i = 0; i < measuredDangers.size(); i++) {
                            if (measuredDangers.get(i).getObjectIdentifier().equals(d.getObjectIdentifier())) {
                                measuredDangers.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public long getMeasureInterval() {
        return measureInterval;
    }

    public void setMeasureInterval(long measureInterval) {
        this.measureInterval = measureInterval;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    @Override
    public void update(Observable o, Object arg) {
        // GPS Data is updated
        handleGPSDataUpdatedNotification();
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void stopObservingLocation() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
    }

    private void handleGPSDataUpdatedNotification() {
        checkDangers();
    }

    /**
     * Start runs before stop, so a danger entering range on this update gets a BeforeDanger
     * recorder, which the stop check skips until the caller switches it to AfterDanger.
     */
    private synchronized void checkDangers() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null) {
            checkDangersToStartMeasuringSpeedWithLocation(location.getCoordinate());
            checkDangersToStopMeasuringSpeedWithLocation(location.getCoordinate());
        }
    }

    private void checkDangersToStartMeasuringSpeedWithLocation(Coord coord) {
        int i = 0;
        // The index advances only when nothing is removed, because removal shifts the next element
        // into position i.
        while (i < dangersToStartMeasuringSpeed.size()) {
            Danger danger = dangersToStartMeasuringSpeed.get(i);
            if (coord.distanceTo(danger.getCoord()) <= getDistance()) {
                dangersToStartMeasuringSpeed.remove(i);
                measuredDangers.add(danger);

                TripSpeedRecorder recorder = new TripSpeedRecorder();
                recorder.setMeasureInterval(getMeasureInterval());
                recorders.put(danger.getObjectIdentifier(), recorder);
                recorder.startMeasuringSpeedBeforeDanger();
            } else {
                i++;
            }
        }
    }

    private void checkDangersToStopMeasuringSpeedWithLocation(Coord coord) {
        int i = 0;
        while (i < measuredDangers.size()) {
            Danger danger = measuredDangers.get(i);
            TripSpeedRecorder recorder = recorders.get(danger.getObjectIdentifier());
            // A recorder still before the danger is never stopped by distance, even if the
            // location is already beyond the radius.
            if (recorder != null && recorder.measureStage() == TripSpeedRecorder.TripSpeedMeasureStage.AfterDanger) {
                if (coord.distanceTo(danger.getCoord()) > getDistance()) {
                    measuredDangers.remove(i);
                    recorder.stopMeasuringSpeed();
                    recorders.remove(danger.getObjectIdentifier());
                    notifyDidRetrieveMeasureForDangerWithIdentifier(danger.getObjectIdentifier(), recorder);
                    // Skips i++ because the removal already shifted the next danger into index i.
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Runs under the same lock the callers hold (the lock is reentrant), so the delegate is
     * invoked while this instance is locked.
     */
    private synchronized void notifyDidRetrieveMeasureForDangerWithIdentifier(String identifier, TripSpeedRecorder recorder) {
        if (delegate != null) {
            // Both lists are normally filled here, since only AfterDanger recorders are reported:
            // the before list is set at the switch and the after list when the recorder stops.
            TripSpeedMeasureResult measResult = new TripSpeedMeasureResult(recorder.getSpeedMeasuresBeforeDanger(),
                    recorder.getSpeedMeasuresAfterDanger(), recorder.getDrivenThroughSpeed());
            delegate.speedCheckerDidRetrieveMeasureForDangerWithIdentifier(this, identifier, measResult);
        }
    }
}
