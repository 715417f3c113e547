/*
 * Implements MapManager over the Google Maps SDK. loadMapView finds the SupportMapFragment with id
 * googleMap and waits for the GoogleMap asynchronously. initGoogleMap then installs the info
 * window adapter, turns traffic on and registers this object for camera, marker, info window and
 * map click events, each of which is forwarded to the Delegate if one is set. Markers, polygons,
 * polylines and circles are returned as the SDK objects themselves and serve as identifiers. Most
 * methods use googleMap directly and so need isLoaded to be true; cameraZoom, visibleRegion and
 * destroy handle the unloaded case.
 */
package com.draberel.antiradarbasemodule.logic.maps.map_managers.google;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.logic.maps.MapCameraPosition;
import com.draberel.antiradarbasemodule.logic.maps.MapMarker;
import com.draberel.antiradarbasemodule.logic.maps.MapRegion;
import com.draberel.antiradarbasemodule.logic.maps.MapShape;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;

import java.util.HashMap;

public class GoogleMapManager extends MapManager
        implements GoogleMap.OnCameraMoveStartedListener,
            GoogleMap.OnCameraIdleListener,
            GoogleMap.OnMarkerClickListener,
            GoogleMap.OnInfoWindowClickListener,
            GoogleMap.OnMapClickListener,
            GoogleMap.OnInfoWindowLongClickListener
{

    /**
     * Set in loadMapView; serves as the context for permission checks, the night style resource
     * and the info window adapter.
     */
    private Activity activity;

    /**
     * The marker whose info window was last shown, kept so that clearing the selection can hide
     * it.
     */
    private Object selectedMarkerIdentifier;
    /**
     * The marker moved by updateUserPosition; null until setUserPositionMarker receives a marker.
     */
    private Marker userPositionMarker;

    private GoogleMap googleMap;

    /**
     * Icon cache keyed by reuse identifier. The first non-null icon seen for a key is reused by
     * every later marker with that key, even if that marker carries a different icon.
     */
    private HashMap<String, Bitmap> imagesDict;

    @Override
    public boolean isSupportFlatMarkers() {
        return true;
    }

    @Override
    public boolean isSupportsNightMode() {
        return true;
    }

    /**
     * Builds a geo URI with 0,0 as the center and a query of "lat,lng(title)", so the Maps app
     * drops a labelled pin; the title is URI-encoded. Example: 50.1, 14.4 and "Radar" give
     * geo:0,0?q=50.1,14.4(Radar). Because the intent is restricted to the Google Maps package,
     * startActivity throws when no matching activity exists, and the catch logs the exception and
     * shows an error dialog.
     */
    static public void openGoogleMapsApp(Activity activity, Coord coordinate, String title) {
        try {
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + coordinate.getLatitude() + "," + coordinate.getLongitude() + "(" + Uri.encode(title) + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        } catch (Exception e) {
            LogWriter.logException(e);
            Dialogs.showErrorDialog(activity, activity.getString(R.string.open_google_maps_error));
        }
    }

    public GoogleMapManager() {
    }

    /**
     * Calls super first so density is set. imagesDict is created before the map is ready, so
     * addMarker must wait for the handler. If the activity has no fragment with id googleMap,
     * getMapAsync is called on null and throws.
     */
    @Override
    public void loadMapView(FragmentActivity activity,
                            final OnMapManagerLoadHandler handler) {
        super.loadMapView(activity, handler);

        this.activity = activity;
        this.imagesDict = new HashMap<>();
        SupportMapFragment containerMapFragment
                = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.googleMap);
        containerMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // googleMap is assigned before initGoogleMap and the handler run, so isLoaded is
                // already true inside the handler.
                GoogleMapManager.this.googleMap = googleMap;
                initGoogleMap();
                if (handler != null) {
                    handler.onMapManagerLoad(GoogleMapManager.this);
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return googleMap != null;
    }

    @Override
    public Object addMarker(MapMarker marker) {
        LatLng position = new LatLng(marker.getCoordinate().getLatitude(), marker.getCoordinate().getLongitude());

        // The cache is checked first; only on a miss is the marker's own icon used, and it is
        // cached only if non-null. With no icon the SDK's default pin stays.
        Bitmap bitmap = imagesDict.get(marker.getReuseIdentifier());
        if (bitmap == null) {
            bitmap = marker.getIcon();
            if (bitmap != null) {
                imagesDict.put(marker.getReuseIdentifier(), bitmap);
            }
        }
        // Position, flatness and rotation are fixed at creation. Title, snippet and icon are
        // applied only when present, so null values leave the SDK defaults in place.
        Marker gmsmarker = googleMap.addMarker(new MarkerOptions()
                .position(position)
                .flat(marker.isFlat())
                .rotation(marker.getRotation()));
        if (marker.getTitle() != null) {
            gmsmarker.setTitle(marker.getTitle());
        }
        if (marker.getSnippet() != null) {
            gmsmarker.setSnippet(marker.getSnippet());
        }
        if (bitmap != null) {
            BitmapDescriptor customMarker =
                    BitmapDescriptorFactory.fromBitmap(bitmap);
            gmsmarker.setIcon(customMarker);
        }
        return gmsmarker;
    }

    /**
     * The marker gets z-index Integer.MAX_VALUE so it draws above the others. A null argument only
     * clears the reference; an earlier user marker stays on the map until it is passed to
     * removeOverlayWithIdentifier.
     */
    @Override
    public void setUserPositionMarker(MapMarker marker) {
        if (marker != null) {
            this.userPositionMarker = (Marker)addMarker(marker);
            setZIndex(Integer.MAX_VALUE, userPositionMarker);
        }
        else {
            this.userPositionMarker = null;
        }
    }

    /**
     * Vertices are added in the order of the shape's coordinates, then fill colour, stroke colour
     * and stroke width are applied.
     */
    private Object createPolygon(MapShape shape) {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (Coord coordinate : shape.getCoordinates()) {
            polygonOptions.add(new LatLng(coordinate.getLatitude(),
                    coordinate.getLongitude()));
        }
        polygonOptions.fillColor(shape.getFillColor());
        polygonOptions.strokeColor(shape.getStrokeColor());
        polygonOptions.strokeWidth(shape.getStrokeWidth());
        return googleMap.addPolygon(polygonOptions);
    }

    /**
     * Polylines take only the stroke colour and width; the shape's fill colour is not used.
     */
    private Object createPolyline(MapShape shape) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (Coord coordinate : shape.getCoordinates()) {
            polylineOptions.add(new LatLng(coordinate.getLatitude(),
                    coordinate.getLongitude()));
        }
        polylineOptions.color(shape.getStrokeColor());
        polylineOptions.width(shape.getStrokeWidth());
        return googleMap.addPolyline(polylineOptions);
    }

    /**
     * Returns null, so the caller gets no identifier, when the shape has no center. The radius
     * goes to CircleOptions.radius, which the SDK reads in meters.
     */
    private Object createCircle(MapShape shape) {
        if (shape.getCircleCenter() == null) {
            return null;
        }
        CircleOptions options = new CircleOptions()
            .center(new LatLng(shape.getCircleCenter().getLatitude(),
                    shape.getCircleCenter().getLongitude()))
            .radius(shape.getCircleRadius())
            .fillColor(shape.getFillColor())
            .strokeColor(shape.getStrokeColor())
            .strokeWidth(shape.getStrokeWidth());

        return googleMap.addCircle(options);
    }

    /**
     * Dispatches on the shape type; null comes back for an unlisted type or for a circle without a
     * center.
     */
    @Override
    public Object addShape(MapShape shape) {
        switch (shape.getType()) {
            case Polygon:
                return createPolygon(shape);
            case Polyline:
                return createPolyline(shape);
            case Circle:
                return createCircle(shape);
            default:
                return null;
        }
    }

    @Override
    public double cameraBearing() {
        return googleMap.getCameraPosition().bearing;
    }

    @Override
    public Coord cameraCoordinate() {
        LatLng target = googleMap.getCameraPosition().target;
        return new Coord(target.latitude, target.longitude);
    }

    /**
     * Any exception from reading the camera, including the NullPointerException thrown while
     * googleMap is still null, yields getDefaultZoom cast to float.
     */
    @Override
    public float cameraZoom() {
        float val;
        try {
            val = googleMap.getCameraPosition().zoom;
        } catch (Exception e) {
            val = (float)getDefaultZoom();
        }

        // NOTE: MapView and GoogleMap might not be ready yet.
        return val;
    }

    /**
     * The Google map applies no center shift, so the offset is always (0, 0).
     */
    @Override
    public Point centerOffset() {
        return new Point(0, 0);
    }

    /**
     * Converts screen pixels to a coordinate with the current projection, so the result changes
     * whenever the camera moves.
     */
    @Override
    public Coord coordinateForPoint(Point point) {
        LatLng coord = googleMap.getProjection().fromScreenLocation(point);
        return new Coord(coord.latitude, coord.longitude);
    }

    @Override
    public Object getSelectedMarkerIdentifier() {
        return selectedMarkerIdentifier;
    }

    @Override
    public Object getUserPositionMarker() {
        return userPositionMarker;
    }

    @Override
    public boolean isMyLocationEnabled() {
        return googleMap.isMyLocationEnabled();
    }

    @Override
    public boolean isShowMyLocationButton() {
        return googleMap.getUiSettings().isMyLocationButtonEnabled();
    }

    @Override
    public boolean isTrafficEnabled() {
        return googleMap.isTrafficEnabled();
    }

    /**
     * Starts from the current camera, so tilt is kept, and target or bearing are kept too when not
     * given. Zoom differs: a missing zoom resets to the default zoom. Example: at zoom 17 with a
     * default of 15, a position with only a coordinate moves there and zooms to 15.
     */
    @Override
    public void moveCameraToPosition(MapCameraPosition position, boolean animated) {
        CameraPosition googlePosition = googleMap.getCameraPosition();
        if (googlePosition == null) {
            return;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder(googlePosition);
        if (position.getCoordinate() != null) {
            LatLng coord = new LatLng(position.getCoordinate().getLatitude(),
                    position.getCoordinate().getLongitude());
            builder.target(coord);
        }
        if (position.getBearing() != null) {
            builder.bearing(position.getBearing().floatValue());
        }
        if (position.getZoom() != null) {
            builder.zoom(position.getZoom());
        } else {
            builder.zoom((float)getDefaultZoom());
        }

        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(builder.build());
        if (animated) {
            googleMap.animateCamera(cu);
        }
        else {
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Returns screen pixels for a coordinate; the base class's pointsForMeters relies on this.
     */
    @Override
    public Point pointForCoordinate(Coord coord) {
        LatLng geoCoordinate = new LatLng(coord.getLatitude(),
                coord.getLongitude());
        return googleMap.getProjection().toScreenLocation(geoCoordinate);
    }

    /**
     * Objects of any other type, and null, are ignored.
     */
    @Override
    public void removeOverlayWithIdentifier(Object overlay) {
        if (overlay instanceof Marker) {
            ((Marker)overlay).remove();
        } else if (overlay instanceof Polygon) {
            ((Polygon)overlay).remove();
        } else if (overlay instanceof Polyline) {
            ((Polyline)overlay).remove();
        } else if (overlay instanceof Circle) {
            ((Circle)overlay).remove();
        }
    }

    @Override
    public void setGesturesEnabled(boolean gesturesEnabled) {
        googleMap.getUiSettings().setAllGesturesEnabled(gesturesEnabled);
    }

    /**
     * Returns without doing anything unless fine or coarse location permission is granted; the SDK
     * throws SecurityException without one of them. The check applies to disabling as well.
     */
    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(myLocationEnabled);
    }

    /**
     * Enabling loads the night style from a raw resource; disabling passes a null style, which
     * restores the default map look.
     */
    @Override
    public void setNightModeEnabled(boolean nightModeEnabled) {
        MapStyleOptions style = null;
        if (nightModeEnabled) {
            style = MapStyleOptions.loadRawResourceStyle(activity, R.raw.mapstyle_night);
        }
        googleMap.setMapStyle(style);
    }

    /**
     * Only markers support opacity here; other identifiers are ignored.
     */
    @Override
    public void setOpacity(float opacity, Object overlay) {
        if (overlay instanceof Marker) {
            ((Marker)overlay).setAlpha(opacity);
        }
    }

    /**
     * A non-null value must be a Marker, whose info window is shown. A null value hides the window
     * of the previously selected marker.
     */
    @Override
    public void setSelectedMarkerIdentifier(Object selectedMarkerIdentifier) {
        if (selectedMarkerIdentifier != null) {
            ((Marker)selectedMarkerIdentifier).showInfoWindow();
        }
        else if (this.selectedMarkerIdentifier != null) {
            ((Marker)this.selectedMarkerIdentifier).hideInfoWindow();
        }
        this.selectedMarkerIdentifier = selectedMarkerIdentifier;
    }

    @Override
    public void setShowMyLocationButton(boolean showMyLocationButton) {
        googleMap.getUiSettings().setMyLocationButtonEnabled(showMyLocationButton);
    }

    @Override
    public void setTrafficEnabled(boolean trafficEnabled) {
        googleMap.setTrafficEnabled(trafficEnabled);
    }

    /**
     * Only markers take a z-index here; other identifiers are ignored.
     */
    @Override
    public void setZIndex(int zIIndex, Object overlay) {
        if (overlay instanceof Marker) {
            ((Marker)overlay).setZIndex(zIIndex);
        }
    }

    /**
     * Does nothing until a user position marker exists. Otherwise it rotates the marker to the
     * location's course and moves it to the location's coordinate.
     */
    @Override
    public void updateUserPosition(Location location) {
        if (userPositionMarker == null) {
            return;
        }

        LatLng position = new LatLng(location.getCoordinate().getLatitude(),
                location.getCoordinate().getLongitude());
        userPositionMarker.setRotation((float)location.getCourse());
        userPositionMarker.setPosition(position);
    }

    /**
     * Returns null after logging when the projection can't be read, for example before the map
     * loads. Corners are passed to MapRegion in the order far-left, far-right, near-right,
     * near-left.
     */
    @Override
    public MapRegion visibleRegion() {
        VisibleRegion region;
        try {
            region = googleMap.getProjection().getVisibleRegion();
        }
        catch (Exception e) {
            LogWriter.logException(e);
            return null;
        }
        Coord farLeft = new Coord(region.farLeft.latitude, region.farLeft.longitude);
        Coord farRight = new Coord(region.farRight.latitude, region.farRight.longitude);
        Coord nearRight = new Coord(region.nearRight.latitude, region.nearRight.longitude);
        Coord nearLeft = new Coord(region.nearLeft.latitude, region.nearLeft.longitude);
        return new MapRegion(farLeft, farRight, nearRight, nearLeft);
    }

    /**
     * Removes every marker and shape from the map; does nothing before the map has loaded.
     */
    @Override
    public void destroy() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Runs once from onMapReady. Traffic is switched on here, so isTrafficEnabled reports true
     * until setTrafficEnabled changes it.
     */
    private void initGoogleMap() {
        // Make info windows for templates in annotations
        GoogleMap.InfoWindowAdapter adaper
                = new GoogleInfoWindowAdapter(activity);
        googleMap.setInfoWindowAdapter(adaper);

        googleMap.setTrafficEnabled(true);

        // Assign self as delegate for receiving google map events.
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnInfoWindowLongClickListener(this);
    }

    // GoogleMap.OnCameraMoveStartedListener
    @Override
    public void onCameraMoveStarted(int reason) {
        // Only gesture-driven moves count as user-initiated; moves from the API or from animations
        // report false.
        if (getDelegate() != null) {
            getDelegate().willMoveCameraInitiatedByUser(this,
                    reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    // GoogleMap.OnCameraIdleListener
    @Override
    public void onCameraIdle() {
        // Reports the final camera target once movement has stopped.
        if (getDelegate() != null) {
            getDelegate().didMoveCameraToCoordinate(this, cameraCoordinate());
        }
    }

    // GoogleMap.OnMarkerClickListener
    @Override
    public boolean onMarkerClick(Marker marker) {
           // Returning true consumes the tap, so the SDK neither recenters the map nor opens the
           // info window; showing it is left to the delegate through setSelectedMarkerIdentifier.
           if (getDelegate() != null) {
               getDelegate().didTapMarkerWithIdentifier(this, marker);
           }
        // after tap on marker there is no need to do info window adapter
        return true;
    }

    // GoogleMap.OnInfoWindowClickListener
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (getDelegate() != null) {
            getDelegate().didTapMarkerInfoWindowWithIdentifier(this, marker);
        }
    }

    // GoogleMap.OnMapClickListener
    @Override
    public void onMapClick(LatLng latLng) {
        // The tapped LatLng is converted to a Coord before the delegate sees it.
        Coord coordinate = new Coord(latLng.latitude, latLng.longitude);
        if (getDelegate() != null) {
            getDelegate().didTapAtCoordinate(this, coordinate);
        }
    }

    // GoogleMap.OnInfoWindowLongClickListener
    @Override
    public void onInfoWindowLongClick(Marker marker) {
        if (getDelegate() != null) {
            getDelegate().longTouchMarkerInfoWindowWithIdentifier(this, marker);
        }
    }

}
