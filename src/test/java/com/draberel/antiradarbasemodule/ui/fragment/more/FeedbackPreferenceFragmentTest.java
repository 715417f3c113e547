/*
 * Chooses a navigator in the settings, then sends the support mail from the Feedback screen. It
 * checks the mail intent wrapped in the started chooser: its address, its subject, and a body
 * holding the sound section, the navigator's entry name and log lines. Last it taps the privacy
 * and terms rows and checks that each opens its PDF.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feedback: the support e-mail with the app info, the settings and the log; the terms and privacy documents. */
@RunWith(ProcessPerTestRunner.class)
public class FeedbackPreferenceFragmentTest {

    @Test
    public void supportMailCarriesSettingsAndLogAndTermsOpenTheirDocuments() throws Exception {
        // With exception-only logging off, ordinary entries such as the AntiRadarSystem:
        // activateSystem line checked below reach the log that the mail includes.
        LogWriter.setLogExceptionHandlingOnly(false);
        Host host = AppStart.active();
        // The settings screen stores its seek bars' numbers, which the mail's settings dump reads too;
        // a list setting stores its entry's value.
        AppStart.more(host, R.id.more_header_settings);
        // The stored value 2 is expected to appear in the body by its entry name, Google Maps.
        Prefs.choose(host, "com.draberel.AntiRadar.NavigatorLaunchApplication", "2");
        host.back();
        host.back();

        AppStart.more(host, R.id.more_header_feedback);
        host.row("pref_support");
        host.allow();
        // The next started activity is the chooser, and the mail itself is its EXTRA_INTENT extra.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // To the address the Support row shows.
        assertEquals("mailto:" + host.top().getString(R.string.pref_support), mail.getDataString());
        assertEquals("Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("************* Sound *************"));
        assertTrue(text.contains("\"Start a navigator\" = Google Maps\n"));
        // The settings dump must read the stored values without an index error appearing in the
        // text.
        assertFalse(text.contains("ArrayIndexOutOfBoundsException"));
        assertTrue(text.contains("AntiRadarSystem: activateSystem"));
        host.back();
        // Two backs leave the mail and the Feedback screen before the terms header is opened.
        host.back();

        AppStart.more(host, R.id.more_header_terms);
        Prefs.tap(host, "PrivacyPolicy");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith("privacy-policy.pdf"));
        Prefs.tap(host, "TermsOfUse");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith("terms-of-use.pdf"));
    }
}
