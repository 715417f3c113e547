/*
 * Checks speed limit corrections and error reports against records held by the ParseServer test
 * helper. A correction made on the radar screen is stored for the account and as a
 * SpeedLimitCorrection, the server's danger is left alone, and the local base uses the new value.
 * A trusted user's correction changes the danger itself and adds a Log entry. A value set offline
 * wins locally and reaches the server once connectivity returns, and an error report is stored as
 * a Claim. Each test makes its own camera with camera(), and tearDown removes the cameras.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.ParseServer;
import com.draberel.antiradarbasemodule.ui.dialog.DangerReport.DangerMapActionsDialog;

import com.parse.Parse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Speed limit corrections and error reports, against the stand-in server. */
@RunWith(ProcessPerTestRunner.class)
public class AccountDangerSpeedLimitManagerTest {
    private Drive drive;

    @After
    public void tearDown() throws Exception {
        ParseServer.removeCameras();
        drive.exit();
    }

    @Test
    public void aSpeedLimitCorrectedOnTheRadarIsKeptForTheAccountAndUsedByTheDangerBase() throws Exception {
        // The camera exists on the server before the drive starts.
        double lon = camera().getCoord().getLongitude();
        drive = Drive.start(true);
        // Called once the app has started, so the reset comes after Parse's own setup.
        grantNetworkStatePermission();
        // Driving from 0.007 to 0.001 degrees west of the camera brings it up as the nearest
        // danger.
        drive.along(lon - 0.007, lon - 0.001, 50, 7);
        Danger camera = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        String id = camera.getObjectIdentifier();
        drive.host.tap("viewNearestDangerSpeed");
        // The third sign in the editor. The assertions below expect 40 on the server, so that is
        // the value it sends.
        drive.host.tap("imageViewEditSpeedlimitSign_3");
        drive.host.tap("buttonSendEditedSpeedlimit");

        String uuid = Account.getInstance().getUuid();
        // The account's correction is keyed by uuid and dangerId, while the claim below uses
        // userID and dangerID. Each query matches its own class's spelling.
        JSONObject own = new JSONObject().put("uuid", uuid).put("dangerId", id);
        AppStart.until(drive.host, () -> ParseServer.first("UserDangerSpeedLimitCorrection", own) != null);
        assertEquals(40, ParseServer.first("UserDangerSpeedLimitCorrection", own).getInt("value"));
        JSONObject correction = new JSONObject().put("userID", uuid).put("dangerID", id);
        AppStart.until(drive.host, () -> ParseServer.first("SpeedLimitCorrection", correction) != null);
        assertEquals(40, ParseServer.first("SpeedLimitCorrection", correction).getInt("newSpeedLimit"));
        // Not trusted: the camera itself stays as it was for everyone else.
        assertEquals(60, ParseServer.get("Danger", id).getInt("speed_limit"));
        // The local danger base returns the corrected 40 for this camera while the server keeps
        // 60.
        for (Danger danger : AntiRadarSystem.getInstance().getDbManager().getDangers(camera.getCoord(), 100)) {
            if (id.equals(danger.getObjectIdentifier())) {
                assertEquals(40, danger.getSpeedLimit());
            }
        }
    }

    @Test
    public void aTrustedUsersCorrectionChangesTheDangerAndIsLogged() throws Exception {
        Danger danger = camera();
        drive = Drive.start(false);
        grantNetworkStatePermission();
        // Marking the account trusted on the server before the correction makes it change the
        // Danger itself instead of filing a claim.
        ParseServer.create("UserInfo", new JSONObject().put("uuid", Account.getInstance().getUuid()).put("trusted", true));

        AntiRadarSystem.getInstance().getAccountDangerSpeedLimitManager().correctDanger(danger, 70);
        String id = danger.getObjectIdentifier();
        AppStart.until(drive.host, () -> ParseServer.get("Danger", id).getInt("speed_limit") == 70);
        // A Parse pointer to the Danger, the form in which Log and Claim records refer to it.
        JSONObject pointer = new JSONObject().put("__type", "Pointer").put("className", "Danger").put("objectId", id);
        AppStart.until(drive.host, () -> ParseServer.first("Log", new JSONObject().put("danger", pointer)) != null);
        assertEquals(100, ParseServer.first("Log", new JSONObject().put("danger", pointer)).getInt("type"));
        // A trusted correction leaves no SpeedLimitCorrection behind.
        assertNull(ParseServer.first("SpeedLimitCorrection", new JSONObject().put("dangerID", id)));
    }

    @Test
    public void aCorrectionMadeOfflineWinsOverTheCachedValueAndGoesUpWhenTheNetworkIsBack() throws Exception {
        String id = camera().getObjectIdentifier();
        Context app = RuntimeEnvironment.getApplication();
        String uuid = Account.getInstance().getUuid();
        JSONObject own = new JSONObject().put("uuid", uuid).put("dangerId", id);
        // A copy of own with value 50, so own stays a query without a value.
        ParseServer.create("UserDangerSpeedLimitCorrection", new JSONObject(own.toString()).put("value", 50));
        drive = Drive.start(false);
        AccountDangerSpeedLimitManager manager = AntiRadarSystem.getInstance().getAccountDangerSpeedLimitManager();
        // Waits until the manager has loaded 50 from the server.
        AppStart.until(drive.host, () -> Integer.valueOf(50).equals(manager.valueForDangerWithIdentifier(id)));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connectivity. The old NetworkInfo is kept so
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.setValue(80, id);
        assertEquals(Integer.valueOf(80), manager.valueForDangerWithIdentifier(id));
        // After a second offline the server still holds 50, so the 80 was not sent.
        drive.host.wait(1000);
        assertEquals(50, ParseServer.first("UserDangerSpeedLimitCorrection", own).getInt("value"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network info is followed by the connectivity broadcast, which lets
        // receivers notice that the network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once online, the pending 80 reaches the server, and the local value is still 80.
        AppStart.until(drive.host, () -> ParseServer.first("UserDangerSpeedLimitCorrection", own).getInt("value") == 80);
        assertEquals(Integer.valueOf(80), manager.valueForDangerWithIdentifier(id));
    }

    @Test
    public void anErrorReportOnACameraIsSentAsAClaim() throws Exception {
        Danger danger = camera();
        drive = Drive.start(false);
        DangerMapActionsDialog.showDialog(drive.host.top(), danger, null);
        drive.host.idle();
        // Item 0 of the actions dialog opens a second dialog, and item 1 is chosen there; the
        // claim records it with tag "2".
        shadowOf((AlertDialog) drive.host.dialog()).clickOnItem(0);
        drive.host.idle();
        shadowOf((AlertDialog) drive.host.dialog()).clickOnItem(1);

        JSONObject pointer = new JSONObject().put("__type", "Pointer").put("className", "Danger").put("objectId", danger.getObjectIdentifier());
        AppStart.until(drive.host, () -> ParseServer.first("Claim", new JSONObject().put("danger", pointer)) != null);
        JSONObject claim = ParseServer.first("Claim", new JSONObject().put("danger", pointer));
        assertEquals("2", claim.getString("tag"));
        assertEquals(Account.getInstance().getUuid(), claim.getString("uuid"));
    }

    /**
     * Android grants the manifest's install-time permissions before the app runs; Robolectric grants none, so
     * the queue that Parse makes at its start for saveEventually saw no network state and never sends. This
     * grants ACCESS_NETWORK_STATE and lets Parse make that queue again.
     */
    private static void grantNetworkStatePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
    }

    /** A static camera of its own on the server, off the seeded road. */
    private static Danger camera() throws Exception {
        // A random longitude between 38 and 38.5 keeps each test's camera apart from others.
        double lon = 38 + Math.random() / 2;
        Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.75, lon), DangerDirectionType.Defined, 270);
        danger.setSpeedLimit(60);
        // The identifier is the server's id for the created camera, so server lookups by it find
        // this danger.
        danger.setObjectIdentifier(ParseServer.camera(55.75, lon, 60));
        return danger;
    }
}
