/*
 * Lets the user choose an update scope from a dialog, then updates the chosen regions' database
 * off the main thread. A host must bind an ActivityProvider first, because every dialog and string
 * lookup goes through that activity. reloadDatabase checks the connection and the database, pauses
 * AntiRadarSystem, shows a blocking spinner and submits the update to ScheduledExecutor. The
 * completion callback returns to the main looper, restores the system and reports per-region
 * results, offering a retry of only the failed regions.
 */
package com.draberel.antiradar.ui.main.more

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.draberel.antiradar.R
import com.draberel.antiradar.logic.common.ActivityProvider
import com.draberel.antiradar.logic.common.ResourcesProvider
import com.draberel.antiradar.logic.common.log.LogWriter
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor
import com.draberel.antiradar.logic.database.Region
import com.draberel.antiradar.logic.database.RegionManager
import com.draberel.antiradar.logic.database.UpdateError
import com.draberel.antiradar.logic.database.UpdateInfo
import com.draberel.antiradar.logic.system.AntiRadarSystem
import com.draberel.antiradar.ui.common.dialog.Dialogs
import de.perschon.resultflow.Result
import java.util.concurrent.atomic.AtomicInteger

class DatabaseUpdateDelegate : ResourcesProvider {
    /**
     * Set only between bind and unBind; while it is null, string lookups return null and dialogs
     * receive a null activity.
     */
    private var activityProvider: ActivityProvider? = null

    fun bind(activityProvider: ActivityProvider) {
        this.activityProvider = activityProvider
    }

    fun unBind() {
        activityProvider = null
    }

    fun showUpdateMenu() {
        val location = AntiRadarSystem.getInstance().locationManager.location
        val region = RegionManager.getRegion(location?.coordinate)
        val choices = ArrayList<String>()
        // A detected region goes first, at position 0; its zoneName is a string resource resolved
        // through the activity, and the template lookup is forced with !!, so the menu needs a
        // bound activity.
        region.ifPresent { region: Region ->
            choices.add(
                String.format(
                    getString(R.string.update_current_region)!!,
                    getString(region.zoneName)
                )
            )
        }
        choices.add(getString(R.string.update_all_regions) ?: "")
        Dialogs.showSingleChoiceDialog(
            activityProvider?.activity,
            choices.toTypedArray()
        ) { _, pos: Int ->
            if (isUpdateAllRegions(choices)) {
                // A one-entry list holds only the all-regions choice at position 0, so the
                // position cannot be read through UPDATE_CURRENT_REGION.
                reloadDatabase(Region.values())
            } else {
                when (pos) {
                    UPDATE_CURRENT_REGION -> region.ifPresent { region1: Region -> reloadDatabase(arrayOf(region1)) }
                    UPDATE_ALL_REGIONS -> reloadDatabase(Region.values())
                }
            }
        }
    }

    // Without a known current region the menu holds only the "all regions" entry
    private fun isUpdateAllRegions(choices: List<String>): Boolean {
        return choices.size == 1
    }

    /**
     * Each check returns before anything is paused: no connection shows an error dialog, no
     * pending updates a toast, and a busy database a loading toast.
     */
    private fun reloadDatabase(regions: Array<Region>) {
        if (!AntiRadarSystem.getInstance().isOnline) {
            Dialogs.showErrorDialog(
                activityProvider?.activity,
                activityProvider?.activity?.getString(R.string.NoInternetConnection)
            )
            return
        }
        val database = AntiRadarSystem.getInstance().dbManager.serverBinaryDatabase
        if (!database.hasUpdates()) {
            noUpdatesToast()
            return
        } else if (database.isBusy) {
            AntiRadarSystem.getToastQueue()
                .showToast(R.string.database_is_loading, Toast.LENGTH_SHORT)
            return
        }
        // Stays deactivated until the completion callback below calls activate.
        AntiRadarSystem.getInstance().deactivate()
        val progressDialog = ProgressDialog(
            activityProvider?.activity
        )
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.isIndeterminate = true
        // Not cancelable, so the spinner stays up until the callback dismisses it.
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.updating))
        progressDialog.show()
        LogWriter.log("MoreActivity: reloadDatabase did start")
        // The update runs on ScheduledExecutor; its callback gets one Result per requested region.
        ScheduledExecutor.submit {
            database.update(
                regions
            ) { result ->
                Handler(Looper.getMainLooper()).post {
                    // Posted to the main looper because the dialog and the toasts must be handled
                    // on the UI thread.
                    dismiss(progressDialog)
                    AntiRadarSystem.getInstance().activate(true)
                    showUpdateResult(result)
                }
            }
        }
    }

    /**
     * An exception from dismissing is logged, so activate and the result report still run.
     */
    private fun dismiss(progressDialog: ProgressDialog) {
        try {
            progressDialog.dismiss()
        } catch (ex: Exception) {
            LogWriter.logException(ex)
        }
    }

    private fun noUpdatesToast() {
        AntiRadarSystem.getToastQueue().showToast(R.string.database_is_up_to_data)
    }

    private fun showUpdateResult(updateResult: Map<Region, Result<UpdateInfo, UpdateError>>) {
        val activity = activityProvider?.activity
        // With no activity, or a finishing one, there is nothing to show the result on.
        if (activity == null || activity.isFinishing) {
            return
        }
        val regionsUpdated: MutableList<Region> = ArrayList()
        val regionsFailed: MutableList<Region> = ArrayList()
        val dangersCount = AtomicInteger()
        // Example: A succeeds with 10, B with 5, C fails; updated is [A, B], failed is [C] and the
        // count is 15.
        for ((key, value) in updateResult) {
            value.apply(
                { info: UpdateInfo ->
                    dangersCount.getAndAdd(info.totalCount)
                    regionsUpdated.add(key)
                }
            ) { error: UpdateError? -> regionsFailed.add(key) }
        }
        if (regionsFailed.isEmpty()) {
            val msg = getUpdateDialogMessage(
                regionsUpdated,
                regionsFailed,
                dangersCount,
                R.string.updated_successfully_msg
            )
            Dialogs.showDialog(activityProvider?.activity, msg)
        } else {
            val msg = getUpdateDialogMessage(
                regionsUpdated,
                regionsFailed,
                dangersCount,
                R.string.database_partial_updated_msg
            )
            // The positive action sends only the failed regions back through all of
            // reloadDatabase's checks.
            Dialogs.showConfirmDialog(
                activityProvider?.activity, msg,
                { _, _ -> reloadDatabase(regionsFailed.toTypedArray()) }, null
            )
        }
    }

    private fun getUpdateDialogMessage(
        regionsUpdated: List<Region>,
        regionsFailed: List<Region>,
        dangersCount: AtomicInteger,
        stringRes: Int
    ): String {
        // Arguments are the updated count, the requested count and the dangers found, so the
        // example gives 2, 3 and 15; a null template becomes an empty string.
        return String.format(
            getString(stringRes) ?: "", regionsUpdated.size, regionsUpdated.size
                    + regionsFailed.size, dangersCount.get()
        )
    }

    private fun showUpdatingError(error: String) {
        val activity = activityProvider?.activity
        if (activity?.isFinishing == true) {
            return
        }
        Dialogs.showErrorDialog(
            activityProvider?.activity,
            getString(R.string.updating_error) + "\n" + error
        )
    }

    /**
     * Returns null while unbound or when the provider has no activity.
     */
    override fun getString(resId: Int): String? {
        return activityProvider?.activity?.getString(resId)
    }
}

/**
 * Menu positions when both entries are shown; a one-entry list bypasses them.
 */
private const val UPDATE_CURRENT_REGION = 0

private const val UPDATE_ALL_REGIONS = 1
