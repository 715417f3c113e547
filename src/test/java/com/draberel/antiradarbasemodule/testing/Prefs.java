package com.draberel.antiradarbasemodule.testing;

import android.app.Fragment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.ui.views.ButtonPreference;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The user on the preference screen that the activity on top shows. */
public final class Prefs {
    public static PreferenceFragment shown(Host host) {
        PreferenceFragment fragment = showing(host);
        if (fragment == null) {
            throw new AssertionError("no preference screen on " + host.top().getClass().getSimpleName());
        }
        return fragment;
    }

    private static PreferenceFragment showing(Host host) {
        for (Fragment fragment : host.top().getFragmentManager().getFragments()) {
            // Back on a list of headers hides the page's fragment.
            if (fragment instanceof PreferenceFragment && fragment.getView() != null && fragment.getView().isShown()) {
                return (PreferenceFragment) fragment;
            }
        }
        return null;
    }

    /**
     * A tap on the preference's row, or on its button, or on the header of that id name in a list of headers (More);
     * what it starts stays for the caller to see before idle().
     */
    public static void tap(Host host, String key) {
        if (showing(host) == null) {
            if (!(host.top() instanceof PreferenceActivity)) {
                throw new AssertionError("no row " + key);
            }
            ListView list = ((PreferenceActivity) host.top()).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((PreferenceActivity.Header) list.getAdapter().getItem(i)).id == Host.id(key)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    return;
                }
            }
            throw new AssertionError("no row " + key);
        }
        PreferenceFragment fragment = shown(host);
        Preference preference = fragment.findPreference(key);
        if (preference == null) {
            throw new AssertionError("no row " + key);
        }
        if (preference instanceof ButtonPreference) {
            ListView list = fragment.getView().findViewById(android.R.id.list);
            preference.getView(null, list).findViewById(R.id.buttonPreference).performClick();
        } else {
            ReflectionHelpers.callInstanceMethod(Preference.class, preference, "performClick",
                    ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
        }
    }

    /** Opens the list preference and picks the entry of that value. */
    public static void choose(Host host, String key, String value) {
        host.row(key);
        ListPreference list = (ListPreference) shown(host).findPreference(key);
        host.pick(list.getEntries()[list.findIndexOfValue(value)].toString());
    }
}
