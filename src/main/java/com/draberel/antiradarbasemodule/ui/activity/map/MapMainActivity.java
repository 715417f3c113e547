/*
 * Drives the map screen: it shows the car's position, nearby dangers, the current speed and the
 * nearest danger's panel, and runs the flow for adding a danger at a tapped point or at the
 * current location. Data reaches it mostly as NotificationCenter notifications, which update()
 * moves onto the UI thread and updateWithNotification routes to the matching handler. Observers
 * are added in onStart and removed in onStop, except "NewMessageArrived", which lives from
 * onCreate to onDestroy. The camera is driven by a MapCameraManager that is built once the map has
 * loaded and is detached from the map on stop. The field addDangerMode carries the add-danger flow
 * across the dialog, the AddDangerActivity round trip and the edit mode that may follow it.
 */
package com.draberel.antiradarbasemodule.ui.activity.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;
import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradarbasemodule.logic.find_my_car.FindMyCarInfo;
import com.draberel.antiradarbasemodule.logic.find_my_car.FindMyCarOnMap;
import com.draberel.antiradarbasemodule.logic.hints.HintFactory;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;
import com.draberel.antiradarbasemodule.logic.maps.MapCameraManager;
import com.draberel.antiradarbasemodule.logic.maps.MapCameraPosition;
import com.draberel.antiradarbasemodule.logic.maps.MapMarker;
import com.draberel.antiradarbasemodule.logic.maps.Size;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerDistanceScaler;
import com.draberel.antiradarbasemodule.logic.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradarbasemodule.ui.activity.EditSpeedLimitActivity;
import com.draberel.antiradarbasemodule.ui.activity.MirrorActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.activity.common.OnAppButtonsDelegate;
import com.draberel.antiradarbasemodule.ui.activity.common.RequestCodeList;
import com.draberel.antiradarbasemodule.ui.activity.dvr.DVRActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.DemoMainActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivityStartDelegate;
import com.draberel.antiradarbasemodule.ui.activity.more.MoreActivity;
import com.draberel.antiradarbasemodule.ui.views.AddToStoplistButton;
import com.draberel.antiradarbasemodule.ui.views.MapMarkerView;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;

import java.util.Date;
import java.util.List;
import java.util.Observable;

public class MapMainActivity extends EditDangerMapActivity
    implements MapCameraManager.Delegate, MapManager.OnMapManagerLoadHandler, OnAppButtonsDelegate
{
    /**
     * Which path a new danger takes: None means no flow is running, AskPlace offers a choice of
     * place, TouchLocation uses the tapped point and then opens edit mode, CurrentLocation submits
     * at the device's position with no edit step.
     */
    private enum AddDangerMode {None, AskPlace, TouchLocation, CurrentLocation }
    /**
     * Milliseconds between switches of the nearest-danger panel from icon to road sign and back.
     */
    private static final long NEAREST_DANGER_VIEW_TIMER_DELAY = 5000;

    /**
     * Set by the addDangerTo* methods and read in handleDangerDidCreate when AddDangerActivity
     * returns; it is reset to None when that activity is cancelled, when a current-location danger
     * is submitted, or when an edited danger is cleared in setEditedDanger.
     */
    private AddDangerMode addDangerMode;

    /**
     * Last nearest danger this screen has seen; kept so its marker can be reloaded without a
     * highlight when the tracker queue reports a different one.
     */
    private Danger nearestDanger;
    /**
     * Same role as nearestDanger, for the second-highlighted danger.
     */
    private Danger nextDanger;
    /**
     * Nearest danger the panel was last drawn for; compared by reference so the icon, sign and
     * timer are only reset when the danger object itself changes.
     */
    private Danger oldNearestDangerForView;
    /**
     * Handle of the task that swaps the panel between icon and road sign; null while nothing is
     * scheduled, which is what lets a new task be started.
     */
    private ScheduledResult nearestDangerViewTimer;
    /**
     * Decides which view the next timer tick shows; it flips on every tick.
     */
    private boolean nearestDangerViewTimerVisibleFlag;
    /**
     * Panel background for the current colour mode, set in updateForColorMode; until that has run
     * with a loaded map it is 0, and setBackgroundResource(0) leaves the panels with no
     * background.
     */
    private int mapSpeedViewBackgroundResId;

    /**
     * Identifier returned by the map for the temporary marker shown while the add-danger dialog is
     * open; null when there is no such marker.
     */
    private Object doubleTapMarker;
    /**
     * Zoom seen at the last redraw of the position marker on maps without flat markers; it starts
     * at 0, so the first camera move with a non-zero zoom redraws.
     */
    private float lastZoom;
    private MapCameraManager mapCameraManager;
    private FindMyCarInfo findMyCarInfo;
    /**
     * Map identifier of the car marker; compared in didTapMarkerInfoWindowWithIdentifier to tell a
     * tap on the car apart from a tap on a danger.
     */
    private Object findMyCarMarker;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Button listeners must exist before configureUI, which also runs again in onStart and
        // after the map loads.
        addDangerMode = AddDangerMode.None;
        initSubViews();
        configureUI();
        // Registered here, not in startObserving, so stopObserving in onStop does not remove it;
        // onDestroy does.
        NotificationCenter.getInstance().addObserver(
                "NewMessageArrived", this);

        // The rating dialog is only set up when the stored setting says the app opens in map mode.
        if (AntiRadarSystem.getInstance().getSettings().isMapMode())
            AntiRadarSystem.getInstance().initFiveStarsDialog(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reached when the activity resumes before the app-wide start-up has run; the user sees a
        // tappable error and the log gets a stack trace.
        if (!AppState.getIsInitiated())
        {
            LogWriter.log("MapMainActivity onResume: " +
                    ". permissionAllowed: " + AppPermissions.getPermissionAllowed());
            try
            {
                showIncorrectLoadedMessage();
                // The exception is only built so LogWriter.logException records the message with a
                // trace; it is caught at once and never leaves the method.
                throw new Exception(getString(R.string.app_is_not_properly_started));
            }
            catch (Exception ex)
            {
                LogWriter.logException(ex);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AntiRadarSystem.setStatusBarColor(this);

        AntiRadarSystem.getInstance().loadCaseMessages();

        // With the state AutoGpsOff the whole system is restarted and the rest of the start-up,
        // including observer registration, is skipped for this start.
        if (AntiRadarSystem.getInstance().getAppState().getState() == AppState.State.AutoGpsOff) {
            AntiRadarSystem.getInstance().restartAntiRadarSystem();
        } else {

            // A message that arrived while the screen was stopped had no observer for "gps" style
            // updates, so it is handled here once before live notifications resume.
            if (AntiRadarSystem.getInstance().isNewMessageArrived()) {
                AntiRadarSystem.handleNewMessageArrived(this, null);
            }

            startObserving();
            configureUI();
            // The hint is shown 100 ms later, after onStart has returned and the buttons it points
            // at have been configured.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMapHint();
                }
            }, 100);

            MainActivityStartDelegate.onMapMainActivityStart(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Must mirror startObserving, otherwise the singleton NotificationCenter keeps calling a
        // stopped activity.
        stopObserving();
        if(mapCameraManager != null) {
            // Detaches the camera manager from the map; setupCameraManager attaches it again on
            // the next onMapManagerLoad instead of building a new one.
            mapCameraManager.setMapManager(null);
        }
        // The map is cleared on stop, so the car marker is added again on the next show
        findMyCarInfo = null;
        findMyCarMarker = null;
    }

    @Override
    protected void onDestroy()
    {
        // The panel task may still be scheduled; cancelling it stops ticks from reaching a
        // destroyed activity.
        if (nearestDangerViewTimer != null)
        {
            nearestDangerViewTimer.cancel();
            nearestDangerViewTimer = null;
        }
        NotificationCenter.getInstance().removeObserver("NewMessageArrived", this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isDemo()) {
            AntiRadarSystem.getInstance().stopDemoMode();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Screen size in dp changes on rotation, so the camera manager is given the new viewport
        // and told to start following again, which puts the camera back on the car.
        if (mapCameraManager != null)
            mapCameraManager.setViewportSize(getCurrentViewportSize());
        handleActionForFollowMyLocationButton();
    }

    @Override
    public void onMapManagerLoad(MapManager mapManager)
    {
        super.onMapManagerLoad(mapManager);

        // Taken before configureUI so the panel and the first marker reload already know the
        // nearest danger.
        nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();

        configureUI();
        reloadData();
        // Order matters: markers are loaded first, then the camera manager starts moving the
        // camera, and only then does showAddDanger move it to a danger being edited.
        setupCameraManager();
        showAddDanger();
    }

    @Override
    public void updateOnlineData(Coord center)
    {
        super.updateOnlineData(center);
        // Each camera centre the parent class reports triggers an online load of dangers around
        // it, in addition to what the parent does.
        AntiRadarSystem.getInstance().getDbManager().getOnlineDatabaseLoader().loadDangersForCoordinate(center);
    }

    @Override
    public List<Danger> dangersNearCoordinate(DangerMapActivity mapActivity, Coord coordinate, double radius)
    {
        // Dangers shown on the map come from the database manager's filtered search within the
        // given radius of the coordinate.
        return AntiRadarSystem.getInstance().getDbManager().filteredDangersNearCoordinate(
                coordinate, radius);
    }

    @Override
    public void didUpdateCameraAnimated(MapCameraManager mapCameraManager, boolean animated)
    {
        if (this.mapCameraManager != null)
        {
            // In the MoveAndScale follow mode the camera is already tracking the car, so the
            // button that restores following is hidden.
            if (this.mapCameraManager.getFollowMode() == MapCameraManager.FollowMode.MoveAndScale)
                getImageButtonMapMyLocation().setVisibility(View.GONE);
        }
        updateMyLocationMarker();
    }

    @Override
    public void update(Observable o, final Object arg)
    {
        super.update(o, arg);
        // The name is read on the calling thread, since the observable is only used here; the
        // handling itself runs on the UI thread because handlers touch views.
        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWithNotification(notification, arg);
            }
        });
    }

    @Override
    public void didTapMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier)
    {
        // identifier is assumed non-null; only the car marker opens the find-my-car screen, every
        // other marker goes to the parent's danger handling.
        if ((findMyCarInfo != null) && (findMyCarMarker != null) &&
                identifier.equals(findMyCarMarker))
        {
            new FindMyCarOnMap(findMyCarInfo, this).show();
        }
        else
            super.didTapMarkerInfoWindowWithIdentifier(mapManager, identifier);
    }

    @Override
    public void willMoveCameraInitiatedByUser(MapManager mapManager, boolean isMovingByUser)
    {
        super.willMoveCameraInitiatedByUser(mapManager, isMovingByUser);
        // Camera moves made by code, such as following the car, leave the follow state alone.
        if (!isMovingByUser)
            return;

        if (mapCameraManager != null)
        {
            // A user drag stops following; the button shown next calls forceStartFollowing to
            // resume it.
            mapCameraManager.setNeedCameraReturn();
            getImageButtonMapMyLocation().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didMoveCameraToCoordinate(MapManager mapManager, Coord coordinate)
    {
        super.didMoveCameraToCoordinate(mapManager, coordinate);
        // Maps that cannot draw flat markers need the position marker redrawn when the zoom
        // changes; maps that can are left alone. Example: lastZoom 15, camera now at 16, marker
        // redrawn and lastZoom becomes 16.
        if ((getMapManager() != null) && (getMapManager().isSupportFlatMarkers() == false) &&
            getMapManager().cameraZoom() != lastZoom)
        {
            lastZoom = mapManager.cameraZoom();
            updateMyLocationMarker();
        }
    }

    @Override
    public MapMarkerView mapMarkerIconViewForDanger(Danger danger)
    {
        final MapMarkerView view = super.mapMarkerIconViewForDanger(danger);

        // The highlight is read from the tracker queue at build time, which is why
        // nearestDangerChanged and nextDangerChanged reload markers after the queue changes.
        if (danger.equals((AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger())))
            view.setHighlight(MapMarkerView.HighlightType.FIRST);
        else if (danger.equals(AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger()))
            view.setHighlight(MapMarkerView.HighlightType.SECOND);
        return view;
    }

    @Override
    public String reuseIdentifierForDanger(Danger danger)
    {
        String reuseIdentifier = super.reuseIdentifierForDanger(danger);

        // Highlighted markers get their own identifiers, e.g. a base id with "_cur" for the
        // nearest danger, so a view drawn with a highlight is never reused for the plain state of
        // a danger, or the other way round.
        if (danger.equals(AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger()))
            reuseIdentifier += "_cur";
        else if (danger.equals(AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger()))
            reuseIdentifier += "_next";

        return reuseIdentifier;
    }

    public void onMoreButtonPressed()
    {
        // In demo mode this button shows the stop icon (see configureUI and updateForColorMode),
        // so it ends the demo instead of opening the menu.
        if (isDemo())
        {
            AntiRadarSystem.getInstance().stopDemoMode();
            finish();
        }
        else
        {
            final Intent intent = new Intent();
            intent.setClass(this, MoreActivity.class);
            startActivity(intent);
        }
    }

    public void onRadarMapToggleButtonPressed()
    {
        // The choice is saved in settings, so the next launch also opens the radar screen.
        AntiRadarSystem.getInstance().getSettings().setMapMode(false);

        if (!isDemo())
        {
            // Outside demo mode the switch is reported back through the result extra
            // "toggle_to_radar"; it only reaches a caller that started this activity for a result.
            final Intent result = new Intent();
            result.putExtra("toggle_to_radar", true);
            setResult(RESULT_OK, result);
        }
        else
        {
            // This branch runs only in demo mode, so the demo radar screen is the one started.
            final Intent intent = new Intent();
            if (isDemo())
                intent.setClass(this, DemoMainActivity.class);
            else
                intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }

        finish();
    }

    public void onDVRButtonPressed()
    {
        final Intent intent = new Intent();
        intent.setClass(this, DVRActivity.class);
        startActivity(intent);
    }

    public void onReflectionButtonPressed()
    {
        final Intent intent = new Intent();
        intent.setClass(this, MirrorActivity.class);
        startActivity(intent);
    }

    public void onSpeedMinusPressed()
    {
        // The speed buttons are hidden outside demo mode by configureUI, so these adjust only the
        // simulated speed.
        AntiRadarSystem.getInstance().minusDemoSpeed();
    }

    public void onSpeedPlusPressed()
    {
        AntiRadarSystem.getInstance().plusDemoSpeed();
    }

    @Override
    public void onAddDangerButtonPressed()
    {
        if (isDemo())
            return;

        // A danger may only be added from this button while driving; at 10.0 or below, in the
        // units getSpeed returns, or with no fix, the user is told to use the map instead.
        Location currentLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (currentLocation == null || currentLocation.getSpeed() <= 10.0)
            AntiRadarSystem.showToast(R.string.AddDangerInMapWhenNotMoving);
        else
            addDangerToCurrentLocation();
    }

    @Override
    protected void doubleTapped(Point tappedPoint)
    {
        super.doubleTapped(tappedPoint);

        if (isDemo())
            return;

        // Converted before the mode is chosen, since TouchLocation needs the map coordinate of the
        // tap.
        final Coord tappedLocation = getMapManager().coordinateForPoint(tappedPoint);

        // The mode depends on the fix and connectivity at the moment of the double tap; see
        // getAddDangerMode for the table.
        AddDangerMode mode = getAddDangerMode();
        switch (mode)
        {
            case None:
                break;
            case AskPlace:
                showAddDangerDialog(tappedPoint);
                break;
            case TouchLocation:
                addDangerToTouchLocation(tappedLocation);
                break;
            case CurrentLocation:
                addDangerToCurrentLocation();
                break;
        }
    }

    @Override
    protected ActionBar setupActionBar()
    {
        final ActionBar actionBar = super.setupActionBar();
        if (actionBar == null)
            return actionBar;

        // The action bar is only part of the screen while a danger is being edited; in normal mode
        // the map takes the full screen.
        if (getMode() == EditDangerMapActivity.Mode.Edit)
            actionBar.show();
        else
            actionBar.hide();

        return actionBar;
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();

        if (getMode() == EditDangerMapActivity.Mode.Normal)
            getToolbar().setVisibility(View.GONE);
    }

    @Override
    public void setEditedDanger(Danger editedDanger)
    {
        // Clearing a danger that was being edited ends the add-danger flow, so a touch-location
        // add that led into edit mode finishes here.
        if ((editedDanger == null) && (getEditedDanger() != null))
            addDangerMode = AddDangerMode.None;
        super.setEditedDanger(editedDanger);
    }

    @Override
    public void setSelectedDanger(Danger danger)
    {
        // The danger chosen in the user's list is shown with the camera on it; a tapped pin
        // is only selected.
        setCenterDangerPinOnSelect(true);
        super.setSelectedDanger(danger);
        setCenterDangerPinOnSelect(false);
    }

    @Override
    public void startEditDanger(Danger editedDanger)
    {
        // Edits are sent online, so without a connection edit mode is never entered.
        if (!AntiRadarSystem.getInstance().isOnline())
        {
            AntiRadarSystem.showToast(getString(R.string.cant_edit_without_internet));
            return;
        }

        setEditedDanger(editedDanger);
        setMode(EditDangerMapActivity.Mode.Edit);
    }

    @Override
    protected boolean isDeleteButtonEnabledInEditMode()
    {
        // During a touch-location add, the danger in edit mode is not yet saved, so deleting it is
        // disabled.
        return addDangerMode == AddDangerMode.None;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCodeList.ADD_DANGER_REQUEST_CODE)
        {
            // Any result other than RESULT_OK, including the back button, cancels the flow.
            if (resultCode != RESULT_OK)
                addDangerMode = AddDangerMode.None;
            else
            {
                // On RESULT_OK data is expected to carry the danger; a null extra is ignored by
                // handleDangerDidCreate.
                final Danger danger = (Danger)data.getSerializableExtra("created_danger_key");
                handleDangerDidCreate(danger);
            }
        }

        // Runs for every request code, so results of location-settings requests reach
        // AntiRadarSystem as well.
        AntiRadarSystem.getInstance().checkRequestLocationSettings(requestCode, resultCode, data);
    }

    /**
     * Chooses the add-danger path. No fix: TouchLocation if online, None if offline. Fix but
     * offline: CurrentLocation. Online with a fix: CurrentLocation above
     * Config.MAXIMUM_SPEED_TO_ASK_PLACE, AskPlace at or below it.
     */
    private AddDangerMode getAddDangerMode()
    {
        Location currentLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        boolean isOnline = AntiRadarSystem.getInstance().isOnline();

        if (currentLocation == null)
        {
            if (isOnline)
                return AddDangerMode.TouchLocation;
            else
                return AddDangerMode.None;
        }

        if (!isOnline)
            return AddDangerMode.CurrentLocation;

        if (currentLocation.getSpeed() > Config.MAXIMUM_SPEED_TO_ASK_PLACE)
            return AddDangerMode.CurrentLocation;
        else
            return AddDangerMode.AskPlace;
    }

    private void showAddDanger()
    {
        // Only runs when a danger is being edited; the camera jumps to it without animation once
        // the map can take camera moves.
        if (getMapManager() != null && getMapManager().isLoaded() &&
                getEditedDanger() != null)
        {
            getMapManager().moveCameraToPosition(
                    MapCameraPosition.cameraWithCoordinate(getEditedDanger().getCoord()),
                    false);
        }
    }

    private void addDoubleTapMarker(Coord coord)
    {
        final MapMarker mapMarker = new MapMarker(coord, "double_tap_marker");
        doubleTapMarker = getMapManager().addMarker(mapMarker);
    }

    private void deleteDoubleTapMarker()
    {
        // Clearing the field makes the second call harmless, since both the item click and the
        // dismiss listener call this.
        if (doubleTapMarker != null && getMapManager() != null && getMapManager().isLoaded())
        {
            getMapManager().removeOverlayWithIdentifier(doubleTapMarker);
            doubleTapMarker = null;
        }
    }

    private void showAddDangerDialog(Point tappedPoint)
    {
        final Coord tappedLocation = getMapManager().coordinateForPoint(tappedPoint);
        // The marker shows the user which point the dialog is about; it stays until the dialog
        // closes in either way.
        addDoubleTapMarker(tappedLocation);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setItems(R.array.AddDangerMenu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                deleteDoubleTapMarker();

                // Item positions follow the order of R.array.AddDangerMenu: 0 is the tapped point,
                // 1 the current location; any other position only removes the marker.
                switch (item) {
                    case 0:
                        addDangerToTouchLocation(tappedLocation);
                        break;
                    case 1:
                        addDangerToCurrentLocation();
                        break;
                }
            }
        });

        final AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                deleteDoubleTapMarker();
            }
        });

        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Attributes are changed before show(), so the dialog opens at the bottom centre of the
        // screen.
        alert.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER;
        alert.show();
    }

    private void addDangerToTouchLocation(Coord coordinate)
    {
        // Mode is set before AddDangerActivity starts so handleDangerDidCreate later knows to open
        // edit mode for placement.
        addDangerMode = AddDangerMode.TouchLocation;
        // A location is built from the tapped point with the current time in milliseconds and its
        // other numeric fields 0.
        final Location location = new Location(coordinate.getLatitude(), coordinate.getLongitude(),
                0, 0, new Date().getTime(), 0);
        showAddDangerActivity(location);
    }

    private void addDangerToCurrentLocation()
    {
        // Uses the latest fix from the location manager, which may differ from the one seen when
        // the mode was chosen.
        addDangerMode = AddDangerMode.CurrentLocation;
        final Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        showAddDangerActivity(location);
    }

    private void showAddDangerActivity(Location location)
    {
        final Intent intent = new Intent(this, AddDangerActivity.class);
        intent.putExtra("location_key", location);
        // The result comes back through onActivityResult with ADD_DANGER_REQUEST_CODE.
        startActivityForResult(intent, RequestCodeList.ADD_DANGER_REQUEST_CODE);
    }

    private void updateWithNotification(String notification, Object object)
    {
        // Each case corresponds to a name registered in startObserving or onCreate; names with no
        // case are ignored.
        switch (notification)
        {
            case "gps_data_did_change":
                handleGPSDataUpdatedNotification();
                // The speed panel is refreshed on every GPS update, next to the position marker.
                updateSpeedPanel();
                break;

            case "TrackerQueueNearestDangerDidChange":
                nearestDangerChanged();
                updateSpeedPanel();
                break;

            case "TrackerQueueNextDangerDidChange":
                nextDangerChanged();
                break;

            case "TrackerQueueVisibleDangersDidChange":
                updateSpeedPanel();
                break;

            case "speedNotifierWillBeginTick":
                speedNotifierWillBeginTick();
                break;

            case "speedNotifierDidStopTimer":
            // A stopped timer and an ended tick both restore the normal panel background.
            case "speedNotifierDidEndTick":
                speedNotifierDidEndTick();
                break;

            case "app_state_did_change":
                showLogMessage();
                break;

            case "ColorModeSwitcherColorModeDidChange":
                updateForColorMode();
                break;

            case "app_visible_did_change":
                handleAppVisibleDidChange();
                break;

            case "FindMyCarInfoReceived":
                updateFindMyCarButton();
                break;

            case "RequestCheckSettings":
                AntiRadarSystem.getInstance().handleRequestCheckSettings(object, this);
                break;

            case "NewMessageArrived":
                AntiRadarSystem.handleNewMessageArrived(this, object);
                break;
        }
    }

    private void updateFindMyCarButton()
    {
        if (isDemo())
            return;

        if (AntiRadarSystem.getInstance().getFindMyCarManager() == null)
            return;

        // The button is shown only while the manager holds car info; with no manager it keeps its
        // current state.
        final boolean isEnabledNow = AntiRadarSystem.getInstance().getFindMyCarManager().getFindMyCarInfo() != null;

        getImageButtonMapFindMyCar().setVisibility(isEnabledNow ? View.VISIBLE : View.GONE);
    }

    private void handleAppVisibleDidChange()
    {
        // A demo is not allowed to keep running in the background; it is stopped and the screen
        // closed.
        if ((isDemo()) && (Foreground.get().isBackground()))
        {
            AntiRadarSystem.getInstance().stopDemoMode();
            finish();
        }
    }

    private void handleDangerDidCreate(Danger danger)
    {
        if (danger == null)
            return;

        LogWriter.log("MapMainActivity: handleDangerDidCreate");

        // A danger placed by tap goes into edit mode so its position can be adjusted before
        // saving; addDangerMode stays TouchLocation until the edited danger is cleared.
        if (addDangerMode == AddDangerMode.TouchLocation)
        {
            danger.setPlacedAtUserDefinedLocation(true);
            setEditedDangerWithoutRememberBeforeSave(danger);
            setMode(EditDangerMapActivity.Mode.Edit);
        }
        else if (addDangerMode == AddDangerMode.CurrentLocation)
        {
            // A danger at the current location is sent straight away and the flow ends here.
            addDangerMode = AddDangerMode.None;

            AntiRadarSystem.showToast(R.string.ThanksForHelp);
            AddDangerRequest.addDangerRequest(danger, null);
        }
    }

    private void showIncorrectLoadedMessage()
    {
        getTextViewMapErrorMessage().setText(getString(R.string.incorrectLoadedMessage));
        getTextViewMapErrorMessage().setVisibility(View.VISIBLE);
        getTextViewMapErrorMessage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Tapping the error switches to the radar screen, which finishes this activity,
                // and then hides the message.
                onRadarMapToggleButtonPressed();
                getTextViewMapErrorMessage().setOnClickListener(null);
                getTextViewMapErrorMessage().setVisibility(View.GONE);
            }
        });
    }

    private void showLogMessage()
    {
        // 0 means the shown text needs no settings action; the two GPS messages set a code that
        // decides the tap action below.
        int permissionCode = 0;
        String appText = AntiRadarSystem.getInstance().getAppState().getAppText();

        // The text is matched against string resources, so only those two exact messages get a
        // settings action.
        if (appText == null)
            getTextViewMapLogMessage().setVisibility(View.GONE);
        else if (appText.equals(getString(R.string.GPS_only_network_enabled_message)))
        {
            getTextViewMapLogMessage().setText(appText);
            permissionCode = AppPermissions.HIGH_ACCURACY_NEEDED;
            getTextViewMapLogMessage().setVisibility(View.VISIBLE);
        }
        else if (appText.equals(getString(R.string.GPS_disabled)))
        {
            getTextViewMapLogMessage().setText(appText);
            getTextViewMapLogMessage().setVisibility(View.VISIBLE);
            permissionCode = AppPermissions.GPS_DISABLED;
        }
        else
        {
            getTextViewMapLogMessage().setText(appText);
            getTextViewMapLogMessage().setVisibility(View.VISIBLE);
            getTextViewMapLogMessage().setOnClickListener(null);
        }

        boolean googlePlayServicesLocation = AntiRadarSystem.getInstance().getSettings().isGooglePlayServicesLocation();

        // Without Play Services location the app opens GPS settings through AppPermissions; with
        // it, a tap starts the location-check service.
        if ((permissionCode != 0) && (googlePlayServicesLocation == false))
        {
            AppPermissions.showGpsSettings(this, getTextViewMapLogMessage(), permissionCode);
        }
        else if (permissionCode != 0)
        {
            getTextViewMapLogMessage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AntiRadarSystem.getInstance().startService("com.draberel.antiradar.checkLocationService");
                }
            });
        }
    }

    private void initSubViews()
    {
        getImageButtonMapFindMyCar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyCar();
            }
        });

        getImageButtonMapMirrorMode().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReflectionButtonPressed();
            }
        });

        getImageButtonRadar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadarMapToggleButtonPressed();
            }
        });

        getImageButtonDVR().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDVRButtonPressed();
            }
        });

        getImageButtonMapMore().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreButtonPressed();
            }
        });

        getImageButtonMapMinusSpeed().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeedMinusPressed();
            }
        });

        getImageButtonMapPlusSpeed().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeedPlusPressed();
            }
        });

        getImageButtonMapAddDanger().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddDangerButtonPressed();
            }
        });

        getImageButtonMapMyLocation().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleActionForFollowMyLocationButton();
            }
        });

        getAddToStoplistButton().setClickHandler(new AddToStoplistButton.ClickHandler() {
            @Override
            public void onClick() {
                addDangerToStoplist();
            }
        });

        getMapRoadSignView().setOnClickForEditListener(new RoadSignView.OnClickForEditListener() {
            @Override
            public void onClickForEdit() {
                showEditSpeedlimitDialog();
            }
        });
    }

    private void configureUI()
    {
        // The voting component is pointed at this screen's view each time the UI is configured, so
        // votes are drawn here while this screen is active.
        AntiRadarSystem.getInstance().getVoting().setVotingView(getVotingView());

        if (isDemo())
        {
            getImageButtonMapMore().setImageResource(R.drawable.stop_map);
            getImageButtonMapAddDanger().setVisibility(View.GONE);
        }
        else
        {
            getImageButtonMapAddDanger().setVisibility(View.VISIBLE);
            // The speed buttons only matter in demo mode, so they are hidden here outside it.
            getImageButtonMapMinusSpeed().setVisibility(View.GONE);
            getImageButtonMapPlusSpeed().setVisibility(View.GONE);
        }
        getProgressBarMapLoading().setVisibility(View.GONE);
        // The follow button starts hidden; willMoveCameraInitiatedByUser shows it after the user
        // moves the map.
        getImageButtonMapMyLocation().setVisibility(View.GONE);
        getTextViewMapLogMessage().setVisibility(View.GONE);

        updateFindMyCarButton();

        updateForColorMode();
        updateSpeedPanel();

        // Picks the panel background from the current speed state, since a tick may have begun
        // while the screen was stopped and unobserved.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit())
            speedNotifierWillBeginTick();
        else
            speedNotifierDidEndTick();

        showLogMessage();
    }

    private void showMyCar()
    {
        // The button does nothing until the map is loaded, since markers and camera moves need it.
        if ((getMapManager() == null) || (!getMapManager().isLoaded()))
            return;

        // The button is hidden once pressed; updateFindMyCarButton shows it again when configureUI
        // runs or new car info arrives.
        getImageButtonMapFindMyCar().setVisibility(View.GONE);
        final FindMyCarInfo newFindMyCarInfo = AntiRadarSystem.getInstance().getFindMyCarManager().getFindMyCarInfo();
        // Reference comparison: the marker is rebuilt only when the manager hands out a different
        // info object; otherwise the existing marker is reused.
        if (newFindMyCarInfo != findMyCarInfo)
        {
            findMyCarInfo = newFindMyCarInfo;
            if (findMyCarMarker != null)
                getMapManager().removeOverlayWithIdentifier(findMyCarMarker);
            if (findMyCarInfo != null)
            {
                FindMyCarOnMap findMyCarOnMap = new FindMyCarOnMap(findMyCarInfo, this);
                final MapMarker carMarker = new MapMarker(findMyCarInfo.getCoord(), "find_my_car");
                carMarker.setTitle(getString(R.string.find_my_car_label_title));
                // The snippet has two lines: the date text from FindMyCarOnMap, then a fixed
                // label.
                carMarker.setSnippet(findMyCarOnMap.getDateText() + "\n" + getString(R.string.find_my_car_label_text2));
                findMyCarMarker = getMapManager().addMarker(carMarker);
            }
        }

        if ((findMyCarInfo != null) && (findMyCarMarker != null))
        {
            final MapCameraPosition position = MapCameraPosition.cameraWithCoordinate(
                    findMyCarInfo.getCoord());
            getMapManager().moveCameraToPosition(position, false);
            getMapManager().setSelectedMarkerIdentifier(findMyCarMarker);
            // Treated as a user move so following stops and the camera stays on the car until the
            // follow button is pressed.
            willMoveCameraInitiatedByUser(getMapManager(), true);
        }
    }

    private void showEditSpeedlimitDialog() {
        final Intent showEditSpeedlimitIntent = new Intent(this, EditSpeedLimitActivity.class);
        // The edit screen gets the nearest danger at the moment of the tap, which may be null.
        showEditSpeedlimitIntent.putExtra("dangerObject", AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
        startActivity(showEditSpeedlimitIntent);
    }

    /**
     * Every name here except "NewMessageArrived" must also be in stopObserving; that one is
     * handled in onCreate and onDestroy.
     */
    private void startObserving()
    {
        NotificationCenter.getInstance().addObserver(
                "gps_data_did_change", this);
        NotificationCenter.getInstance().addObserver(
                "TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().addObserver(
                "TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().addObserver(
                "TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().addObserver(
                "speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().addObserver(
                "speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().addObserver(
                "speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().addObserver(
                "app_state_did_change", this);
        NotificationCenter.getInstance().addObserver(
                "ColorModeSwitcherColorModeDidChange", this);
        NotificationCenter.getInstance().addObserver(
                "TrialModeDidCheckFromServer", this);
        NotificationCenter.getInstance().addObserver(
                "FindMyCarInfoReceived", this);
        NotificationCenter.getInstance().addObserver(
                "RequestCheckSettings", this);
    }

    private void stopObserving()
    {
        NotificationCenter.getInstance().removeObserver(
                "gps_data_did_change", this);
        NotificationCenter.getInstance().removeObserver(
                "TrackerQueueNearestDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver(
                "TrackerQueueNextDangerDidChange", this);
        NotificationCenter.getInstance().removeObserver(
                "TrackerQueueVisibleDangersDidChange", this);
        NotificationCenter.getInstance().removeObserver(
                "speedNotifierWillBeginTick", this);
        NotificationCenter.getInstance().removeObserver(
                "speedNotifierDidEndTick", this);
        NotificationCenter.getInstance().removeObserver(
                "speedNotifierDidStopTimer", this);
        NotificationCenter.getInstance().removeObserver(
                "app_state_did_change", this);
        NotificationCenter.getInstance().removeObserver(
                "ColorModeSwitcherColorModeDidChange", this);
        NotificationCenter.getInstance().removeObserver(
                "TrialModeDidCheckFromServer", this);
        NotificationCenter.getInstance().removeObserver(
                "FindMyCarInfoReceived", this);
        NotificationCenter.getInstance().removeObserver(
                "RequestCheckSettings", this);
    }

    private void handleActionForFollowMyLocationButton()
    {
        if (mapCameraManager != null)
            mapCameraManager.forceStartFollowing();
    }

    private void handleGPSDataUpdatedNotification()
    {
        // While following, the camera manager's updates already redraw the marker through
        // didUpdateCameraAnimated; the marker is also left alone when this screen's demo state
        // differs from the app's.
        if ((mapCameraManager != null) &&
            (!mapCameraManager.isFollowing()) &&
            (isDemo() ==  AntiRadarSystem.getInstance().getAppState().isDemo()))
                updateMyLocationMarker();
    }

    private synchronized void addDangerToStoplist()
    {
        // The button is hidden first, so a second tap cannot down-vote the same danger again.
        getAddToStoplistButton().setVisibility(View.GONE);

        final Danger nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        if (nearestDanger != null)
        {
            AntiRadarSystem.getInstance().getVotingManager().markDangerDownVoted(nearestDanger);
            AntiRadarSystem.showToast(R.string.DangerAddedInStoplist, Toast.LENGTH_LONG);
        }
    }

    private void nearestDangerChanged()
    {
        // The old nearest danger is reloaded after the queue has moved on, so it is redrawn
        // without its highlight; then the new one is reloaded and picks up FIRST.
        if (nearestDanger != null)
            reloadMarkerForDanger(nearestDanger);
        nearestDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        reloadMarkerForDanger(nearestDanger);

        if (!isDemo())
            getAddToStoplistButton().setVisibility(nearestDanger == null ? View.GONE : View.VISIBLE);

        // The road sign becomes editable only for dangers whose speed limit the account may
        // correct.
        getMapRoadSignView().setEditMode(AccountDangerSpeedLimitManager.isCorrectionAllowedForDanger(nearestDanger));
    }

    private void nextDangerChanged()
    {
        if (nextDanger != null)
            reloadMarkerForDanger(nextDanger);
        nextDanger = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNextDanger();
        reloadMarkerForDanger(nextDanger);
    }

    private void updateSpeedPanel()
    {
        // Skipped when this screen's demo state differs from the app's, so a regular screen does
        // not show demo speeds and the reverse.
        if (isDemo() != AntiRadarSystem.getInstance().getAppState().isDemo())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSpeed();
                updateNearestDangerInfo();
            }
        });
    }

    private void updateSpeed()
    {
        String speed = "--";
        final Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        // Below Config.MIN_SPEED_FOR_DISPLAY the speed shows as "0"; a negative speed or no fix
        // shows "--".
        if ((location != null) && (location.getSpeed() >= Config.MIN_SPEED_FOR_DISPLAY))
            speed = Formatter.speedToString(this, location.getSpeed(), false, false);
        else if ((location != null) && (location.getSpeed() < 0.0))
            speed = "--";
        else if ((location != null) && (location.getSpeed() < Config.MIN_SPEED_FOR_DISPLAY))
            speed = "0";

        getTextViewMapSpeed().setText(speed);
    }

    private void updateNearestDangerInfo()
    {
        // Icon, sign and timer are reset only when the danger changes; the distance below is
        // refreshed on every call.
        if (nearestDanger != oldNearestDangerForView)
        {
            oldNearestDangerForView = nearestDanger;

            updateNearestDangerSpeedLimitAndIcon(nearestDanger);
            getMapNearestDangerView().setVisibility(nearestDanger == null ? View.GONE : View.VISIBLE);
        }

        if (nearestDanger != null)
            updateNearestDangerDistance(nearestDanger);
    }

    private void updateNearestDangerSpeedLimitAndIcon(Danger nearestDanger)
    {
        // With no danger or no speed limit the alternation task is cancelled, and its null handle
        // allows a new one later.
        if ((nearestDanger == null) || (nearestDanger.currentSpeedLimit() == 0))
        {
            if (nearestDangerViewTimer != null)
            {
                nearestDangerViewTimer.cancel();
                nearestDangerViewTimer = null;
            }
        }

        if (nearestDanger != null)
        {
            getImageViewMapNearestDanger().setImageResource(nearestDanger.getImage());

            int speedLimit = nearestDanger.currentSpeedLimit();
            boolean isCurrentDangerSpeedLimit = (speedLimit != 0);
            boolean isCurrentDangerStatic = (nearestDanger.getType() == DangerType.StaticCamera);
            // Flags of 0 count as a point-side danger here.
            boolean isCurrentDangerPointSide = (nearestDanger.getFlags() == 0);

            // Dangers with no limit show only their icon, unless they are static cameras with
            // flags 0, which go to the road-sign branch like dangers with a limit.
            if ((!isCurrentDangerSpeedLimit) && ((!isCurrentDangerStatic) || (!isCurrentDangerPointSide)))
            {
                getMapRoadSignView().setVisibility(View.GONE);
                getImageViewMapNearestDanger().setVisibility(View.VISIBLE);
            }
            else
            {
                getMapRoadSignView().setValue(speedLimit);

                // At most one task runs; a new danger with a limit keeps the running task and only
                // changes the sign's value.
                if (nearestDangerViewTimer == null)
                {
                    LogWriter.log(getClass().getSimpleName() +
                            " nearestDangerViewTimer: Timer start");

                    // Passes 0 and NEAREST_DANGER_VIEW_TIMER_DELAY to the executor; each run hops
                    // to the UI thread because the tick changes views.
                    nearestDangerViewTimer = ScheduledExecutor.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MapMainActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nearestDangerViewTimerTick();
                                }
                            });
                        }
                    }, 0, NEAREST_DANGER_VIEW_TIMER_DELAY);
                }
            }
        }
    }

    private void nearestDangerViewTimerTick()
    {
        // Each tick shows one view and hides the other, then flips the flag, so the panel
        // alternates between road sign and icon.
        if (nearestDangerViewTimerVisibleFlag)
        {
            getImageViewMapNearestDanger().setVisibility(View.GONE);
            getMapRoadSignView().setVisibility(View.VISIBLE);
        }
        else
        {
            getImageViewMapNearestDanger().setVisibility(View.VISIBLE);
            getMapRoadSignView().setVisibility(View.GONE);
        }
        nearestDangerViewTimerVisibleFlag = !nearestDangerViewTimerVisibleFlag;
    }

    private void updateNearestDangerDistance(Danger nearestDanger)
    {
        String distance;
        // With no fix the distance field is blank, not zero.
        final Location currentLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();

        if (currentLocation == null)
            distance = "";
        else
            distance = Formatter.distanceToString(this,
                currentLocation.getCoordinate().distanceTo(nearestDanger.getCoord()));

        getTextViewMapNearestDangerDistance().setText(distance);
    }

    private void setupCameraManager() {
        if (getMapManager() == null)
            return;

        // On later map loads, for example after onStop detached it, the existing manager is only
        // reattached; the viewport and delegate set on first build are kept.
        if (mapCameraManager != null) {
            mapCameraManager.setMapManager(getMapManager());
        } else {
            final LocationManager locationManager = AntiRadarSystem.getInstance().getLocationManager();
            final DangerTrackerDistanceScaler distanceScaler = AntiRadarSystem.getInstance().getDangerTracker().getDistanceScaler();

            mapCameraManager = new MapCameraManager(this, getMapManager(), locationManager, distanceScaler);
            mapCameraManager.setViewportSize(getCurrentViewportSize());
            mapCameraManager.setDelegate(this);
            // Following starts before the first marker is drawn, so the camera is on the car when
            // the marker appears.
            mapCameraManager.startManagingCamera();

            updateMyLocationMarker();
        }
    }

    private Size getCurrentViewportSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        // Pixels divided by density gives dp; for example 1080 by 1920 pixels at density 3.0 gives
        // a 360 by 640 viewport.
        float width = metrics.widthPixels / density;
        float height = metrics.heightPixels / density;

        return new Size(width, height);
    }

    private void updateMyLocationMarker()
    {
        final Location myLocation = currentLocation();
        // Nothing is drawn until there is a position and a loaded map; this also protects
        // getUserPositionMarker, which dereferences the location.
        if ((myLocation == null) || (getMapManager() == null) || (!getMapManager().isLoaded()))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The marker is built lazily; updateForColorMode sets it to null so the next call
                // builds it with the icon for the new mode.
                if (getMapManager().getUserPositionMarker() == null)
                    getMapManager().setUserPositionMarker(getUserPositionMarker());
                getMapManager().updateUserPosition(myLocation);
            }
        });
    }

    private Location currentLocation()
    {
        Location myLocation = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        Coord savedCoord = AntiRadarSystem.getInstance().getLocationManager().getSavedCoordinate();

        // With no live fix, the saved coordinate is used so the marker still appears; its time and
        // other numeric fields are 0.
        if ((myLocation == null) && (savedCoord != null))
            myLocation = new Location(savedCoord.getLatitude(), savedCoord.getLongitude(), 0, 0, 0, 0);

        return myLocation;
    }

    private MapMarker getUserPositionMarker()
    {
        int markerIcon;
        String markerIdentifier;

        ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();
        Location myLocation = currentLocation();

        switch (colorMode)
        {
            // Any colour mode other than Night uses the day marker.
            default:
            case Day:
                markerIdentifier = "MyLocation";
                markerIcon = R.drawable.my_location_marker;
                break;

            case Night:
                markerIdentifier = "MyLocation_night";
                markerIcon = R.drawable.my_location_marker_night;
                break;
        }

        // Location is read again here; it is only called after updateMyLocationMarker found a
        // non-null position.
        final MapMarker marker = new MapMarker(myLocation.getCoordinate(), markerIdentifier);
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), markerIcon);

        marker.setIcon(bitmap);
        marker.setFlat(true);
        // The marker is flat and turned to the course, so it points in the direction of travel.
        marker.setRotation((float)myLocation.getCourse());
        return marker;
    }

    private void speedNotifierWillBeginTick()
    {
        if (isDemo() != AntiRadarSystem.getInstance().getAppState().isDemo())
            return;

        // The exceeding background is set only while the tracker reports the danger limit
        // exceeded; speedNotifierDidEndTick puts the mode's background back.
        if (AntiRadarSystem.getInstance().getSpeedTracker().isExceedingDangerSpeedLimit())
        {
            getMapSpeedView().setBackgroundResource(R.drawable.map_exceeding_panel_bg);
            getMapNearestDangerView().setBackgroundResource(R.drawable.map_exceeding_panel_bg);
        }
    }

    private void speedNotifierDidEndTick()
    {
        if (isDemo() != AntiRadarSystem.getInstance().getAppState().isDemo())
            return;

        getMapSpeedView().setBackgroundResource(mapSpeedViewBackgroundResId);
        getMapNearestDangerView().setBackgroundResource(mapSpeedViewBackgroundResId);
    }

    private void updateForColorMode()
    {
        // Returns early until the map is loaded, so the background field and button icons stay
        // unset before that; onMapManagerLoad calls configureUI, which runs this again.
        if ((getMapManager() == null) || (!getMapManager().isLoaded()))
            return;

        final ColorModeSwitcher.ColorMode colorMode = AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode();

        switch (colorMode)
        {
            case Day:
                getMapManager().setNightModeEnabled(false);
                setTextColor(getResources().getColor(R.color.text_color));

                mapSpeedViewBackgroundResId = R.drawable.map_panel_bg;

                getImageButtonRadar().setImageResource(R.drawable.radar);
                getImageButtonMapMirrorMode().setImageResource(R.drawable.reflection_map);
                getImageButtonMapAddDanger().setImageResource(R.drawable.add_danger_map);
                getImageButtonMapMyLocation().setImageResource(R.drawable.follow_my_location_button);
                getImageButtonMapFindMyCar().setImageResource(R.drawable.where_car_btn);
                getImageButtonDVR().setImageResource(R.drawable.dvr_map_button);

                getAddToStoplistButton().setType(AddToStoplistButton.Type.Map);

                if (isDemo())
                    getImageButtonMapMore().setImageResource(R.drawable.stop_map);
                else
                    getImageButtonMapMore().setImageResource(R.drawable.more_map);
                break;

            case Night:
                getMapManager().setNightModeEnabled(true);
                setTextColor(getResources().getColor(R.color.text_color_night));

                mapSpeedViewBackgroundResId = R.drawable.map_panel_bg_night;

                getImageButtonRadar().setImageResource(R.drawable.radar_night);
                getImageButtonMapMirrorMode().setImageResource(R.drawable.reflection_night);
                getImageButtonMapAddDanger().setImageResource(R.drawable.add_danger_night);
                getImageButtonMapMyLocation().setImageResource(R.drawable.follow_my_location_night_button);
                getImageButtonMapFindMyCar().setImageResource(R.drawable.where_car_btn_night);
                getImageButtonDVR().setImageResource(R.drawable.dvr_night_button);

                getAddToStoplistButton().setType(AddToStoplistButton.Type.Night);

                if (isDemo())
                    getImageButtonMapMore().setImageResource(R.drawable.stop_night);
                else
                    getImageButtonMapMore().setImageResource(R.drawable.more_night);
                break;

        }

        // Dropping the marker makes updateMyLocationMarker build a new one with the icon for the
        // new mode.
        getMapManager().setUserPositionMarker(null);
        updateMyLocationMarker();

        // Overwrites any exceeding background with the mode's normal one; a running tick sets it
        // again on its next start.
        getMapSpeedView().setBackgroundResource(mapSpeedViewBackgroundResId);
        getMapNearestDangerView().setBackgroundResource(mapSpeedViewBackgroundResId);
    }

    private void setTextColor(int color)
    {
        getTextViewMapSpeed().setTextColor(color);
        getTextViewMapNearestDangerDistance().setTextColor(color);
        getTextViewMapLogMessage().setTextColor(color);
    }

    private void showMapHint() {
        HintFactory.createMainMapScreenHintFor(getImageButtonMapMirrorMode(),
                getImageButtonRadar(),
                getImageButtonMapMore(),
                getImageButtonMapAddDanger()).presentInActivity(this);
    }

    public boolean isDemo() {
        // Every demo check in this class goes through this value; where it is compared with
        // AppState.isDemo(), updates are skipped whenever the two differ.
        return false;
    }
}
