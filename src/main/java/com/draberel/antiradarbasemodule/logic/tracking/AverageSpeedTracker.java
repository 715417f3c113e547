/*
 * Measures the driver's average speed along a speed-camera section. A DangerTracker subscription
 * starts a section when a SpeedCamera is driven through and ends it when a SpeedCameraEnd is
 * driven through. While a section is active, the tracker also listens through NotificationCenter
 * to "gps_data_did_change", which updates a running mean of location speed or ends the section
 * once the driver is too far away, and to "TurningDetectorDidDetectTurning", which ends it.
 * Starting posts "AverageSpeedTrackerDidStartTracking" and stopping posts
 * "AverageSpeedTrackerDidStopTracking", each with a HashMap payload keyed by the public constants.
 * A non-null speedCamera is the only marker of an active section, and nothing is received until
 * startObserving is called.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplist;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AverageSpeedTracker implements Observer {

    // MARK: - private members

    private Danger speedCamera;
    /**
     * stopReason and speedSectionEnd hold the values of the last finished section and are only
     * overwritten by the next stop, so they keep their old values while a new section is running.
     */
    private StopReason stopReason;
    private Danger speedSectionEnd;

    /**
     * A running mean over measurementCount GPS samples; both fields are reset to zero when
     * tracking stops.
     */
    private double averageSpeed;
    private int measurementCount;

    private DangerTracker dangerTracker;
    private VoteStoplist voteStoplist;
    private TurningDetector turningDetector;
    /**
     * The limit is compared with Coord.distanceTo from the starting camera, so it is in whatever
     * unit that method returns.
     */
    private double distanceToStopTracking;

    private DangerTrackerSubscription dangerTrackerSubscription;


    // MARK: - public members

    public AverageSpeedTracker(DangerTracker dangerTracker, VoteStoplist voteStoplist) {
        this.dangerTracker = dangerTracker;
        this.voteStoplist = voteStoplist;
        turningDetector = new TurningDetector();
        distanceToStopTracking = 100000;
    }

    public DangerTracker getDangerTracker() {
        return dangerTracker;
    }

    /*
        Расстояние от камеры, начинающей участок, при превышении которого слежение прекращается.
     */
    public double getDistanceToStopTracking() {
        return distanceToStopTracking;
    }

    public void setDistanceToStopTracking(double distanceToStopTracking) {
        this.distanceToStopTracking = distanceToStopTracking;
    }

    public enum StopReason
    {
        DrivenToEnd,
        Turned,
        DrivenStopDistance,
        NextSection,
        Manual
    }

    public Danger getSpeedCamera() {
        return speedCamera;
    }

    public Danger getSpeedSectionEnd() {
        return speedSectionEnd;
    }

    public boolean isTracking()
    {
        return speedCamera != null;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    /**
     * Call this only while tracking, because speedCamera is null at any other time.
     */
    public boolean isExceedingSpeed() {
        return averageSpeed > speedCamera.getSpeedLimit();
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    public TurningDetector getTurningDetector() {
        return turningDetector;
    }

    public void startObserving() {
        startObservingForSpeedCamera();
    }

    /**
     * Tracking is stopped first so that subscribers get a Manual stop notification, and only then
     * is the DangerTracker subscription dropped.
     */
    public void stopObserving() {
        manuallyStopTracking();
        stopObservingForSpeedCamera();
    }

    // Позволяет в любой момент прекратить трекинг, даже если не будет других событий.
    public void manuallyStopTracking()
    {
        stopTrackingWithReason(StopReason.Manual, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
        switch (notification) {
            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                break;
            case "TurningDetectorDidDetectTurning":
                handleTurningDetectorDidDetectTurningNotification();
                break;
        }
    }

    // Обновляем среднюю скорость по новой точке либо прекращаем трекинг, если отъехали от камеры слишком далеко.
    private void handleGPSDataUpdatedNotification()
    {
        // Ignores a location update that arrives when no section is active.
        if( !isTracking() ) return;
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // The distance is measured from the camera that starts the section, not from the previous
        // fix, so the section ends once the driver is farther than the limit in a straight line.
        double distance = speedCamera.getCoord().distanceTo( location.getCoordinate() );
        if( distance > distanceToStopTracking )
        {
            stopTrackingWithReason( StopReason.DrivenStopDistance, null );
        }
        else
        {
            // This is an incremental mean. For example, a mean of 50 over 2 samples plus a new
            // speed of 80 gives (50*2+80)/3 = 60, and the count becomes 3.
            averageSpeed = ( averageSpeed * measurementCount + location.getSpeed() ) / ( measurementCount + 1 );
            measurementCount++;
        }
    }

    // Здесь мы обрабатываем выключение трекинга, когда фиксируем, что пользователь совершает поворот.
    private void handleTurningDetectorDidDetectTurningNotification()
    {
        stopTrackingWithReason(StopReason.Turned, null);
    }

    // Подписываемся на DangerTracker: проезд SpeedCamera начинает трекинг, проезд SpeedCameraEnd завершает его.
    private void startObservingForSpeedCamera()
    {
        // During an app restart no subscription is made, so dangerTrackerSubscription stays null
        // and stopObservingForSpeedCamera has nothing to remove.
        if( AntiRadarSystem.getInstance().getAppState().isRestarting() ) return;
        LogWriter.log( "AverageSpeedTracker startObservingForSpeedCamera" );
        dangerTrackerSubscription = dangerTracker.subscribe( new DangerTrackerSubscription.DangerTrackerHandler() {
            @Override
            public void onDangerTrackerHandler( DangerTrackerChange dangerChange ) {
                // Only changes to DrivenThrough matter; every other status change is ignored.
                if( dangerChange.getNewStatus() != DangerTrackerItem.Status.DrivenThrough )
                {
                    return;
                }

                if( dangerChange.getDanger().getType() == DangerType.SpeedCamera )
                {
                    // The flag is set before the stoplist check in startTrackingForSpeedCamera, so
                    // it becomes true even if tracking does not start. Only a DrivenToEnd stop
                    // sets it back to false.
                    AntiRadarSystem.getInstance().getAppState().setDrivenThrough(true);
                    startTrackingForSpeedCamera( dangerChange.getDanger() );
                }
                else if( dangerChange.getDanger().getType() == DangerType.SpeedCameraEnd )
                {
                    // The end danger is passed along so that the stop payload can carry it under
                    // SPEED_SECTION_END_KEY.
                    stopTrackingWithReason( StopReason.DrivenToEnd, dangerChange.getDanger() );
                }
            }
        } );
    }

    private void stopObservingForSpeedCamera()
    {
        LogWriter.log( "AverageSpeedTracker stopObservingForSpeedCamera" );
        if( dangerTrackerSubscription != null )
        {
            dangerTracker.removeSubscription( dangerTrackerSubscription );
            dangerTrackerSubscription = null;
        }
    }

    // Подписываемся на обновления геолокации и на события TurningDetector.
    private void startObservingForTracking()
    {
        NotificationCenter.getInstance().addObserver( "gps_data_did_change", this );
        NotificationCenter.getInstance().addObserver( "TurningDetectorDidDetectTurning", this );
    }

    // Тут мы просто отключаем учет состояния геолокации и Turning Detector.
    private void stopObservingForTracking()
    {
        NotificationCenter.getInstance().removeObserver( "gps_data_did_change", this );
        NotificationCenter.getInstance().removeObserver( "TurningDetectorDidDetectTurning", this );
    }

    // Начинаем трекинг новой камеры, предварительно завершив текущий участок, и оповещаем подписчиков.
    private synchronized void startTrackingForSpeedCamera(Danger speedCamera)
    {
        boolean shouldStart = shouldStartTrackingForSpeedCamera( speedCamera );
        LogWriter.log( "AverageSpeedTracker startTrackingForSpeedCamera: camera=" + speedCamera.getObjectIdentifier()
                +", shouldTracking=" + shouldStart );
        if( !shouldStart ) return;

        // An active section is closed with NextSection before speedCamera is replaced, so its
        // subscribers still get its stop notification; when idle this does nothing.
        stopTrackingWithReason( StopReason.NextSection, null );

        this.speedCamera = speedCamera;
        startObservingForTracking();
        turningDetector.startDetecting();

        HashMap<String, Object> payload = new HashMap<>();
        // The start payload contains only the camera.
        payload.put( SPEED_CAMERA_KEY, speedCamera );

        NotificationCenter.getInstance().postNotification( "AverageSpeedTrackerDidStartTracking", payload );
    }

    // Завершаем трекинг, если он идет: сбрасываем состояние и оповещаем подписчиков с причиной остановки.
    private synchronized void stopTrackingWithReason(StopReason stopReason, Danger speedSectionEnd)
    {
        // This guard makes stopping idempotent. A manual stop, a turn, the distance limit or an
        // end camera does nothing when no section is active, and no notification is posted.
        if( !isTracking() ) return;

        if (stopReason == StopReason.DrivenToEnd) {
            LogWriter.log("AverageSpeedTracker stopTrackingWithReason: DrivenToEnd. Reloading allowed.");
            AntiRadarSystem.getInstance().getAppState().setDrivenThrough(false);
        }

        LogWriter.log( "AverageSpeedTracker stopTrackingWithReason: "
                +(speedSectionEnd == null ? "null" : speedSectionEnd.getObjectIdentifier()));

        // Listeners are detached before the state is cleared, so a late GPS update finds
        // isTracking false.
        getTurningDetector().stopDetecting();
        stopObservingForTracking();

        // The camera and the mean are read before the reset so that the payload reports the
        // finished section rather than the zeroed state.
        Danger speedCamera = getSpeedCamera();
        double averageSpeed = getAverageSpeed();

        measurementCount = 0;
        this.speedCamera = null;
        this.averageSpeed = 0d;
        this.stopReason = stopReason;
        this.speedSectionEnd = speedSectionEnd;

        HashMap<String, Object> payload = new HashMap<>();
        payload.put( SPEED_CAMERA_KEY, speedCamera );
        payload.put( STOP_REASON_KEY, this.stopReason );
        payload.put( AVERAGE_SPEED_KEY, averageSpeed );
        // Only a DrivenToEnd stop supplies an end danger, so for every other reason the key is
        // absent from the payload.
        if( speedSectionEnd != null )
        {
            payload.put( SPEED_SECTION_END_KEY, speedSectionEnd );
        }

        NotificationCenter.getInstance().postNotification( "AverageSpeedTrackerDidStopTracking", payload );
    }

    // Вот так мы задаем условия, когда стоит включить трекинг.
    private boolean shouldStartTrackingForSpeedCamera(Danger speedCamera)
    {
        // A camera without a valid identifier is always tracked. Any other camera is tracked only
        // if the vote stoplist has no entry for its identifier.
        return ( !speedCamera.isValidObjectIdentifier() )
                ||
                !voteStoplist.hasEntryForDangerWithIdentifier( speedCamera.getObjectIdentifier() );
    }

    /**
     * Keys for the start and stop payloads. A stop payload always has the camera, the reason and
     * the average speed, and has the section end only when one was given.
     */
    public static final String SPEED_CAMERA_KEY = "SpeedCamera";
    public static final String STOP_REASON_KEY = "StopReason";
    public static final String SPEED_SECTION_END_KEY = "SpeedSectionEnd";
    public static final String AVERAGE_SPEED_KEY = "AverageSpeed";
}
