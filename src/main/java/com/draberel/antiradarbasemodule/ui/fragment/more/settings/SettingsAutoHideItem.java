/*
 * Holds a set of preferences to hide and a set to show within one parent group. It stores them and
 * hands them out through getters, with no logic of its own.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more.settings;

import android.preference.Preference;
import android.preference.PreferenceGroup;

public class SettingsAutoHideItem
{
    private Preference[] hidePreferences;
    private Preference[] showPreferences;
    private PreferenceGroup parentPreference;


    public SettingsAutoHideItem(Preference hidePreference, PreferenceGroup parent)
    {
        this.parentPreference = parent;
        this.hidePreferences = new Preference[] { hidePreference };
        // The show set defaults to an empty array, never null, so callers can loop over it without
        // a check.
        this.showPreferences = new Preference[0];
    }


    public SettingsAutoHideItem(Preference[] hidePreferences, PreferenceGroup parent)
    {
        this.parentPreference = parent;
        // The caller's array is stored as given, so later changes to it show up here.
        this.hidePreferences = hidePreferences;
        this.showPreferences = new Preference[0];
    }


    public SettingsAutoHideItem(Preference[] hidePreferences, Preference[] showPreferences, PreferenceGroup parent)
    {
        this.parentPreference = parent;
        this.hidePreferences = hidePreferences;
        this.showPreferences = showPreferences;
    }


    public Preference[] getHidePreferences()
    {
        // Returns the stored array itself, so callers that change it change this item's state too.
        return this.hidePreferences;
    }


    public Preference[] getShowPreferences()
    {
        return this.showPreferences;
    }


    public PreferenceGroup getParentPreference()
    {
        return this.parentPreference;
    }
}
