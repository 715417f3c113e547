/*
 * Runs the map screen. On creation it makes sure the AntiRadarSystem singleton is initiated,
 * inflates the layout and looks up the widgets once in initUI; other code then reaches them
 * through the public getters. Each onStart builds a fresh GoogleMapManager, shows one of two map
 * containers according to the map manager type in the settings, and asks the manager to load,
 * passing this activity as both arguments. onStop destroys that manager, and onPause and onResume
 * forward to it only when one has been assigned. Every touch also goes through a GestureDetector,
 * whose listener reports two presses within 300 ms to doubleTapped.
 */
package com.draberel.antiradarbasemodule.ui.activity.map;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.google.GoogleMapManager;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainTopPanels;
import com.draberel.antiradarbasemodule.ui.views.AddToStoplistButton;
import com.draberel.antiradarbasemodule.ui.views.EditingDangerView;
import com.draberel.antiradarbasemodule.ui.views.RoadSignView;
import com.draberel.antiradarbasemodule.ui.views.Toolbar;
import com.draberel.antiradarbasemodule.ui.views.average_speed.AverageSpeedView;
import com.draberel.antiradarbasemodule.ui.views.voting.VotingView;

/**
 * The activity is its own map load handler, but onMapManagerLoad and doubleTapped both have empty
 * bodies in this class.
 */
public class MapActivity extends BaseAppCompatActivity implements MapManager.OnMapManagerLoadHandler {

    private Toolbar toolbar;
    private RelativeLayout mapContainer;
    private ImageButton imageButtonMapMyLocation;
    private ImageButton imageButtonMapFindMyCar;
    private ImageButton imageButtonMapAddDanger;
    private ImageButton imageButtonMapMirrorMode;
    private ImageButton imageButtonRadar;
    private ImageButton imageButtonMapMore;
    private ImageButton imageButtonMapMinusSpeed;
    private ImageButton imageButtonMapPlusSpeed;
    private ImageButton imageButtonDVR;

    private TextView textViewMapSpeed;
    private TextView textViewMapNearestDangerDistance;
    private TextView textViewMapLogMessage;
    private TextView textViewMapErrorMessage;

    private RoadSignView mapRoadSignView;
    private View mapSpeedView;
    private View mapNearestDangerView;

    private View mapButtonsPanel;

    private EditingDangerView editingDangerView;
    private AverageSpeedView mapViewAverageSpeed;

    private ProgressBar progressBarMapLoading;

    private TextView textViewMapNoMyDangers;
    private AddToStoplistButton addToStoplistButton;

    private VotingView votingView;

    private ImageView imageViewMapNearestDanger;

    private GestureDetector gestureDetector;

    /**
     * Null until the first onStart, then replaced by a new instance on every onStart; after onStop
     * it still holds the destroyed instance until the next start.
     */
    private MapManager mapManager;

    //////////////////////
    /// Activity lifecycle
    //////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only once per process state: an initiated system is left alone. The
        // completion callback activates the system whether isSuccess is true or false.
        if (!AntiRadarSystem.getInstance().isInitiated()) {
            AntiRadarSystem.getInstance().init();
            AntiRadarSystem.getInstance().loadCurrentScheme(new OnCompletion() {
                @Override
                public void onCompletion(boolean isSuccess) {
                    AntiRadarSystem.getInstance().activateSystem();
                }
            });
        }

        // The layout must be inflated before initUI, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_map);

        AppState.setIsInitiated(true);

        initUI();

        // Created last; dispatchTouchEvent relies on it being non-null, which holds once onCreate
        // has returned.
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the average speed view's placement relative to mapSpeedView for the new
        // orientation, with the same call initUI makes. The framework calls this only for
        // configuration changes the activity is declared to handle itself.
        MainTopPanels.updateAverageSpeedViewLayout(this, mapViewAverageSpeed, newConfig.orientation, R.id.mapSpeedView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading on every start pairs with the destroy in onStop, so a return from the background
        // builds a new manager instead of reusing the destroyed one.
        loadMapManager();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Guards against a stop when no manager was ever assigned.
        if (mapManager != null) {
            mapManager.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mapManager != null) {
            mapManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mapManager != null) {
            mapManager.onResume();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the view hierarchy does. Its result is ignored, so
        // normal dispatch to the map and buttons always continues.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /////////////
    /// Getters
    /////////////

    public MapManager getMapManager() {
        // Returns null before the first onStart.
        return mapManager;
    }

    public RelativeLayout getMapContainer() {
        return mapContainer;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ImageButton getImageButtonMapMyLocation() {
        return imageButtonMapMyLocation;
    }

    public ImageButton getImageButtonMapMirrorMode() {
        return imageButtonMapMirrorMode;
    }

    public ImageButton getImageButtonRadar() {
        return imageButtonRadar;
    }

    public ImageButton getImageButtonDVR() {
        return imageButtonDVR;
    }

    public ImageButton getImageButtonMapMore() {
        return imageButtonMapMore;
    }

    public ImageButton getImageButtonMapMinusSpeed() {
        return imageButtonMapMinusSpeed;
    }

    public ImageButton getImageButtonMapPlusSpeed() {
        return imageButtonMapPlusSpeed;
    }

    public ImageButton getImageButtonMapFindMyCar() {
        return imageButtonMapFindMyCar;
    }

    public TextView getTextViewMapSpeed() {
        return textViewMapSpeed;
    }

    public TextView getTextViewMapNearestDangerDistance() {
        return textViewMapNearestDangerDistance;
    }

    public TextView getTextViewMapLogMessage() {
        return textViewMapLogMessage;
    }

    public TextView getTextViewMapErrorMessage() {
        return textViewMapErrorMessage;
    }

    public RoadSignView getMapRoadSignView() {
        return mapRoadSignView;
    }

    public View getMapSpeedView() {
        return mapSpeedView;
    }

    public View getMapNearestDangerView() {
        return mapNearestDangerView;
    }

    public View getMapButtonsPanel() {
        return mapButtonsPanel;
    }

    public ProgressBar getProgressBarMapLoading() {
        return progressBarMapLoading;
    }

    public EditingDangerView getEditingDangerView() {
        return editingDangerView;
    }

    public TextView getTextViewMapNoMyDangers() {
        return textViewMapNoMyDangers;
    }

    public AddToStoplistButton getAddToStoplistButton() {
        return addToStoplistButton;
    }

    public VotingView getVotingView() {
        return votingView;
    }

    public ImageView getImageViewMapNearestDanger() {
        return imageViewMapNearestDanger;
    }

    public ImageButton getImageButtonMapAddDanger() {
        return imageButtonMapAddDanger;
    }

    //////////
    /// Load
    //////////

    private void loadMapManager() {
        int mapManagerType = AntiRadarSystem.getInstance().getSettings().getMapManagerType();

        // The manager is always a GoogleMapManager; the type read above only decides which
        // container is visible.
        mapManager = new GoogleMapManager();

        // Visibility is set before the manager starts loading. For example, type 0 shows
        // googleMapContainer and hides osmMap, while type 1 does the reverse, yet a Google manager
        // is still loaded.
        showMapView(mapManagerType);

        mapManager.loadMapView(this, this);
    }

    private void showMapView(int mapManagerType) {
        // Type 0 shows the Google map container, any other type the OSM map
        boolean isGoogleMap = (mapManagerType == 0);

        View viewMapGoogle = findViewById(R.id.googleMapContainer);
        viewMapGoogle.setVisibility(isGoogleMap ? View.VISIBLE : View.GONE);

        View viewMapOsm = findViewById(R.id.osmMap);
        viewMapOsm.setVisibility(isGoogleMap ? View.GONE : View.VISIBLE);
    }

    private void initUI() {
        // Main UI
        mapContainer = (RelativeLayout) findViewById(R.id.mapContainer);
        toolbar = (Toolbar) findViewById(R.id.mapToolbar);

        // My-location and find-my-car start hidden; nothing in this class shows them again, so any
        // later display depends on callers of the getters.
        imageButtonMapMyLocation = (ImageButton) findViewById(R.id.imageButtonMapMyLocation);
        imageButtonMapMyLocation.setVisibility(View.GONE);
        imageButtonMapFindMyCar = (ImageButton) findViewById(R.id.imageButtonMapFindMyCar);
        imageButtonMapFindMyCar.setVisibility(View.GONE);
        imageButtonMapAddDanger = (ImageButton) findViewById(R.id.imageButtonMapAddDanger);

        imageButtonMapMirrorMode = (ImageButton) findViewById(R.id.imageButtonMapMirrorMode);
        imageButtonRadar = (ImageButton) findViewById(R.id.imageButtonRadar);

        imageButtonMapMore = (ImageButton) findViewById(R.id.imageButtonMapMore);
        imageButtonMapMinusSpeed = (ImageButton) findViewById(R.id.imageButtonMapMinusSpeed);
        imageButtonMapPlusSpeed = (ImageButton) findViewById(R.id.imageButtonMapPlusSpeed);

        imageButtonDVR = (ImageButton) findViewById(R.id.imageButtonDVR);
        // The DVR button is hidden below API 21 (Lollipop).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            imageButtonDVR.setVisibility(View.GONE);
        }

        textViewMapSpeed = (TextView) findViewById(R.id.textViewMapSpeed);
        textViewMapNearestDangerDistance = (TextView) findViewById(R.id.textViewMapNearestDangerDistance);
        textViewMapLogMessage = (TextView) findViewById(R.id.textViewMapLogMessage);
        textViewMapErrorMessage = (TextView) findViewById(R.id.textViewMapErrorMessage);
        editingDangerView = (EditingDangerView) findViewById(R.id.viewMapEditingDanger);

        mapButtonsPanel = findViewById(R.id.mapButtonsPanel);

        // Main UI. Info panels
        mapRoadSignView = (RoadSignView) findViewById(R.id.mapRoadSignView);
        mapSpeedView = findViewById(R.id.mapSpeedView);
        mapViewAverageSpeed = (AverageSpeedView) findViewById(R.id.mapViewAverageSpeed);
        // Applies the starting orientation so the first layout matches what onConfigurationChanged
        // would produce.
        MainTopPanels.updateAverageSpeedViewLayout(this, mapViewAverageSpeed, getResources().getConfiguration().orientation, R.id.mapSpeedView);

        mapNearestDangerView = findViewById(R.id.mapNearestDangerView);
        // The nearest-danger panel starts hidden, like the other optional panels below.
        mapNearestDangerView.setVisibility(View.GONE);
        imageViewMapNearestDanger = (ImageView) findViewById(R.id.imageViewMapNearestDanger);

        // Additional UI
        progressBarMapLoading = (ProgressBar) findViewById(R.id.progressBarMapLoading);

        textViewMapNoMyDangers = (TextView) findViewById(R.id.textViewMapNoMyDangers);
        textViewMapNoMyDangers.setVisibility(View.GONE);

        addToStoplistButton = (AddToStoplistButton) findViewById(R.id.addToStoplistButtonMap);
        // The type is set before the button is hidden, so it is already configured when it is
        // later shown.
        addToStoplistButton.setType(AddToStoplistButton.Type.Map);
        addToStoplistButton.setVisibility(View.GONE);

        votingView = (VotingView) findViewById(R.id.votingViewMap);
        votingView.setVisibility(View.GONE);
    }

    //////////
    /// Events
    //////////

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Maximum gap, in milliseconds, between two presses that still counts as a double tap.
         */
        private static final long DOUBLE_TAP_DELAY = 300;

        private long lastTouchTime;
        private Point lastTouchCoords;

        @Override
        public boolean onDown(MotionEvent e) {
            // Detect double tap
            if (lastTouchTime != 0 && lastTouchCoords != null && System.currentTimeMillis() - lastTouchTime <= DOUBLE_TAP_DELAY) {
                // Compares the gap with the previous press. For example, a press at t=1000 at
                // (50,80) followed by one at t=1250 gives 250 ≤ 300, so doubleTapped receives
                // (50,80), the first press's point. A third press at t=1400 fires again, because
                // the time is refreshed on every press.
                MapActivity.this.doubleTapped(lastTouchCoords);
            }

            // Updated on every press, even one that just fired a double tap; this makes a rapid
            // triple tap report twice.
            lastTouchTime = System.currentTimeMillis();
            // Coordinates are truncated to int and come from the event as seen by the activity's
            // dispatchTouchEvent.
            lastTouchCoords = new Point((int) e.getX(), (int) e.getY());

            // Returning true lets the detector follow the rest of the gesture, although
            // dispatchTouchEvent discards the result.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The detector's own double-tap callback does nothing; detection uses the timing in
            // onDown instead.
            return true;
        }
    }

    /**
     * Receives the point of the earlier of the two presses. It does nothing here, and a subclass
     * can override it because it is protected.
     */
    protected void doubleTapped(Point point) {
    }

    //////////////////////////////////////////
    /// MapManager.OnMapManagerLoadHandler
    //////////////////////////////////////////

    @Override
    public void onMapManagerLoad(MapManager mapManager) {
    }
}
