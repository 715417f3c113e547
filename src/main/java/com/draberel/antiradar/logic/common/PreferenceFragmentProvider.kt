/*
 * Wraps the preference-fragment calls a caller needs: reaching the activity, finding a preference
 * by key, inflating or replacing the screen, and checking attachment.
 */
package com.draberel.antiradar.logic.common

import android.app.Activity
import android.preference.Preference
import android.preference.PreferenceScreen

interface PreferenceFragmentProvider {
    fun getActivity(): Activity?
    fun findPreference(key: CharSequence?): Preference?
    fun addPreferencesFromResource(preferencesResId: Int)
    fun setPreferenceScreen(preferenceScreen: PreferenceScreen?)
    val isAdded: Boolean
}
