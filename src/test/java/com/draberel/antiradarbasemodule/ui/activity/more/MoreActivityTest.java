/*
 * Walks the More menu of an already active app: for each header it opens the screen, checks which
 * activity is on top, then goes back twice to MainActivity. At the end it closes the app from the
 * menu and checks that no activity or service is left.
 */
package com.draberel.antiradarbasemodule.ui.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

/** The More menu: each header opens its screen, and Exit closes the app. */
@RunWith(ProcessPerTestRunner.class)
public class MoreActivityTest {

    @Test
    public void headersOpenTheirScreensAndExitClosesTheApp() throws Exception {
        Host host = AppStart.active();
        // headers and screens are parallel arrays, so index i of one goes with index i of the
        // other; change them together.
        int[] headers = {R.id.more_header_settings, R.id.more_header_account, R.id.more_header_my_dangers, R.id.more_header_stoplist,
                R.id.more_header_demo, R.id.more_header_upgrade, R.id.more_header_log};
        // For the settings header the expected top is MoreActivity itself, so its settings show
        // inside that activity.
        String[] screens = {"MoreActivity", "AccountActivity", "MyDangersActivity", "StoplistDangersActivity",
                "DemoTrackListActivity", "UpgradeDescriptionActivity", "LogActivity"};
        for (int i = 0; i < headers.length; i++) {
            AppStart.more(host, headers[i]);
            assertEquals(screens[i], host.top().getClass().getSimpleName());
            host.back();
            // The second back leaves the More menu, which the next check expects to return to
            // MainActivity.
            host.back();
            assertEquals("MainActivity", host.top().getClass().getSimpleName());
        }

        host.tap("imageButtonMore");
        host.menu("action_close_app");
        // A null top is taken as every screen having finished.
        assertNull(host.top());
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());
    }
}
