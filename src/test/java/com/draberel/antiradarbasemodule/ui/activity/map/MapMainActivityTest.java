package com.draberel.antiradarbasemodule.ui.activity.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.database.online_db.AddDangerRequest;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.MapManager;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Map mode: the map over the radar, its pins, the own marker, the camera and the edit mode. */
@RunWith(ProcessPerTestRunner.class)
public class MapMainActivityTest {

    @After
    public void tearDown() throws Exception {
        ParseServer.removeCameras();
    }

    @Test
    public void radarTogglesToTheMapWithPinsAndOwnMarkerAndBack() throws Exception {
        Drive drive = Drive.start(false);
        MapMainActivity map = toMap(drive);
        drive.along(37.604, 37.606, 60, 3);

        assertTrue(AntiRadarSystem.getInstance().getSettings().isMapMode());
        Marker own = (Marker) map.getMapManager().getUserPositionMarker();
        assertEquals(37.606, own.getPosition().longitude, 1e-6);
        assertEquals(90, own.getRotation(), 0.5);
        // The seeded camera 60 (not the user's): a tap opens its info window, a tap on that the actions dialog.
        tapInfoWindow(drive, map, 37.61, () -> drive.host.dialog() != null);
        assertNotNull(drive.host.dialog());
        drive.host.back();

        drive.host.tap("imageButtonRadar");
        assertTrue(drive.host.top() instanceof MainActivity);
        assertTrue(!AntiRadarSystem.getInstance().getSettings().isMapMode());
    }

    @Test
    public void nearestDangerPinIsHighlightedAndEachPinShowsItsDirection() throws Exception {
        Drive drive = Drive.start(false);
        MapMainActivity map = toMap(drive);
        drive.along(37.604, 37.606, 60, 3);
        Bitmap nearestIcon = markerAt(map, 55.75, 37.61).getIconBitmap();

        // Past the camera 60 its pin is plain again; the camera 40 ahead is now the nearest.
        drive.along(37.6115, 37.616, 60, 5);
        assertEquals(new Coord(55.75, 37.62), AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger().getCoord());
        assertFalse(markerAt(map, 55.75, 37.61).getIconBitmap().sameAs(nearestIcon));

        // The camera 60 faces west (270): a wedge from the pin, its far corners west of it, one north and one south.
        PolygonOptions wedge = null;
        for (Object shape : shapes(map).values()) {
            if (shape instanceof PolygonOptions && Math.abs(((PolygonOptions) shape).getPoints().get(0).longitude - 37.61) < 1e-9) {
                wedge = (PolygonOptions) shape;
            }
        }
        List<LatLng> points = wedge.getPoints();
        assertEquals(4, points.size());
        assertTrue(points.get(1).longitude < 37.61 && points.get(2).longitude < 37.61);
        assertTrue((points.get(1).latitude - 55.75) * (points.get(2).latitude - 55.75) < 0);
        assertEquals(map.getResources().getColor(R.color.direction_overlay_fill_color), wedge.getFillColor());
    }

    @Test
    public void cameraFollowsTheCarAndComesBackAfterThePan() throws Exception {
        Drive drive = Drive.start(false);
        MapMainActivity map = toMap(drive);
        MapManager camera = map.getMapManager();
        // Following: the map turned to the course, its centre ahead of the car.
        assertEquals(90, camera.cameraBearing(), 1);
        Coord followed = camera.cameraCoordinate();
        assertTrue(followed.getLongitude() > 37.603);

        float ahead = followed.distanceTo(new Coord(55.75, 37.603));
        drag(drive, 0, 300);
        Coord panned = camera.cameraCoordinate();
        assertTrue(panned.distanceTo(followed) > 50);
        assertEquals(View.VISIBLE, map.getImageButtonMapMyLocation().getVisibility());
        drive.along(37.6035, 37.6045, 60, 3);
        assertEquals(0, camera.cameraCoordinate().distanceTo(panned), 1);
        // Moving faster than 5 km/h, after 5 s the camera is back ahead of the car.
        drive.along(37.605, 37.6065, 60, 4);
        assertEquals(ahead, camera.cameraCoordinate().distanceTo(new Coord(55.75, 37.6065)), 20);

        // The my-location button brings it back at once.
        drag(drive, 300, 0);
        assertTrue(camera.cameraCoordinate().distanceTo(new Coord(55.75, 37.6065)) > ahead + 50);
        drive.host.tap("imageButtonMapMyLocation");
        assertEquals(ahead, camera.cameraCoordinate().distanceTo(new Coord(55.75, 37.6065)), 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownDangerMovedInEditModeIsSavedAtTheNewPlace() throws Exception {
        Drive drive = Drive.start(false);
        drive.host.touch(-1, -1);
        // A place of its own, away from the seeded road.
        double lon = 40 + Math.random() / 2;
        final Danger own = new Danger(DangerType.StaticCamera, new Coord(55.75, lon + 0.0005), DangerDirectionType.Defined, 270);
        own.setUuid(Account.getInstance().getUuid());
        AddDangerRequest.addDangerRequest(own, null);
        for (int i = 0; i < 100 && AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers().isEmpty(); i++) {
            drive.host.wait(100);
        }
        drive.at(lon, 0, 90, 2000);
        drive.host.tap("imageButtonMap");
        drive.host.wait(300);
        MapMainActivity map = (MapMainActivity) drive.host.top();

        // Tap the pin, then its info window: the user's own danger goes straight into edit mode.
        tapInfoWindow(drive, map, lon + 0.0005, () -> map.getMode() == EditDangerMapActivity.Mode.Edit);
        assertEquals(EditDangerMapActivity.Mode.Edit, map.getMode());
        // At the next frame the pin stands in the middle with its direction sector about it.
        drive.host.wait(100);
        assertIndicatorAroundCentre(map);
        // The two pages of the edit help go with a touch each (apart, not as a double tap).
        drive.host.touch(-1, -1);
        drive.host.wait(500);
        drive.host.touch(-1, -1);
        drive.host.wait(500);
        drag(drive, 150, 100);
        Coord moved = map.getMapManager().cameraCoordinate();
        assertTrue(moved.distanceTo(own.getCoord()) > 20);
        drive.host.menu("action_save_danger");
        for (int i = 0; i < 100 && map.getMode() == EditDangerMapActivity.Mode.Edit; i++) {
            drive.host.wait(100);
        }

        assertEquals(EditDangerMapActivity.Mode.Normal, map.getMode());
        Danger saved = AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers().get(0);
        assertEquals(0, saved.getCoord().distanceTo(moved), 1);
        ParseGeoPoint onServer = ParseQuery.getQuery("Danger").get(own.getObjectIdentifier()).getParseGeoPoint("location");
        assertEquals(0, new Coord(onServer.getLatitude(), onServer.getLongitude()).distanceTo(moved), 1);
        assertNotNull(markerAt(map, moved.getLatitude(), moved.getLongitude()));
    }

    @Test
    public void aVoteFromTheMapIsUndoneThereAndAnErrorReportIsSent() throws Exception {
        // A camera of its own, far from the seeded ones, in the danger base the app downloads at the start.
        double lon = 39 + Math.random() / 2;
        String id = ParseServer.camera(55.75, lon + 0.0005, 60);
        Drive drive = Drive.start(false);
        drive.host.touch(-1, -1);
        AppStart.until(drive.host, () -> !AntiRadarSystem.getInstance().getDbManager().getDangers(new Coord(55.75, lon + 0.0005), 10).isEmpty());
        drive.at(lon, 0, 90, 2000);
        drive.host.tap("imageButtonMap");
        drive.host.wait(300);
        MapMainActivity map = (MapMainActivity) drive.host.top();
        JSONObject like = new JSONObject().put("uuid", Account.getInstance().getUuid()).put("dangerId", id);

        actions(drive, map, lon + 0.0005, map.getString(R.string.DangerExists));
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).getInt("rating") == 1);
        AppStart.until(drive.host, () -> ParseServer.first("LikeRecord", like) != null);
        // Opened again, the dialog offers the undo in place of the votes: the rating and the like are as before.
        actions(drive, map, lon + 0.0005, map.getString(R.string.Vote_Undo) + " '" + map.getString(R.string.VotesUp) + "'");
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).getInt("rating") == 0);
        AppStart.until(drive.host, () -> ParseServer.first("LikeRecord", like) == null);

        // Report an error: the camera's error menu, Other, then the user's own text.
        actions(drive, map, lon + 0.0005, map.getString(R.string.ReportError));
        drive.host.pick(map.getString(R.string.camera_error_other));
        String text = "No camera here " + id;
        drive.host.type(text);
        drive.host.dialog("positive");
        JSONObject claim = new JSONObject().put("danger", new JSONObject().put("__type", "Pointer").put("className", "Danger").put("objectId", id));
        AppStart.until(drive.host, () -> ParseServer.first("Claim", claim) != null);
        assertEquals(text, ParseServer.first("Claim", claim).getString("text"));
    }

    @Test
    public void findMyCarShowsTheParkedCarOnTheMapAndOpensItInGoogleMaps() throws Exception {
        Drive drive = Drive.start(false);
        MapMainActivity map = toMap(drive);
        // More -> Settings -> Find my car: on.
        drive.host.tap("imageButtonMapMore");
        drive.host.row("more_header_settings");
        drive.host.row("findMyCarButton");
        drive.host.dialog("positive");
        drive.host.back();
        drive.host.back();
        assertEquals(View.GONE, map.getImageButtonMapFindMyCar().getVisibility());

        // The device reports the car parked (a vehicle-exit event where it stopped).
        assertEquals(1, drive.host.park(55.751, 37.601));
        assertEquals(View.VISIBLE, map.getImageButtonMapFindMyCar().getVisibility());
        drive.host.tap("imageButtonMapFindMyCar");
        Marker car = markerAt(map, 55.751, 37.601);
        assertEquals(map.getString(R.string.find_my_car_label_title), car.getTitle());
        assertTrue(car.isInfoWindowShown());
        assertEquals(0, map.getMapManager().cameraCoordinate().distanceTo(new Coord(55.751, 37.601)), 1);

        // A tap on its label opens the Google Maps app at the car.
        Point point = map.getMapManager().pointForCoordinate(new Coord(55.751, 37.601));
        View screen = map.getWindow().getDecorView();
        int[] origin = new int[2];
        ((View) ReflectionHelpers.getField(googleMap(map), "view")).getLocationInWindow(origin);
        long time = SystemClock.uptimeMillis();
        // Above the default pin (20 dp) the car has.
        float y = origin[1] + point.y - 20 * map.getResources().getDisplayMetrics().density - 10;
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, origin[0] + point.x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, origin[0] + point.x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertTrue(maps.getData().toString().startsWith("geo:0,0?q=55.751,37.601("));
    }

    @Test
    public void aDangerAddedFromTheMapIsSavedOnTheServerAtTheCarAndInTheUsersDangersAndPinnedOnTheMap() throws Exception {
        Drive drive = Drive.start(false);
        drive.host.touch(-1, -1);
        double lon = 36.2 + Math.random();
        drive.host.gps(55.9, lon, 50, 90);
        drive.host.gps(55.9, lon + 0.0001, 50, 90);
        drive.host.tap("imageButtonMap");
        drive.host.tap("imageButtonMapAddDanger");
        drive.host.tap("buttonAddDangerComment");
        String comment = "map " + System.nanoTime();
        drive.host.type(comment);
        drive.host.dialog("positive");
        drive.host.tap("imageButtonAddDangerOK");

        JSONObject where = new JSONObject().put("description", comment);
        AppStart.until(drive.host, () -> ParseServer.first("Danger", where) != null);
        JSONObject place = ParseServer.first("Danger", where).getJSONObject("location");
        assertEquals(55.9, place.getDouble("latitude"), 1e-9);
        assertEquals(lon + 0.0001, place.getDouble("longitude"), 1e-9);
        AppStart.until(drive.host, () -> AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers()
                .stream().anyMatch(danger -> comment.equals(danger.getDescription())));
        // Pinned at once, not at the map's next minute.
        assertNotNull(markerAt((MapMainActivity) drive.host.top(), 55.9, lon + 0.0001));
        drive.exit();
    }

    @Test
    public void aDangerAddedByADoubleTapOnTheMapIsSavedOnTheServerAtTheTappedPlace() throws Exception {
        Drive drive = Drive.start(false);
        drive.host.touch(-1, -1);
        double lon = 36.2 + Math.random();
        drive.host.gps(55.85, lon, 0, 90);
        drive.host.gps(55.85, lon, 0, 90);
        drive.host.tap("imageButtonMap");
        drive.host.wait(300);
        MapMainActivity map = (MapMainActivity) drive.host.top();

        // Standing, a double tap above the car asks where: here, then a danger with a comment, placed and saved.
        View screen = map.getWindow().getDecorView();
        Point point = new Point(screen.getWidth() / 2 + 40, screen.getHeight() / 2 - 40);
        drive.host.doubleTouch(point.x, point.y);
        Coord tapped = map.getMapManager().coordinateForPoint(point);
        assertTrue(tapped.distanceTo(new Coord(55.85, lon)) > 50);
        drive.host.pick(map.getResources().getStringArray(R.array.AddDangerMenu)[0]);
        drive.host.tap("buttonAddDangerComment");
        String comment = "double tap " + System.nanoTime();
        drive.host.type(comment);
        drive.host.dialog("positive");
        drive.host.tap("imageButtonAddDangerOK");
        drive.host.menu("action_save_danger");

        JSONObject where = new JSONObject().put("description", comment);
        AppStart.until(drive.host, () -> ParseServer.first("Danger", where) != null);
        JSONObject place = ParseServer.first("Danger", where).getJSONObject("location");
        assertEquals(0, tapped.distanceTo(new Coord(place.getDouble("latitude"), place.getDouble("longitude"))), 1);
        drive.exit();
    }

    static MapMainActivity toMap(Drive drive) throws InterruptedException {
        // The one-time hint over the radar screen goes with a touch.
        drive.host.touch(-1, -1);
        drive.along(37.600, 37.603, 60, 4);
        drive.host.tap("imageButtonMap");
        drive.host.wait(300);
        return (MapMainActivity) drive.host.top();
    }

    static GoogleMap googleMap(MapMainActivity map) {
        return ReflectionHelpers.getField(map.getSupportFragmentManager().findFragmentById(R.id.googleMap), "map");
    }

    static List<Marker> markers(MapMainActivity map) {
        return ReflectionHelpers.getField(googleMap(map), "markers");
    }

    static Map<Object, Object> shapes(MapMainActivity map) {
        return ReflectionHelpers.getField(googleMap(map), "shapes");
    }

    /** The marker at the place, other than the own marker. */
    static Marker markerAt(MapMainActivity map, double lat, double lon) {
        for (Marker marker : markers(map)) {
            if (marker != map.getMapManager().getUserPositionMarker()
                    && Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lon) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** A single tap `above` pixels over the point on the map, then the time a single tap needs to be confirmed. */
    static void tap(Drive drive, MapMainActivity map, LatLng position, int above) throws InterruptedException {
        Point point = map.getMapManager().pointForCoordinate(new Coord(position.latitude, position.longitude));
        int[] origin = new int[2];
        ((View) ReflectionHelpers.getField(googleMap(map), "view")).getLocationInWindow(origin);
        drive.host.touch(origin[0] + point.x, origin[1] + point.y - above);
        drive.host.wait(350);
    }

    /** A tap on the pin at the longitude (55.75 N), on its info window, then on that entry of the actions dialog. */
    static void actions(Drive drive, MapMainActivity map, double lon, String entry) throws InterruptedException {
        tapInfoWindow(drive, map, lon, () -> drive.host.dialog() != null);
        drive.host.pick(entry);
    }

    /**
     * A tap on the pin at the longitude (55.75 N), then on its info window, once more if that opened nothing: the map
     * reloads its pins at each minute, which closes an open info window, and the user then taps again.
     */
    static void tapInfoWindow(Drive drive, MapMainActivity map, double lon, BooleanSupplier opened) throws InterruptedException {
        for (int tries = 0; tries < 2 && !opened.getAsBoolean(); tries++) {
            Marker pin = markerAt(map, 55.75, lon);
            tap(drive, map, pin.getPosition(), pin.getIconBitmap().getHeight() / 2);
            tap(drive, map, pin.getPosition(), pin.getIconBitmap().getHeight() + 10);
        }
    }

    /** The edit view's direction sector (its fill colour) lies about the view's centre, where the danger's pin stands. */
    private static void assertIndicatorAroundCentre(MapMainActivity map) {
        View view = map.getEditingDangerView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        long count = 0, sumX = 0, sumY = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y), fill = map.getDirectionOverlayFillColor();
                // Read back from the bitmap's premultiplied form, each channel within rounding.
                if (Color.alpha(pixel) == Color.alpha(fill) && Math.abs(Color.red(pixel) - Color.red(fill)) <= 4
                        && Math.abs(Color.green(pixel) - Color.green(fill)) <= 4 && Math.abs(Color.blue(pixel) - Color.blue(fill)) <= 4) {
                    count++;
                    sumX += x;
                    sumY += y;
                }
            }
        }
        float reach = view.getResources().getDimension(R.dimen.DirectionIndicatorLength);
        assertTrue(count > 0);
        assertEquals(view.getWidth() / 2f, sumX / (float) count, reach);
        assertEquals(view.getHeight() / 2f, sumY / (float) count, reach);
    }

    /** A one-finger drag from the middle of the screen by dx, dy pixels. */
    static void drag(Drive drive, float dx, float dy) {
        View screen = drive.host.top().getWindow().getDecorView();
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        drive.host.drag(x, y, x + dx, y + dy);
    }
}
