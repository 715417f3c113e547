/*
 * Defines an abstract map facade that concrete subclasses back with a real map SDK. Callers first
 * run loadMapView, then add markers and shapes and get back opaque Object identifiers, which they
 * later hand to removeOverlayWithIdentifier, setOpacity, setZIndex or setSelectedMarkerIdentifier.
 * Map events go out through the Delegate. The base class holds the delegate, a default zoom and
 * the screen density captured at load time. It combines that density with the subclass's
 * pointForCoordinate to turn meters into density-independent points, so overrides of loadMapView
 * must call super.
 */
package com.draberel.antiradarbasemodule.logic.maps.map_managers;

import android.graphics.Point;

import androidx.fragment.app.FragmentActivity;

import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.maps.MapCameraPosition;
import com.draberel.antiradarbasemodule.logic.maps.MapMarker;
import com.draberel.antiradarbasemodule.logic.maps.MapRegion;
import com.draberel.antiradarbasemodule.logic.maps.MapShape;

public abstract class MapManager {

    public enum MarkerAction {
        None,
        Select
    }


    /**
     * Receives map events. Every callback passes the manager itself, so one listener can serve
     * several managers. In GoogleMapManager each identifier argument is the same Marker object
     * that addMarker returned.
     */
    public interface Delegate {
        /**
         * In GoogleMapManager, isUserInitiated is true only when the move was caused by a gesture.
         */
        void willMoveCameraInitiatedByUser(MapManager mapManager, boolean isUserInitiated);
        void didMoveCameraToCoordinate(MapManager mapManager, Coord coordinate);
        void didTapMarkerWithIdentifier(MapManager mapManager, Object identifier);
        void didTapMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier);
        void longTouchMarkerInfoWindowWithIdentifier(MapManager mapManager, Object identifier);
        void didTapAtCoordinate(MapManager mapManager, Coord coordinate);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Called once the underlying map is ready; from then on isLoaded returns true and map calls
     * are usable.
     */
    public interface OnMapManagerLoadHandler {
        void onMapManagerLoad(MapManager mapManager);
    }

    /**
     * Display density factor set in loadMapView; pointsForMeters divides by it, so it is 0 until
     * loading starts.
     */
    private float density;
    private Delegate delegate;
    /**
     * Fallback zoom that subclasses use when a camera move gives no zoom or the current zoom can't
     * be read; 0 until setDefaultZoom is called.
     */
    private double defaultZoom;

    public abstract boolean isLoaded();

    /**
     * The base version only records the display density; it never calls the handler, which
     * subclasses must invoke when their map is ready.
     */
    public void loadMapView(FragmentActivity activity,
                            OnMapManagerLoadHandler handler) {
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract boolean isShowMyLocationButton();
    public abstract boolean isMyLocationEnabled();
    public abstract boolean isTrafficEnabled();

    public abstract Coord cameraCoordinate();
    public abstract double cameraBearing();
    public abstract float cameraZoom();

    public abstract void setOpacity(float opacity, Object identifier);
    public abstract void setZIndex(int zIndex, Object identifier);
    public abstract void setGesturesEnabled(boolean isEnabled);
    public abstract void setShowMyLocationButton(boolean enabled);
    public abstract void setMyLocationEnabled(boolean enabled);

    public abstract boolean isSupportsNightMode();

    public abstract void setNightModeEnabled(boolean enabled);
    public abstract void setTrafficEnabled(boolean enabled);

    public abstract Object getSelectedMarkerIdentifier();
    public abstract void setSelectedMarkerIdentifier(Object object);
    public abstract Object getUserPositionMarker();

    public abstract Coord coordinateForPoint(Point point);
    public abstract Point centerOffset();

    public abstract boolean isSupportFlatMarkers();

    /**
     * The returned identifier is the handle for every later call on this marker.
     */
    public abstract Object addMarker(MapMarker marker);

    public abstract void setUserPositionMarker(MapMarker marker);
    public abstract void updateUserPosition(Location location);

    public abstract Object addShape(MapShape shape);

    public abstract void removeOverlayWithIdentifier(Object overlay);

    public abstract MapRegion visibleRegion();

    public abstract void moveCameraToPosition(MapCameraPosition position, boolean animated);
    public abstract Point pointForCoordinate(Coord coord);

    public abstract void destroy();

    public double getDefaultZoom() {
        return defaultZoom;
    }
    public void setDefaultZoom(double defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    /**
     * Measures a small reference segment both on the ground and on screen, then scales linearly to
     * the requested distance. Needs a loaded map for pointForCoordinate and a prior loadMapView
     * for density.
     */
    public float pointsForMeters(double meters, Coord centerCoordinate) {
        // A 0.01 degree step in both latitude and longitude keeps the segment local, so the ratio
        // reflects the scale near the center.
        Coord coord2 = new Coord(centerCoordinate.getLatitude() + 0.01,
                centerCoordinate.getLongitude() + 0.01);
        float distanceInMeters = centerCoordinate.distanceTo(coord2);

        Point point1 = pointForCoordinate(centerCoordinate);
        Point point2 = pointForCoordinate(coord2);

        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;
        float distanceInPixels = (float)Math.sqrt(dx * dx + dy * dy);

        // Example: a segment of 1000 m that spans 300 px on a density-2 screen gives 300 / 2 /
        // 1000 = 0.15 points per meter, so 200 m returns 30 points.
        float pointsPerMeter = distanceInPixels / density / distanceInMeters;

        return (float)meters * pointsPerMeter;
    }

}
