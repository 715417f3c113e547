/*
 * Checks voting on cameras created through the ParseServer test helper. The radar's stoplist
 * button lowers a camera's rating by one, sets its lastDenialDate and stores a false LikeRecord.
 * Clearing the stoplist screen empties the list, and the undo restores both the rating and the
 * like. A vote made offline reaches the server once the network is back, and a stoplisted danger
 * is skipped by the tracker until it is removed. inBase finds the app's own copy of a camera by
 * its exact coordinates, and tearDown removes the cameras made.
 */
package com.draberel.antiradarbasemodule.logic.voting_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.ui.activity.dangers.StoplistDangersActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import java.util.Date;

/** Votes, the offline queue, the stoplist and likes, against the stand-in server. */
@RunWith(ProcessPerTestRunner.class)
public class VotingManagerTest {
    // A place of its own, away from the seeded road, for the camera a test votes for.
    private final double lon = 38 + Math.random() / 2;
    private Drive drive;

    @After
    public void tearDown() throws Exception {
        ParseServer.removeCameras();
        drive.exit();
    }

    @Test
    public void theRadarsStoplistButtonDownVotesTheCameraAheadOnTheServerAndTheUserClearsTheStoplist() throws Exception {
        ParseServer.camera(55.75, lon, 60);
        // Paid, so that a camera that is not the user's own is warned of.
        drive = Drive.start(true);
        // The camera must already be in the app's danger base; inBase throws an AssertionError
        // otherwise.
        Danger camera = inBase(lon);
        String id = camera.getObjectIdentifier();
        // The rating before voting, so the checks below compare against it instead of a fixed
        // number.
        int rating = ParseServer.get("Danger", id).getInt("rating");
        // Runs from 0.0064 to 0.0004 degrees short of the camera at 60, ending just before it.
        drive.along(lon - 0.0064, lon - 0.0004, 60, 7);
        assertEquals(camera, AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
        assertEquals(View.VISIBLE, drive.host.find("addToStoplistButtonRadar").getVisibility());
        drive.host.tap("addToStoplistButtonRadar");

        // The stoplist tap counts as one down-vote: the rating drops by exactly one.
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).getInt("rating") == rating - 1);
        assertTrue(ParseServer.get("Danger", id).has("lastDenialDate"));
        JSONObject like = new JSONObject().put("uuid", Account.getInstance().getUuid()).put("dangerId", id);
        AppStart.until(drive.host, () -> ParseServer.first("LikeRecord", like) != null);
        assertFalse(ParseServer.first("LikeRecord", like).getBoolean("value"));

        // Opens the stoplist screen from the More menu. Its list fills asynchronously, hence the
        // wait below.
        AppStart.more(drive.host, R.id.more_header_stoplist);
        StoplistDangersActivity stoplist = (StoplistDangersActivity) drive.host.top();
        AppStart.until(drive.host, () -> stoplist.getDangerList() != null && stoplist.getDangerList().size() == 1);
        assertEquals(id, stoplist.getDangerList().get(0).getObjectIdentifier());
        drive.host.menu("action_delete_all");
        // Confirms the delete-all dialog.
        drive.host.dialog("positive");
        AppStart.until(drive.host, () -> stoplist.getDangerList().isEmpty());
        assertEquals(0, AntiRadarSystem.getInstance().getVoteStoplist().getEntryCount());

        // The undo (the map's action) takes the vote back: the rating and the like are as before.
        AntiRadarSystem.getInstance().getVotingManager().cancelMarkForDanger(camera, false);
        // The undo brings the rating back to the saved value and deletes the LikeRecord.
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).getInt("rating") == rating);
        AppStart.until(drive.host, () -> ParseServer.first("LikeRecord", like) == null);
    }

    @Test
    public void aVoteMadeOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        String id = ParseServer.camera(55.75, lon, 60);
        drive = Drive.start(false);
        // Offline before the vote, so the vote cannot go out at once.
        drive.host.network(false);

        Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.75, lon), DangerDirectionType.Defined, 270);
        danger.setObjectIdentifier(id);
        AntiRadarSystem.getInstance().getVotingManager().markDangerVotedUp(danger);
        drive.host.wait(1000);
        // optInt gives 0 when rating is absent, so a fresh camera reads 0 until the vote arrives.
        assertEquals(0, ParseServer.get("Danger", id).optInt("rating"));

        drive.host.network(true);
        // Once online, the pending up-vote lifts the rating to 1.
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).optInt("rating") == 1);
    }

    @Test
    public void theTrackerPassesOverAStoplistedDangerTillItLeavesTheStoplist() throws Exception {
        drive = Drive.start(true);
        // 37.61 is the longitude of the seeded camera on the road being driven.
        Danger camera = inBase(37.61);
        // Stoplisted before driving, so the tracker never picks the camera up on the first
        // stretch.
        AntiRadarSystem.getInstance().getVoteStoplist().addEntryForDangerWithIdentifier(camera.getObjectIdentifier(), new Date());

        drive.along(37.603, 37.606, 50, 4);
        // With the only nearby danger stoplisted, there is no nearest danger.
        assertNull(AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
        AntiRadarSystem.getInstance().getVoteStoplist().removeEntryForDangerWithIdentifier(camera.getObjectIdentifier());
        // The drive goes on from 37.6065 after the removal, and the camera is tracked again.
        drive.along(37.6065, 37.6085, 50, 4);
        assertEquals(camera, AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
    }

    /** The camera at that longitude (55.75 N) as the app's danger base holds it. */
    private static Danger inBase(double lon) {
        for (Danger danger : AntiRadarSystem.getInstance().getDbManager().getDangers(new Coord(55.75, lon), 100)) {
            // Matched by exact coordinates, since the search can return other dangers nearby.
            if (danger.getCoord().equals(new Coord(55.75, lon))) {
                return danger;
            }
        }
        throw new AssertionError("no danger at " + lon);
    }
}
