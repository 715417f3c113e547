/*
 * Checks that a danger added from the radar screen while the car moves reaches both the server and
 * the user's own danger list. The test starts a Drive and feeds it two GPS fixes. It goes through
 * the add-danger screen with a comment unique to this run, then waits for a server Danger row with
 * that description. Last, it waits for a local user-dangers entry with the same objectId.
 */
package com.draberel.antiradarbasemodule.ui.activity.add_danger;

import static org.junit.Assert.assertEquals;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.ParseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

@RunWith(ProcessPerTestRunner.class)
public class AddDangerActivityTest {
    private Drive drive;

    /**
     * Ends the Drive the test started, so the next test begins fresh.
     */
    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void aDangerAddedWhileDrivingIsSavedOnTheServerAndInTheUsersDangers() throws Exception {
        drive = Drive.start(false);
        Host host = drive.host;
        // Away from the seeded road, so the dangers added stay out of the other tests' way.
        double lon = 36.2 + Math.random();
        // The first fix after the start counts as no signal yet: a second one gives the speed.
        host.gps(55.9, lon, 50, 90);
        // The second fix lies 0.0001° of longitude east of the first, on the same latitude.
        host.gps(55.9, lon + 0.0001, 50, 90);
        host.tap("imageButtonAddDanger");
        host.tap("buttonAddDangerComment");
        // System.nanoTime makes the description unique, so the server query matches only this
        // run's row.
        String comment = "radar " + System.nanoTime();
        host.type(comment);
        host.dialog("positive");
        host.tap("imageButtonAddDangerOK");

        JSONObject where = new JSONObject().put("description", comment);
        AppStart.until(host, () -> ParseServer.first("Danger", where) != null);
        JSONObject row = ParseServer.first("Danger", where);
        // The row must belong to the current account, not only exist.
        assertEquals(Account.getInstance().getUuid(), row.getString("uuid"));
        // Only the latitude is checked here; it equals the fixes' 55.9 to within 1e-9.
        assertEquals(55.9, row.getJSONObject("location").getDouble("latitude"), 1e-9);
        // The local copy is looked up by the server row's objectId, and its description must carry
        // the same comment.
        AppStart.until(host, () -> {
            for (Danger danger : AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().getAllDangers()) {
                if (row.getString("objectId").equals(danger.getObjectIdentifier())) {
                    // The first entry with that objectId decides; later entries are not looked at.
                    return comment.equals(danger.getDescription());
                }
            }
            return false;
        });
    }
}
