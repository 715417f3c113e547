/*
 * Records the current trip to a directory as a serialized header (start and end dates, maximum
 * speed, keypoints) and an append-only binary file of checkpoint coordinates. loadTripDataAtPath
 * must run first, because it sets both file paths and loads or creates the header and checkpoint
 * list that every other method uses. startRecording opens the checkpoint stream, stamps the start
 * date, writes a first checkpoint and subscribes to GPS updates, danger tracker changes and
 * average-speed section stops; stopRecordingForced removes those subscriptions, saves the header
 * and closes the stream. While recording, GPS updates add spaced checkpoints and raise the maximum
 * speed, and danger changes add keypoints and drive the speed checker, whose results are written
 * back onto the matching keypoint. Every change saves the header and posts
 * CurrentTripRecorderDidChangeTripData.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerChange;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerItem;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerSubscription;
import com.draberel.antiradarbasemodule.logic.trips.filters.MultipleTripCoordinateFilter;
import com.draberel.antiradarbasemodule.logic.trips.filters.TripCoordinateFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own speed checker's delegate and as the Observer that NotificationCenter calls; the
 * lifecycle methods and the GPS, danger and section handlers are synchronized on this instance so
 * their updates to header, list and stream do not interleave.
 */
public class CurrentTripRecorder implements TripSpeedChecker.Delegate, Observer {
    /**
     * Saved whole through Java serialization to tripHeaderFile; it stays null until
     * loadTripDataAtPath or removeTripData runs, which is why the accessors check for null.
     */
    private TripHeader      tripHeader;
    /**
     * In-memory mirror of the checkpoints file; appendTripCheckpoint adds to both, so the list
     * order matches the file's 16-byte records.
     */
    private ArrayList<Coord>     tripCheckpoints;
    private TripSpeedChecker         speedChecker;
    private TripCoordinateFilter coordinateFilter;
    /**
     * Minimum distance, as returned by Coord.distanceTo, between a new checkpoint and the previous
     * one in handleLocationUpdate.
     */
    private double                  checkpointStep;
    private File                    tripDirectory;
    private File                    tripHeaderFile;
    private File                    tripCheckpointsFile;
    /**
     * Open only from startRecording until stopRecordingForced or removeTripData; while it is null,
     * appendTripCheckpoint neither stores nor writes coordinates.
     */
    private DataOutputStream        tripCheckpointsOutputStream;
    /**
     * Non-null while recording and kept so stopRecordingForced can remove exactly this
     * subscription.
     */
    private DangerTrackerSubscription dangerTrackerSubscription;

    private DangerTracker dangerTracker;
    private AverageSpeedTracker averageSpeedTracker;

    public CurrentTripRecorder(DangerTracker dangerTracker, AverageSpeedTracker averageSpeedTracker) {
        this.dangerTracker = dangerTracker;
        this.averageSpeedTracker = averageSpeedTracker;
        this.speedChecker = new TripSpeedChecker();
        // The default filter and the 50.0 step can be replaced through the setters before
        // recording starts.
        this.coordinateFilter = MultipleTripCoordinateFilter.defaultFilter();
        this.checkpointStep = 50.0;
    }

    /**
     * Must be called before startRecording, since it fixes both file paths inside tripDirectory
     * and replaces the in-memory state with what the files hold, or with an empty header and list
     * when they are missing or unreadable.
     */
    public void loadTripDataAtPath(File tripDirectory) {
        this.tripDirectory = tripDirectory;
        this.tripHeaderFile = new File(tripDirectory, "tripheader");
        this.tripCheckpointsFile = new File(tripDirectory, "checkpoints");

        loadTripHeader();
        loadTripCheckpoints();
    }

    /**
     * Deletes both files and resets to an empty header and list. The stream is closed before its
     * file is deleted, so checkpoints are not appended again until startRecording opens a new
     * stream.
     */
    public synchronized void removeTripData() {
        if (this.tripHeaderFile != null) {
            this.tripHeaderFile.delete();
        }
        this.tripHeader = new TripHeader();

        if (this.tripCheckpointsFile != null) {
            closeTripCheckpointsOutputStream();
            this.tripCheckpointsFile.delete();
        }
        this.tripCheckpoints = new ArrayList<>();
    }

    public synchronized void startRecording() {
        LogWriter.log("CurrentTripRecorder startRecording");

        // An already open stream is reused, so calling startRecording twice does not open the file
        // twice; append mode keeps checkpoints from an earlier session of the same trip.
        if (this.tripCheckpointsOutputStream == null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(this.tripCheckpointsFile, true);
                this.tripCheckpointsOutputStream = new DataOutputStream(fileOutputStream);
            } catch (Exception e) {
                LogWriter.logException(e);
                // When the file cannot be opened, nothing is subscribed and recording does not
                // start.
                return;
            }
        }

        // The delegate is registered before the danger subscription exists, so every measurement
        // that subscription triggers reaches this recorder.
        this.getSpeedChecker().prepareWithDelegate(this);
        this.getCoordinateFilter().clearState();

        // A resumed trip keeps its original start date; only a header without one gets the current
        // time.
        if (this.tripHeader.getStartDate() == null) {
            this.tripHeader.setStartDate(new Date());
        }
        this.saveTripHeader();

        // The first checkpoint skips the distance step and the filter's verdict: the reading is
        // still passed to the filter, but its result is ignored here.
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location != null) {
            TripCoordinateReading coordinateReading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());
            this.coordinateFilter.checkCoordinateWithReading(coordinateReading);
            this.appendTripCheckpoint(location.getCoordinate());
        }

        // Observers are notified before any subscription starts, so they already see the saved
        // header and the first checkpoint.
        this.notifyDidChangeTripData();

        this.startObservingLocation();
        this.subscribeToDangerTracker();
        this.startObservingAverageSpeedSections();
    }

    /**
     * With forced set to true the end date is not extended, so the trip ends at its last recorded
     * event instead of at the stop time. Subscriptions are removed first, so later notifications
     * no longer reach the handlers before the stream closes.
     */
    public synchronized void stopRecordingForced(boolean forced) {
        LogWriter.log("CurrentTripRecorder stopRecordingForced: " + forced);

        this.getSpeedChecker().stopCheckingSpeedForAllDangers();

        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("AverageSpeedTrackerDidStopTracking", this);

        if (this.dangerTrackerSubscription != null) {
            this.getDangerTracker().removeSubscription(this.dangerTrackerSubscription);
            this.dangerTrackerSubscription = null;
        }

        if (!forced) {
            this.extendTripEndDate();
        }

        this.saveTripHeader();
        this.closeTripCheckpointsOutputStream();
    }

    // Trip data access

    public boolean hasTripData() {
        // True once at least one checkpoint has been loaded or recorded; keypoints alone do not
        // count.
        return (this.tripCheckpoints != null) && (this.tripCheckpoints.size() > 0);
    }

    public synchronized Date tripStartDate() {
        if (this.tripHeader == null) {
            return null;
        }
        return this.tripHeader.getStartDate();
    }

    public synchronized Date tripEndDate() {
        if (this.tripHeader == null) {
            return null;
        }
        return this.tripHeader.getEndDate();
    }

    /**
     * Returns a copy, never null, so callers can iterate while recording keeps adding checkpoints.
     */
    public synchronized List<Coord> tripCheckpoints() {
        if (this.tripCheckpoints == null) {
            return new ArrayList<>();
        }
        return Collections.synchronizedList(new ArrayList<>(this.tripCheckpoints));
    }

    /**
     * Like tripCheckpoints, returns a copy of the list, but its elements are the header's own
     * keypoint objects.
     */
    public synchronized List<TripKeypoint> tripKeypoints( ) {
        if (this.tripHeader == null || this.tripHeader.getKeypoints() == null) {
            return new ArrayList<>();
        }
        return Collections.synchronizedList(new ArrayList<>(this.tripHeader.getKeypoints()));
    }

    public synchronized double tripMaximumSpeed() {
        if (this.tripHeader == null) {
            return 0.0;
        }
        return this.tripHeader.getMaximumSpeed();
    }

    public DangerTracker getDangerTracker() {
        return this.dangerTracker;
    }

    public AverageSpeedTracker getAverageSpeedTracker() {
        return this.averageSpeedTracker;
    }

    public TripSpeedChecker getSpeedChecker() {
        return this.speedChecker;
    }

    public double getCheckpointStep() {
        return this.checkpointStep;
    }

    public void setCheckpointStep(double checkpointStep) {
        this.checkpointStep = checkpointStep;
    }

    public TripCoordinateFilter getCoordinateFilter() {
        return this.coordinateFilter;
    }

    public void setCoordinateFilter(TripCoordinateFilter coordinateFilter) {
        this.coordinateFilter = coordinateFilter;
    }

    public File getTripDirectory() {
        return this.tripDirectory;
    }

    // TripSpeedChecker.Delegate

    @Override
    public void speedCheckerDidRetrieveMeasureForDangerWithIdentifier(TripSpeedChecker speedChecker, String identifier, TripSpeedMeasureResult result) {
        // Keypoints are searched newest first, so when the same danger was driven through more
        // than once the measurement lands on the latest keypoint. The reversed list is a copy
        // holding the same objects, so the setters below change the header itself.
        if (this.tripHeader == null) {
            return;
        }

        ArrayList<TripKeypoint> keypoints = new ArrayList<>(this.tripHeader.getKeypoints());
        Collections.reverse(keypoints);

        for (TripKeypoint keypoint : keypoints) {
            if (keypoint.getDangerIdentifier() != null && keypoint.getDangerIdentifier().equals(identifier)) {
                keypoint.setMaximumSpeedBeforeDanger(result.maximumSpeedBeforeDanger());
                keypoint.setMaximumSpeedAfterDanger(result.maximumSpeedAfterDanger());
                keypoint.setDrivenThroughSpeed(result.getDrivenThroughSpeed());

                // Only the first match is updated, saved and announced; an identifier with no
                // keypoint changes nothing.
                this.saveTripHeader();
                this.notifyDidChangeTripData();

                break;
            }
        }
    }

    // Observer

    @Override
    public void update(Observable observable, Object info) {
        // Dispatches on the notification name; names other than the two subscribed ones are
        // ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        switch (notificationName) {
            case "gps_data_did_change":
                this.handleLocationUpdate();
                break;
            case "AverageSpeedTrackerDidStopTracking":
                this.handleAverageSpeedTrackingStop(info);
                break;
        }
    }

    // Private

    private void loadTripHeader() {
        // A missing file, a read failure or an object of another type all leave a fresh empty
        // header, so tripHeader is never null after loading.
        TripHeader tripHeader = null;
        if (this.tripHeaderFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(this.tripHeaderFile);
                 ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                Object object = objectInputStream.readObject();

                if (object != null && object instanceof TripHeader) {
                    tripHeader = (TripHeader) object;
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }

        LogWriter.log("CurrentTripRecorder loadTripHeader: " + (tripHeader != null));

        if (tripHeader != null) {
            this.tripHeader = tripHeader;
        } else {
            this.tripHeader = new TripHeader();
        }
    }

    private void loadTripCheckpoints() {
        this.tripCheckpoints = new ArrayList<>();

        if (this.tripCheckpointsFile.exists()) {
            try {
                try (FileInputStream inputStream = new FileInputStream(this.tripCheckpointsFile);
                     DataInputStream dataInputStream = new DataInputStream(inputStream)) {

                    // Each checkpoint is stored as a latitude/longitude pair of doubles
                    while (dataInputStream.available() >= 16) {
                        // Records are big-endian doubles as written by DataOutputStream in
                        // appendTripCheckpoint, latitude first.
                        double latitude = dataInputStream.readDouble();
                        double longitude = dataInputStream.readDouble();
                        Coord coord = Coord.coord(latitude, longitude);
                        this.tripCheckpoints.add(coord);
                    }
                }

                // Drops a trailing partial pair so later appends stay aligned.
                long validLength = this.tripCheckpoints.size() * 16L;
                // For example, a 40-byte file yields 2 checkpoints (32 bytes) and is cut to 32
                // bytes, dropping the 8 bytes of an unfinished record.
                if (this.tripCheckpointsFile.length() > validLength) {
                    try (RandomAccessFile file = new RandomAccessFile(this.tripCheckpointsFile, "rw")) {
                        file.setLength(validLength);
                    }
                }
            } catch (Exception e) {
                // On failure the checkpoints read so far are kept.
                LogWriter.logException(e);
            }
        }

        LogWriter.log("CurrentTripRecorder loadTripCheckpoints: " + (this.tripCheckpoints.size()));
    }

    /**
     * Overwrites the whole file each time; callers run it after every header change so the file
     * holds the latest state.
     */
    private void saveTripHeader() {
        try (FileOutputStream outputStream = new FileOutputStream(this.tripHeaderFile);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
            objectOutputStream.writeObject(this.tripHeader);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * The coordinate is added to the list before it is written, so a failed write still keeps it
     * in memory, and list and file can then differ in length.
     */
    private void appendTripCheckpoint(Coord coord) {
        if (this.tripCheckpointsOutputStream != null) {
            this.tripCheckpoints.add(coord);
            try {
                this.tripCheckpointsOutputStream.writeDouble(coord.getLatitude());
                this.tripCheckpointsOutputStream.writeDouble(coord.getLongitude());
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    private void notifyDidChangeTripData() {
        NotificationCenter.getInstance().postNotification("CurrentTripRecorderDidChangeTripData", this);
    }

    private void startObservingLocation() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    private void subscribeToDangerTracker() {
        // The anonymous handler only forwards to the synchronized handleDangerTrackerChange; the
        // returned subscription is kept for removal.
        this.dangerTrackerSubscription = this.getDangerTracker().subscribe(new DangerTrackerSubscription.DangerTrackerHandler() {
            @Override
            public void onDangerTrackerHandler(DangerTrackerChange change) {
                CurrentTripRecorder.this.handleDangerTrackerChange(change);
            }
        });
    }

    private synchronized void handleDangerTrackerChange(DangerTrackerChange change) {
        // Changes for dangers without an identifier are dropped, because keypoints and speed
        // measurements are matched by that identifier.
        if (change.getDanger().getObjectIdentifier() == null) {
            return;
        }

        // A keypoint is added when any danger other than a speed-camera end is driven through, and
        // the end date moves forward with it.
        if ((change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough) &&
                (change.getDanger().getType() != DangerType.SpeedCameraEnd)) {

            this.addTripKeypointForDangerWithIdentifier(change.getDanger().getObjectIdentifier());
            this.extendTripEndDate();
            this.saveTripHeader();

            this.notifyDidChangeTripData();
        }

        // Speed measurement runs only for dangers that are neither speed cameras nor their ends:
        // it starts on Dangerous, switches to measuring after the danger on DrivenThrough, and is
        // cancelled on OutOfSight.
        if ((change.getDanger().getType() != DangerType.SpeedCamera) &&
                (change.getDanger().getType() != DangerType.SpeedCameraEnd)) {

            if (change.getNewStatus() == DangerTrackerItem.Status.Dangerous) {
                this.getSpeedChecker().startCheckingSpeedForDanger(change.getDanger());

            } else if (change.getNewStatus() == DangerTrackerItem.Status.DrivenThrough) {
                this.getSpeedChecker().startCheckingSpeedAfterDanger(change.getDanger());

            } else if (change.getNewStatus() == DangerTrackerItem.Status.OutOfSight) {
                this.getSpeedChecker().cancelCheckingSpeedForDanger(change.getDanger());
            }
        }
    }

    /**
     * A new list replaces the header's list instead of adding to it, so lists handed out earlier
     * are left unchanged. The keypoint is returned so callers can set more fields; the header is
     * not saved here.
     */
    private TripKeypoint addTripKeypointForDangerWithIdentifier(String dangerIdentifier) {
        TripKeypoint keypoint = new TripKeypoint();
        keypoint.setDate(new Date());
        keypoint.setDangerIdentifier(dangerIdentifier);

        ArrayList<TripKeypoint> keypoints = new ArrayList<>();
        if (this.tripHeader.getKeypoints() != null) {
            keypoints.addAll(this.tripHeader.getKeypoints());
        }
        keypoints.add(keypoint);
        this.tripHeader.setKeypoints(keypoints);

        return keypoint;
    }

    private void extendTripEndDate() {
        if (this.tripHeader != null) {
            this.tripHeader.setEndDate(new Date());
        }
    }

    private void startObservingAverageSpeedSections(){
        NotificationCenter.getInstance().addObserver("AverageSpeedTrackerDidStopTracking", this);
    }

    /**
     * With no checkpoints yet, the location is stored unconditionally. Otherwise it is stored only
     * if the filter accepts it and it lies more than checkpointStep from the last checkpoint: with
     * a step of 50.0, a point 30 away is dropped and one 60 away is stored. Maximum speed is
     * raised from every reading, even rejected ones, and the header is saved only when something
     * changed.
     */
    private synchronized void handleLocationUpdate() {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        if (location == null) {
            return;
        }

        boolean isModified = false;

        TripCoordinateReading coordinateReading = new TripCoordinateReading(location.getCoordinate(), new Date(), location.getSpeed());
        boolean coordinatePassed = this.getCoordinateFilter().checkCoordinateWithReading(coordinateReading);

        if (this.tripCheckpoints.size() > 0) {
            if (coordinatePassed) {
                Coord lastCheckpoint = this.tripCheckpoints.get(this.tripCheckpoints.size() - 1);
                double distance = location.getCoordinate().distanceTo(lastCheckpoint);
                if (distance > this.getCheckpointStep()) {
                    this.appendTripCheckpoint(location.getCoordinate());
                    this.extendTripEndDate();
                    isModified = true;
                }
            }
        } else {
            this.appendTripCheckpoint(location.getCoordinate());
            this.extendTripEndDate();
            isModified = true;
        }

        if (location.getSpeed() > this.tripHeader.getMaximumSpeed()) {
            this.tripHeader.setMaximumSpeed(location.getSpeed());
            isModified = true;
        }

        if (isModified) {
            this.saveTripHeader();
            this.notifyDidChangeTripData();
        }
    }

    private synchronized void handleAverageSpeedTrackingStop(Object info){
        HashMap<String, Object> notificationInfo = (HashMap<String, Object>) info;

        // Values come from the info map posted with AverageSpeedTrackerDidStopTracking, read by
        // these key names.
        Danger camera = (Danger)notificationInfo.get("SpeedCamera");
        Danger sectionEndDanger = (Danger)notificationInfo.get("SpeedSectionEnd");
        double averageSpeed = (Double)notificationInfo.get("AverageSpeed");
        AverageSpeedTracker.StopReason stopReason = (AverageSpeedTracker.StopReason)notificationInfo.get("StopReason");

        // Only a reading with a section-end danger is recorded, as a keypoint carrying the
        // section's average speed.
        if(sectionEndDanger != null){
            TripKeypoint tr =this.addTripKeypointForDangerWithIdentifier(sectionEndDanger.getObjectIdentifier());
            // The keypoint is already in the header's list, so this value is included in the save
            // below.
            tr.setSectionAverageSpeed(averageSpeed);

            this.extendTripEndDate();
            this.saveTripHeader();

            this.notifyDidChangeTripData();
        }
    }

    private void closeTripCheckpointsOutputStream() {
        if (this.tripCheckpointsOutputStream != null) {
            try {
                // size() is the count of bytes written through this stream, logged before closing;
                // the field is cleared so startRecording opens the file again.
                int count = this.tripCheckpointsOutputStream.size();
                this.tripCheckpointsOutputStream.close();
                this.tripCheckpointsOutputStream = null;

                LogWriter.log("CurrentTripRecorder closeTripCheckpointsOutputStream: " + count);
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }
}
