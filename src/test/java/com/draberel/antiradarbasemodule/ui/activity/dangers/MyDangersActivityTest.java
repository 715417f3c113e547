/*
 * Exercises the screen that lists the user's own dangers, against the server and the local
 * user-dangers database. Each test first creates a Danger row on the server under the account's
 * uuid and starts a Drive. It then waits until that row shows up locally by objectId before
 * opening the list through the More menu. One test deletes the row through its long-press menu and
 * checks the server flag and both lists. The other taps the row and checks the map's camera and
 * selected pin.
 */
package com.draberel.antiradarbasemodule.ui.activity.dangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.ui.activity.map.MapMainActivity;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import java.util.List;

@RunWith(ProcessPerTestRunner.class)
public class MyDangersActivityTest {
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void listsTheUsersDangersAndDeletesOne() throws Exception {
        // The longitude falls in [36, 38) and the description carries nanoTime, so this row is
        // unlikely to clash with rows left by other runs.
        String id = ParseServer.create("Danger", new JSONObject().put("uuid", Account.getInstance().getUuid())
                .put("type", 13).put("directionType", 1).put("direction", 90).put("description", "mine " + System.nanoTime())
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 55.9).put("longitude", 36 + 2 * Math.random())));
        drive = Drive.start(false);
        Host host = drive.host;
        // The list is opened only after the new row is in the local database, otherwise it could
        // be shown without it.
        AppStart.until(host, () -> has(userDangers(), id));

        AppStart.more(host, R.id.more_header_my_dangers);
        ListView list = (ListView) host.find("listViewDangers");
        List<Danger> shown = ((MyDangersActivity) host.top()).getDangerList();
        // The screen's list must hold exactly as many dangers as the local database.
        assertEquals(userDangers().size(), shown.size());
        // Index of the created danger in the adapter's list; if it were missing, indexOf(null)
        // would give -1.
        int position = shown.indexOf(danger(shown, id));
        // A long press on its row opens its menu.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The press lands on the middle of the row, in window coordinates.
        host.hold(at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f);
        host.pick("Delete");
        host.dialog("positive");

        // optBoolean gives false while the field is absent, so the wait lasts until the server row
        // carries deleted set to true.
        AppStart.until(host, () -> ParseServer.get("Danger", id).optBoolean("deleted"));
        AppStart.until(host, () -> !has(userDangers(), id));
        // The activity's own list, not just the database, no longer holds the row.
        assertTrue(danger(((MyDangersActivity) host.top()).getDangerList(), id) == null);
    }

    @Test
    public void aChosenDangerIsShownOnTheMapWithItsPinSelected() throws Exception {
        double lon = 36 + 2 * Math.random();
        String id = ParseServer.create("Danger", new JSONObject().put("uuid", Account.getInstance().getUuid())
                .put("type", 13).put("directionType", 1).put("direction", 90).put("description", "mine " + System.nanoTime())
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 55.9).put("longitude", lon)));
        drive = Drive.start(false);
        Host host = drive.host;
        AppStart.until(host, () -> has(userDangers(), id));
        drive.along(37.600, 37.603, 60, 3);

        // A tap on it in the list, from the radar screen: the map, the camera on the danger and its pin selected.
        AppStart.more(host, R.id.more_header_my_dangers);
        ListView list = (ListView) host.find("listViewDangers");
        List<Danger> shown = ((MyDangersActivity) host.top()).getDangerList();
        int position = shown.indexOf(danger(shown, id));
        // No view is passed; the listener gets the row's position as both position and id.
        list.performItemClick(null, position, position);
        host.wait(500);
        MapMainActivity map = (MapMainActivity) host.top();
        // The map manager's selected-marker identifier is a Marker here, and its position is
        // compared with the created longitude.
        Marker pin = (Marker) map.getMapManager().getSelectedMarkerIdentifier();
        assertEquals(lon, pin.getPosition().longitude, 1e-6);
        assertTrue(pin.isInfoWindowShown());
        // It stays there while the car drives on.
        drive.along(37.604, 37.605, 60, 2);
        // The camera centre must stay within 1 m of the danger.
        assertEquals(0, map.getMapManager().cameraCoordinate().distanceTo(new Coord(55.9, lon)), 1);
    }

    /**
     * The local user-dangers database, read fresh on each call so polling sees new rows.
     */
    private static List<Danger> userDangers() {
        return AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers();
    }

    private static boolean has(List<Danger> dangers, String id) {
        return danger(dangers, id) != null;
    }

    /**
     * Linear scan by objectId; returns null when no entry matches, which has() and the deletion
     * check rely on.
     */
    private static Danger danger(List<Danger> dangers, String id) {
        for (Danger danger : dangers) {
            if (id.equals(danger.getObjectIdentifier())) {
                return danger;
            }
        }
        return null;
    }
}
