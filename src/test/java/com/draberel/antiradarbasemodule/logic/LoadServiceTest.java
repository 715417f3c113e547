/*
 * Checks the danger base load at app start, from the server side to the files on disk. A danger
 * owned by this device's account is saved to the server first, then Drive.start runs the app. The
 * first state text announced is caught by an observer registered beforehand. The test then checks
 * the radar info text, that the server base is loaded, that the saved danger is in the user's
 * danger database and marked as the user's own, and that the user danger file is not empty.
 * tearDown exits the drive and deletes the saved server object.
 */
package com.draberel.antiradarbasemodule.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.database.DBManager;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The danger base at the start: the server file and the user's own dangers, with the state texts. */
@RunWith(ProcessPerTestRunner.class)
public class LoadServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the test saves it, so tearDown deletes only an object that was created.
     */
    private ParseObject own;
    private Drive drive;

    @After
    public void tearDown() throws Exception {
        // Both null checks let tearDown run after a test that stopped before starting the drive or
        // saving the object.
        if (drive != null) {
            drive.exit();
        }
        if (own != null) {
            own.delete();
        }
    }

    @Test
    public void loadsTheServerBaseAndTheUsersOwnDangersShowingTheLoadingText() throws Exception {
        // A danger of this device's user on the server, at a place of its own away from the seeded road.
        own = new ParseObject("Danger");
        own.put("type", 1);
        // Math.random adds between 0 and 1 degree of longitude, so each run puts its danger at a
        // different spot.
        own.put("location", new ParseGeoPoint(55.9, 36.2 + Math.random()));
        own.put("directionType", 3);
        own.put("uuid", Account.getInstance().getUuid());
        own.save();
        final List<String> texts = new ArrayList<>();
        // Registered before Drive.start, so the first state change of the start lands at index 0.
        // Each notification records the app state's text at that moment; the value passed to the
        // observer is not used.
        NotificationCenter.getInstance().addObserver("app_state_did_change",
                (observable, state) -> texts.add(AntiRadarSystem.getInstance().getAppState().getAppText()));

        drive = Drive.start(false);

        assertEquals(app.getString(R.string.loading), texts.get(0));
        TextView info = (TextView) drive.host.find("textViewRadarInfoLog");
        assertEquals(String.format(app.getString(R.string.Getting_GPS_Data), 0), info.getText().toString());
        DBManager db = AntiRadarSystem.getInstance().getDbManager();
        assertTrue(db.getServerBinaryDatabase().isLoaded());
        Danger mine = null;
        // Keeps the last danger whose identifier matches the saved object's. If none matches, mine
        // stays null and the next assertion throws a NullPointerException.
        for (Danger danger : db.getUserDangersDatabase().getAllDangers()) {
            mine = own.getObjectId().equals(danger.getObjectIdentifier()) ? danger : mine;
        }
        assertTrue(mine.isMyDanger());
        // Being non-empty shows the user's dangers were also written to user_dangers.bin in the
        // app's files directory.
        assertTrue(new File(app.getFilesDir(), "user_dangers.bin").length() > 0);
    }
}
