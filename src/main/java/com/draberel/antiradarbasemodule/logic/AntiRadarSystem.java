/*
 * Holds the app-wide singleton that owns every long-lived part and moves them through stages:
 * preInit builds what receivers and screens read early, init builds the tracking, audio and voting
 * parts once, and activate starts the service, audio, statistics and either a danger-base load or
 * the location manager. It reacts to NotificationCenter names and EventBus results and keeps the
 * app state in step with the location manager. The flags initiated, partsBuilt, active,
 * serviceRunning and trackingStarted make repeated calls harmless. A demo swaps in a
 * track-replaying location manager and restores the real one afterwards.
 */
package com.draberel.antiradarbasemodule.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.draberel.android_tools.NetworkTools;
import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementTransferHelper;
import com.draberel.antiradarbasemodule.logic.audio_service.AudioSessionManager;
import com.draberel.antiradarbasemodule.logic.audio_service.SpeedNotifier;
import com.draberel.antiradarbasemodule.logic.audio_service.sound_notification.DangerSoundNotificationProducer;
import com.draberel.antiradarbasemodule.logic.audio_service.speech.SpeechSynthesisConfiguration;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.AppNotifications;
import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.MessageEvent;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ToastQueued;
import com.draberel.antiradarbasemodule.logic.common.broadcast_receiver.BroadcastService;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.database.DBManager;
import com.draberel.antiradarbasemodule.logic.database.DangersDataSourceDelegate;
import com.draberel.antiradarbasemodule.logic.database.OnUpdateCompletion;
import com.draberel.antiradarbasemodule.logic.database.online_db.RemoteSettings;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationLocationManager;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationTrack;
import com.draberel.antiradarbasemodule.logic.find_my_car.FindMyCarManager;
import com.draberel.antiradarbasemodule.logic.location.GPSLocationManager;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;
import com.draberel.antiradarbasemodule.logic.parse_account.ParseAuthorizer;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.recorder.Recorder;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedApproachCalculator;
import com.draberel.antiradarbasemodule.logic.tracking.AverageSpeedTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTracker;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerQueue;
import com.draberel.antiradarbasemodule.logic.tracking.SpeedTracker;
import com.draberel.antiradarbasemodule.logic.trips.TrackStatistic;
import com.draberel.antiradarbasemodule.logic.trips.TripManager;
import com.draberel.antiradarbasemodule.logic.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplist;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplistDangerTrackerCondition;
import com.draberel.antiradarbasemodule.logic.voting_manager.VotingManager;
import com.draberel.antiradarbasemodule.ui.AudioNotificationLimitationHint;
import com.draberel.antiradarbasemodule.ui.activity.main.DemoMainActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.ui.activity.more.voice_settings.VoiceSettingsPresenter;
import com.draberel.antiradarbasemodule.ui.dialog.fivestars.FiveStarsDialog;
import com.draberel.antiradarbasemodule.ui.views.voting.Voting;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.ui.widget.Widget;
import com.draberel.antiradarbasemodule.ui.widget.widget_notext;
import com.draberel.omnidesk.OmniDesk;
import com.draberel.omnidesk.chat.OmniMessage;
import com.google.android.gms.common.api.ResolvableApiException;
import com.parse.Parse;
import com.parse.ParseException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The one instance that creates, wires, starts and stops the app's parts. preInit runs with the
 * process, init when the first screen needs the parts, activateSystem when the start flow is done.
 */
public class AntiRadarSystem implements Observer, DangersDataSourceDelegate {

    /**
     * Request code for the location-settings resolution. checkRequestLocationSettings matches it
     * against the activity result.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * The auto-GPS-off check runs once a minute, so GPS can stop up to one period later than the
     * configured standstill time.
     */
    private static final long AUTO_GPS_OFF_CHECK_PERIOD = 60 * 1000;
    /**
     * Passed to FiveStarsDialog.showAfter as the number of starts before a rating is asked for.
     */
    private static final int FIVE_STARS_DIALOG_START_COUNT = 5;

    /**
     * Created eagerly with the class. Nothing in it works until preInit supplies a context.
     */
    private static final AntiRadarSystem ourInstance = new AntiRadarSystem();

    public static AntiRadarSystem getInstance() {
        return ourInstance;
    }

    /**
     * Counts the dangers_request pages sent in this process, for the log only.
     */
    public int dangerRequestCounter;

    /**
     * The application context, so the singleton never holds on to a screen.
     */
    private Context context;
    private Settings settings;
    private AppState appState;
    private ToastQueued toastQueued;
    /**
     * Bound to the AntiRadarSystemThread started in preInit, so work posted through
     * getThreadHandler runs off the main thread.
     */
    private Handler threadHandler;
    /**
     * Main-looper handler. Location starts and restarts, the auto-off timer and activateSystem's
     * hop back to the main thread all go through it.
     */
    private Handler mainHandler;
    private Display display;
    private BroadcastService broadcastService;
    private LocationManager locationManager;
    private AudioSessionManager audioSessionManager;

    private DangerInfo dangerInfo;
    private AccountDangerSpeedLimitManager accountDangerSpeedLimitManager;
    private DBManager dbManager;
    private DangerTracker dangerTracker;
    private DangerTrackerQueue dangerTrackerQueue;
    private VoteStoplist voteStoplist;
    private AverageSpeedTracker averageSpeedTracker;
    private AverageSpeedApproachCalculator averageSpeedApproachCalculator;
    private SpeedTracker speedTracker;
    private TripManager tripManager;
    private TrackStatistic trackStatistic;
    private AchievementCenter achievementCenter;
    private VotingManager votingManager;
    private LimitationManager limitationManager;
    private SpeechSynthesisConfiguration speechSynthesisConfiguration;
    private DangerSoundNotificationProducer dangerSoundNotificationProducer;
    private SpeedNotifier speedNotifier;
    private AudioNotificationLimitationHint audioNotificationLimitationHint;
    private Recorder recorder;
    private ColorModeSwitcher colorModeSwitcher;
    private FindMyCarManager findMyCarManager;
    private RemoteSettings remoteSettings;
    private Voting voting;
    private VoiceSettingsPresenter voiceSettingsPresenter;

    /**
     * Set by init and cleared by exit. While it is false, init rebuilds nothing it has already
     * built and deactivate does nothing.
     */
    private boolean initiated;
    /**
     * Survives exit and is reset only by preInit, so buildParts runs at most once per preInit.
     */
    private boolean partsBuilt;
    /**
     * True from activate until deactivate. startLocationManager and updateAppState act only while
     * it is set.
     */
    private boolean active;
    /**
     * Stored for other code through the getter and setter. Nothing in this class reads it.
     */
    private boolean appInitialized;
    /**
     * Only written through setUserDangersLoaded and only read through isUserDangersLoaded.
     */
    private boolean userDangersLoaded;
    /**
     * Limits trip loading to one LOAD_TRIPS request per preInit.
     */
    private boolean tripsLoadRequested;
    /**
     * Guards dangerTracker.startTracking against a second start from the trip and location paths.
     */
    private boolean trackingStarted;
    /**
     * Set on the first startService call and cleared only by stopAllAndFreeBeforeExit. It records
     * what was sent to the service, not the service's own state.
     */
    private boolean serviceRunning;
    /**
     * Set after a busy answer and read by request code through isNotRequestAgainOnThisSession.
     */
    private boolean notRequestAgainOnThisSession;
    /**
     * Set when a reply from the other side arrives and cleared when handleNewMessageArrived shows
     * it.
     */
    private boolean newMessageArrived;
    /**
     * Text of the last such reply, shown when handleNewMessageArrived gets no message of its own.
     */
    private String newMessage;

    /**
     * Filled and emptied by ActivityList, so exit can finish every created screen that is still
     * alive.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * The one pending periodic check, or null while no check is scheduled.
     */
    private Runnable autoGpsOffTimer;
    /**
     * elapsedRealtime of the last moment counted as moving. The timer measures standstill from
     * here.
     */
    private long autoGpsOffMovingTime;

    // While a demo runs, the location manager that walks the track stands in for the GPS one.
    private DemonstrationLocationManager demoLocationManager;
    /**
     * The real manager parked here during a demo and put back by stopDemoMode.
     */
    private LocationManager gpsLocationManager;

    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private AntiRadarSystem() {
    }

    // Lifecycle

    /**
     * Runs once from StarterApplication.onCreate. Settings, app state, the location manager, the
     * audio session and the recorder exist afterwards: receivers, the service notification and
     * every screen's onStart read them, possibly before init.
     */
    public void preInit(Context context) {
        // The application context outlives activities. The cast to Application below depends on
        // it.
        this.context = context.getApplicationContext();
        // A new application (a test's, in the same JVM) starts from scratch.
        initiated = partsBuilt = active = serviceRunning = tripsLoadRequested = trackingStarted = false;
        appInitialized = userDangersLoaded = notRequestAgainOnThisSession = newMessageArrived = false;
        // Drops a timer left from an earlier application. On the first call the timer is null, so
        // the not-yet-created mainHandler is never touched.
        stopAutoGpsOffTimer();
        activities.clear();
        voiceSettingsPresenter = null;

        // Config goes first because the Parse setup below reads its id, key and server from it.
        Config.getInstance().init(this.context);
        Parse.initialize(new Parse.Configuration.Builder(this.context)
                .applicationId(Config.getInstance().getParseAppId())
                .clientKey(Config.getInstance().getParseClientKey())
                .server(Config.getInstance().getParseServerUrl())
                .build());
        AppNotifications.initialize(this.context);

        settings = new Settings(this.context);
        appState = new AppState(this.context);
        toastQueued = new ToastQueued(this.context);
        display = new Display();
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread is started before its looper is read; getLooper blocks until the thread has
        // one.
        HandlerThread handlerThread = new HandlerThread("AntiRadarSystemThread");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());

        // The GPS manager is the default. startDemoMode swaps a demo manager in for it.
        locationManager = new GPSLocationManager(this.context);
        audioSessionManager = new AudioSessionManager(this.context, settings);
        recorder = new Recorder(this.context);

        Account.getInstance().init(this.context);
        ParseAuthorizer.initialize(this.context);

        broadcastService = new BroadcastService(this.context, settings);

        ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityList());
        // Registering the same subscriber twice is an EventBus error, and preInit can run more
        // than once in one JVM.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Builds the parts once; later calls do nothing until exit. After exit the parts stay built
     * (the process and its receivers stay), and init marks the system initiated again.
     */
    public void init() {
        // Repeated calls return at once until exit clears the flag.
        if (initiated) {
            return;
        }
        LogWriter.log("AntiRadarSystem: init");
        // Parts are built at most once between preInits, so their observers and started work are
        // not duplicated after an exit followed by a new init.
        if (!partsBuilt) {
            buildParts();
            partsBuilt = true;
        }
        initiated = true;
    }

    /**
     * Builds the parts in dependency order. dbManager comes first because the trackers read
     * dangers from it, and each later part receives the ones built before it. Loading, observing,
     * colour switching and find-my-car start only after every constructor has run. The
     * NotificationCenter subscriptions that feed update are added last.
     */
    private void buildParts() {
        dangerInfo = new DangerInfo(context);
        accountDangerSpeedLimitManager = AccountDangerSpeedLimitManager.defaultManager(context);
        dbManager = new DBManager(context, settings, dangerInfo, accountDangerSpeedLimitManager);
        // This object receives the danger-load callbacks and reposts them as notifications.
        dbManager.setDelegate(this);

        dangerTracker = new DangerTracker(dbManager);
        dangerTrackerQueue = new DangerTrackerQueue(dangerTracker);
        voteStoplist = new VoteStoplist();
        // The stoplist condition is attached before any tracking can start, so every tracked
        // danger is checked against it.
        dangerTracker.getConfiguration().getConditions().add(new VoteStoplistDangerTrackerCondition(voteStoplist));
        averageSpeedTracker = new AverageSpeedTracker(dangerTracker, voteStoplist);
        averageSpeedApproachCalculator = new AverageSpeedApproachCalculator(averageSpeedTracker);
        speedTracker = new SpeedTracker(dangerTrackerQueue, averageSpeedTracker);
        tripManager = new TripManager(context, dangerTrackerQueue, averageSpeedTracker);
        trackStatistic = new TrackStatistic(tripManager);

        achievementCenter = AchievementCenter.defaultCenter();
        votingManager = new VotingManager(context, achievementCenter, voteStoplist, averageSpeedTracker);
        limitationManager = new LimitationManager(context, achievementCenter);

        speechSynthesisConfiguration = new SpeechSynthesisConfiguration();
        dangerSoundNotificationProducer = new DangerSoundNotificationProducer(dangerTrackerQueue, averageSpeedTracker, speechSynthesisConfiguration, limitationManager);
        speedNotifier = new SpeedNotifier(context, speedTracker, dangerSoundNotificationProducer, limitationManager);
        audioNotificationLimitationHint = new AudioNotificationLimitationHint(context, dangerTrackerQueue, limitationManager);

        colorModeSwitcher = new ColorModeSwitcher();
        findMyCarManager = new FindMyCarManager(context);
        remoteSettings = new RemoteSettings(context);
        voting = new Voting();

        voteStoplist.loadEntriesAsync();
        averageSpeedTracker.startObserving();
        averageSpeedApproachCalculator.startObserving();
        achievementCenter.loadAsync();
        accountDangerSpeedLimitManager.loadAndSynchronizeAsync();
        colorModeSwitcher.startSwitching();
        findMyCarManager.init();

        // Only these names get a case in update. A name without a case does nothing there.
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("gps_settings_did_change", this);
        NotificationCenter.getInstance().addObserver("gps_satellite_signal_did_change", this);
        NotificationCenter.getInstance().addObserver("NoGPSSignal", this);
        NotificationCenter.getInstance().addObserver("settings_did_change", this);
        NotificationCenter.getInstance().addObserver("NetworkStateDidChange", this);
        NotificationCenter.getInstance().addObserver("TripManagerDidStartCurrentTrip", this);
        NotificationCenter.getInstance().addObserver("LimitationManagerDidCheck", this);
    }

    public boolean isInitiated() {
        return initiated;
    }

    public boolean isAppInitialized() {
        return appInitialized;
    }

    public void setAppInitialized(boolean appInitialized) {
        this.appInitialized = appInitialized;
    }

    /**
     * Needs init first, because limitationManager only exists after buildParts.
     */
    public void loadCurrentScheme(OnCompletion completion) {
        limitationManager.loadCurrentScheme(completion);
    }

    /**
     * Brings the service to the foreground and, unless already active, loads the danger base; the
     * location manager starts when the base is there (LoadDbTask). Trips load once per process.
     */
    public void activateSystem() {
        // The start flow may call this from a completion thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters on the main thread, where the flags below are read and written.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    activateSystem();
                }
            });
            return;
        }
        LogWriter.log("AntiRadarSystem: activateSystem");
        // On the first call this starts the foreground service with exactly this action and sends
        // nothing more. Later calls send the action as a plain start.
        startService(AntiradarService.ACTION_INIT_BACKGROUND_MODE);

        if (!tripsLoadRequested) {
            tripsLoadRequested = true;
            // LoadService works in the background. Its result reaches onMessageEvent through
            // EventBus.
            LoadService.enqueueWork(context, new Intent(Config.LOAD_TRIPS));
        }

        // An already active system keeps running without loading the danger base again.
        if (!active) {
            activate(true);
        }
    }

    /**
     * With loadDb the danger base is (re)loaded first, otherwise the location manager starts at
     * once.
     */
    public void activate(boolean loadDb) {
        // activate can also be reached through restartAntiRadarSystem, so it builds the parts
        // itself if needed.
        init();
        LogWriter.log("AntiRadarSystem: activate " + loadDb);
        active = true;

        // If the service is not running yet, this call first starts it in the foreground with the
        // background-mode action, then sends this action.
        startService(AntiradarService.ACTION_START_LOCATION_UPDATES);
        audioSessionManager.prepareAudioSession();
        dangerSoundNotificationProducer.startNotifying();
        trackStatistic.startGathering();

        if (loadDb) {
            // With loadDb, starting the location manager is left to the load's completion.
            LoadService.enqueueWork(context, new Intent(Config.LOAD_DB));
        } else {
            // Posted to the main thread. Whether to start is decided there, when the post runs.
            startLocationManager(null);
        }
    }

    public void deactivate() {
        // Before init the parts are null, so there is nothing to stop.
        if (!initiated) {
            return;
        }
        LogWriter.log("AntiRadarSystem: deactivate");
        active = false;

        stopLocationManager();
        // Without the check, startService would start the service in the foreground just to tell
        // it to stop updates.
        if (serviceRunning) {
            startService(AntiradarService.ACTION_STOP_LOCATION_UPDATES);
        }
        dangerSoundNotificationProducer.stopNotifying();
        audioSessionManager.stopManagingAudioSession();
        trackStatistic.stopGathering();

        // Overrides any GPS, demo or auto-off state the app was in.
        appState.setState(AppState.State.NotActive);
    }

    /**
     * Called by the screens when they start in the AutoGpsOff state.
     */
    public void restartAntiRadarSystem() {
        // deactivate clears the AutoGpsOff state and the timer. activate(false) then skips the
        // base reload and starts the location manager at once.
        deactivate();
        activate(false);
    }

    public void stopAllAndFreeBeforeExit() {
        // With nothing active and no service there is nothing to release, and app_will_terminate
        // is not posted.
        if (!active && !serviceRunning) {
            return;
        }
        LogWriter.log("AntiRadarSystem: stopAllAndFreeBeforeExit");
        // Posted before the parts stop, so listeners still see them running.
        NotificationCenter.getInstance().postNotification("app_will_terminate", null);

        // The demo ends first, so deactivate stops the restored GPS manager. stopDemoMode may post
        // a start while active is still true, but that post runs after deactivate, finds active
        // false and starts nothing.
        stopDemoMode();
        deactivate();

        if (serviceRunning) {
            serviceRunning = false;
            // Stops the class from Config, the same class startService targets.
            context.stopService(new Intent(context, Config.getInstance().getServiceClass()));
            // Both widget types are refreshed after the stop.
            Widget.updateWidget(context);
            widget_notext.updateWidget(context);
        }
    }

    /**
     * Stops everything and closes every open screen. The process itself stays, and its receivers
     * may start the app again: it counts as not initiated until then.
     */
    public void exit() {
        LogWriter.log("AntiRadarSystem: exit");
        stopAllAndFreeBeforeExit();

        // A copy is iterated because onActivityDestroyed removes entries from the same list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // The parts and partsBuilt stay, so the next init only sets this flag again.
        initiated = false;
    }

    /**
     * Starts the app from a receiver: in the background only when the settings say so.
     */
    public void startApp() {
        LogWriter.log("AntiRadarSystem: startApp");
        // A missing value means a normal start in the foreground.
        if (readBoolean("StartAppAsBackgroundService", false)) {
            showEmptyMainActivityWithStartingService();
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * MainActivity in service-only mode runs the start flow, activates the system and finishes.
     */
    public void showEmptyMainActivityWithStartingService() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.START_ONLY_SERVICE_KEY, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Service

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Sends an action to the service class named in the manifest. The first start goes through
     * the background-mode action, which puts the service in the foreground.
     */
    public void startService(String action) {
        // The class comes from Config. It is used for the first start and for every later action.
        Class serviceClass = Config.getInstance().getServiceClass();
        // Only the first call in a process reaches this branch. startForegroundService obliges the
        // service to call startForeground shortly after.
        if (!serviceRunning) {
            serviceRunning = true;
            Intent intent = new Intent(context, serviceClass);
            intent.setAction(AntiradarService.ACTION_INIT_BACKGROUND_MODE);
            ContextCompat.startForegroundService(context, intent);
            // Example: activateSystem's ACTION_INIT_BACKGROUND_MODE is sent once, not twice. Any
            // other first action follows as a second, plain start.
            if (AntiradarService.ACTION_INIT_BACKGROUND_MODE.equals(action)) {
                return;
            }
        }

        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * The exception arrives as Object. A type that cannot be resolved fails the cast and is only
     * logged.
     */
    public void handleRequestCheckSettings(Object exception, Activity activity) {
        try {
            ((ResolvableApiException) exception).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public void checkRequestLocationSettings(int requestCode, int resultCode, Intent data) {
        // Only an accepted settings dialog makes the service check location again. A cancelled one
        // does nothing.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
            startService(AntiradarService.ACTION_CHECK_LOCATION_SERVICE);
        }
    }

    // Location and tracking

    /**
     * Starts the location manager on the main thread (its listeners need a looper) and the danger
     * tracking. The completion may be null.
     */
    public void startLocationManager(final OnCompletion completion) {
        // The conditions are read when the post runs, not when it is queued. A deactivate or demo
        // start in between prevents the start.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The isStarted check keeps a second call from restarting the manager and
                // resetting the timer.
                if (active && !appState.isDemo() && !locationManager.isStarted()) {
                    locationManager.start();
                    startAutoGpsOffTimer();
                    startTracking();
                }
                // Runs even when nothing was started, so the state still follows the manager.
                updateAppState();
                if (completion != null) {
                    // Reports whether the manager runs now, which is also true when it was already
                    // running.
                    completion.onCompletion(locationManager.isStarted());
                }
            }
        });
    }

    /**
     * Does nothing while the manager is stopped, so a restart never revives GPS that auto-off or
     * deactivate stopped.
     */
    public void restartLocationManager() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!locationManager.isStarted()) {
                    return;
                }
                LogWriter.log("AntiRadarSystem: restartLocationManager");
                appState.setRestarting(true);
                locationManager.stop();
                locationManager.start();
            }
        });
    }

    /**
     * The timer and tracking stop even when the manager is already stopped, so every stop leaves
     * the same state.
     */
    private void stopLocationManager() {
        stopAutoGpsOffTimer();
        stopTracking();
        if (locationManager.isStarted()) {
            locationManager.stop();
        }
    }

    public void startTracking() {
        // A second call does nothing, so the trip and location paths may both call it.
        if (trackingStarted) {
            return;
        }
        trackingStarted = true;
        dangerTracker.startTracking();
    }

    public void stopTracking() {
        // The flag clears unconditionally. Clearing the queue drops pending dangers, so the next
        // start begins with an empty queue.
        trackingStarted = false;
        dangerTracker.stopTracking();
        dangerTrackerQueue.clear();
    }

    public boolean isTrackingStarted() {
        return trackingStarted;
    }

    /**
     * Maps the location manager's state to the app state. DbLoading, DemoMode and AutoGpsOff are
     * set where they happen and stay until then.
     */
    private void updateAppState() {
        AppState.State state = appState.getState();
        // Only an active, running manager drives the state. DemoMode and AutoGpsOff are kept until
        // the code that set them changes them.
        if (!active || !locationManager.isStarted() || state == AppState.State.DemoMode || state == AppState.State.AutoGpsOff) {
            return;
        }

        // Permission and settings problems decide first. Only a usable setup looks at the fix
        // itself.
        switch (locationManager.getSettings()) {
            case PermissionDisable:
                appState.setState(AppState.State.NoGpsPermission);
                break;
            case SettingsDisable:
                appState.setState(AppState.State.GpsDisabled);
                break;
            case SettingsNetwork:
                appState.setState(AppState.State.GpsOnlyNetworkEnabled);
                break;
            default:
                Location location = locationManager.getLocation();
                // Speed -1 marks a fix that has no speed yet and is treated like no fix at all, so
                // the state stays GpsSearching.
                if (location == null || location.getSpeed() == -1) {
                    appState.setState(AppState.State.GpsSearching);
                } else if (!locationManager.isSatelliteSignal()) {
                    appState.setState(AppState.State.NoGpsSignal);
                } else {
                    appState.setState(AppState.State.GpsFound);
                }
                break;
        }
    }

    /**
     * Example: with a limit of 1 g the bound is about 9.81 m/s², so -9 passes and 10 fails.
     */
    public static boolean isAccelerateCorrect(double accelerate) {
        // Config.MAX_ALLOWED_ACCELERATE is in g.
        return Math.abs(accelerate) <= Config.MAX_ALLOWED_ACCELERATE * SensorManager.GRAVITY_EARTH;
    }

    // Auto GPS off: with the setting on, GPS stops after "AutoGpsOffTime" minutes below
    // "AutoGpsOffSpeedlimit" km/h. Time since boot, which a change of the wall clock leaves alone.

    private void startAutoGpsOffTimer() {
        // Every start resets the standstill clock, so a fresh GPS start gets a full period before
        // auto-off.
        autoGpsOffMovingTime = SystemClock.elapsedRealtime();
        // A timer that is already scheduled keeps its schedule. Only the clock is reset.
        if (autoGpsOffTimer != null) {
            return;
        }
        autoGpsOffTimer = new Runnable() {
            @Override
            public void run() {
                // Re-posting before the check matters. When the check turns GPS off,
                // stopAutoGpsOffTimer removes this new post, and the timer ends.
                mainHandler.postDelayed(this, AUTO_GPS_OFF_CHECK_PERIOD);
                checkAutoGpsOff();
            }
        };
        mainHandler.postDelayed(autoGpsOffTimer, AUTO_GPS_OFF_CHECK_PERIOD);
    }

    private void stopAutoGpsOffTimer() {
        if (autoGpsOffTimer != null) {
            mainHandler.removeCallbacks(autoGpsOffTimer);
            autoGpsOffTimer = null;
        }
    }

    private void checkAutoGpsOff() {
        long now = SystemClock.elapsedRealtime();
        // While the setting is off or a demo runs, the clock is held at now. Turning the setting
        // on later therefore starts a full period.
        if (!readBoolean("AutoGpsOff", false) || appState.isDemo()) {
            autoGpsOffMovingTime = now;
            return;
        }
        // Example: the default is 10 minutes, 600000 ms. With the last movement at 1000000 ms, any
        // check at 1600000 or later turns GPS off. The 1000L makes the product long.
        if (now - autoGpsOffMovingTime >= readInt("AutoGpsOffTime", 10) * 60 * 1000L) {
            autoGpsOff();
        }
    }

    private void autoGpsOff() {
        // If GPS is already stopped there is nothing to do, and no second notification is sent.
        if (!locationManager.isStarted()) {
            return;
        }
        LogWriter.log("AntiRadarSystem: AutoGpsOff");
        // The local stop comes first, then the service is told. The state and the AutoGpsOff
        // notification follow, so screens see the finished stop.
        stopLocationManager();
        startService(AntiradarService.ACTION_STOP_LOCATION_UPDATES);
        appState.setState(AppState.State.AutoGpsOff);
        NotificationCenter.getInstance().postNotification("AutoGpsOff", null);

        // The notification defaults to on when the setting was never stored.
        if (readBoolean("AutoGpsOffNotification", true)) {
            AppNotifications.sendAutoGpsOffNotification(context);
        }
    }

    // Observer

    @Override
    public void update(Observable observable, Object arg) {
        // Maps the Observable back to its name. One unknown to NotificationCenter is ignored.
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        if (notificationName == null) {
            return;
        }

        switch (notificationName) {
            case "gps_data_did_change":
                Location location = locationManager.getLocation();
                // Only a speed at or above the limit, 5 by default, counts as moving. Slower fixes
                // let the standstill clock keep running.
                if (location != null && location.getSpeed() >= readInt("AutoGpsOffSpeedlimit", 5)) {
                    autoGpsOffMovingTime = SystemClock.elapsedRealtime();
                }
                updateAppState();
                break;
            case "gps_settings_did_change":
            case "gps_satellite_signal_did_change":
            case "NoGPSSignal":
                updateAppState();
                break;
            case "TripManagerDidStartCurrentTrip":
                // A trip's end stops the tracking (TrackStatistic, InfoFragment); the next trip starts it again.
                if (active && locationManager.isStarted()) {
                    // Tracking is not started while inactive or with GPS stopped. startTracking
                    // ignores a second start.
                    startTracking();
                }
                break;
            case "settings_did_change":
                // Only the voice key matters here. arg carries the name of the changed key.
                if ("SoundSpeechVoiceIdentifier".equals(arg)) {
                    speechSynthesisConfiguration.setCurrentVoice(settings.getSoundSpeechVoiceIdentifier());
                }
                break;
            case "LimitationManagerDidCheck":
                // The hint shows only while limited, which is known once the scheme is checked.
                audioNotificationLimitationHint.startShowing();
                break;
            case "NetworkStateDidChange":
                // A speed limit correction made offline goes up when the network is back.
                accountDangerSpeedLimitManager.saveDelayedRecords();
                break;
        }
    }

    // LoadService results

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        LogWriter.log("AntiRadarSystem: LoadService result " + event.getCode());
        // Only result code 1 starts the transfer. The transfer runs on ScheduledExecutor, off the
        // main thread this subscriber is called on.
        if (event.getCode() == 1) {
            ScheduledExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    new AchievementTransferHelper(achievementCenter, tripManager).transferProgress();
                }
            });
        }
    }

    // DangersDataSourceDelegate

    @Override
    public void onUserDangersUpdated(Map<String, Object> changes) {
        // Reposts the changed entries as the notification's argument.
        NotificationCenter.getInstance().postNotification("UserDangersDidUpdatedNotification", changes);
    }

    @Override
    public void onDangersLoaded() {
        NotificationCenter.getInstance().postNotification("DangersDidLoad", null);
    }

    // Databases

    public void loadLocalDB(OnUpdateCompletion completion) {
        // Needs init first, because dbManager is built in buildParts.
        dbManager.loadLocalDB(completion);
    }

    public boolean isUserDangersLoaded() {
        return userDangersLoaded;
    }

    public void setUserDangersLoaded(boolean userDangersLoaded) {
        this.userDangersLoaded = userDangersLoaded;
    }

    public boolean isOnline() {
        return NetworkTools.isOnline(context);
    }

    // Server throttling

    public void setDefaultRequestSendInterval() {
        // Puts the danger-request interval back to normal. checkIsServerBusy is what raises it.
        dbManager.getOnlineDatabaseLoader().setRequestSendInterval(Config.SERVER_NORMAL_REQUEST_INTERVAL);
    }

    public boolean isNotRequestAgainOnThisSession() {
        return notRequestAgainOnThisSession;
    }

    public void setNotRequestAgainOnThisSession(boolean notRequestAgainOnThisSession) {
        this.notRequestAgainOnThisSession = notRequestAgainOnThisSession;
    }

    /**
     * A busy server gets danger requests at the long interval until one succeeds again.
     */
    public void checkIsServerBusy(ParseException e) {
        // A null error or any other code leaves the interval as it is.
        if (isServerBusyError(e)) {
            LogWriter.log("AntiRadarSystem: server is busy");
            dbManager.getOnlineDatabaseLoader().setRequestSendInterval(Config.SERVER_BUSY_REQUEST_INTERVAL);
        }
    }

    public void checkInvalidSessionToken(ParseException e) {
        if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            LogWriter.log("AntiRadarSystem: invalid session token, logout");
            // Any request answered with this code logs the account out.
            ParseAuthorizer.logout();
        }
    }

    /**
     * After a busy answer the other requests (votes, likes, speed limits) wait for the next
     * successful danger request.
     */
    public void checkNotRequestAgainOnCurrentSession(ParseException e) {
        if (isServerBusyError(e)) {
            setNotRequestAgainOnThisSession(true);
        }
        // Runs for every error, busy or not.
        checkInvalidSessionToken(e);
    }

    /**
     * Handles null, so callers may pass the error of a successful call.
     */
    private boolean isServerBusyError(ParseException e) {
        return e != null && e.getCode() == ParseException.REQUEST_LIMIT_EXCEEDED;
    }

    // Demo

    /**
     * Stops the live location, drives along the track in the DemoMode state and shows the demo
     * screen.
     */
    public void startDemoMode(DemonstrationTrack track) {
        // The track must be non-null, because its title is read first.
        LogWriter.log("AntiRadarSystem: startDemoMode " + track.getTitle());
        init();
        // A running demo ends first and the GPS manager is put back, so gpsLocationManager below
        // never holds a demo manager. A start that stopDemoMode may post later finds DemoMode set
        // and is skipped.
        stopDemoMode();
        stopLocationManager();
        // DemoMode is set before the start, so startLocationManager and updateAppState leave the
        // demo alone.
        appState.setState(AppState.State.DemoMode);
        gpsLocationManager = locationManager;
        demoLocationManager = new DemonstrationLocationManager(context, track);
        locationManager = demoLocationManager;
        locationManager.start();
        // Tracking starts directly, because startLocationManager skips while a demo runs.
        startTracking();

        Intent intent = new Intent(context, DemoMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void stopDemoMode() {
        // No demo is running, so there is nothing to restore.
        if (demoLocationManager == null) {
            return;
        }
        LogWriter.log("AntiRadarSystem: stopDemoMode");
        demoLocationManager.stop();
        stopTracking();
        locationManager = gpsLocationManager;
        demoLocationManager = null;
        // NotActive replaces DemoMode, so updateAppState can set a GPS state again once the posted
        // start runs.
        appState.setState(AppState.State.NotActive);
        if (active) {
            startLocationManager(null);
        }
    }

    public void plusDemoSpeed() {
        if (demoLocationManager != null) {
            // Each step adds Config.DEMO_SPEED_DELTA, with no upper bound.
            demoLocationManager.setSpeed(demoLocationManager.getSpeed() + Config.DEMO_SPEED_DELTA);
        }
    }

    public void minusDemoSpeed() {
        if (demoLocationManager != null) {
            // Clamped at 0, so repeated steps never make the speed negative.
            demoLocationManager.setSpeed(Math.max(0, demoLocationManager.getSpeed() - Config.DEMO_SPEED_DELTA));
        }
    }

    // Messages

    public boolean isNewMessageArrived() {
        return newMessageArrived;
    }

    /**
     * The support desk's replies are looked up here; none is known in this version.
     */
    public void loadCaseMessages() {
        LogWriter.log("AntiRadarSystem: loadCaseMessages");
        // The desk answers through the callback. The count and flags below change only there.
        OmniDesk.getInstance().loadCaseMessages(Account.getInstance().getDeviceID(), new OmniDesk.CaseMessagesCallback() {
            @Override
            public void onCaseMessages(List<OmniMessage> messages) {
                SharedPreferences preferences = settings.getSharedPreferences();
                // Only counts are compared. A list no longer than the stored count is treated as
                // already seen.
                if (messages.size() <= preferences.getInt("OmniSeenMessagesCount", 0)) {
                    return;
                }
                // The count is stored before the author is checked, so the user's own last message
                // is marked seen too.
                preferences.edit().putInt("OmniSeenMessagesCount", messages.size()).apply();
                OmniMessage last = messages.get(messages.size() - 1);
                // Only a last message from the other side sets the flag and posts
                // NewMessageArrived, with the text as argument.
                if (last.isBelongsToCurrentUser()) {
                    return;
                }
                newMessage = last.getText();
                newMessageArrived = true;
                NotificationCenter.getInstance().postNotification("NewMessageArrived", newMessage);
            }
        });
    }

    /**
     * Shows the arrived message (HTML, as the support chat shows it) and marks it read.
     */
    public static void handleNewMessageArrived(final Activity activity, Object arrivedMessage) {
        // Cleared first, so the flag drops even when there is no text to show.
        getInstance().newMessageArrived = false;
        // A message passed in wins. Otherwise the last stored reply is shown.
        final Object message = arrivedMessage != null ? arrivedMessage : getInstance().newMessage;
        if (message == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped for a finishing activity, which can no longer show a dialog.
                if (!activity.isFinishing()) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.main_support_reply_title)
                            .setMessage(Html.fromHtml(message.toString()))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    // Links in the reply open, as in the support chat
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * Counts the starts of the main screen and asks for a rating from the fifth on.
     */
    public void initFiveStarsDialog(Activity activity) {
        new FiveStarsDialog(activity).showAfter(FIVE_STARS_DIALOG_START_COUNT);
    }

    // Toasts and screen

    public static void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId, int duration) {
        // Needs preInit, because the context and toastQueued are created there.
        showToast(getInstance().context.getString(resId), duration);
    }

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(String text, int duration) {
        // Every overload ends here.
        getInstance().toastQueued.showToast(text, duration);
    }

    public static void setStatusBarColor(Activity activity) {
        // setStatusBarColor exists from API 21 on. Older devices keep their default bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Needs init, because the colour mode switcher is built in buildParts.
        boolean night = getInstance().getColorModeSwitcher().getColorMode() == ColorModeSwitcher.ColorMode.Night;
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(night ? R.color.radar_background_night : R.color.radar_background));
    }

    // Accessors

    public Context getContext() {
        return context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public Handler getThreadHandler() {
        return threadHandler;
    }

    public Display getDisplay() {
        return display;
    }

    public Settings getSettings() {
        return settings;
    }

    public AppState getAppState() {
        return appState;
    }

    public BroadcastService getBroadcastService() {
        return broadcastService;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public AudioSessionManager getAudioSessionManager() {
        return audioSessionManager;
    }

    public DangerInfo getDangerInfo() {
        return dangerInfo;
    }

    public AccountDangerSpeedLimitManager getAccountDangerSpeedLimitManager() {
        return accountDangerSpeedLimitManager;
    }

    public DBManager getDbManager() {
        return dbManager;
    }

    public DangerTracker getDangerTracker() {
        return dangerTracker;
    }

    public DangerTrackerQueue getDangerTrackerQueue() {
        return dangerTrackerQueue;
    }

    public VoteStoplist getVoteStoplist() {
        return voteStoplist;
    }

    public AverageSpeedTracker getAverageSpeedTracker() {
        return averageSpeedTracker;
    }

    public AverageSpeedApproachCalculator getAverageSpeedApproachCalculator() {
        return averageSpeedApproachCalculator;
    }

    public SpeedTracker getSpeedTracker() {
        return speedTracker;
    }

    public TripManager getTripManager() {
        return tripManager;
    }

    public TrackStatistic getTrackStatistic() {
        return trackStatistic;
    }

    public VotingManager getVotingManager() {
        return votingManager;
    }

    public LimitationManager getLimitationManager() {
        return limitationManager;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public ColorModeSwitcher getColorModeSwitcher() {
        return colorModeSwitcher;
    }

    public FindMyCarManager getFindMyCarManager() {
        return findMyCarManager;
    }

    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }

    public Voting getVoting() {
        return voting;
    }

    public VoiceSettingsPresenter getVoiceSettingsPresenter() {
        // Built on first request and reset by preInit. Before init it would receive a null speech
        // configuration.
        if (voiceSettingsPresenter == null) {
            voiceSettingsPresenter = new VoiceSettingsPresenter(speechSynthesisConfiguration);
        }
        return voiceSettingsPresenter;
    }

    // Preferences that only the hub reads (the settings screen stores them)

    private boolean readBoolean(String key, boolean defaultValue) {
        // Reading through getAll accepts a value stored as any type, parsed from its string form.
        // Boolean.parseBoolean gives true only for "true", ignoring case.
        Object value = settings.getSharedPreferences().getAll().get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private int readInt(String key, int defaultValue) {
        Object value = settings.getSharedPreferences().getAll().get(key);
        try {
            // Example: a stored string "15" or int 15 gives 15, and "abc" falls back to the
            // default.
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Wakes the screen for a moment, so a notification sent from the background is seen.
     */
    public class Display {
        /**
         * The timed acquire releases the lock by itself after 3000 ms, so no release call is
         * needed.
         */
        @SuppressWarnings("deprecation")
        public void wakeUp() {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "antiradar:display");
            wakeLock.acquire(3000);
        }
    }

    /**
     * Keeps the created activities, so exit can close them.
     */
    private class ActivityList implements Application.ActivityLifecycleCallbacks {
        /**
         * Added for every activity created after preInit registered this list.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removal keeps destroyed screens from being finished again or kept in memory.
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
