/*
 * Drives a legacy preference screen of settings on behalf of a bound fragment, forwarding the
 * provider calls to it and adding value summaries, permission checks and side effects on top.
 * load() inflates the screen, then init() fills list entries, wires buttons, builds the show/hide
 * and summary tables and attaches one shared change listener to many keys. That listener can veto
 * a change by returning false, for example while a runtime permission or the overlay setting is
 * still missing. For the overlay case it remembers which switch asked, so onResume() can turn it
 * on once the user comes back with the permission granted.
 */
package com.draberel.antiradar.ui.main.more.settings

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.preference.SwitchPreference
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.draberel.antiradar.R
import com.draberel.antiradar.logic.common.PreferenceFragmentProvider
import com.draberel.antiradar.logic.common.app.AppPermissions
import com.draberel.antiradar.logic.common.log.LogWriter
import com.draberel.antiradar.logic.common.notification.NotificationCenter
import com.draberel.antiradar.logic.location.core.LocationManager
import com.draberel.antiradar.logic.system.AntiRadarSystem
import com.draberel.antiradar.ui.common.dialog.Dialogs

/**
 * bind() must be called before load() or any forwarded call except getActivity(), which returns
 * null while unbound instead of throwing.
 */
class SettingsPreferenceDelegate : PreferenceFragmentProvider {

    /**
     * The fragment that owns the preference screen, or null between unbind() and the next bind().
     */
    private var fragmentProvider: PreferenceFragmentProvider? = null

    /**
     * Maps the key of a controlling switch to the dependent preferences it adds or removes and the
     * group that holds them; consulted only for switch preferences in showSummary.
     */
    private val autoHideList = hashMapOf<String, SettingsAutoHideItem>()
    /**
     * Maps a preference key to a string resource that is shown above the current value in its
     * summary.
     */
    private val showSummaryWithValueList = hashMapOf<String, Int>()
    /**
     * Created once and shared by every preference passed to bindPreferenceSummaryToValue, so all
     * of them go through the same veto and side-effect rules.
     */
    private val bindPreferenceSummaryToValueListener : Preference.OnPreferenceChangeListener =
        createOnPreferenceChangeListener()
    /**
     * Key of the switch whose enabling was refused for lack of the overlay permission; only the
     * most recent refusal is kept, and onResume() clears it once handled.
     */
    private var drawOverlayPermissionAskTarget: String? = null

    fun bind(fragmentProvider: PreferenceFragmentProvider) {
        this.fragmentProvider = fragmentProvider
    }

    fun unbind() {
        fragmentProvider = null
    }

    // PreferenceFragmentProvider delegate
    override fun getActivity(): Activity? {
        return fragmentProvider?.getActivity()
    }

    override fun isAdded(): Boolean {
        // requireNotNull throws IllegalArgumentException when no provider is bound, so these
        // forwarded calls fail fast rather than act on a missing fragment.
        return requireNotNull(fragmentProvider).isAdded()
    }

    override fun findPreference(key: CharSequence?): Preference? {
        return requireNotNull(fragmentProvider).findPreference(key)
    }

    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        requireNotNull(fragmentProvider).setPreferenceScreen(preferenceScreen)
    }

    override fun addPreferencesFromResource(preferencesResId: Int) {
        requireNotNull(fragmentProvider).addPreferencesFromResource(preferencesResId)
    }


    /**
     * The order matters: list entries must be filled before summaries look up entry titles, and
     * both lookup tables must exist before bindPreferenceSummary(), because the first summary pass
     * for a switch reads autoHideList to decide which dependents to show.
     */
    private fun init() {
        initVoiceSettings()
        initStartAppOnBluetoothDevice()
        initButtonPreferences()

        hidePreferencesIfNeeded()

        updateGpsPreference()

        initAutoHideList()
        initShowSummaryWithValueList()

        bindPreferenceSummary()
    }

    /**
     * Also called again by refresh() after the old screen has been dropped, so every step of
     * init() must cope with a freshly inflated screen.
     */
    fun load() {
        this.addPreferencesFromResource(R.xml.pref_settings)
        init()
    }

    /**
     * load() does not call this, so the caller has to invoke it after the screen is loaded; if the
     * preference is absent nothing is attached, and returning true marks the click as handled.
     */
    fun initReadStoragePermissionClickListener() {
        val onListener = Preference.OnPreferenceClickListener {
            checkWritePermissions()
            true
        }
        findPreference("ReadStoragePermission")?.onPreferenceClickListener = onListener
    }

    private fun checkWritePermissions() {
        AppPermissions.checkWriteExternalStoragePermission(activity)
    }

    private fun createOnPreferenceChangeListener() : Preference.OnPreferenceChangeListener {
        // Returning false rejects the new value, so it is not stored and the widget keeps its old
        // state; returning true accepts it after the summary has been updated.
        return Preference.OnPreferenceChangeListener { preference, value ->
            val key = preference.key
            // Enabling either overlay-based feature is refused until the overlay setting is
            // granted; manualCheckDrawOverlaysSettings records the key so onResume() can complete
            // the switch later.
            if (key == "LocalNotificationsEnabled" && value as Boolean
                && !manualCheckDrawOverlaysSettings("LocalNotificationsEnabled")
            ) {
                return@OnPreferenceChangeListener false
            }
            if (key == "BackgroundModeFlowingButton" && value as Boolean &&
                (!manualCheckDrawOverlaysSettings("BackgroundModeFlowingButton"))
            ) {
                return@OnPreferenceChangeListener false
            }
            // Fetched before the when for the receiver-toggling branches; the CallSettings branch
            // restarts the system object instead.
            val broadcastService = AntiRadarSystem.getInstance().broadcastService
            when (key) {
                "CallSettings" -> {
                    val b = value as Boolean
                    // Without READ_PHONE_STATE the switch stays off: a rationale dialog is shown
                    // first if the platform asks for one, the permission is requested with request
                    // code 801 and the change is rejected, so the user must flip it again after
                    // granting.
                    if (b && !isReadPhonePermissionGranted) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireNotNull(activity), Manifest.permission.READ_PHONE_STATE)) {
                            Dialogs.showDialog(activity, activity?.getString(R.string.read_phone_state_rationale))
                        }
                        ActivityCompat.requestPermissions(requireNotNull(activity), arrayOf(Manifest.permission.READ_PHONE_STATE),
                            801)
                        return@OnPreferenceChangeListener false
                    }
                    else if (b) {
                        // When call handling is enabled with the permission already granted, the
                        // system is stopped and started again so the new setting takes effect.
                        val system = AntiRadarSystem.getInstance()
                        system.deactivate()
                        system.activate(true)
                    }
                }

                "StopAppWhenCharging" -> if (value as Boolean) {
                    broadcastService.registerOnPowerDisonnectionReceiver()
                } else {
                    broadcastService.unregisterOnPowerDisonnectionReceiver()
                }

                "BackgroundModeFlowingButton" -> if (value as Boolean &&
                    (!manualCheckDrawOverlaysSettings("BackgroundModeFlowingButton"))
                ) {
                    return@OnPreferenceChangeListener false
                }

                "LocalNotificationsEnabled" -> if (value as Boolean &&
                    (!manualCheckDrawOverlaysSettings("LocalNotificationsEnabled"))
                ) {
                    return@OnPreferenceChangeListener false
                }

                "StartAppWhenTurnOnDevice" -> if (value as Boolean) {
                    broadcastService.registerAppAutoStartReceiver()
                } else {
                    broadcastService.unregisterAppAutoStartReceiver()
                }

                "StartAppWhenCharging" -> if (value as Boolean) {
                    broadcastService.registerOnPowerConnectionReceiver()
                } else {
                    broadcastService.unregisterOnPowerConnectionReceiver()
                }

                "StartAppOnGPS" -> if (value as Boolean) {
                    broadcastService.registerGPSStateReceiver()
                } else {
                    broadcastService.unregisterGPSStateReceiver()
                }

                "StartAppOnBluetooth" -> if (value as Boolean) {
                    // On a refusal the rationale may be shown and the request is made with code
                    // 802; below API 31 requestBluetoothConnectPermission asks for nothing, yet
                    // the change is still rejected.
                    val canPerformBluetoothState = AppPermissions.checkBluetoothPermission(
                        activity
                    )
                    if (canPerformBluetoothState) {
                        broadcastService.registerBluetoothReceiver()
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireNotNull(activity), Manifest.permission.BLUETOOTH_CONNECT)) {
                            Dialogs.showDialog(activity, activity?.getString(R.string.bluetooth_connect_rationale))
                        }
                        requestBluetoothConnectPermission()
                        return@OnPreferenceChangeListener false
                    }
                } else {
                    broadcastService.unregisterBluetoothReceiver()
                }
                "DangerBaseMode" -> {
                    // While the limitation manager reports active limits, any new danger base mode
                    // is refused and an alert explains why.
                    if (AntiRadarSystem.getLimitationManager().isLimitationsActive) {
                        AntiRadarSystem.getLimitationManager().showDBLimitationsAlert(activity)
                        return@OnPreferenceChangeListener false
                    }
                }
            }
            // Runs only for accepted changes, with the new value, since the stored preference has
            // not been updated yet at this point.
            showSummary(preference, value)

            true
        }
    }

    private fun initVoiceSettings() {
        val listPreference =
            findPreference("SoundSpeechVoiceIdentifier") as ListPreference
        val voiceSettingsPresenter =
            AntiRadarSystem.getInstance().voiceSettingsPresenter
        listPreference.entries = voiceSettingsPresenter.voiceTitleList
        listPreference.entryValues = voiceSettingsPresenter.voiceValueList
    }

    private fun initStartAppOnBluetoothDevice() {
        val listPreference =
            findPreference("StartAppOnBluetoothDevice") as ListPreference
        listPreference.entries = StartAppOnBluetoothDeviceList.getTitleList(activity)
        listPreference.entryValues = StartAppOnBluetoothDeviceList.getValueList(activity)
    }

    private fun hidePreferencesIfNeeded() {
        // Below API 23 the SpeechRate entry is taken out of the Voice group.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val soundSettings = findPreference("Voice") as PreferenceGroup
            soundSettings.removePreference(findPreference("SpeechRate"))
        }
    }

    /**
     * Public so the screen can refresh the text after returning from the system location page; a
     * missing gps preference is ignored.
     */
    fun updateGpsPreference() {
        findPreference("gps")?.summary = gpsStatus
    }

    private fun initButtonPreferences() {
        (findPreference("resetSettingsButton") as ButtonPreference)
            .setOnClickListener {
                // After defaults are written, refresh() rebuilds the whole screen so every widget
                // and summary shows the reset values.
                AntiRadarSystem.getInstance().settings.resetToDefaultValues()
                refresh()
                Dialogs.showDialog(activity,
                    activity!!.getString(R.string.settings_did_reset))
            }

        (findPreference("testSoundButton") as ButtonPreference)
            .setOnClickListener {
                val toastQueue = AntiRadarSystem.getToastQueue()
                toastQueue.showToast(R.string.volume_helper, Toast.LENGTH_LONG)
                val voiceSettingsPresenter = AntiRadarSystem.getInstance()
                        .voiceSettingsPresenter
                voiceSettingsPresenter.playTestSound()
            }

        (findPreference("NotificationOverlayTestButton") as ButtonPreference)
            .setOnClickListener {
                // Posts a named notification with no payload; whatever listens for that name shows
                // the test overlay, and the toast tells the user to look for it.
                NotificationCenter.getInstance().postNotification("TestNotificationOverlay", null)

                val toastQueue = AntiRadarSystem.getToastQueue()
                toastQueue.showToast(activity?.getString(R.string.test_notification), Toast.LENGTH_LONG)
            }

        (findPreference("TestFlowingButton") as ButtonPreference)
            .setOnClickListener {
                NotificationCenter.getInstance().postNotification("TestFlowingButton", null)

                val toastQueue = AntiRadarSystem.getToastQueue()
                toastQueue.showToast(activity?.getString(R.string.pref_test_flowing_toast), Toast.LENGTH_LONG)
            }

        (findPreference("resetAGPSButton") as ButtonPreference)
            .setOnClickListener {
                AntiRadarSystem.getInstance().locationManager.resetAGPS()
            }

        // Returning false leaves the click unhandled by the preference itself; toggleGPS() opens
        // the system location page.
        findPreference("gps")?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { preference ->
                    toggleGPS()
                    false
                }
    }

    private fun showSummary(preference: Preference?, value: Any?) {
        // Seek bar preferences get no summary from here, and switches only drive the show/hide
        // table; all other kinds get a text summary.
        if (preference is SeekBarPreference) {
            return
        }

        if (preference is SwitchPreference) {
            showSummaryForSwitchPreference(preference, value)
            return
        }

        var stringValue: Any?
        if (value == null) {
            // With no new value, as on the first binding, the stored value is read: getString
            // fails on an entry stored as an Int, so the fallback reads it as an Int and turns it
            // into text; a missing key yields the empty string.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference?.context)
            try {
                stringValue = sharedPreferences.getString(preference?.key, "")
            } catch (e: Exception) {
                LogWriter.logException(e)
                stringValue = sharedPreferences.getInt(preference?.key, 0 ).toString()
            }
        } else {
            stringValue = value.toString()
        }
        if (preference is ListPreference) {
            // List values are replaced by their visible title, for example stored value "2" with
            // entryValues ["1","2"] gives entries[1]; an unknown value gives an empty summary.
            val prefIndex = preference.findIndexOfValue(stringValue.toString())
            stringValue = if (prefIndex >= 0) {
                preference.entries[prefIndex].toString()
            } else {
                ""
            }
        }

        val summaryWithValueResID: Int? = showSummaryWithValueList[preference?.key]

        var summary: CharSequence? = stringValue as CharSequence?
        if (summaryWithValueResID != null) {
            val currentValueString = String.format(AntiRadarSystem.getInstance().getString(R.string.current_value),
                stringValue.toString())
            // For keys in showSummaryWithValueList the summary becomes the fixed resource text, a
            // blank line, then current_value formatted with the value; trimIndent strips the
            // shared indentation and the first and last blank lines.
            summary = """
            ${AntiRadarSystem.getInstance().getString(summaryWithValueResID)}
            
            $currentValueString
            """.trimIndent()
        }
        preference?.summary = summary
    }

    /**
     * Only switches present in autoHideList are affected, and no summary text is set here; on the
     * first pass the state comes from stored preferences with false as default.
     */
    private fun showSummaryForSwitchPreference(preference: Preference, value: Any?) {
        val item = autoHideList[preference.key]
        if (item != null) {
            var showSubPreferences: Boolean = if (value == null)
                PreferenceManager.getDefaultSharedPreferences(preference.context)
                    .getBoolean(preference.key, false)
            else
                value as Boolean

            // Despite the local names, when the switch is on the preferences from
            // getHidePreferences() are added to the parent and those from getShowPreferences() are
            // removed; when it is off the roles swap.
            val showList = item.getHidePreferences()
            val hideList = item.getShowPreferences()
            for (preference in showList) {
                if (showSubPreferences) {
                    item.getParentPreference().addPreference(preference)
                } else {
                    item.getParentPreference().removePreference(preference)
                }
            }
            for (preference in hideList) {
                if (!showSubPreferences) {
                    item.getParentPreference().addPreference(preference)
                } else {
                    item.getParentPreference().removePreference(preference)
                }
            }
            // Only the preferences just added to the screen get the shared listener and a fresh
            // summary; removed ones keep whatever listener they had.
            for (preference in showList) {
                if (showSubPreferences) {
                    bindPreferenceSummaryToValue(preference)
                }
            }
            for (preference in hideList) {
                if (!showSubPreferences) {
                    bindPreferenceSummaryToValue(preference)
                }
            }
        }
    }

    private fun bindPreferenceSummaryToValue(preference: Preference?) {
        // Null is skipped, so a key that is missing from the inflated screen is silently ignored
        // instead of throwing.
        if (preference != null) {
            preference.onPreferenceChangeListener = bindPreferenceSummaryToValueListener
            showSummary(preference, null)
        }
    }

    private fun requestBluetoothConnectPermission() {
        // BLUETOOTH_CONNECT exists only from API 31, so older versions make no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(requireNotNull(activity),  arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                802
            )
        }
    }

    private val isReadPhonePermissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(requireNotNull(activity), Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED

    private fun manualCheckDrawOverlaysSettings(target: String): Boolean {
        // With no live fragment the check reports false, so the change is rejected without
        // recording a target.
        if (activity == null || !isAdded) {
            return false
        }
        // The string argument is passed along with the activity; whatever this call shows to the
        // user, a false result marks the key as waiting for the overlay permission.
        val canDraw = AppPermissions.checkDrawOverlaysSettings(
            activity,
            activity?.getString(R.string.canDrawOverlaysSettings)
        )
        if (!canDraw) {
            drawOverlayPermissionAskTarget = target
        }
        return canDraw
    }

    fun onResume() {
        if (activity == null || !isAdded) {
            return
        }
        val shared = PreferenceManager.getDefaultSharedPreferences(activity)
        // Acts only when a switch was refused earlier, the overlay permission is now granted, and
        // either the OverlayPermissionCheckKey flag is absent or the target is not yet stored as
        // true; otherwise the target stays pending for the next resume.
        if (drawOverlayPermissionAskTarget != null
            && (!shared.contains("OverlayPermissionCheckKey") || !shared.getBoolean(drawOverlayPermissionAskTarget, false)) &&
            AppPermissions.checkDrawOverlaysSettings(activity)) {
            // Both the target and the flag are written as true so this branch does not repeat for
            // a target that is already on.
            val editor = shared.edit()
            editor.putBoolean(drawOverlayPermissionAskTarget, true)
            editor.putBoolean("OverlayPermissionCheckKey", true)
            editor.apply()
            val switchPreference = findPreference(requireNotNull(drawOverlayPermissionAskTarget)) as SwitchPreference?
            if (switchPreference != null) {
                // Setting isChecked directly does not go through the change listener, so
                // showSummary is called to apply the show/hide rules for the now enabled switch.
                switchPreference.isChecked = true
                showSummary(findPreference(requireNotNull(drawOverlayPermissionAskTarget)), null)
            }
            // Cleared inside the branch, even when the target is not a switch on this screen.
            drawOverlayPermissionAskTarget = null
        }
    }

    private fun initAutoHideList() {
        // Each entry names a controlling switch, its dependent preferences and their parent group;
        // the group casts throw if a group is missing or of another type, while missing dependents
        // arrive as null.
        autoHideList["OverLimitDangerDetectionOnly"] =
            SettingsAutoHideItem(findPreference("OverLimitSpeedForDangerDetection"),
            findPreference("notifications_settings") as PreferenceScreen)
        autoHideList["SpeedLimitExceedingWarningEnabled"] =
            SettingsAutoHideItem(findPreference("SpeedLimitExceedingWarningDelta"),
            findPreference("notifications_settings") as PreferenceScreen)
        autoHideList["LaneControlLimitExceedingWarningEnabled"] =
            SettingsAutoHideItem(findPreference("LaneControlLimitExceedingWarningDelta"),
            findPreference("lane_control_settings") as PreferenceCategory)

        autoHideList["OverLimitNotification"] =
            SettingsAutoHideItem(arrayOf(
            findPreference("MySpeedLimitStaticValuesSelector"),
            findPreference("EnableSmoothSpeedSelection"),
            findPreference("MySpeedLimitSmoothValueSelector")),
            findPreference("my_speed_limit") as PreferenceScreen)
        autoHideList["AutoGpsOff"] =
            SettingsAutoHideItem(arrayOf(
            findPreference("AutoGpsOffSpeedlimit"),
            findPreference("AutoGpsOffTime"),
            findPreference("AutoGpsOffNotification")),
            findPreference("saving_batteries") as PreferenceScreen)
        autoHideList["EnableSmoothSpeedSelection"] =
            SettingsAutoHideItem(
            arrayOf(
            findPreference("MySpeedLimitSmoothValueSelector")
            ),
            arrayOf(
            findPreference("MySpeedLimitStaticValuesSelector")
            ), findPreference("my_speed_limit") as PreferenceScreen)
        autoHideList["StartAppOnBluetooth"] = SettingsAutoHideItem(
            findPreference("StartAppOnBluetoothDevice"),
            findPreference("StartAppOnBluetoothSettings") as PreferenceCategory)
        autoHideList["LocalNotificationsEnabled"] = SettingsAutoHideItem(
            arrayOf(
                findPreference("BackgroundWindowSize"),
                findPreference("ShowStopListButton"),
                findPreference("NotificationOverlayTestButton")
            ),
            findPreference("background_mode_notifications") as PreferenceCategory)
        autoHideList["CallSettings"] = SettingsAutoHideItem(arrayOf(
            findPreference("SoundPauseOnCall"),
            findPreference("SoundCallVolumeReduction")), findPreference("call_handle") as PreferenceCategory)

        autoHideList["BackgroundModeFlowingButton"] = SettingsAutoHideItem(
            arrayOf(
                findPreference("TestFlowingButton")
            ),
            findPreference("background_mode_danger_adding") as PreferenceCategory)

        // HandsFreeMode has nothing in its first list and StreamChannel in its second, so it only
        // toggles StreamChannel, in the opposite direction to the other single-list entries.
        autoHideList["HandsFreeMode"] = SettingsAutoHideItem(arrayOf<Preference?>(
        ), arrayOf(
        findPreference("StreamChannel")
        ), findPreference("sound_settings") as PreferenceScreen)
    }

    private fun initShowSummaryWithValueList() {
        // DangerBaseMode is the only key whose summary gets the extra description line.
        showSummaryWithValueList["DangerBaseMode"] = R.string.pref_db_mode_summary
    }

    /**
     * Each call attaches the shared listener and writes the current summary; for auto-hide
     * switches it also sets the initial visibility of their dependents.
     */
    private fun bindPreferenceSummary() {
        bindPreferenceSummaryToValue(findPreference("AppBackgroundMode"))
        bindPreferenceSummaryToValue(findPreference("DangerParameterDistanceBeforeNotification"))
        bindPreferenceSummaryToValue(findPreference("MinimalSpeedForDangerDetection"))
        bindPreferenceSummaryToValue(findPreference("OverLimitDangerDetectionOnly"))
        bindPreferenceSummaryToValue(findPreference("OverLimitSpeedForDangerDetection"))

        bindPreferenceSummaryToValue(findPreference("SpeedLimitExceedingWarningEnabled"))
        bindPreferenceSummaryToValue(findPreference("SpeedLimitExceedingWarningDelta"))
        bindPreferenceSummaryToValue(findPreference("LaneControlLimitExceedingWarningEnabled"))
        bindPreferenceSummaryToValue(findPreference("LaneControlLimitExceedingWarningDelta"))
        bindPreferenceSummaryToValue(findPreference("OverLimitNotification"))

        bindPreferenceSummaryToValue(findPreference("SoundSpeechVoiceIdentifier"))
        bindPreferenceSummaryToValue(findPreference("MapManagerType"))
        bindPreferenceSummaryToValue(findPreference("TrackerMinimumRating"))
        bindPreferenceSummaryToValue(findPreference("SoundCallVolumeReduction"))
        bindPreferenceSummaryToValue(findPreference("ColorMode"))
        bindPreferenceSummaryToValue(findPreference("DangerBaseMode"))
        bindPreferenceSummaryToValue(findPreference("LocalNotificationsEnabled"))
        bindPreferenceSummaryToValue(findPreference("StreamChannel"))
        bindPreferenceSummaryToValue(findPreference("HandsFreeMode"))

        bindPreferenceSummaryToValue(findPreference("StartAppOnBluetooth"))
        bindPreferenceSummaryToValue(findPreference("StartAppOnBluetoothDevice"))

        bindPreferenceSummaryToValue(findPreference("DangerSpeedLimitSoundIndex"))
        bindPreferenceSummaryToValue(findPreference("UserSpeedLimitSoundIndex"))
        bindPreferenceSummaryToValue(findPreference("AutoGpsOff"))
        bindPreferenceSummaryToValue(findPreference("mobileDangerRaretyClass"))
        bindPreferenceSummaryToValue(findPreference("mobileDangersLifeTime"))
        bindPreferenceSummaryToValue(findPreference("ShowStopListButton"))
        bindPreferenceSummaryToValue(findPreference("restartLocationManager"))
        bindPreferenceSummaryToValue(findPreference("StartAppOnGPS"))
        bindPreferenceSummaryToValue(findPreference("StartAppWhenCharging"))
        bindPreferenceSummaryToValue(findPreference("StopAppWhenCharging"))
        bindPreferenceSummaryToValue(findPreference("StartAppWhenTurnOnDevice"))
        bindPreferenceSummaryToValue(findPreference("showOnLockScreen"))
        bindPreferenceSummaryToValue(findPreference("GooglePlayServicesLocation"))
        bindPreferenceSummaryToValue(findPreference("BackgroundModeFlowingButton"))
        bindPreferenceSummaryToValue(findPreference("com.draberel.AntiRadar.NavigatorLaunchApplication"))
        bindPreferenceSummaryToValue(findPreference("com.draberel.AntiRadar.NavigatorLaunchDelay"))
        bindPreferenceSummaryToValue(findPreference("CallSettings"))
    }

    private fun clearAutoHideList() {
        autoHideList.clear()
    }

    private fun clearShowSummaryWithValueList() {
        showSummaryWithValueList.clear()
    }

    /**
     * The tables are emptied first so they drop the Preference objects of the old screen, then the
     * screen is cleared and load() rebuilds everything from the stored values.
     */
    private fun refresh() {
        clearAutoHideList()
        clearShowSummaryWithValueList()

        setPreferenceScreen(null)
        load()
    }

    private val gpsStatus: String?
        private get() = when (AntiRadarSystem.getInstance().locationManager.settings) {
            LocationManager.Settings.PermissionDisable -> {
                activity?.getString(R.string.No_GPS_permission)
            }
            LocationManager.Settings.SettingsSatellite -> {
                activity?.getString(R.string.GPS_enabled)
            }
            LocationManager.Settings.SettingsNetworkAndSatellite -> {
                activity?.getString(R.string.GPS_and_network_enabled)
            }
            LocationManager.Settings.SettingsNetwork -> {
                activity?.getString(R.string.GPS_only_network_enabled)
            }
            else -> {
                activity?.getString(R.string.GPS_disabled)
            }
        }

    private fun toggleGPS() {
        // When the location settings are not in a working state, a non-cancelable alert explains
        // the issue and its OK button opens the system location page; otherwise that page opens
        // right away.
        if (!AntiRadarSystem.getInstance().locationManager.isWorkingSettings) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.GPS_settings_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which ->  showGPSSettingsPage() }
                .create()
                .show()
        } else {
            showGPSSettingsPage()
        }
    }

    private fun showGPSSettingsPage() {
        // Nothing happens when no activity is attached.
        activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
