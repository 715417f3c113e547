/*
 * Runs the trip lifecycle. A CurrentTripDetector decides when a trip starts or ends, a
 * CurrentTripRecorder collects its data, and finished trips are serialized into the app-private
 * Trips directory. loadTrips must run before anything else: it creates the ended-trip lists,
 * subscribes to detector status notifications, loads saved trips newest first and restores an
 * interrupted trip. Detector notifications and startNewTrip only start a service with an action
 * string, while the InBackground methods record, save and post notifications. Ended trips sit in
 * two index-aligned lists, and the statistics are recomputed from them on each call.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradarbasemodule.logic.user.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("ConstantConditions")
public class TripManager implements Observer {

    private static final String TRIP_EXTENSION = "trip";

    /**
     * Guards loadTrips and getEndedTrips. The synchronized methods lock the manager instance
     * instead, which is a separate lock.
     */
    final Object mutex = new Object();

    private Context context;
    private DangerTrackerQueue dangerTrackerQueue;
    private CurrentTripDetector currentTripDetector;
    private CurrentTripRecorder currentTripRecorder;

    /**
     * Directory where the recorder keeps an unfinished trip between launches.
     */
    private File currentTripDirectory;
    private File endedTripsDirectory;
    /**
     * Parallel to endedTrips: the name at index i is the file holding the trip at index i. Both
     * lists are null until loadTrips runs.
     */
    private ArrayList<String> endedTripFileNames;
    private ArrayList<Trip> endedTrips;

//    =============================================================================================
    public TripManager(Context context, DangerTrackerQueue dangerTrackerQueue, AverageSpeedTracker averageSpeedTracker) {
        this.context = context;

        this.dangerTrackerQueue = dangerTrackerQueue;

        this.currentTripDetector = new CurrentTripDetector();
        // The recorder takes the tracker from the queue together with the average speed tracker
        // passed in.
        this.currentTripRecorder = new CurrentTripRecorder(dangerTrackerQueue.getTracker(), averageSpeedTracker);
    }

    public void loadTrips() {
        synchronized (mutex) {
            this.endedTripFileNames = new ArrayList<>();
            this.endedTrips = new ArrayList<>();

            // Subscribing first means the manager is already listening when loadCurrentTrip starts
            // the detector.
            this.startObservingCurrentTripDetection();

            this.checkTripPaths();
            // Ended trips load before the current trip, so a broken trip saved during
            // loadCurrentTrip is prepended to the loaded list.
            this.loadEndedTrips();
            this.loadCurrentTrip();
        }
    }

    public ArrayList<Trip> getEndedTrips() {
        synchronized (mutex) {
            // Returns the live list, so callers see and can change the manager's state; endedTrips
            // returns a copy.
            return endedTrips;
        }
    }

    public void unload() {
        // Detection stops before the manager unsubscribes, and the recorder is stopped with the
        // forced flag off.
        this.getCurrentTripDetector().stopDetecting();
        this.stopObservingCurrentTripDetection();
        this.getCurrentTripRecorder().stopRecordingForced(false);
    }

    public void startNewTrip() {
        // Returns at once after asking AntiRadarSystem to start the service with this action; this
        // method starts no recording.
        AntiRadarSystem.getInstance().startService("com.draberel.antiradar.startNewTrip");
    }

    public void startNewTripInBackground() {
        // Any running trip is saved first, even when the location check below then stops a new one
        // from starting.
        this.endCurrentTrip();

        if (!AntiRadarSystem.getInstance().getLocationManager().isWorkingSettings()) {
            return;
        }

        LogWriter.log("TripManager: startNewTrip");
        this.getCurrentTripRecorder().startRecording();
        this.generateTitleForNewTrip();
        // The detector is updated after recording starts, for a trip that was started by hand.
        this.getCurrentTripDetector().updateDetectionForManuallyStartedTrip();
        this.postCurrentTripStartNotification();
    }

    public void endCurrentTrip() {
        // With no recorder data there is nothing to save, so no end notification is posted either.
        if (!this.getCurrentTripRecorder().hasTripData()) {
            return;
        }

        LogWriter.log("TripManager endCurrentTrip");
        this.getCurrentTripRecorder().stopRecordingForced(false);
        // Recorder data is removed only after a successful save, so a failed save keeps it for a
        // later attempt. The detector update and the end notification run either way.
        if (this.saveCurrentTrip()) {
            this.getCurrentTripRecorder().removeTripData();
        }
        this.getCurrentTripDetector().updateDetectionForManuallyEndedTrip();
        this.postCurrentTripEndNotification();
    }

    /**
     * The title goes to settings, and currentTripFromRecorder reads it when the trip is built or
     * saved.
     */
    public synchronized void setCurrentTripTitle(String title) {
        storeCurrentTripTitle(title);
    }

    public synchronized List<Trip> endedTrips() {
        if (getEndedTrips() == null) {
            return new ArrayList<>();
        }
        // Copies the list so callers can iterate while trips are added or removed. A manager that
        // has not loaded yet returns an empty list.
        return Collections.synchronizedList(new ArrayList<>(this.endedTrips));
    }

    public void removeAllTrips() {
        synchronized (this) {
            // A failed delete is logged by throwing and catching an exception. The name is still
            // cleared from memory, so the next loadTrips finds that file again.
            for (String fileName: this.endedTripFileNames) {
                File file = new File(this.endedTripsDirectory, fileName);
                boolean isSuccess = file.delete();
                if (!isSuccess) {
                    try {
                        throw new Exception("File can't be deleted: " + fileName);
                    } catch (Exception e) {
                        LogWriter.logException(e);
                    }
                }
            }
            this.endedTripFileNames.clear();
            this.getEndedTrips().clear();
        }
    }

    /**
     * index must be valid for both lists, or ArrayList.get throws before any file is touched.
     */
    public synchronized void removeEndedTripAtIndex(int index) {
        String fileName = this.endedTripFileNames.get(index);
        File file = new File(this.endedTripsDirectory, fileName);
        boolean isSuccess = file.delete();
        if (!isSuccess) {
            try {
                throw new Exception("File can't be deleted: " + fileName);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
        // Both lists drop the same index so they stay aligned.
        endedTripFileNames.remove(index);
        this.getEndedTrips().remove(index);
    }

    public synchronized void setTitleForEndedTripAtIndex(String title, int index) {
        Trip trip = this.getEndedTrips().get(index);
        trip.setTitle(title);
        String fileName = this.endedTripFileNames.get(index);
        // Rewrites the trip's existing file, so the new title survives the next loadTrips.
        trip.save(new File(this.endedTripsDirectory, fileName));
    }

    /**
     * Sum of the trip durations, in milliseconds.
     */
    public long overallEndedTripsTime() {
        long time = 0;
        for (Trip trip: this.getEndedTrips()) {
            time += trip.getDuration();
        }
        return time;
    }

    public double overallEndedTripsDistance() {
        double distance = 0;
        for (Trip trip: this.getEndedTrips()) {
            distance += trip.getLength();
        }
        return distance;
    }

    public int overallDangers() {
        int count = 0;
        for (Trip trip: this.getEndedTrips()) {
            count += trip.getKeypoints().size();
        }
        return count;
    }

    /**
     * Mean of the per-trip average speeds, not total distance over total time. Example: trips
     * averaging 30 and 90 give 60, whatever their lengths.
     */
    public double averageSpeed() {
        if (this.getEndedTrips().size() == 0) {
            return 0;
        }

        double speed = 0;
        for (Trip trip: this.getEndedTrips()) {
            speed += trip.getAverageSpeed();
        }
        speed /= this.getEndedTrips().size();
        return speed;
    }

    public double maxSpeed() {
        if (this.getEndedTrips().size() == 0) {
            return 0;
        }

        double speed = this.getEndedTrips().get(0).getMaximumSpeed();
        for (Trip trip: this.getEndedTrips()) {
            speed = Math.max(speed, trip.getMaximumSpeed());
        }
        return speed;
    }

    /**
     * The strict comparison keeps the earlier trip on ties. Since the list is newest first, ties
     * go to the most recent trip, and an empty list gives null. The next three finders work the
     * same way.
     */
    public Trip longestTimeTrip() {
        if (this.getEndedTrips().size() == 0) {
            return null;
        }

        Trip result = this.getEndedTrips().get(0);
        for (Trip trip: this.getEndedTrips()) {
            if (result.getDuration() < trip.getDuration()) {
                result = trip;
            }
        }
        return result;
    }

    public Trip longestDistanceTrip() {
        if (this.getEndedTrips().size() == 0) {
            return null;
        }

        Trip result = this.getEndedTrips().get(0);
        for (Trip trip: this.getEndedTrips()) {
            if (result.getLength() < trip.getLength()) {
                result = trip;
            }
        }
        return result;
    }

    public Trip shortestTimeTrip() {
        if (this.getEndedTrips().size() == 0) {
            return null;
        }

        Trip result = this.getEndedTrips().get(0);
        for (Trip trip: this.getEndedTrips()) {
            if (result.getDuration() > trip.getDuration()) {
                result = trip;
            }
        }
        return result;
    }

    public Trip shortestDistanceTrip() {
        if (this.getEndedTrips().size() == 0) {
            return null;
        }

        Trip result = this.getEndedTrips().get(0);
        for (Trip trip: this.getEndedTrips()) {
            if (result.getLength() > trip.getLength()) {
                result = trip;
            }
        }
        return result;
    }

//    region Getters / Setters
    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public CurrentTripDetector getCurrentTripDetector() {
        return currentTripDetector;
    }

    public CurrentTripRecorder getCurrentTripRecorder() {
        return currentTripRecorder;
    }

    /**
     * Builds a new Trip snapshot from the recorder on every call; returns null when nothing is
     * recorded.
     */
    public Trip currentTrip() {
        if (this.getCurrentTripRecorder().hasTripData()) {
            return this.currentTripFromRecorder();
        }
        return null;
    }
//    endregion Getters / Setters

//    ==================================================================================================================
//    region Helpers
    private void checkTripPaths() {
        // Context.getDir creates the directory when it is missing and returns the same path on
        // each launch.
        File tripsDir = context.getDir("Trips", context.MODE_PRIVATE);
        this.endedTripsDirectory = tripsDir;

        File currentTripDir = context.getDir("CurrentTrip", context.MODE_PRIVATE);
        this.currentTripDirectory = currentTripDir;
    }

    private void loadEndedTrips() {
        String[] files = this.endedTripsDirectory.list();

        ArrayList<String> fileNames = new ArrayList<>();
        final ArrayList<Trip> trips = new ArrayList<>();
        // Unreadable files are skipped and left on disk. A name is kept only when its trip loads,
        // which keeps the two lists aligned.
        for (String file : files) {
            Trip trip = Trip.load(new File(this.endedTripsDirectory, file));
            if (trip != null) {
                fileNames.add(file);
                trips.add(trip);
            }
        }

        // Sorting indexes rather than trips lets the names and the trips be reordered together.
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < trips.size(); index++) {
            indexes.add(index);
        }

        try {
            Collections.sort(indexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                int result = 0;

                Trip trip1 = trips.get(i1);
                Trip trip2 = trips.get(i2);

                // Latest end date comes first, then latest start date. When either trip lacks a
                // date, that key counts as equal. Example: trips ending at 10:00 and 12:00 put the
                // 12:00 trip first.
                if ((trip1.getEndDate() != null) && (trip2.getEndDate() != null)) {
                    result = trip2.getEndDate().compareTo(trip1.getEndDate());
                }

                if (result != 0) {
                    return result;
                }

                if ((trip1.getStartDate() != null) && (trip2.getStartDate() != null)) {
                    result = trip2.getStartDate().compareTo(trip1.getStartDate());
                }

                return result;
            }
        });
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        // Rebuilding both lists from the sorted indexes keeps names and trips in matching order.
        this.endedTripFileNames.clear();
        this.endedTrips.clear();
        for (Integer index: indexes) {
            this.endedTripFileNames.add(fileNames.get(index));
            this.endedTrips.add(trips.get(index));
        }
    }

    private void startObservingCurrentTripDetection() {
        NotificationCenter.getInstance().addObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    private void stopObservingCurrentTripDetection() {
        NotificationCenter.getInstance().removeObserver("CurrentTripDetectorDidChangeStatus", this);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // This observer is registered for the detector status notification only, so the argument
        // goes unused.
        this.handleCurrentTripDetectorStatusDidChangeNotification();
    }

    private void handleCurrentTripDetectorStatusDidChangeNotification() {
        // Status changes during a demo start no service.
        if (this.getCurrentTripDetector().isDemoStarted()) {
            return;
        }

        AntiRadarSystem.getInstance().startService("com.draberel.antiradar.handleTripChange");
    }

    public void handleCurrentTripDetectorStatusDidChangeNotificationInBackground() {
        if (this.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Started) {
            boolean isTripAutomaticallyStart = AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyStart();
            if (isTripAutomaticallyStart) {
                this.getCurrentTripRecorder().startRecording();
                // A resumed trip keeps its stored title, and only a fresh trip gets a generated
                // one.
                if (!this.getCurrentTripDetector().isTripResumed()) {
                    this.generateTitleForNewTrip();
                }
                this.postCurrentTripStartNotification();
            } else {
                // With automatic start off, the leftover data of a resumed trip is saved as an
                // ended trip and cleared instead of being continued.
                if (this.getCurrentTripDetector().isTripResumed()) {
                    if (this.saveCurrentTrip()) {
                        this.getCurrentTripRecorder().removeTripData();
                    }
                }
            }
        } else if (this.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended) {
            boolean isTripAutomaticallyEnd = AntiRadarSystem.getInstance().getSettings().isTripAutomaticallyEnd();
            // The trip ends only when automatic ending is on and something was recorded. The
            // detector's forced-end flag is passed on to the recorder.
            if (isTripAutomaticallyEnd && this.getCurrentTripRecorder().hasTripData()) {
                this.getCurrentTripRecorder().stopRecordingForced(this.getCurrentTripDetector().isForcedEnd());
                if (this.saveCurrentTrip()) {
                    this.getCurrentTripRecorder().removeTripData();
                }

                LogWriter.log("handleCurrentTripDetectorStatusDidChangeNotification : postCurrentTripEndNotification");
                this.postCurrentTripEndNotification();
            }
        }
    }

    private void generateTitleForNewTrip() {
        final String MY_TRIP = context.getString(R.string.MyTrip);
        // The title is numbered after the ended trips. Example: with 3 ended trips it is the
        // MyTrip string followed by 4.
        int count = this.getEndedTrips().size() + 1;
        String title = String.format(Locale.getDefault(), "%s %d", MY_TRIP, count);
        this.storeCurrentTripTitle(title);
    }

    private void storeCurrentTripTitle(String title) {
        AntiRadarSystem.getInstance().getSettings().setCurrentTripTitle(title);
    }

    private void clearStoredCurrentTripTitle() {
        AntiRadarSystem.getInstance().getSettings().setCurrentTripTitle("");
    }

    private String storedCurrentTripTitle() {
        return AntiRadarSystem.getInstance().getSettings().getCurrentTripTitle();
    }

    private void postCurrentTripStartNotification() {
        NotificationCenter.getInstance().postNotification("TripManagerDidStartCurrentTrip", this);
    }

    /**
     * The stored title has already been read into the trip, so clearing it here is safe. The trip
     * is prepended only when the save succeeds, which keeps the newest-first order. Returns
     * whether it was saved; on failure the caller keeps the recorder's data.
     */
    private boolean saveCurrentTrip() {
        Trip trip = this.currentTripFromRecorder();
        this.clearStoredCurrentTripTitle();

        // Trips starting in the same minute get the same name. FileOutputStream then overwrites
        // the earlier file, while the list gains a second entry with that name.
        String fileName = this.fileNameForNewTripFromDate(trip.getStartDate()) + "." + TRIP_EXTENSION;
        boolean isSuccess = trip.save(new File(this.endedTripsDirectory, fileName));
        LogWriter.log("TripManager saveCurrentTrip: " + isSuccess);
        if (isSuccess) {
            this.endedTripFileNames.add(0, fileName);
            this.getEndedTrips().add(0, trip);
        }
        return isSuccess;
    }

    private Trip currentTripFromRecorder() {
        Trip trip = new Trip();

        trip.setTitle(this.storedCurrentTripTitle());
        trip.setStartDate(this.getCurrentTripRecorder().tripStartDate());
        trip.setEndDate(this.getCurrentTripRecorder().tripEndDate());
        trip.setKeypoints(this.getCurrentTripRecorder().tripKeypoints());
        trip.setCheckpoints(this.getCurrentTripRecorder().tripCheckpoints());
        trip.setMaximumSpeed(this.getCurrentTripRecorder().tripMaximumSpeed());

        return trip;
    }

    private String fileNameForNewTripFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        try {
            // A null start date falls back to the current time.
            if (date == null) {
                calendar.setTime(new Date());
            } else {
                calendar.setTime(date);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
            calendar.setTime(new Date());
        }

        Account account = Account.getInstance();
        // The account UUID starts every file name.
        String deviceId = account.getUuid();

        // Calendar.MONTH counts from zero, so a trip starting on day 5 of the third month at 14:07
        // gives <uuid>_5_2_<year>__14_7.
        return String.format(Locale.getDefault(), "%s_%d_%d_%d__%d_%d",
                deviceId,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        );
    }

    private void postCurrentTripEndNotification() {
        NotificationCenter.getInstance().postNotification("TripManagerDidEndCurrentTrip", this);
    }

    private void loadCurrentTrip() {
        // Reads any unfinished trip the recorder kept in currentTripDirectory.
        this.getCurrentTripRecorder().loadTripDataAtPath(this.currentTripDirectory);
        if (this.getCurrentTripRecorder().hasTripData()) {
            // This assumes stored trip data holds at least one checkpoint, because the last one
            // seeds the detector.
            final int lastIdx = this.getCurrentTripRecorder().tripCheckpoints().size() - 1;
            Coord lastCoord = this.getCurrentTripRecorder().tripCheckpoints().get(lastIdx);
            // The detector resumes from the last checkpoint and end time. If it decides at once
            // that the trip is over, the trip is saved as ended.
            this.getCurrentTripDetector().startDetectingForBrokenTripWithLastCheckpoint(
                    lastCoord,
                    this.getCurrentTripRecorder().tripEndDate()
            );

            if (this.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Ended) {
                if (this.saveCurrentTrip()) {
                    this.getCurrentTripRecorder().removeTripData();
                }
            }
        } else {
            // No leftover data, so detection starts for a fresh trip.
            this.getCurrentTripDetector().startDetectingForNewTrip();
        }
    }
//    endregion Helpers

}
