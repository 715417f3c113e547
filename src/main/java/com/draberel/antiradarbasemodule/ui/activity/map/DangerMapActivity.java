/*
 * Draws dangers on a map as markers with direction overlays and lets the user edit one danger's
 * position and direction. On each camera move, a subscribed notification or a once-a-minute timer
 * tick, reloadData asks the DataSource for dangers around the camera and reconciles them with the
 * tracked pins in visibleDangerPins, adding, redrawing or removing markers. setEditedDanger takes
 * the edited danger's marker off the map and shows it in a separate editing view, and
 * savePositionChange reports the camera centre and the rotated direction back to the DataSource.
 * The map manager must have loaded, and the DataSource must be set, before pins can be drawn.
 * Observers and the timer are active only between onStart and onStop.
 */
package com.draberel.antiradarbasemodule.ui.activity.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.draberel.android_tools.StringTools;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.StringGenerator;
import com.draberel.antiradarbasemodule.logic.audio_service.text_parts.Text;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.danger_info.DangerInfo;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.maps.DangerMapPin;
import com.draberel.antiradarbasemodule.logic.maps.MapCameraPosition;
import com.draberel.antiradarbasemodule.logic.maps.MapMarker;
import com.draberel.antiradarbasemodule.logic.maps.MapRegion;
import com.draberel.antiradarbasemodule.logic.maps.MapShape;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.logic.tracking.DangerTrackerConfiguration;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplist;
import com.draberel.antiradarbasemodule.ui.dialog.DangerReport.DangerMapActionsDialog;
import com.draberel.antiradarbasemodule.ui.views.MapMarkerView;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

// Map activity that shows dangers and supports editing them

public class DangerMapActivity extends MapActivity implements MapManager.Delegate, MapManager.OnMapManagerLoadHandler, Observer {

    /**
     * Below this camera zoom, reloadData removes every marker instead of querying, and user camera
     * moves request no online data.
     */
    private static final double MINIMAL_ZOOM_LEVEL_FOR_DISPLAYING_DANGERS = 13.5;

    /**
     * Reference distance: the map reports how many screen points this many meters spans at a
     * danger, which turns the point sizes below into meters at the current zoom.
     */
    private static final double DEFAULT_METERS_FOR_CONVERTING = 100.0;
    private static final double DEFAULT_ZOOM_LEVEL = 17;
    /**
     * Radius in screen points of the circle drawn for all-direction dangers. It is converted to
     * meters on each redraw, so the circle keeps about the same on-screen size at any zoom.
     */
    private static final float DIRECTION_INDICATOR_RADIUS = 30;
    /**
     * Depth in screen points of each direction wedge, measured from the danger to the wedge's far
     * edge.
     */
    private static final float DIRECTION_INDICATOR_LENGTH = 50;

    /**
     * Pins the activity tracks. A pin with a null marker identifier is tracked but not drawn. The
     * list is replaced as a whole at the end of every reloadData.
     */
    private ArrayList<DangerMapPin> visibleDangerPins;
    /**
     * Zoom at the previous reloadData. When the zoom differs, existing overlays are rebuilt,
     * because their size in meters depends on the zoom.
     */
    private float lastReloadCameraZoom;

    /**
     * Dangers on this stoplist get a cross, a transparent marker, their own reuse identifier
     * suffix and an extra snippet line.
     */
    private VoteStoplist voteStoplist;

    /**
     * Supplies the dangers and receives online-data requests and position changes. reloadData
     * queries it without checking, so it has to be set before the map manager loads.
     */
    private DataSource dataSource;
    /**
     * Danger being edited. Its pin stays tracked with no marker while the editing view shows it.
     */
    private Danger editedDanger;
    /**
     * Clone taken when editing starts. reloadData compares dangers to it with equals and skips
     * drawing any match.
     */
    private Danger startEditDanger;

    // Kept for the next map screen that loads, which selects it
    private static Danger initiallySelectedDanger;

    private boolean centerDangerPinOnSelect;
    private boolean selectDangerPinOnTap;

    /**
     * Float copy of the minimal zoom, compared directly against cameraZoom.
     */
    private float minimumZoomToShowDangers;
    private int directionOverlayFillColor;
    private int directionOverlayStrokeColor;
    /**
     * Camera bearing when editing started. savePositionChange rotates the danger's direction by
     * how far the camera has turned since then, and the editing view receives it for drawing.
     */
    private double savedBearing;

    // Timers
    private ScheduledResult periodsTimer;

    // Activity events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once from the system singleton and used for every marker image, reuse identifier
        // and snippet.
        voteStoplist = AntiRadarSystem.getInstance().getVoteStoplist();
        LogWriter.log("DangerMapActivity onCreate: " + voteStoplist.toString());

        // Created here so that onStop, lookups and reloadData can iterate it before any data has
        // loaded.
        visibleDangerPins = new ArrayList<>();

        minimumZoomToShowDangers = (float) MINIMAL_ZOOM_LEVEL_FOR_DISPLAYING_DANGERS;

        // Read once, then applied to every direction overlay and to the editing view.
        directionOverlayFillColor = getResources().getColor(R.color.direction_overlay_fill_color);
        directionOverlayStrokeColor = getResources().getColor(R.color.direction_overlay_stroke_color);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so no notification or timer tick touches the map
        // while the activity is stopped.
        startObserving();
        // The first tick is due at the next whole minute.
        startPeriodsTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopObserving();
        stopPeriodsTimer();

        // To finish map events
        visibleDangerPins.clear();
    }

    // Observing

    @Override
    public void update(Observable observable, Object data) {
        // The notification name is resolved here. The handling is posted with runOnUiThread
        // because it adds and removes map markers.
        super.update(observable, data);

        final String notification = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
        final Object object = data;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWithNotification(notification, object);
            }
        });
    }

    // Override MapActivity

    @Override
    public void onMapManagerLoad(MapManager map) {
        // After MapActivity's own load handling, this activity becomes the delegate for camera and
        // marker callbacks. It then draws the pins and applies any pending initial selection,
        // which needs the pins to exist first.
        super.onMapManagerLoad(map);

        getMapManager().setDelegate(this);
        getMapManager().setDefaultZoom(DEFAULT_ZOOM_LEVEL);

        reloadData();

        checkInitSelectedDanger();
    }

    @Override
    public void didMoveCameraToCoordinate(MapManager map, Coord coordinate) {
        // Every camera move re-queries around the new centre, so panning adds and drops pins
        // incrementally.
        reloadData();
    }

    @Override
    public void didTapMarkerInfoWindowWithIdentifier(MapManager map, Object markerIdentifier) {

        // Only markers that belong to tracked pins resolve to a danger. Editing markers without a
        // pin end here.
        Danger danger = dangerForMarkerIdentifier(markerIdentifier);
        if (danger == null) {
            return;
        }

        // The user's own dangers go straight into editing. Other dangers get an actions dialog,
        // which offers an edit action only when canEditDanger allows it.
        if (danger.isMyDanger()) {
            startEditDanger(danger);
        } else {
            // Show dialog for action for dangers
            DangerMapActionsDialog.OnEditHandler onEditHandler = canEditDanger(danger) ? new DangerMapActionsDialog.OnEditHandler() {
                @Override
                public void onEdit(Danger danger) {
                    startEditDanger(danger);
                }
            } : null;
            DangerMapActionsDialog.showDialog(this, danger, onEditHandler);
        }
    }

    @Override
    public void didTapAtCoordinate(MapManager map, Coord coordinate) {
    }

    @Override
    public void didTapMarkerWithIdentifier(MapManager map, Object markerIdentifier) {

        // To update selected
        DangerMapPin pin = dangerPinByMarkerIdentifier(markerIdentifier);
        if (pin != null) {
            if (selectDangerPinOnTap) {
                // Tapping the marker that is already selected does nothing. A newly tapped marker
                // may be centred first and is then selected.
                if ((markerIdentifier != null) && (!markerIdentifier.equals(map.getSelectedMarkerIdentifier()))) {

                    // To center on selected danger
                    if (centerDangerPinOnSelect) {
                        MapCameraPosition position = MapCameraPosition.cameraWithCoordinate(pin.getDanger().getCoord());
                        map.moveCameraToPosition(position, false);
                    }

                    map.setSelectedMarkerIdentifier(markerIdentifier);
                }
            }
        } else {
            // Markers for edited danger can be without pin
            map.setSelectedMarkerIdentifier(markerIdentifier);
        }
    }

    @Override
    public void longTouchMarkerInfoWindowWithIdentifier(MapManager map, Object markerIdentifier) {
    }

    @Override
    public void willMoveCameraInitiatedByUser(MapManager map, boolean isWilled) {

        // Only user-started moves at a zoom where pins are shown request online data, and the
        // request is for the current camera centre.
        if (isWilled) {
            if ((map!= null) && map.isLoaded() && (map.cameraZoom() >= minimumZoomToShowDangers)) {
                // Request online data for other dangers and speed limit sings
                if (dataSource != null) {
                    dataSource.updateOnlineData(map.cameraCoordinate());
                }
            }
        }
    }

    // Editing

    // If YES,  dangerMapActivity will give actions for the Danger map pin.
    public boolean canEditDanger(Danger danger) {

        if (danger != null) {
            // Moderator status needs user info. When the user info is missing, the user counts as
            // not a moderator.
            boolean isModerator = (Account.getInstance().getUserInfo() != null) && Account.getInstance().getUserInfo().isModerator();
            // Dangers from the binary database are never editable. Otherwise the user must own the
            // danger or be a moderator.
            return !danger.isDangerFromBinaryDB() && (danger.isMyDanger() || isModerator);
        } else {
            return false;
        }
    }

    // The dangerPin, whose danger is edited now. Map pin for this danger is removed from map view
    public Danger getEditedDanger() {
        return editedDanger;
    }

    // The dangerPin, whose danger is edited now. Map pin for this danger is removed from map view (but still saved in visibleMapPins)
    public void setEditedDanger(Danger editedDanger) {

        // The previous editing view is cleared first, so passing null ends editing without showing
        // anything new.
        hideEditingMarker();

        this.editedDanger = editedDanger;

        // Copy of the edited danger, used to skip it while reloading pins
        startEditDanger = (editedDanger == null) ? null : editedDanger.clone();

        // Null when editedDanger is null or has no tracked pin. In that case the camera stays
        // where it is.
        DangerMapPin pin = pinForDanger(editedDanger);
        if (pin != null) {
            // The bearing is saved before the camera moves, so savePositionChange measures
            // rotation from this moment.
            savedBearing = getMapManager().cameraBearing();
            // Only the marker and overlay go. The pin stays in visibleDangerPins, and reloadData
            // keeps it there undrawn while it equals startEditDanger.
            removeDangerPin(pin);
            // Centres the camera on the danger, because savePositionChange takes the camera centre
            // as the edited danger's new position.
            getMapManager().moveCameraToPosition(MapCameraPosition.cameraWithCoordinate(pin.getDanger().getCoord()), false);

            // Request online data for the new camera position
            willMoveCameraInitiatedByUser(getMapManager(), true);
        }
        // Reloading needs to show all dangers except edited danger
        reloadData();
        // To show markers for editing danger
        showEditingMarker();
    }

    // To update editing danger when direction type changes
    public void updateEditedDanger() {
        showEditingMarker();
    }

    // Save the new parameters of edited marker (location and direction)
    public void savePositionChange() {

        // Needs a loaded map and an active edit. Otherwise nothing is reported.
        if ((getMapManager() == null) || !getMapManager().isLoaded() || (editedDanger == null)) {
            return;
        }

        // The new position is the camera centre: while editing, the user moves the map under the
        // editing view.
        Coord coord = getMapManager().cameraCoordinate();
        double newBearing = getMapManager().cameraBearing();
        double deltaBearing = newBearing - savedBearing;
        // Example: direction 350, saved bearing 10 and new bearing 40 give a delta of 30. The sum
        // 380 is passed to Functions.normalize360, and the result is cast to int.
        int direction = (int) Functions.normalize360(editedDanger.getDirection() + deltaBearing);
        if (dataSource != null) {
            dataSource.confirmPositionChangeForDanger(this, editedDanger, coord, direction);
        }
    }

    // Routine

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public int getDirectionOverlayFillColor() {
        return directionOverlayFillColor;
    }

    public int getDirectionOverlayStrokeColor() {
        return directionOverlayStrokeColor;
    }

    // While true, the selected pin will be centered
    public void setCenterDangerPinOnSelect(boolean value) {
        centerDangerPinOnSelect = value;
    }

    // While true, tap on pin will select this pin
    public void setSelectDangerPinOnTap(boolean value) {
        selectDangerPinOnTap = value;
    }

    /**
     * Null for a null identifier or one that belongs to no tracked pin, such as an editing marker.
     */
    public Danger dangerForMarkerIdentifier(Object markerIdentifier) {

        DangerMapPin pin = dangerPinByMarkerIdentifier(markerIdentifier);
        return (pin != null) ? pin.getDanger() : null;
    }

    // The danger chosen in the user's list: the map selects it once loaded
    public static void setInitiallySelectedDanger(Danger danger) {
        initiallySelectedDanger = danger;
    }

    public void setSelectedDanger(Danger danger) {

        // Before the map loads this returns without storing the danger, so the request is lost.
        if ((getMapManager() == null) || !getMapManager().isLoaded()) {
            return;
        }

        if (centerDangerPinOnSelect) {
            MapCameraPosition position = MapCameraPosition.cameraWithCoordinate(danger.getCoord());
            getMapManager().moveCameraToPosition(position, false);

            // Request online data for the new camera position
            willMoveCameraInitiatedByUser(getMapManager(), true);
        }

        // Need to reload data with centered position
        reloadData();

        // Now we can to get the marker for selected danger if displayed
        DangerMapPin pin = pinForDanger(danger);
        // Selection works only if reloadData drew a marker for this danger. Otherwise the danger
        // is kept as pending, and the next DangersDidLoad retries it.
        if (pin != null) {
            getMapManager().setSelectedMarkerIdentifier(pin.getMarkerIdentifier());
        } else {
            // Pin not found, we need to wait for the data loaded and check pin again
            initiallySelectedDanger = danger;
        }
    }

    // Remove all danger pins from map view and load them again
    public void forceReload() {
        // Clearing all markers first makes reloadData's loop re-add every pin still in range.
        // Every marker is therefore rebuilt with a fresh image, snippet and stoplist state.
        removeAllDangerPins();
        reloadData();
    }

    // Reload data in the visible region
    public void reloadData() {

        if (getMapManager() == null) {
            return;
        }

        // Below the threshold, the markers are removed but the pins stay tracked with null
        // markers, so zooming back in redraws them.
        float cameraZoom = getMapManager().cameraZoom();
        if (cameraZoom < minimumZoomToShowDangers) {
            removeAllDangerPins();
            return;
        }

        MapRegion region = getMapManager().visibleRegion();
        if (region == null) {
            return;
        }

        // The query radius is the diagonal of the visible region, capped at 10000. The cap keeps
        // queries bounded at low zoom.
        double radius = Math.min(region.getFarLeft().distanceTo(region.getNearRight()), 10000);

        // In the visible region
        List<Danger> visibleDangers= dataSource.dangersNearCoordinate(this, getMapManager().cameraCoordinate(), radius);
        ArrayList<DangerMapPin> updatedDangerMapPins = new ArrayList<>();
        // Working copy. Each danger matched to an existing pin is removed from it, so what remains
        // are dangers that have no pin yet.
        ArrayList<Danger> newDangers = new ArrayList<>(visibleDangers);
        for (DangerMapPin pin : visibleDangerPins) {

            // Matching uses Danger.equals, so a pin survives only if the DataSource returns an
            // equal danger.
            int index = newDangers.indexOf(pin.getDanger());
            if (index != -1) {
                updatedDangerMapPins.add(pin);

                // A tracked pin without a marker (hidden by zoom-out, forceReload or editing) is
                // redrawn, unless it is the danger being edited.
                if ((pin.getMarkerIdentifier() == null) && !pin.getDanger().equals(startEditDanger)) {
                    // Add not displayed danger pin on map
                    addDangerPin(pin);
                } else if (getMapManager().cameraZoom() != lastReloadCameraZoom) {
                    // Update direction overlay when zoom changes
                    updateDirectionOverlayForDangerPin(pin);
                }
                // remove(index) drops only the first equal danger. Any duplicate still in the list
                // is collapsed by the HashSet below.
                newDangers.remove(index);
            } else {
                // Remove pin from map
                removeDangerPin(pin);
            }
        }

        // To remove duplication
        // Get unique objects in list
        HashSet<Danger> uniqueDangers = new HashSet<>(); // To store unique dangers
        // The set relies on Danger's equals and hashCode and discards order. Order affects only
        // the sequence in which markers are added.
        uniqueDangers.addAll(newDangers);
        newDangers.clear();
        newDangers.addAll(uniqueDangers);

        // Add pins for other new dangers
        for (Danger danger : newDangers) {
            // The edited danger gets no new pin, because the editing view shows it.
            if (danger.equals(startEditDanger)) {
                continue;
            }

            DangerMapPin pin = new DangerMapPin(danger);
            addDangerPin(pin);
            updatedDangerMapPins.add(pin);
        }

        // From here on, lookups and taps see only pins for dangers that are still in range.
        visibleDangerPins = updatedDangerMapPins;
        // Stored after the loop, so the next reload compares against the zoom these overlays were
        // built at.
        lastReloadCameraZoom = cameraZoom;
    }

    // Remove and set again the marker for danger for its' update when it may be changed without location and direction changes
    public synchronized void reloadMarkerForDanger(Danger danger) {
        if (danger == null) {
            return;
        }

        DangerMapPin pin = pinForDanger(danger);
        if (pin != null) {
            // Selection is captured before removal, because removal clears the identifier and the
            // re-added marker gets a new one that has to be selected again.
            boolean selected = ((pin.getMarkerIdentifier() != null) && pin.getMarkerIdentifier().equals(getMapManager().getSelectedMarkerIdentifier()));
            removeDangerPin(pin);

            addDangerPin(pin); // Marker will be added with a new image

            if (selected) {
                getMapManager().setSelectedMarkerIdentifier(pin.getMarkerIdentifier());
            }
        }
    }

    // Create marker icon view to show in map marker
    public MapMarkerView mapMarkerIconViewForDanger(Danger danger) {

        // Speed-limit signs show their current limit as text. Every other type shows its image.
        MapMarkerView mapMarkerView = new MapMarkerView(this);

        if (danger.getType() == DangerType.SpeedLimitSign) {
            mapMarkerView.setDangerSpeedLimit(danger.currentSpeedLimit());
        } else {
            mapMarkerView.setDangerImage(danger.getImage());
        }

        boolean inStopList = false;
        // Dangers without an object identifier can't be on the stoplist.
        if (danger.getObjectIdentifier() != null) {
            if (voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier())) {
                mapMarkerView.setCrossVisibility(true);
                inStopList = true;
            }
        }

        // The marker is drawn transparent when the danger is inactive now or is on the stoplist.
        mapMarkerView.setTransparent(!(danger.isActiveNow() && !inStopList));
        mapMarkerView.setHighlight(MapMarkerView.HighlightType.NONE);
        mapMarkerView.setMyDanger(danger.isMyDanger());

        return mapMarkerView;
    }

    public String reuseIdentifierForDanger(Danger danger) {

        // The identifier is built from the attributes that vary the marker. Example: a static
        // camera whose type value is 3, with one flag of value 2, owned by the user and inactive,
        // gives "3_2_my_notActive". A static camera with no flags gets no flag suffix.
        String identifier = String.valueOf(danger.getType().getValue());

        if (danger.getType() == DangerType.StaticCamera) {
            if (danger.hasMultipleFlags()) {
                identifier += "_multi";
            } else if (danger.hasOnlyOneFlag()) {
                identifier += "_" + danger.singleFlag().getValue();
            }
        }

        if (danger.isMyDanger()) {
            identifier += "_my";
        }

        if (danger.getType() == DangerType.SpeedLimitSign) {
            identifier += "_" + danger.getSpeedLimit();
        }

        if (danger.getObjectIdentifier() != null) {
            if (voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier())) {
                identifier += "_inStopList";
            }
        }

        if (!danger.isActiveNow()) {
            identifier += "_notActive";
        }

        return identifier;
    }

    public String snippetTextForDanger(Danger danger) {

        String snippet = "";

        // Any exception is logged, and the text built up to that point is returned.
        try {
            // The model line, if any, starts the snippet. Each later line is appended through
            // StringTools.addLineToText.
            if (danger.getCameraModel().length() != 0) {
                String text = getString(R.string.model) + ": " + danger.getCameraModel();
                snippet = text;
            }
            if (danger.getSpeedLimit() > 0) {
                String text = getString(R.string.speed_limit) + ": " + danger.getSpeedLimit() + " " + getString(R.string.UnitKilometersPerHour);
                snippet = StringTools.addLineToText(snippet, text);
            }

            if (DangerInfo.isCamera(danger.getType())) {
                // The shot type's display name is looked up by its numeric value.
                String shotTypeName = AntiRadarSystem.getInstance().getDangerInfo().shotTypesNames().get(danger.getShotType().getValue());
                String text = getString(R.string.action_direction) + " - " + shotTypeName;
                snippet = StringTools.addLineToText(snippet, text);
            }

            // One line is added for each flag the danger has, in DangerFlag declaration order.
            for (DangerFlag flag : DangerFlag.values()) {
                if (danger.hasFlag(flag)) {
                    String flagName = AntiRadarSystem.getInstance().getDangerInfo().flagNameForFlag(flag);
                    snippet = StringTools.addLineToText(snippet, flagName);
                }
            }

            if (danger.getObjectIdentifier() != null) {
                if (voteStoplist.hasEntryForDangerWithIdentifier(danger.getObjectIdentifier())) {
                    snippet = StringTools.addLineToText(snippet, getString(R.string.in_stop_list));
                }
            }

            // The tap hint is the last line, unless an exception stopped the building earlier.
            String moreInfoText = getString(R.string.TapForAction);
            snippet = StringTools.addLineToText(snippet, moreInfoText);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return snippet;
    }

    // StartTimer

    private void startPeriodsTimer() {

        stopPeriodsTimer();

        Calendar currentDateTime = Calendar.getInstance();

        int currentSecond = currentDateTime.get(Calendar.SECOND);
        // Example: at second 45 this gives 15, so the first tick comes 15000 ms later, at the next
        // whole minute. At second 0 it waits the full 60000 ms.
        int secondsToNextMinutes = 60 - currentSecond;
        long delay = secondsToNextMinutes * 1000;

        LogWriter.log("DangerMapActivity: Timer Start");
        periodsTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                firePeriodsTimer();
            }
        }, delay);
    }

    /**
     * Synchronized because it is reached from onStart and onStop and, through startPeriodsTimer,
     * from firePeriodsTimer.
     */
    private synchronized void stopPeriodsTimer() {
        if (periodsTimer != null) {
            periodsTimer.cancel();
            periodsTimer = null;
        }
    }

    private void firePeriodsTimer() {

        // Rescheduling first makes each tick set up the next whole-minute tick. Reloads therefore
        // repeat every minute until onStop cancels them.
        startPeriodsTimer();

        final DangerMapActivity this_ = this;

        // Only data is reloaded, on the main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogWriter.log("DangerMapActivity: forceReload did start");
                this_.forceReload();
            }
        });
    }

    // Private

    private void startObserving() {
        // These names must match the cases in updateWithNotification. stopObserving removes the
        // same three.
        NotificationCenter.getInstance().addObserver("DangersDidLoad", this);
        NotificationCenter.getInstance().addObserver("UserDangersDidUpdatedNotification", this);
        NotificationCenter.getInstance().addObserver("VoteStoplistDidChange", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("DangersDidLoad", this);
        NotificationCenter.getInstance().removeObserver("UserDangersDidUpdatedNotification", this);
        NotificationCenter.getInstance().removeObserver("VoteStoplistDidChange", this);
    }

    private void checkInitSelectedDanger() {

        // Read into a local and cleared right after posting, so the selection is applied only
        // once. If setSelectedDanger finds no pin, it stores the danger again for the next load.
        final Danger danger = initiallySelectedDanger;
        if (danger == null) {
            return;
        }

        // Posted, so it runs after the map screen has set up its camera on this load.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setSelectedDanger(danger);
            }
        });
        initiallySelectedDanger = null;
    }

    // Hide edited marker before editing danger map pin
    private void hideEditingMarker() {
        // Hide edit view
        getEditingDangerView().clear();
        getEditingDangerView().setVisibility(View.GONE);
    }

    private void showEditingMarker() {

        if (editedDanger == null) {
            return;
        }

        // No editing view is shown if the marker bitmap could not be built.
        Bitmap editingMarkerImage = markerImageForDanger(editedDanger);
        if (editingMarkerImage == null) {
            return;
        }

        // Need to show Edit View
        getEditingDangerView().setVisibility(View.VISIBLE);

        // The view draws the danger's direction type and direction, using savedBearing as the
        // camera bearing from when editing began.
        getEditingDangerView().setDangerInfo(
                editingMarkerImage,
                editedDanger.getDirectionType(),
                editedDanger.getDirection(),
                savedBearing,
                getDirectionOverlayFillColor(),
                getDirectionOverlayStrokeColor());
    }

    private void updateWithNotification(String name, Object object) {

        // Names other than the three subscribed ones are ignored.
        switch(name) {
            case "DangersDidLoad":
                handleDangersDidLoad();
                break;
            case "UserDangersDidUpdatedNotification":
                forceReload();
                break;
            case "VoteStoplistDidChange":
                handleVoteStoplistDidChange(object);
                break;
        }
    }

    private void handleDangersDidLoad() {

        // Notifications that arrive before the map loads are dropped; onMapManagerLoad reloads
        // anyway.
        if ((getMapManager() == null) || !getMapManager().isLoaded()) {
            return;
        }

        LogWriter.log("DangerMapActivity handleDangersDidLoad");

        reloadData();

        checkInitSelectedDanger();
    }

    // @param object is the identifier of the changed danger, or null when all pins need reloading
    private void handleVoteStoplistDidChange(Object object) {

        // A non-null object is cast to String as the changed danger's object identifier.
        if (object != null) {
            // Need to get the current danger and reload danger map pin
            DangerMapPin pin  = pinForDangerIdentifer((String) object);
            if (pin != null) {
                // Remove-then-add redraws the marker with its new stoplist state. Unlike
                // reloadMarkerForDanger, this does not restore the selection.
                removeDangerPin(pin);
                addDangerPin(pin);
            }
        } else {
            // Need to reload all pins
            forceReload();
        }
    }

    private void removeDangerPin(DangerMapPin pin) {

        // A pin without a marker has nothing on the map. Its overlay is removed only together with
        // its marker.
        if (pin.getMarkerIdentifier() != null) {
            getMapManager().removeOverlayWithIdentifier(pin.getMarkerIdentifier());
            pin.setMarkerIdentifier(null);

            if (pin.getDirectionOverlayIdentifier() != null) {
                getMapManager().removeOverlayWithIdentifier(pin.getDirectionOverlayIdentifier());
                pin.setDirectionOverlayIdentifier(null);
            }
        }
    }

    private void removeAllDangerPins() {
        for (DangerMapPin pin : visibleDangerPins) {
            removeDangerPin(pin);
        }
    }

    private DangerMapPin dangerPinByMarkerIdentifier(Object markerIdentifier) {

        if (markerIdentifier == null) {
            return null;
        }

        for (DangerMapPin pin : visibleDangerPins) {
            if ((pin.getMarkerIdentifier() != null) && (pin.getMarkerIdentifier().equals(markerIdentifier))) {
                return pin;
            }
        }

        return null;
    }

    private DangerMapPin pinForDanger(Danger danger) {

        if (danger == null) {
            return null;
        }

        for (DangerMapPin pin : visibleDangerPins) {
            // A pin matches if its danger is equal, or if both dangers share a non-null object
            // identifier. A danger object loaded again from the data can therefore still find its
            // pin.
            boolean sameDanger = pin.getDanger().equals(danger);
            boolean isIdentifierExist = (danger.getObjectIdentifier() != null);
            boolean sameDangerObjectIdentifier = isIdentifierExist && danger.getObjectIdentifier().equals(pin.getDanger().getObjectIdentifier());
            if (sameDanger || (isIdentifierExist && sameDangerObjectIdentifier)) {
                return pin;
            }
        }

        return null;
    }

    private DangerMapPin pinForDangerIdentifer(String dangerIdentifier) {

        if (dangerIdentifier == null) {
            return null;
        }

        for (DangerMapPin pin : visibleDangerPins) {
            if (dangerIdentifier.equals(pin.getDanger().getObjectIdentifier())) {
                return pin;
            }
        }

        return null;
    }

    private void addDangerPin(DangerMapPin pin) {

        // Before the map loads, the pin stays without a marker. A later reloadData adds it.
        if (!getMapManager().isLoaded()) {
            return;
        }

        MapMarker marker = mapMarkerForPin(pin);
        // The identifier returned by addMarker is what taps, selection and removal use to find
        // this pin.
        pin.setMarkerIdentifier(getMapManager().addMarker(marker));

        updateDirectionOverlayForDangerPin(pin);
    }

    private void updateDirectionOverlayForDangerPin(DangerMapPin pin) {

        if (pin.getMarkerIdentifier() != null) {
            // A fresh shape is built each time. Any old overlay is removed just before the new one
            // is added, so a pin never has two overlays.
            MapShape shape = directionOverlayForDanger(pin.getDanger());
            shape.setFillColor(getDirectionOverlayFillColor());
            shape.setStrokeColor(getDirectionOverlayStrokeColor());
            if (pin.getDirectionOverlayIdentifier() != null) {
                getMapManager().removeOverlayWithIdentifier(pin.getDirectionOverlayIdentifier());
            }
            pin.setDirectionOverlayIdentifier(getMapManager().addShape(shape));
        }
    }

    private MapShape directionOverlayForDanger(Danger danger) {
        // Screen points that 100 meters spans at the danger at the current zoom, used to turn
        // point sizes into meters.
        float pointsPerHundredMeters = getMapManager().pointsForMeters(DEFAULT_METERS_FOR_CONVERTING, danger.getCoord());
        if (danger.getDirectionType() == DangerDirectionType.All) {
            // Example: if 100 meters spans 200 points, the radius is 30 * 100 / 200 = 15 meters.
            double radiusInMeters = DIRECTION_INDICATOR_RADIUS * DEFAULT_METERS_FOR_CONVERTING / pointsPerHundredMeters;
            return MapShape.circleWithCenter(danger.getCoord(), radiusInMeters);
        } else {
            DangerTrackerConfiguration configuration = DangerTrackerConfiguration.defaultConfiguration();
            // The wedge's half-opening equals the tracker configuration's maximum divergence
            // between danger direction and heading.
            double halfAngle = configuration.getMaximumDangerDirectionAndHeadingDivergence();

            // The sides are lengthened by 1/cos(halfAngle) so that the wedge's depth from the apex
            // stays at 50 points. Example: a half-angle of 30 degrees gives about 57.7 points.
            double lengthCorrection = (float) (DIRECTION_INDICATOR_LENGTH / Math.cos(Math.toRadians(halfAngle)));
            double lengthInMeters = lengthCorrection * DEFAULT_METERS_FOR_CONVERTING / pointsPerHundredMeters;

            List<Coord> coordinates = new ArrayList<Coord>();

            // The polygon runs apex, left corner, right corner, back to the apex.
            Coord c1 = danger.getCoord().coordWithBearing(danger.getDirection() - halfAngle, lengthInMeters);
            Coord c2 = danger.getCoord().coordWithBearing(danger.getDirection() + halfAngle, lengthInMeters);
            coordinates.add(danger.getCoord());
            coordinates.add(c1);
            coordinates.add(c2);
            coordinates.add(danger.getCoord());

            // Two-direction dangers get a second wedge on the opposite bearing, which also closes
            // at the apex.
            if (danger.getDirectionType() == DangerDirectionType.TwoDirections) {
                double oppositeDirection = Functions.reverseAngle(danger.getDirection());

                Coord c3 = danger.getCoord().coordWithBearing(oppositeDirection - halfAngle, lengthInMeters);
                Coord c4 = danger.getCoord().coordWithBearing(oppositeDirection + halfAngle, lengthInMeters);
                coordinates.add(c3);
                coordinates.add(c4);
                coordinates.add(danger.getCoord());
            }

            return MapShape.polygonWithCoordinates(coordinates);
        }
    }

    private MapMarker mapMarkerForPin(DangerMapPin pin) {

        Danger danger = pin.getDanger();
        String reuseIdentifier = reuseIdentifierForDanger(danger);

        MapMarker marker = new MapMarker(danger.getCoord(), reuseIdentifier);
        // The icon is null when the bitmap could not be built.
        marker.setIcon(markerImageForDanger(danger));

        String title = StringGenerator.stringForText(Text.textWithDangerType(danger.getType()));
        marker.setTitle(title);

        String snippet = snippetTextForDanger(danger);
        marker.setSnippet(snippet);

        return marker;
    }

    private Bitmap markerImageForDanger(Danger danger) {
        try {
            MapMarkerView markerView = mapMarkerIconViewForDanger(danger);
            return ViewTools.convertViewToBitmap(markerView);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return null;
    }

    // Overridden by subclasses that support editing
    public void startEditDanger(Danger danger) {
    }

    // INNER TYPES

    public interface DataSource {
        /**
         * Returns the dangers within radius of coordinate. reloadData tolerates duplicates in the
         * result.
         */
        List<Danger> dangersNearCoordinate(DangerMapActivity map, Coord coordinate, double radius);
        /**
         * Called for the camera centre after user moves at a zoom where pins are shown, and after
         * this class centres the camera itself.
         */
        void updateOnlineData(Coord coordinate);
        /**
         * Called by savePositionChange with the camera centre and the direction rotated by the
         * camera's turn.
         */
        void confirmPositionChangeForDanger(DangerMapActivity map, Danger danger, Coord coordinate, int direction);
    }

}
