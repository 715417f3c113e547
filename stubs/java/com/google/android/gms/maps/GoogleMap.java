// Stand-in for Google Maps' GoogleMap (the real SDK draws through Google Play services and online tiles, neither of which is here).
// Keeps markers, shapes and the camera, draws them on a plain view (no tiles: a background in the
// style's base colour, shapes, marker icons or dots, the open info window), answers taps, long
// presses and one-finger pans with the listeners of the real map, and projects with Projection.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_BACKGROUND = 0xffe8e4dc;
    private static final int DEFAULT_PIN_COLOR = 0xffea4335;

    final View view;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Object, Object> shapes = new LinkedHashMap<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private int backgroundColor = DEFAULT_BACKGROUND;
    private boolean panning;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return touch(event);
            }
        };
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (infoWindowMarker != null && onInfoWindowLongClickListener != null
                        && infoWindowRect(getProjection()).contains((int) e.getX(), (int) e.getY())) {
                    onInfoWindowLongClickListener.onInfoWindowLongClick(infoWindowMarker);
                }
            }

            // Only one-finger panning moves the camera here. Pinch zoom, rotation and tilt
            // gestures, which the real map handles, do nothing in this stub.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!uiSettings.gesturesEnabled) {
                    return false;
                }
                if (!panning) {
                    panning = true;
                    if (onCameraMoveStartedListener != null) {
                        onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }
                Point center = new Point(Math.round(view.getWidth() / 2f + distanceX), Math.round(view.getHeight() / 2f + distanceY));
                camera = new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing);
                view.invalidate();
                return true;
            }
        });
    }

    // ---- overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::markerChanged, this::overlayRemoved);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        return addShape(new Polygon(this::overlayRemoved), options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return addShape(new Polyline(this::overlayRemoved), options);
    }

    public Circle addCircle(CircleOptions options) {
        return addShape(new Circle(this::overlayRemoved), options);
    }

    private <T> T addShape(T shape, Object options) {
        shapes.put(shape, options);
        view.invalidate();
        return shape;
    }

    public void clear() {
        markers.clear();
        shapes.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        view.invalidate();
    }

    private void markerChanged(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (marker.isInfoWindowShown()) {
            // One info window at a time; showing one (again) renders it anew.
            Marker previous = infoWindowMarker;
            infoWindowMarker = marker;
            infoWindowView = null;
            if (previous != null && previous != marker) {
                previous.hideInfoWindow();
            }
        } else if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
        view.invalidate();
    }

    private void overlayRemoved(Object overlay) {
        if (overlay == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
        markers.remove(overlay);
        shapes.remove(overlay);
        view.invalidate();
    }

    // ---- camera and settings

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        // No animation frames: the camera jumps, the listeners see one move.
        changeCamera(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void changeCamera(CameraPosition position, int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        view.invalidate();
        cameraIdleSoon();
    }

    private void cameraIdleSoon() {
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only stores the flag: the real map needs a location permission, throws SecurityException
     * without it and draws the my-location layer, while this stub checks nothing and draws
     * nothing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /**
     * Only stores the flag; no traffic layer is drawn, unlike on the real map.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * Only a background colour is taken from the style, whereas the real map applies every rule to
     * the features it names.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        int color = DEFAULT_BACKGROUND;
        if (style != null) {
            // The base colour is the last colour styler of a rule for all features' geometry.
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    if (!rule.optString("featureType", "all").equals("all")
                            || !rule.optString("elementType", "all").matches("all|geometry|geometry\\.fill")) {
                        continue;
                    }
                    JSONArray stylers = rule.optJSONArray("stylers");
                    for (int j = 0; stylers != null && j < stylers.length(); j++) {
                        String value = stylers.getJSONObject(j).optString("color", null);
                        if (value != null) {
                            color = Color.parseColor(value);
                        }
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                return false;
            }
        }
        backgroundColor = color;
        view.invalidate();
        return true;
    }

    // ---- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        infoWindowView = null;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    // ---- touches

    private boolean touch(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (panning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            panning = false;
            cameraIdleSoon();
        }
        return true;
    }

    private void tap(int x, int y) {
        Projection projection = getProjection();
        if (infoWindowMarker != null && infoWindowRect(projection).contains(x, y)) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        List<Marker> topFirst = markersByZIndex();
        Collections.reverse(topFirst);
        for (Marker marker : topFirst) {
            if (markerBounds(marker, projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
                // Without a listener that consumes the tap the map opens the info window and
                // centres the marker, as the real map does.
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    changeCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing),
                            OnCameraMoveStartedListener.REASON_API_ANIMATION);
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    // ---- drawing

    private List<Marker> markersByZIndex() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return sorted;
    }

    /** Icon rectangle with the default anchor: bottom centre at the marker's point. */
    private RectF markerBounds(Marker marker, Point point) {
        Bitmap icon = marker.getIconBitmap();
        float width = icon != null ? icon.getWidth() : 20 * density;
        float height = icon != null ? icon.getHeight() : 20 * density;
        return new RectF(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
    }

    private Rect infoWindowRect(Projection projection) {
        if (infoWindowView == null) {
            View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(infoWindowMarker) : null;
            if (window == null && infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoContents(infoWindowMarker);
            }
            if (window == null && infoWindowMarker.getTitle() != null) {
                TextView text = new TextView(view.getContext());
                String snippet = infoWindowMarker.getSnippet();
                text.setText(infoWindowMarker.getTitle() + (snippet != null ? "\n" + snippet : ""));
                text.setTextColor(Color.BLACK);
                text.setBackgroundColor(Color.WHITE);
                int padding = Math.round(8 * density);
                text.setPadding(padding, padding, padding, padding);
                window = text;
            }
            if (window == null) {
                return new Rect();
            }
            window.measure(View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 1), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(Math.max(view.getHeight(), 1), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            infoWindowView = window;
        }
        Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
        int top = Math.round(markerBounds(infoWindowMarker, point).top) - infoWindowView.getHeight();
        int left = point.x - infoWindowView.getWidth() / 2;
        return new Rect(left, top, left + infoWindowView.getWidth(), top + infoWindowView.getHeight());
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        Projection projection = getProjection();
        // Shapes are drawn in the order they were added, whereas the real map orders polygons,
        // polylines and circles by their z-index.
        for (Object options : shapes.values()) {
            drawShape(canvas, projection, options);
        }
        for (Marker marker : markersByZIndex()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            RectF bounds = markerBounds(marker, point);
            canvas.save();
            // Flat markers turn with the map, others keep their rotation on the screen.
            canvas.rotate(marker.isFlat() ? marker.getRotation() - camera.bearing : marker.getRotation(), point.x, point.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(DEFAULT_PIN_COLOR);
            paint.setAlpha(Math.round(marker.getAlpha() * 255));
            Bitmap icon = marker.getIconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left, bounds.top, paint);
            } else {
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
            }
            canvas.restore();
        }
        if (infoWindowMarker != null) {
            Rect rect = infoWindowRect(projection);
            if (infoWindowView != null) {
                canvas.save();
                canvas.translate(rect.left, rect.top);
                infoWindowView.draw(canvas);
                canvas.restore();
            }
        }
    }

    private void drawShape(Canvas canvas, Projection projection, Object options) {
        if (options instanceof CircleOptions) {
            CircleOptions circle = (CircleOptions) options;
            if (circle.getCenter() == null) {
                return;
            }
            Point center = projection.toScreenLocation(circle.getCenter());
            float radius = projection.metersToPixels(circle.getRadius(), circle.getCenter().latitude);
            fillAndStroke(canvas, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth(), null, center, radius);
        } else if (options instanceof PolygonOptions) {
            PolygonOptions polygon = (PolygonOptions) options;
            Path path = path(projection, polygon.getPoints());
            path.close();
            fillAndStroke(canvas, polygon.getFillColor(), polygon.getStrokeColor(), polygon.getStrokeWidth(), path, null, 0);
        } else if (options instanceof PolylineOptions) {
            PolylineOptions polyline = (PolylineOptions) options;
            fillAndStroke(canvas, 0, polyline.getColor(), polyline.getWidth(), path(projection, polyline.getPoints()), null, 0);
        }
    }

    private Path path(Projection projection, List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    private void fillAndStroke(Canvas canvas, int fillColor, int strokeColor, float strokeWidth, Path path, Point center, float radius) {
        for (int pass = 0; pass < 2; pass++) {
            int color = pass == 0 ? fillColor : strokeColor;
            if (Color.alpha(color) == 0 || (pass == 1 && strokeWidth <= 0)) {
                continue;
            }
            paint.setStyle(pass == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            if (path != null) {
                canvas.drawPath(path, paint);
            } else {
                canvas.drawCircle(center.x, center.y, radius, paint);
            }
        }
    }
}
