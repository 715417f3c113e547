/*
 * Runs the log viewer under ProcessPerTestRunner, so the app and LogWriter's static state start
 * afresh for this test. Full logging is switched on before the app starts, the viewer is opened
 * from the More menu and its text is read. The test then clears the log through the action bar,
 * leaves the viewer and reopens it to see a shorter log.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

/** The log viewer shows LogWriter's log and clears it. */
@RunWith(ProcessPerTestRunner.class)
public class LogActivityTest {

    @Test
    public void showsTheCurrentLogAndClearsIt() throws Exception {
        // Must come before AppStart.active(): logging only exception handling would leave out the
        // activateSystem line that is checked below.
        LogWriter.setLogExceptionHandlingOnly(false);
        Host host = AppStart.active();
        AppStart.more(host, R.id.more_header_log);

        String shown = ((TextView) host.find("logTextView")).getText().toString();
        assertTrue(shown.contains("AntiRadarSystem: activateSystem"));
        host.menu("action_clear");
        assertEquals("", ((TextView) host.find("logTextView")).getText().toString());
        host.back();
        host.back();
        AppStart.more(host, R.id.more_header_log);
        // Lines logged after the clear may show on reopening, so the reopened log is only required
        // to be shorter than the first one, not empty.
        assertTrue(((TextView) host.find("logTextView")).getText().length() < shown.length());
    }
}
