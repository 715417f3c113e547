/*
 * Routes runtime permission results by request code. For a denial of read-phone-state (801) or
 * Bluetooth-connect (802), it shows an alert whose button opens the app's system settings with
 * that same code. Code 500 passes the grant outcome to the last attached fragment, if that
 * fragment is a FeedbackPreferenceFragment. The delegate holds an activity provider, set by bind
 * and cleared by unBind, plus the last fragment. bind must come before an 801 or 802 result
 * arrives, because those paths read activity.
 */
package com.draberel.antiradar.ui.main.more

import android.app.Activity
import android.app.Fragment
import android.content.DialogInterface
import com.draberel.android_tools.ActivityTools
import com.draberel.antiradar.R
import com.draberel.antiradar.logic.common.ActivityProvider
import com.draberel.antiradar.logic.common.app.AppPermissions

class RequestPermissionDelegate : ActivityProvider {

    /**
     * Null until bind and again after unBind.
     */
    private var activityProvider: ActivityProvider? = null
    /**
     * Overwritten on every onAttachFragment, so only the latest fragment receives code 500
     * results.
     */
    private var currentFragment: Fragment? = null

    /**
     * requireNotNull throws IllegalArgumentException when no provider is bound.
     */
    override val activity: Activity
        get() = requireNotNull(activityProvider).activity

    /**
     * Unrecognised request codes are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            801 -> handleReadPhoneStatePermissionRequest(grantResults)
            802 -> handleBluetoothConnectPermissionRequest(grantResults)
            500 -> handleOldPermissionRequestFlow(grantResults) // old permission request flow
        }
    }

    private fun handleBluetoothConnectPermissionRequest(grantResults: IntArray) {
        // The alert appears only when the grant check reports failure; a grant does nothing here.
        if (!AppPermissions.checkRequestPermissionsResult(grantResults)) {
            var deniedText = activity.getString(R.string.permission_denied_text)
            // permission_denied_text is a format string; the localized name of the permission is
            // substituted into it.
            deniedText = String.format(deniedText,
                    activity.getString(R.string.permission_tab_bluetooth))

            // The settings screen is opened with request code 802, the same code as the original
            // request. No negative-button listener is passed.
            AppPermissions.showAlert(activityProvider?.activity, deniedText, DialogInterface.OnClickListener { dialog, which ->
                ActivityTools.showApplicationDetailsSettingsActivity(
                        activityProvider?.activity, 802)
            }, null)
        }
    }

    private fun handleOldPermissionRequestFlow(grantResults: IntArray) {
        val fragment = currentFragment
        // Any other fragment type, or none at all, makes this a no-op.
        if (fragment is FeedbackPreferenceFragment) {
            fragment.createEmail(AppPermissions.checkRequestPermissionsResult(grantResults))
        }
    }

    private fun handleReadPhoneStatePermissionRequest(grantResults: IntArray) {
        if (!AppPermissions.checkRequestPermissionsResult(grantResults)) {
            var deniedText = activity.getString(R.string.permission_denied_text)
            deniedText = String.format(deniedText,
                    activity.getString(R.string.permission_tab_read_phone_state))

            AppPermissions.showAlert(activityProvider?.activity, deniedText, DialogInterface.OnClickListener { dialog, which ->
                ActivityTools.showApplicationDetailsSettingsActivity(
                        activityProvider?.activity, 801)
            }, null)
        }
    }

    fun onAttachFragment(fragment: Fragment) {
        this.currentFragment = fragment
    }

    /**
     * Clears only the fragment; the activity provider is released separately by unBind.
     */
    fun onDestroy() {
        currentFragment = null
    }

    fun bind(activityProvider: ActivityProvider) {
        this.activityProvider = activityProvider
    }

    fun unBind() {
        activityProvider = null
    }
}
