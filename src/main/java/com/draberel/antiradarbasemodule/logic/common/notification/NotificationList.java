/*
 * Holds string constants for notification names. When passed to NotificationCenter or
 * NewNotificationCenter, these values serve as map keys compared by exact, case-sensitive string
 * equality, so only the value matters and not the identifier. Values must stay distinct, because
 * two constants sharing one value would reach each other's observers.
 */
package com.draberel.antiradarbasemodule.logic.common.notification;

public class NotificationList {

    /**
     * The identifier lacks the NOTIFICATION suffix; the value is the camel-case form of its words.
     */
    public static  final String NO_GPS_SIGNAL = "NoGPSSignal";
    public static final String CALL_WATCHER_STATUS_DID_CHANGE_NOTIFICATION = "CallWatcherStatusDidChange";
    public static final String AUDIO_SESSION_MANAGER_INTERRUPTION_NOTIFICATION = "AudioSessionManagerInterruption";

    /**
     * These three values use lower snake case, unlike the camel-case values around them; a
     * listener registered with a camel-case spelling of the same words would never receive them.
     */
    public static final String APP_VISIBLE_DID_CHANGE_NOTIFICATION = "app_visible_did_change";
    public static final String APP_STATE_DID_CHANGE_NOTIFICATION = "app_state_did_change";
    public static final String APP_WILL_TERMINATE_NOTIFICATION = "app_will_terminate";
    /**
     * The value has no suffix and matches its identifier's words in camel case.
     */
    public static final String REQUEST_CHECK_SETTINGS  = "RequestCheckSettings";


    // NETWORK
    public static final String NETWORK_STATE_DID_CHANGE_NOTIFICATION = "NetworkStateDidChange";

    /// LOCATION
    public static final String GPS_SETTINGS_DID_CHANGE_NOTIFICATION = "gps_settings_did_change";
    /**
     * The location values from here to gps_did_stop are snake case, like the three app_ values
     * above.
     */
    public static final String GPS_SATELLITE_SIGNAL_DID_CHANGE_NOTIFICATION = "gps_satellite_signal_did_change";
    public static final String GPS_DATA_DID_CHANGE_NOTIFICATION = "gps_data_did_change";
    public static final String GPS_DID_STOP_NOTIFICATION = "gps_did_stop";
    /**
     * One of the few values that spells out Notification at its end, so the full string, including
     * that word, is needed to match.
     */
    public static final String NETWORK_PROVIDER_LOCATION_DID_CHANGE_NOTIFICATION = "NetworkProviderLocationDidChangeNotification";

    public static final String CURRENT_DISTANCE_DID_CHANGE_NOTIFICATION = "current_distance_did_change";
    /**
     * Snake case, like the line above it, unlike most of the file.
     */
    public static final String SETTINGS_DID_CHANGE_NOTIFICATION = "settings_did_change";

    // TRACKER
    public static final String VOTE_STOP_LIST_DID_CHANGE_NOTIFICATION = "VoteStoplistDidChange";
    /**
     * The three tracker queue values differ only in their middle word, so a typo there would reach
     * a different set of observers.
     */
    public static final String TRACKER_QUEUE_VISIBLE_DANGERS_DID_CHANGE_NOTIFICATION = "TrackerQueueVisibleDangersDidChange";
    public static final String TRACKER_QUEUE_NEAREST_DANGER_DID_CHANGE_NOTIFICATION = "TrackerQueueNearestDangerDidChange";
    public static final String TRACKER_QUEUE_NEXT_DANGER_DID_CHANGE_NOTIFICATION = "TrackerQueueNextDangerDidChange";
    /**
     * Six values in Begin/End pairs; each pair differs only in its Begin or End word, so a
     * listener needing both edges must register under both names.
     */
    public static final String SPEED_TRACKER_BEGIN_EXCEEDING_DANGER_SPEED_LIMIT_NOTIFICATION = "SpeedTrackerBeginExceedingDangerSpeedLimit";
    public static final String SPEED_TRACKER_END_EXCEEDING_DANGER_SPEED_LIMIT_NOTIFICATION = "SpeedTrackerEndExceedingDangerSpeedLimit";
    public static final String SPEED_TRACKER_BEGIN_EXCEEDING_USER_SPEED_LIMIT_NOTIFICATION = "SpeedTrackerBeginExceedingUserSpeedLimit";
    public static final String SPEED_TRACKER_END_EXCEEDING_USER_SPEED_LIMIT_NOTIFICATION = "SpeedTrackerEndExceedingUserSpeedLimit";
    public static final String SPEED_TRACKER_BEGIN_EXCEEDING_AVERAGE_SPEED_CAMERA_LIMIT_NOTIFICATION = "SpeedTrackerBeginExceedingAverageSpeedCameraLimit";
    public static final String SPEED_TRACKER_END_EXCEEDING_AVERAGE_SPEED_CAMERA_LIMIT_NOTIFICATION = "SpeedTrackerEndExceedingAverageSpeedCameraLimit";

    public static final String LIMITATION_MANAGER_DID_CHECK_NOTIFICATION = "LimitationManagerDidCheck";
    public static final String PURCHASE_SCHEME_MANAGER_STATUS_DID_CHANGE_NOTIFICATION = "PurchaseSchemeManagerStatusDidChange";

    public static final String COLOR_MODE_SWITCHER_COLOR_MODE_DID_CHANGE_NOTIFICATION = "ColorModeSwitcherColorModeDidChange";

    // Audio Notifier
    public static final String AUDIO_NOTIFIER_WILL_START_SPEAKING_NEXT_DANGER_NOTIFICATION = "AudioNotifierWillStartSpeakingNextDanger";
    /**
     * The speaking values come in WillStart/DidFinish pairs for NextDanger and NearestDanger, with
     * the interruption pair between them.
     */
    public static final String AUDIO_NOTIFIER_DID_FINISH_SPEAKING_NEXT_DANGER_NOTIFICATION = "AudioNotifierDidFinishSpeakingNextDanger";
    public static final String AUDIO_NOTIFIER_DID_BEGIN_INTERRUPTION_NOTIFICATION = "AudioNotifierDidBeginInterruption";
    public static final String AUDIO_NOTIFIER_DID_END_INTERRUPTION_NOTIFICATION = "AudioNotifierDidEndInterruption";
    public static final String AUDIO_NOTIFIER_WILL_START_SPEAKING_NEAREST_DANGER_NOTIFICATION = "AudioNotifierWillStartSpeakingNearestDanger";
    public static final String AUDIO_NOTIFIER_DID_FINISH_SPEAKING_NEAREST_DANGER_NOTIFICATION = "AudioNotifierDidFinishSpeakingNearestDanger";

    /**
     * These four values start with a lowercase letter, unlike the AudioNotifier values above, and
     * keys are case sensitive.
     */
    public static final String SPEED_NOTIFIER_WILL_BEGIN_TICK_NOTIFICATION = "speedNotifierWillBeginTick";
    public static final String SPEED_NOTIFIER_DID_END_TICK_NOTIFICATION = "speedNotifierDidEndTick";
    public static final String SPEED_NOTIFIER_DID_STOP_TIMER_NOTIFICATION = "speedNotifierDidStopTimer";
    public static final String SPEED_NOTIFIER_WILL_START_TIMER_NOTIFICATION = "speedNotifierWillStartTimer";

    // Parse
    public static final String PARSE_AUTHORIZER_DID_CHANGE_LOGIN_STATUS_NOTIFICATION = "ParseAuthorizerDidChangeLoginStatus";
    /**
     * These are separate from the status-change name above; registering for one does not deliver
     * the others.
     */
    public static final String PARSE_AUTHORIZER_DID_LOGIN_USER_NOTIFICATION = "ParseAuthorizerDidLoginUser";
    public static final String PARSE_AUTHORIZER_DID_LOGOUT_USER_NOTIFICATION = "ParseAuthorizerDidLogoutUser";

    /**
     * The value ends with Notification and keeps the DidUpdated wording of its identifier; both
     * must match exactly.
     */
    public static final String USER_DANGERS_DID_UPDATED_NOTIFICATION = "UserDangersDidUpdatedNotification";

    // Trial mode
    public static final String TRIAL_MODE_DID_CHECK_FROM_SERVER = "TrialModeDidCheckFromServer";

    // FindMyCar
    public static final String FIND_MY_CAR_INFO_RECEIVED_NOTIFICATION = "FindMyCarInfoReceived";

    public static final String NEW_MESSAGE_ARRIVED = "NewMessageArrived";

    public static final String DANGER_PASS_DETECTOR_DID_PASS_NOTIFICATION = "DangerPassDetectorDidPass";

    public static final String DANGERS_DID_LOAD_NOTIFICATION = "DangersDidLoad";

    /**
     * Both TEST_ values lack the NOTIFICATION suffix in identifier and value; the registries treat
     * them like any other name.
     */
    public static final String TEST_NOTIFICATION_OVERLAY = "TestNotificationOverlay";
    public static final String TEST_FLOWING_BUTTON = "TestFlowingButton";

    /**
     * The value is MyDangerDidSelect, which does not mirror this identifier; code matching by raw
     * string must use the value, not the constant's wording.
     */
    public static final String DANGER_DID_SELECT_FROM_LIST_NOTIFICATION = "MyDangerDidSelect";

    public static final String DANGER_DID_SAVE_ON_SERVER_NOTIFICATION = "DangerDidSaveOnServer";
    public static final String DANGER_DID_REMOVE_FROM_SERVER_NOTIFICATION = "DangerDidRemoveFromServer";

    public static final String TURNING_DETECTOR_DID_DETECT_TURNING_NOTIFICATION = "TurningDetectorDidDetectTurning";

    public static final String AUTO_GPS_OFF_NOTIFICATION = "AutoGpsOff";

    public static final String CURRENT_TRIP_DETECTOR_DID_CHANGE_STATUS_NOTIFICATION = "CurrentTripDetectorDidChangeStatus";

    // Current trip recorder
    public static final String CURRENT_TRIP_RECORDER_DID_CHANGE_TRIP_DATA_NOTIFICATION = "CurrentTripRecorderDidChangeTripData";

    // Trip Manager
    public static final String TRIP_MANAGER_DID_END_CURRENT_TRIP_NOTIFICATION = "TripManagerDidEndCurrentTrip";
    /**
     * Start and end of a current trip are separate names; the end one is declared first, and line
     * order has no effect.
     */
    public static final String TRIP_MANAGER_DID_START_CURRENT_TRIP_NOTIFICATION = "TripManagerDidStartCurrentTrip";

    public static final String AVERAGE_SPEED_TRACKER_DID_STOP_TRACKING_NOTIFICATION ="AverageSpeedTrackerDidStopTracking";
    public static final String AVERAGE_SPEED_TRACKER_DID_START_TRACKING_NOTIFICATION ="AverageSpeedTrackerDidStartTracking";

    /**
     * The value drops the trailing Approach that the identifier repeats.
     */
    public static final String AVERAGE_SPEED_APPROACH_CALCULATOR_DID_CHANGE_APPROACH_NOTIFICATION ="AverageSpeedApproachCalculatorDidChange";

    public static final String FINISH_OVERLAY_TEST = "FinishOverlayTest";

    public static final String TRACK_STATISTIC_UPDATED_NOTIFICATION = "TrackStatisticUpdated";

    /**
     * This is the last name in the list; a new constant needs a value not used by any other here.
     */
    public static final String MULTIPLE_NOTIFICATION_TRACKER_DID_PASS_MARK_NOTIFICATION ="MultipleNotificationTrackerDidPassMark";
}
