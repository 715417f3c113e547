/*
 * Two tests of the settings screen. The first chooses a voice and checks that the test sound plays
 * that voice's files. It then waits for the AGPS reset toast and checks that resetting the
 * settings brings back the Anna voice, both in the system's settings and on the screen. The second
 * follows which of the app's broadcast receivers are registered as the auto-start switches are
 * tapped, comparing sorted simple names.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Settings: the voice list and test sound, reset AGPS, reset settings, and the receivers each switch registers. */
@RunWith(ProcessPerTestRunner.class)
public class SettingsPreferenceFragmentTest {

    @Test
    public void chosenVoiceSpeaksTheTestSoundAndResetsRestoreTheDefaults() throws Exception {
        LogWriter.setLogExceptionHandlingOnly(false);
        Host host = AppStart.active();
        AppStart.more(host, R.id.more_header_settings);

        // The entries are the shown names. The stored values differ, such as Petr_ru.
        ListPreference voice = (ListPreference) Prefs.shown(host).findPreference("SoundSpeechVoiceIdentifier");
        assertEquals(Arrays.asList("Anna", "Maria", "Petr"), Arrays.asList(voice.getEntries()));
        // choose takes the stored value, not the entry, and the summary is then expected to show
        // the matching entry, Petr.
        Prefs.choose(host, "SoundSpeechVoiceIdentifier", "Petr_ru");
        assertEquals("Petr", voice.getSummary());
        Prefs.tap(host, "testSoundButton");
        host.wait(2000);
        // Passes only if at least one sound was played and every played path contains Petr/. The
        // failure message lists the sounds.
        assertTrue(Drive.sounds().toString(), !Drive.sounds().isEmpty() && Drive.sounds().stream().allMatch(s -> s.contains("Petr/")));

        Prefs.tap(host, "resetAGPSButton");
        // The app's toasts follow one another 3 s apart.
        String reset = RuntimeEnvironment.getApplication().getString(R.string.agps_reset);
        // The toast text is read from the shadow's text field by reflection, and the check goes
        // through AppStart.until rather than once, since this toast may wait behind earlier ones.
        AppStart.until(host, () -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(toast -> reset.equals(ReflectionHelpers.getField(Shadow.extract(toast), "text"))));

        Prefs.tap(host, "resetSettingsButton");
        // Runs the pending main-thread work so the reset has been applied before the values are
        // read.
        host.idle();
        assertEquals("Anna_ru", AntiRadarSystem.getInstance().getSettings().getSoundSpeechVoiceIdentifier());
        assertEquals("Anna", ((ListPreference) Prefs.shown(host).findPreference("SoundSpeechVoiceIdentifier")).getEntry());
        // Both values are checked before the dialog's positive button is pressed, so the reset has
        // already taken effect without it.
        host.dialog("positive");
    }

    @Test
    public void eachAutoStartSwitchRegistersItsReceiver() throws Exception {
        Host host = AppStart.active();
        // The manifest's two receivers, and the GPS and network receivers, which always listen; the
        // others listen only while their switch is on.
        assertEquals(list("AutoStartBroadcastReceiver", "GpsLocationReceiver", "NetworkChangeReceiver", "NotificationButtonsReceiver"), receivers());
        AppStart.more(host, R.id.more_header_settings);

        // Each tap turns on a switch, and each switch adds one receiver, taking the list from four
        // names to eight.
        for (String key : new String[] {"StartAppOnBluetooth", "StartAppWhenTurnOnDevice", "StartAppWhenCharging", "StopAppWhenCharging"}) {
            Prefs.tap(host, key);
        }
        assertEquals(list("AutoStartBroadcastReceiver", "AutoStartBroadcastReceiver", "BluetoothBroadcastReceiver", "GpsLocationReceiver",
                "NetworkChangeReceiver", "NotificationButtonsReceiver", "OnPowerConnectionReceiver", "OnPowerDisconnectionReceiver"), receivers());

        // StartAppOnGPS off releases the GPS receiver; each switch off releases its own.
        Prefs.tap(host, "StartAppOnGPS");
        Prefs.tap(host, "StartAppOnGPS");
        Prefs.tap(host, "StartAppWhenCharging");
        Prefs.tap(host, "StartAppOnBluetooth");
        // Eight names drop to five, with GpsLocationReceiver, BluetoothBroadcastReceiver and
        // OnPowerConnectionReceiver gone; both AutoStartBroadcastReceiver entries and
        // OnPowerDisconnectionReceiver stay.
        assertEquals(list("AutoStartBroadcastReceiver", "AutoStartBroadcastReceiver", "NetworkChangeReceiver",
                "NotificationButtonsReceiver", "OnPowerDisconnectionReceiver"), receivers());
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    /** The app's registered receivers (the manifest's and those registered at run time), by name. */
    private static List<String> receivers() {
        List<String> names = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Keeps only classes whose package name ends in broadcast_receiver, so receivers of
            // libraries and the framework are left out.
            if (wrapper.broadcastReceiver.getClass().getPackage().getName().endsWith("broadcast_receiver")) {
                names.add(wrapper.broadcastReceiver.getClass().getSimpleName());
            }
        }
        // Sorting makes the comparison ignore registration order. Duplicates are kept, so a class
        // registered twice appears twice.
        Collections.sort(names);
        return names;
    }
}
