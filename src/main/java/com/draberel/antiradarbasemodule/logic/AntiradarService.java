/*
 * Runs as a long-lived Android service that takes fused location fixes, hands them to the shared
 * location manager, and shows two floating overlay windows while the app is in the background: a
 * danger notification panel and a draggable "flowing" button that opens the add-danger screen.
 * onCreate sets up a worker HandlerThread, the location callback and requests, both overlay
 * presenters and the NotificationCenter subscriptions. onStartCommand then handles intent actions:
 * it starts or stops updates, checks settings, enters the foreground, or queues trip work on the
 * worker thread. Named events reach update, are re-posted to the main looper, and updateInfo
 * routes them to overlay refreshes, colour changes, overlay tests or saving a new danger.
 * currentTest holds at most one overlay test, and onDestroy undoes the listener, overlays,
 * subscriptions, location updates and worker thread.
 */
package com.draberel.antiradarbasemodule.logic;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.backgroundOverlay.BackgroundOverlayPresenter;
import com.draberel.antiradarbasemodule.logic.backgroundOverlay.BackgroundOverlayTest;
import com.draberel.antiradarbasemodule.logic.backgroundOverlay.BackgroundOverlayTouch;
import com.draberel.antiradarbasemodule.logic.common.AppNotifications;
import com.draberel.antiradarbasemodule.logic.common.CrashApp;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradarbasemodule.ui.activity.FullScreenWidgetActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.views.AddToStoplistButton;
import com.draberel.antiradarbasemodule.ui.views.BackgroundAddDangerView;
import com.draberel.antiradarbasemodule.ui.views.BackgroundView;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewSize;

import java.util.Observable;
import java.util.Observer;

/**
 * Also an Observer, so NotificationCenter can call update for each event name registered in
 * startObserving.
 */
public class AntiradarService extends Service implements Observer {

    /**
     * Intent action strings compared in onStartCommand's switch. An intent whose action matches no
     * case does nothing except return START_STICKY.
     */
    public static final String ACTION_START_NEW_TRIP = "com.draberel.antiradar.startNewTrip";
    public static final String ACTION_END_CURRENT_TRIP = "com.draberel.antiradar.endCurrentTrip";
    public static final String ACTION_STOP_LOCATION_UPDATES = "com.draberel.antiradar.stopLocationUpdates";
    public static final String ACTION_START_LOCATION_UPDATES = "com.draberel.antiradar.startLocationUpdates";
    public static final String ACTION_CHECK_LOCATION_SERVICE = "com.draberel.antiradar.checkLocationService";
    public static final String ACTION_HANDLE_TRIP_CHANGE = "com.draberel.antiradar.handleTripChange";
    public static final String ACTION_INIT_BACKGROUND_MODE = "com.draberel.antiradar.initBackgroundMode";

    /**
     * Panel overlay that shows the nearest danger. It is created in
     * initBackgroundNotificationView, and its view is always cast back to BackgroundView when it
     * is updated.
     */
    BackgroundOverlayPresenter notificationsViewPresenter;

    /**
     * Passed to AddDangerActivity as its result notification name and also subscribed to in
     * startObserving, so a danger created from the flowing button comes back through updateInfo to
     * saveDanger.
     */
    private final static String FLOWING_BUTTON_ADD_DANGER_NOTIFICATION = "FlowingButtonAddDangerNotification";
    /**
     * Overlay for the draggable flowing button, created in initBackgroundAddDangerView.
     */
    BackgroundOverlayPresenter addDangerViewPresenter;

    /**
     * Handler on the worker thread, used only by postRunnable. finishHandlerThread clears its
     * queue and sets it to null.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL = 1000;
    /**
     * Equal to UPDATE_INTERVAL, so both requests accept fixes no faster than once every 1000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL = UPDATE_INTERVAL;
    /**
     * Only the high-accuracy request is passed to requestLocationUpdates. Both requests are used
     * for the settings checks.
     */
    private LocationRequest mLocationRequestHighAccuracy;
    private LocationRequest mLocationRequestNoPowerAccuracy;

    /**
     * Returned to every client from onBind.
     */
    private IBinder mBinder = new LocalBinder();

    /**
     * The overlay test that is running, or null. setCurrentTest and stopTest keep at most one test
     * alive.
     */
    private BackgroundOverlayTest currentTest;

    /**
     * Kept in a field so onDestroy can remove the same listener instance it added.
     */
    private Foreground.Listener foregroundListener;

    @Override
    public void onCreate() {
        super.onCreate();

        LogWriter.log("Service onCreate start");

        // Trip work from ACTION_START_NEW_TRIP and ACTION_HANDLE_TRIP_CHANGE runs on this thread,
        // so it stays off the main thread that onStartCommand runs on.
        mHandlerThread = new HandlerThread("AntiradarServiceThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Availability changes are forwarded as a flag to the location manager. Each result is
        // reduced to its most recent fix.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                boolean available = locationAvailability.isLocationAvailable();
                AntiRadarSystem.getInstance().getLocationManager().setLocationAvailable(available);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // The request objects must exist before startLocationUpdates or checkLocationSettings use
        // them. getLastLocation only supplies a cached first fix, because periodic updates start
        // later from onStartCommand.
        createLocationRequest();
        getLastLocation();

        // On foreground both overlays are taken down. On background any running overlay test is
        // stopped first, then the flowing button is shown if enabled. Removed at destroy.
        foregroundListener = new Foreground.Listener() {
            public void onBecameForeground() {
                notificationsViewPresenter.remove();
                addDangerViewPresenter.remove();
            }

            public void onBecameBackground() {
                if (currentTest != null) {
                    stopTest();
                }

                showFlowingButtonIfNeeded();
            }
        };
        Foreground.get().addListener(foregroundListener);

        // init must come before showFlowingButtonIfNeeded because it creates both presenters that
        // the call presents.
        init();
        // From here on, events from NotificationCenter can reach update.
        startObserving();

        showFlowingButtonIfNeeded();

        LogWriter.log("Service onCreate done: isCrashed=" + CrashApp.getInstance().isCrashed());
    }

    /**
     * Sets up the high-accuracy and the no-power location requests.
     */
    private void createLocationRequest() {
        mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setInterval(UPDATE_INTERVAL);

        mLocationRequestHighAccuracy.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // This no-power request is never used for updates. It only gives checkLocationSettings a
        // second, low-power settings check.
        mLocationRequestNoPowerAccuracy = new LocationRequest();
        mLocationRequestNoPowerAccuracy.setInterval(UPDATE_INTERVAL);

        mLocationRequestNoPowerAccuracy.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequestNoPowerAccuracy.setPriority(LocationRequest.PRIORITY_NO_POWER);
    }

    /**
     * Requests the last known location and processes it if one is available.
     */
    public void getLastLocation() {
        // A missing location permission throws SecurityException synchronously. The exception is
        // only logged and no fix is processed.
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            // A successful task can still hold null when no fix is cached. That
                            // case is logged the same way as a failure, and nothing is forwarded.
                            if (task.isSuccessful() && task.getResult() != null) {
                                processLocation(task.getResult());
                            } else {
                                LogWriter.logException(new Exception("Failed to get location."));
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            LogWriter.log("Lost location permission." + unlikely);
        }
    }

    private void requestLocationUpdates() {
        try {
            // Looper.myLooper() is the calling thread's looper. The call is reached from
            // onStartCommand on the main thread, so callbacks are delivered on the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequestHighAccuracy,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            LogWriter.logException(new Exception("Lost location permission. Could not request updates. " + unlikely));
        }
    }

    /**
     * Live results and the cached last fix go through the same processLocation path.
     */
    private void onNewLocation(Location lastLocation) {
        processLocation(lastLocation);
    }

    private void processLocation(Location location) {
        AntiRadarSystem.getInstance().getLocationManager().processLocation(location);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what the system delivers when it restarts a START_STICKY service after
        // killing it. This path therefore rebuilds state: it initialises the system if needed,
        // restarts updates and re-enters the foreground.
        if (intent == null || intent.getAction() == null) {
            LogWriter.log("Service onStartCommand: intent null");

            initAntiradarSystemAfterServiceRestart();
            startLocationUpdates();
            initBackgroundMode();

        } else {
            switch (intent.getAction()) {
                case ACTION_START_LOCATION_UPDATES: {
                    startLocationUpdates();
                    LogWriter.log("Service onStartCommand: " + intent.getAction());
                    break;
                }
                case ACTION_STOP_LOCATION_UPDATES: {
                    stopLocationUpdates();
                    LogWriter.log("Service onStartCommand: " + intent.getAction());
                    break;
                }
                case ACTION_CHECK_LOCATION_SERVICE: {
                    checkLocationSettings();
                    LogWriter.log("Service onStartCommand: " + intent.getAction());
                    break;
                }
                case ACTION_INIT_BACKGROUND_MODE: {
                    initBackgroundMode();
                    LogWriter.log("Service onStartCommand: " + intent.getAction());
                    break;
                }
                case ACTION_START_NEW_TRIP: {
                    // Trip work is queued on the worker thread. The log line runs there too, only
                    // after the trip calls return.
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            AntiRadarSystem.getInstance().getTripManager().startNewTripInBackground();
                            AntiRadarSystem.getInstance().startTracking();
                            LogWriter.log("Service onStartCommand: " + intent.getAction());
                        }
                    });
                    break;
                }
                case ACTION_HANDLE_TRIP_CHANGE: {
                    // Also runs on the worker thread, so it runs after any earlier queued trip
                    // task.
                    postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            AntiRadarSystem.getInstance().getTripManager().handleCurrentTripDetectorStatusDidChangeNotificationInBackground();
                            LogWriter.log("Service onStartCommand: " + intent.getAction());
                        }
                    });

                    break;
                }
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return Service.START_STICKY;
    }

    private void initAntiradarSystemAfterServiceRestart() {
        // Delegates only when AntiRadarSystem reports it is not initiated, so a normal start skips
        // this.
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            LogWriter.log("AntiradarService: showEmptyMainActivityWithStartingService did start");
            AntiRadarSystem.getInstance().showEmptyMainActivityWithStartingService();
        }
    }

    private void startLocationUpdates() {
        // Updates are requested first. The settings check then reports provider state and may post
        // "RequestCheckSettings" when the user must change settings.
        requestLocationUpdates();

        checkLocationSettings();
    }

    public void checkLocationSettings() {
        // Two independent asynchronous checks. Each success overwrites both provider flags and
        // posts "gps_settings_did_change", so observers can get that event twice and the last
        // check to finish decides the flags.
        requestLocationSettings(mLocationRequestNoPowerAccuracy);
        requestLocationSettings(mLocationRequestHighAccuracy);
    }

    private void requestLocationSettings(LocationRequest request) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        SettingsClient client = LocationServices.getSettingsClient(this);

        // Every result is handled in the listeners below; this method returns before the check
        // completes.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                boolean networkIsEnabled = locationSettingsResponse.getLocationSettingsStates().isNetworkLocationUsable();
                boolean gpsIsEnabled = locationSettingsResponse.getLocationSettingsStates().isGpsUsable();
                AntiRadarSystem.getInstance().getLocationManager().setNetworkProviderEnabled(networkIsEnabled);
                AntiRadarSystem.getInstance().getLocationManager().setGpsProviderEnabled(gpsIsEnabled);

                NotificationCenter.getInstance().postNotification("gps_settings_did_change", null);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The failure is treated as an ApiException. RESOLUTION_REQUIRED forwards the
                // exception so a receiver can start the resolution. SETTINGS_CHANGE_UNAVAILABLE
                // and every other code end the check with no further action.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        NotificationCenter.getInstance().postNotification("RequestCheckSettings", e);
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    private void stopLocationUpdates() {

        // Guards against a client that was never created. The same callback instance passed to
        // requestLocationUpdates must be used here.
        if (mFusedLocationClient != null) {
            // Remove location updates so that it doesn't use unnecessary resources.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Entering the foreground with the service notification is all this mode does here.
     */
    private void initBackgroundMode() {
        updateServiceStatusNotification();
    }

    /**
     * Runs the task on the worker thread in posting order.
     */
    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogWriter.log("Service onDestroy");

        // Teardown reverses onCreate. The test and foreground listener go first so
        // onBecameBackground can no longer show the button, then both overlays, subscriptions,
        // location updates and finally the worker thread.
        stopTest();
        Foreground.get().removeListener(foregroundListener);
        notificationsViewPresenter.remove();
        addDangerViewPresenter.remove();

        stopObserving();
        stopLocationUpdates();

        finishHandlerThread();
    }

    private void finishHandlerThread() {
        if (mHandler != null) {
            // Drops trip tasks that were queued but have not run, then quits the looper so the
            // thread can end.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, which hands back this instance.
        return mBinder;
    }

    /**
     * Returns true so that onRebind is called when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void update(Observable o, final Object arg) {
        // Resolves which named event fired, because update receives only the Observable.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        //noinspection Convert2Lambda
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // update runs on whichever thread posted the event. Posting to the main looper keeps
        // updateInfo and all the overlay view work it does on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateInfo(notification, arg);
            }
        });
    }

    /**
     * Lets clients in the same process reach this service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public AntiradarService getService() {
            return AntiradarService.this;
        }
    }

    private void init() {
        initBackgroundAddDangerView();
        initBackgroundNotificationView();
        // The speed tracker may not exist yet. When it does, the panel's colour is set to match
        // the current speed state at startup.
        if (AntiRadarSystem.getInstance().getSpeedTracker() != null) {
            if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
                speedNotifierWillBeginTick();
            } else {
                speedNotifierDidEndTick();
            }
        }
    }

    private void initBackgroundAddDangerView() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Point viewCoords = AntiRadarSystem.getInstance().getSettings().getFlowingButtonCoords();
        // A touch pauses the running test's timer and releasing restarts its auto-end timer, so
        // the 5000 ms flowing-button test cannot end while the button is held. A tap opens the
        // add-danger screen only when no test is running. A drag saves the new position.
        BackgroundOverlayTouch touchListener = new BackgroundOverlayTouch(windowManager, viewCoords, new BackgroundOverlayTouch.BackgroundOverlayTouchExtendedCallback() {
            @Override
            public void onTouchBegin() {
                if (currentTest != null) {
                    currentTest.stopTimer();
                }
            }

            @Override
            public void onTouchEnd() {
                if (currentTest != null) {
                    currentTest.resetAutoEndTimer();
                }
            }

            @Override
            public void onSingleTap() {
                if (currentTest == null) {
                    showAddDangerActivity();
                }
            }

            @Override
            public void onFinishMoving(Point coords) {
                AntiRadarSystem.getInstance().getSettings().setFlowingButtonCoords(coords);
            }
        });

        BackgroundAddDangerView backgroundAddDangerView = new BackgroundAddDangerView(this);
        backgroundAddDangerView.setOnTouchListener(touchListener);
        // The layout params come from the touch listener, which was built with the saved
        // coordinates, so the button reappears where it was last dropped.
        backgroundAddDangerView.setLayoutParams(touchListener.getLayoutParams());

        addDangerViewPresenter = new BackgroundOverlayPresenter(windowManager, backgroundAddDangerView);
    }

    private void initBackgroundNotificationView() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Point viewCoords = AntiRadarSystem.getInstance().getSettings().getBackgroundWindowCoords();
        // A tap ends a running test, or hides the panel otherwise. After a drag the new position
        // is saved, and a hint toast is shown only while the app is in the foreground.
        BackgroundOverlayTouch touchListener = new BackgroundOverlayTouch(windowManager, viewCoords, new BackgroundOverlayTouch.BackgroundOverlayTouchCallback() {
            @Override
            public void onSingleTap() {
                if (currentTest != null) {
                    stopTest();
                } else {
                    notificationsViewPresenter.remove();
                }
            }

            @Override
            public void onFinishMoving(Point coords) {
                AntiRadarSystem.getInstance().getSettings().setBackgroundWindowCoords(coords);
                if (Foreground.get().isForeground()) {
                    AntiRadarSystem.showToast(AntiradarService.this.getString(R.string.tap_for_hide_test_notification), Toast.LENGTH_LONG);
                }
            }
        });

        BackgroundView backgroundView = new BackgroundView(this);
        backgroundView.setOnTouchListener(touchListener);

        // The stop-list button is switched to its Background type. A click down-votes the nearest
        // danger through addToStopListClicked.
        backgroundView.getAddToStoplistButton().setType(AddToStoplistButton.Type.Background);
        backgroundView.getAddToStoplistButton().setClickHandler(new AddToStoplistButton.ClickHandler() {
            @Override
            public void onClick() {
                addToStopListClicked();
            }
        });

        backgroundView.setLayoutParams(touchListener.getLayoutParams());

        notificationsViewPresenter = new BackgroundOverlayPresenter(windowManager, backgroundView);
    }

    /**
     * Each name here must also be removed in stopObserving, or the NotificationCenter keeps a
     * reference to this destroyed service.
     */
    private void startObserving() {
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver("TrackerQueueNearestDangerDidChange", this);

        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);

        NotificationCenter.getInstance().addObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver("speedNotifierDidStopTimer", this);

        NotificationCenter.getInstance().addObserver("app_state_did_change", this);

        NotificationCenter.getInstance().addObserver("TestNotificationOverlay", this);
        NotificationCenter.getInstance().addObserver("TestFlowingButton", this);
        NotificationCenter.getInstance().addObserver("FinishOverlayTest", this);

        NotificationCenter.getInstance().addObserver(FLOWING_BUTTON_ADD_DANGER_NOTIFICATION, this);
    }

    /**
     * Mirrors startObserving name for name.
     */
    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver("TrackerQueueNearestDangerDidChange", this);

        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);

        NotificationCenter.getInstance().removeObserver("speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().removeObserver("speedNotifierDidStopTimer", this);

        NotificationCenter.getInstance().removeObserver("app_state_did_change", this);

        NotificationCenter.getInstance().removeObserver("TestNotificationOverlay", this);
        NotificationCenter.getInstance().removeObserver("TestFlowingButton", this);
        NotificationCenter.getInstance().removeObserver("FinishOverlayTest", this);

        NotificationCenter.getInstance().removeObserver(FLOWING_BUTTON_ADD_DANGER_NOTIFICATION, this);

    }

    private void updateServiceStatusNotification() {
        Notification notification = AppNotifications.createServiceNotification(this);
        // startForeground with the same SERVICE_ID replaces the shown notification, so this also
        // refreshes it.
        this.startForeground(AppNotifications.SERVICE_ID, notification);
    }

    private void updateInfo(String notification, Object arg) {
        // Unknown event names fall through both branches and are ignored.
        if (notification.equals("app_state_did_change")) {
            updateServiceStatusNotification();
        } else {
            switch (notification) {
                case "speedNotifierWillBeginTick":
                    speedNotifierWillBeginTick();
                    break;
                case "speedNotifierDidEndTick":
                // Both the end of a tick and a stopped timer return the panel to its default
                // colour.
                case "speedNotifierDidStopTimer":
                    speedNotifierDidEndTick();
                    break;
                case "TrackerQueueNearestDangerDidChange":
                    handleNearestDangerDidChange();
                    break;
                case "TestNotificationOverlay":
                    handleTestNotificationOverlay();
                    break;
                case "TestFlowingButton":
                    handleTestFlowingButton();
                    break;
                case "FinishOverlayTest":
                    stopTest();
                    break;
                case "gps_data_did_change":
                    updateView();
                    break;
                case FLOWING_BUTTON_ADD_DANGER_NOTIFICATION:
                    saveDanger(arg);
                    break;
            }
        }
    }

    private void handleNearestDangerDidChange() {
        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // With no nearest danger the panel is hidden in any app state. With a danger, nothing is
        // shown while the app is in the foreground; otherwise both the panel and the lock-screen
        // widget are considered.
        if (nearestDanger == null) {
            notificationsViewPresenter.remove();
        } else {
            if (Foreground.get().isForeground()) {
                return;
            }
            displayBackgroundNotificationViewIfNeeded();
            displayLockScreenNotificationViewIfNeeded();
        }
    }

    private void displayBackgroundNotificationViewIfNeeded() {
        // Button visibility and view size are re-read from settings on every presentation, so a
        // settings change takes effect the next time the panel appears.
        if (!AntiRadarSystem.getInstance().getSettings().isLocalNotificationsEnabled())
            return;

        updateAddToStopListButtonVisibility();
        updateViewSize();

        notificationsViewPresenter.present();
    }

    private void displayLockScreenNotificationViewIfNeeded() {
        boolean isLocked = isScreenLocked();
        boolean locksScreenAllowed = AntiRadarSystem.getInstance().getSettings().isNeedToShowOnLockScreen();
        // The widget opens only when the screen counts as locked and the lock-screen setting is
        // enabled.
        if (isLocked && locksScreenAllowed) {
            showFullscreenWidget();
        }
    }

    private void showFullscreenWidget() {
        Intent intent = new Intent();
        intent.setClass(this, FullScreenWidgetActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void updateAddToStopListButtonVisibility() {
        boolean isEnabled = AntiRadarSystem.getInstance().getSettings().isShowStopListButtonEnabled();

        // GONE removes the button from the layout rather than only hiding it, so it takes no
        // space.
        int visibility = isEnabled ? View.VISIBLE : View.GONE;
        BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
        view.getAddToStoplistButton().setVisibility(visibility);
    }

    // The "BackgroundWindowSize" list holds ViewSize values
    private void updateViewSize() {
        // The default "1" is used when the key is unset. For example, a stored "2" becomes
        // ViewSize.fromInt(2).
        String size = AntiRadarSystem.getInstance().getSettings().getSharedPreferences().getString("BackgroundWindowSize", "1");
        BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
        view.setViewSize(ViewSize.fromInt(Integer.parseInt(size)));
    }

    private void addToStopListClicked() {
        Danger danger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        // Does nothing when there is no nearest danger. Otherwise the danger is down-voted and the
        // panel is hidden.
        if (danger != null) {
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(danger);
            notificationsViewPresenter.remove();
        }
    }

    private void updateView() {
        // Location events can arrive before the system is initiated. That case is logged as an
        // exception and skipped.
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            LogWriter.logException(new Exception("AntiradarService updateView: AntiradarSystem is not initialized"));
            return;
        }

        Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger == null)
            return;

        com.draberel.antiradarbasemodule.logic.location.Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // The distance info is redrawn only while the panel is presented. The location passed may
        // be whatever the manager holds, including null.
        if (notificationsViewPresenter.isPresented()) {
            BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
            view.updateDangerInfo(nearestDanger, location);
        }
    }

    private void speedNotifierWillBeginTick() {
        // The speed tracker is checked again when the event is handled, so the panel turns the
        // exceeding colour only if the limit is still exceeded and the panel is shown.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit()) {
            if (notificationsViewPresenter.isPresented()) {
                BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
                view.setExceedingBackgroundColor();
            }
        }
    }

    private void speedNotifierDidEndTick() {
        if (notificationsViewPresenter.isPresented()) {
            BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
            view.setDefaultBackgroundColor();
        }
    }

    public boolean isScreenLocked(){

        // Keyguard input restriction counts as locked. Otherwise a screen that is off or not
        // interactive counts as locked: isScreenOn is used before API 20 (KITKAT_WATCH) and
        // isInteractive from API 20 on.
        if(((KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()){
            return true;
        }

        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return !powerManager.isScreenOn();
        } else {
            return !powerManager.isInteractive();
        }
    }

    private void handleTestNotificationOverlay() {
        // Shows the panel filled with a test danger and a null location. The test has no auto-end,
        // so it ends through a tap on the panel, "FinishOverlayTest", a move to background, a new
        // test or destroy.
        BackgroundOverlayTest test = new BackgroundOverlayTest(new BackgroundOverlayTest.BackgroundViewTestHandler() {
            @Override
            public void onTestStart() {
                Danger testDanger = new Danger().getTestDanger();

                updateAddToStopListButtonVisibility();
                updateViewSize();

                // present is followed by an isPresented check, so the test data is written only if
                // the panel actually appeared.
                notificationsViewPresenter.present();

                if (notificationsViewPresenter.isPresented()) {
                    BackgroundView view = (BackgroundView) notificationsViewPresenter.getViewToPresent();
                    view.updateDangerInfo(testDanger, null);
                }
            }

            @Override
            public void onTestEnd() {
                notificationsViewPresenter.remove();
                setCurrentTest(null);
            }
        });

        setCurrentTest(test);
        test.start();
    }

    private void handleTestFlowingButton() {
        BackgroundOverlayTest test =  new BackgroundOverlayTest(new BackgroundOverlayTest.BackgroundViewTestHandler() {
            @Override
            public void onTestStart() {
                addDangerViewPresenter.present();
            }

            @Override
            public void onTestEnd() {
                addDangerViewPresenter.remove();
                setCurrentTest(null);
            }
        });

        // The flowing-button test ends by itself after 5000 ms unless a touch pauses the timer.
        test.setAutoEndAfterTime(5000);
        setCurrentTest(test);
        test.start();
    }

    private void setCurrentTest(BackgroundOverlayTest test) {
        // Any earlier test is stopped first, so starting a new test always replaces the old one.
        stopTest();
        currentTest = test;
    }

    private void stopTest() {
        // Safe to call repeatedly; when no test is held it does nothing.
        if (currentTest != null) {
            currentTest.stop();
            currentTest = null;
        }
    }

    private void showAddDangerActivity() {
        com.draberel.antiradarbasemodule.logic.location.Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        // Adding a danger needs a known location and a speed above 10. A null location or a speed
        // of exactly 10 only shows a toast.
        if (location == null || location.getSpeed() <= 10) {
            AntiRadarSystem.showToast(R.string.AddDangerInRadarWhenNotMoving);
            return;
        }

        Intent intent = new Intent(this, AddDangerActivity.class);
        // The add-danger screen opens in a new task from the service context. The extras carry the
        // location and the event name that sends the new danger back to saveDanger.
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("location_key", location);
        intent.putExtra("AddDangerResultNotificationName", FLOWING_BUTTON_ADD_DANGER_NOTIFICATION);
        startActivity(intent);
    }

    private void saveDanger(Object arg) {
        // A null payload is ignored, so no request is sent.
        if (arg == null)
            return;

        LogWriter.log("MainActivity: handleDangerDidCreate");

        Danger newDanger = (Danger) arg;
        // The payload is cast to Danger and sent with a null second argument.
        AddDangerRequest.addDangerRequest(newDanger, null);
    }

    private void showFlowingButtonIfNeeded() {
        // Called from onCreate and onBecameBackground. The button appears only while the app is in
        // the background and the flowing-button setting is on.
        if (Foreground.get().isBackground() &&
                AntiRadarSystem.getInstance().getSettings().isFlowingButtonEnabled()) {
            addDangerViewPresenter.present();
        }
    }
}
