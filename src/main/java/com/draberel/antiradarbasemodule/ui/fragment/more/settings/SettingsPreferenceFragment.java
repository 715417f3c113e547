/*
 * Builds the settings screen from the pref_settings XML and keeps each preference's summary,
 * visibility and side effects in step with its stored value. On load, init fills the auto-hide and
 * summary-format maps, then binds one shared change listener to each listed preference and shows
 * its current summary. The listener can veto a change, updates the summary, and registers or
 * unregisters broadcast receivers for the start/stop switches. Switches listed in autoHideList add
 * or remove dependent preferences from their parent group. Turning on an overlay-dependent switch
 * without permission is refused and its key is kept in drawOverlayPermissionAskTarget, so onResume
 * can switch it on once the permission check passes.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.AppPermissions;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.broadcast_receiver.BroadcastService;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.LocationManager;
import com.draberel.antiradarbasemodule.ui.activity.more.voice_settings.VoiceSettingsPresenter;
import com.draberel.antiradarbasemodule.ui.dialog.Dialogs;
import com.draberel.antiradarbasemodule.ui.dialog.FindMyCarDialog;
import com.draberel.antiradarbasemodule.ui.dialog.TrialMessages;
import com.draberel.antiradarbasemodule.ui.views.ButtonPreference;
import com.draberel.antiradarbasemodule.ui.views.SeekBarPreference;

import java.util.HashMap;

public class SettingsPreferenceFragment extends PreferenceFragment {

    /**
     * Maps a switch key to the preferences it shows or hides and the group that holds them.
     * showSummaryForSwitchPreference reads it, so it must be filled before any switch is bound.
     */
    private HashMap<String, SettingsAutoHideItem> autoHideList = new HashMap<>();
    /**
     * Keys whose summary is a description string resource followed by the formatted current value;
     * init registers only DangerBaseMode.
     */
    private HashMap<String, Integer> showSummaryWithValueList = new HashMap<>();

    /**
     * Key of the switch whose enabling was refused for lack of overlay permission.
     * manualCheckDrawOverlaysSettings sets it and onResume consumes and clears it; it is null when
     * nothing is pending.
     */
    private String drawOverlayPermissionAskTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The hierarchy must be inflated first, or findPreference below cannot find
        // ReadStoragePermission.
        load();

        Preference.OnPreferenceClickListener storagePermissionClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkWritePermissions();
                return true;
            }
        };
        Preference storagePermissionPreference = findPreference("ReadStoragePermission");
        storagePermissionPreference.setOnPreferenceClickListener(storagePermissionClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home arrow behaves like the back key.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start, so the GPS summary picks up changes made in the system
        // location settings while the fragment was in the background.
        updateGpsPreference();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment may already be detached, and the checks below need an activity.
        if ((getActivity() == null) || (!isAdded())) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Nothing to do unless a switch was refused earlier for lack of overlay permission.
        if (drawOverlayPermissionAskTarget == null) {
            return;
        }
        // Skips when the check key has been stored and the target switch is already saved as on.
        if ((sharedPreferences.contains("OverlayPermissionCheckKey")) && (sharedPreferences.getBoolean(drawOverlayPermissionAskTarget, false))) {
            return;
        }
        // The permission is now granted, e.g. after the user comes back from the system screen.
        // setChecked does not go through the change listener, so showSummary is called by hand to
        // make the switch's dependent preferences appear.
        if (AppPermissions.checkDrawOverlaysSettings(getActivity())) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(drawOverlayPermissionAskTarget, true);
            editor.putBoolean("OverlayPermissionCheckKey", true);
            editor.apply();

            SwitchPreference switchPreference = (SwitchPreference) findPreference(drawOverlayPermissionAskTarget);
            if (switchPreference != null) {
                switchPreference.setChecked(true);
                showSummary(findPreference(drawOverlayPermissionAskTarget), null);
            }
            // Cleared only on success, so a permission that is still missing keeps the request
            // pending for the next resume.
            drawOverlayPermissionAskTarget = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts FinishOverlayTest through NotificationCenter when the screen is destroyed, so
        // observers of that name can react.
        NotificationCenter.getInstance().postNotification("FinishOverlayTest", null);
    }

    private void checkDrawOverlaysSettings() {
        // The runnable runs later on the main looper, so attachment is checked again inside it;
        // the fragment may have been detached in between.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() == null) || (!isAdded())) {
                    return;
                }
                AppPermissions.checkDrawOverlaysSettings(getActivity(), getString(R.string.canDrawOverlaysSettings));
            }
        });
    }

    /**
     * Returns what AppPermissions reports for the overlay permission, and on false records key as
     * the pending target for onResume. When detached it returns false and records nothing.
     */
    private boolean manualCheckDrawOverlaysSettings(String key) {
        if ((getActivity() == null) || (!isAdded())) {
            return false;
        }
        boolean result = AppPermissions.checkDrawOverlaysSettings(getActivity(), getString(R.string.canDrawOverlaysSettings));
        if (!result) {
            drawOverlayPermissionAskTarget = key;
        }
        return result;
    }

    private void init() {

        ListPreference voiceListPreference = (ListPreference)findPreference("SoundSpeechVoiceIdentifier");
        initVoiceSettings(voiceListPreference);

        ListPreference startAppOnBluetoothDevice = (ListPreference)findPreference("StartAppOnBluetoothDevice");
        initStartAppOnBluetoothDevice(startAppOnBluetoothDevice);

        // Buttons are wired here, before any binding, because binding a switch that is off removes
        // some of these buttons from the hierarchy, and findPreference would then return null.
        initButtonPreferences();

        // Drops SpeechRate from the Voice group on API levels below 23 (Android M).
        hidePreferencesIfNeeded();

        updateGpsPreference();

        // Every auto-hide lookup runs here, before binding. Once a switch is bound while off, its
        // dependents leave the hierarchy and findPreference would no longer find them.
        autoHideList.put("OverLimitDangerDetectionOnly", new SettingsAutoHideItem(findPreference("OverLimitSpeedForDangerDetection"),
                                                                   (PreferenceScreen)findPreference("notifications_settings")));

        autoHideList.put("SpeedLimitExceedingWarningEnabled", new SettingsAutoHideItem(findPreference("SpeedLimitExceedingWarningDelta"),
                                                                          (PreferenceScreen)findPreference("notifications_settings")));

        autoHideList.put("LaneControlLimitExceedingWarningEnabled", new SettingsAutoHideItem(findPreference("LaneControlLimitExceedingWarningDelta"),
                                                                                (PreferenceCategory)findPreference("lane_control_settings")));

        autoHideList.put("OverLimitNotification", new SettingsAutoHideItem(new Preference[]{findPreference("MySpeedLimitStaticValuesSelector"), findPreference("EnableSmoothSpeedSelection"), findPreference("MySpeedLimitSmoothValueSelector")},
                                                              (PreferenceScreen)findPreference("my_speed_limit")));

        autoHideList.put("AutoGpsOff", new SettingsAutoHideItem(new Preference[]{findPreference("AutoGpsOffSpeedlimit"), findPreference("AutoGpsOffTime"), findPreference("AutoGpsOffNotification")},
                (PreferenceScreen)findPreference("saving_batteries")));

        // Both lists are used: the smooth selector shows while this switch is on, and the static
        // selector shows while it is off.
        autoHideList.put("EnableSmoothSpeedSelection", new SettingsAutoHideItem(new Preference[]{findPreference("MySpeedLimitSmoothValueSelector")}, new Preference[]{findPreference("MySpeedLimitStaticValuesSelector")},
                (PreferenceScreen)findPreference("my_speed_limit")));

        autoHideList.put("StartAppOnBluetooth", new SettingsAutoHideItem(findPreference("StartAppOnBluetoothDevice"), (PreferenceCategory)findPreference("StartAppOnBluetoothSettings")));

        autoHideList.put("LocalNotificationsEnabled", new SettingsAutoHideItem(new Preference[]{findPreference("BackgroundWindowSize"), findPreference("ShowStopListButton"), findPreference("NotificationOverlayTestButton")},
                (PreferenceCategory)findPreference("background_mode_notifications")));

        autoHideList.put("BackgroundModeFlowingButton", new SettingsAutoHideItem(new Preference[]{findPreference("TestFlowingButton")},
                                                                                 (PreferenceCategory)findPreference("background_mode_danger_adding")));

        // The first list is empty and StreamChannel is in the second, so StreamChannel is visible
        // only while HandsFreeMode is off.
        autoHideList.put("HandsFreeMode", new SettingsAutoHideItem(new Preference[]{}, new Preference[]{findPreference("StreamChannel")}, (PreferenceScreen)findPreference("sound_settings")));

        // Must be registered before DangerBaseMode is bound below, because binding shows the
        // summary at once.
        showSummaryWithValueList.put("DangerBaseMode", R.string.pref_db_mode_summary);

        // Each call attaches the shared listener and shows the current summary. For switches in
        // autoHideList it also applies their visibility rule right away.
        bindPreferenceSummaryToValue(findPreference("AppBackgroundMode"));
        bindPreferenceSummaryToValue(findPreference("DangerParameterDistanceBeforeNotification"));
        bindPreferenceSummaryToValue(findPreference("MinimalSpeedForDangerDetection"));
        bindPreferenceSummaryToValue(findPreference("OverLimitDangerDetectionOnly"));
        bindPreferenceSummaryToValue(findPreference("OverLimitSpeedForDangerDetection"));
        bindPreferenceSummaryToValue(findPreference("SpeedLimitExceedingWarningEnabled"));
        bindPreferenceSummaryToValue(findPreference("SpeedLimitExceedingWarningDelta"));
        bindPreferenceSummaryToValue(findPreference("LaneControlLimitExceedingWarningEnabled"));
        bindPreferenceSummaryToValue(findPreference("LaneControlLimitExceedingWarningDelta"));
        bindPreferenceSummaryToValue(findPreference("OverLimitNotification"));
        bindPreferenceSummaryToValue(findPreference("SoundSpeechVoiceIdentifier"));
        bindPreferenceSummaryToValue(findPreference("MapManagerType"));
        bindPreferenceSummaryToValue(findPreference("TrackerMinimumRating"));
        bindPreferenceSummaryToValue(findPreference("SoundCallVolumeReduction"));
        bindPreferenceSummaryToValue(findPreference("ColorMode"));
        bindPreferenceSummaryToValue(findPreference("DangerBaseMode"));

        bindPreferenceSummaryToValue(findPreference("LocalNotificationsEnabled"));
        bindPreferenceSummaryToValue(findPreference("StreamChannel"));
        bindPreferenceSummaryToValue(findPreference("HandsFreeMode"));
        bindPreferenceSummaryToValue(findPreference("StartAppOnBluetooth"));
        bindPreferenceSummaryToValue(findPreference("StartAppOnBluetoothDevice"));
        bindPreferenceSummaryToValue(findPreference("DangerSpeedLimitSoundIndex"));
        bindPreferenceSummaryToValue(findPreference("UserSpeedLimitSoundIndex"));
        bindPreferenceSummaryToValue(findPreference("AutoGpsOff"));
        bindPreferenceSummaryToValue(findPreference("mobileDangerRaretyClass"));
        bindPreferenceSummaryToValue(findPreference("mobileDangersLifeTime"));
        // наблюдатель за изменением ShowStopListButton
        bindPreferenceSummaryToValue(findPreference("ShowStopListButton"));
        bindPreferenceSummaryToValue(findPreference("restartLocationManager"));
        bindPreferenceSummaryToValue(findPreference("StartAppOnGPS"));
        bindPreferenceSummaryToValue(findPreference("StartAppWhenCharging"));
        bindPreferenceSummaryToValue(findPreference("StopAppWhenCharging"));
        bindPreferenceSummaryToValue(findPreference("StartAppWhenTurnOnDevice"));
        bindPreferenceSummaryToValue(findPreference("StartAppAsBackgroundService"));
        bindPreferenceSummaryToValue(findPreference("showOnLockScreen"));
        bindPreferenceSummaryToValue(findPreference("GooglePlayServicesLocation"));
        bindPreferenceSummaryToValue(findPreference("BackgroundModeFlowingButton"));

        bindPreferenceSummaryToValue(findPreference("com.draberel.AntiRadar.NavigatorLaunchApplication"));
    }

    private void initVoiceSettings(ListPreference listPreference) {
        VoiceSettingsPresenter voiceTools = AntiRadarSystem.getInstance().getVoiceSettingsPresenter();
        // Titles and values come from the voice presenter as parallel arrays, so entry i maps to
        // value i.
        listPreference.setEntries(voiceTools.getVoiceTitleList());
        listPreference.setEntryValues(voiceTools.getVoiceValueList());
    }

    private void initStartAppOnBluetoothDevice(ListPreference listPreference) {
        // Labels and values come from separate calls; each puts an any-device entry at index 0,
        // ahead of the cached device names.
        listPreference.setEntries(StartAppOnBluetoothDeviceList.getTitleList(getActivity()));
        listPreference.setEntryValues(StartAppOnBluetoothDeviceList.getValueList(getActivity()));
    }

    private void hidePreferencesIfNeeded() {
        boolean isEnableChangeSpeechRate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!isEnableChangeSpeechRate) {
            PreferenceGroup preferenceCategory = (PreferenceGroup)findPreference("Voice");
            preferenceCategory.removePreference(findPreference("SpeechRate"));
        }
    }

    private void showSummary(Preference preference, Object newValue) {
        // Seek bars keep their own summary.
        if (preference instanceof SeekBarPreference) {
            return;
        }
        if (preference instanceof SwitchPreference) {
            showSummaryForSwitchPreference(preference, newValue);
            return;
        }

        String stringValue;
        // On the initial bind there is no new value, so the stored one is read. getString throws
        // ClassCastException when the key was stored as an int, and the catch falls back to
        // getInt; e.g. a stored 30 becomes "30".
        if (newValue == null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            String key = preference.getKey();
            try {
                stringValue = defaultSharedPreferences.getString(key, "");
            } catch (Exception e) {
                LogWriter.logException(e);
                stringValue = String.valueOf((defaultSharedPreferences.getInt(key, 0)));
            }
        } else {
            stringValue = newValue.toString();
        }

        // A list value is shown by its entry label, and a value not found among the entries gives
        // an empty summary.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            if (index >= 0) {
                stringValue = listPreference.getEntries()[index].toString();
            } else {
                stringValue = "";
            }
        }

        // For keys in showSummaryWithValueList, the summary is the description, a blank line, then
        // the current_value format filled with the label. For example, DangerBaseMode shows its
        // description followed by the formatted chosen entry.
        Integer titleResourceID = showSummaryWithValueList.get(preference.getKey());
        if (titleResourceID != null) {
            String formatedString = String.format(AntiRadarSystem.getInstance().getString(R.string.current_value), stringValue);
            stringValue                   = AntiRadarSystem.getInstance().getString(titleResourceID) + "\n\n" + formatedString;
        }

        preference.setSummary(stringValue);
    }

    private void showSummaryForSwitchPreference(Preference preference, Object newValue) {
        // Only switches in autoHideList are handled; their own summary text is left unchanged.
        SettingsAutoHideItem autoHideItem = autoHideList.get(preference.getKey());
        if (autoHideItem != null) {
            boolean enabled;
            // The stored value defaults to false when the key is missing, so dependents stay
            // hidden until the switch is first turned on.
            if (newValue == null) {
                enabled = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false);
            } else {
                enabled = (Boolean)newValue;
            }

            Preference[] hidePreferences = autoHideItem.getHidePreferences();
            Preference[] showPreferences = autoHideItem.getShowPreferences();
            // hidePreferences appear while the switch is on and showPreferences while it is off.
            // For example, turning EnableSmoothSpeedSelection on adds the smooth selector and
            // removes the static one.
            for (Preference preference1: hidePreferences) {
                if (enabled) {
                    autoHideItem.getParentPreference().addPreference(preference1);
                } else {
                    autoHideItem.getParentPreference().removePreference(preference1);
                }
            }
            for (Preference preference1: showPreferences) {
                if (!enabled) {
                    autoHideItem.getParentPreference().addPreference(preference1);
                } else {
                    autoHideItem.getParentPreference().removePreference(preference1);
                }
            }

            // Re-added preferences are bound again only after all adds and removes are done. This
            // refreshes their summaries and lets nested switches such as
            // EnableSmoothSpeedSelection, re-added by OverLimitNotification, apply their own
            // rules.
            for (Preference preference1: hidePreferences) {
                if (enabled) {
                    bindPreferenceSummaryToValue(preference1);
                }
            }
            for (Preference preference1: showPreferences) {
                if (!enabled) {
                    bindPreferenceSummaryToValue(preference1);
                }
            }
        }
    }

    /**
     * Called before a new value is saved. Returning false rejects the change, so the stored value
     * and the control stay as they were. One listener is shared by every bound preference and
     * branches on the key.
     */
    private Preference.OnPreferenceChangeListener bindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String preferenceKey = preference.getKey();

            // DangerBaseMode cannot change while limitations are active; the trial dialog is shown
            // instead.
            if (preferenceKey.equals("DangerBaseMode")) {
                if (AntiRadarSystem.getInstance().getLimitationManager().isLimitationsActive()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TrialMessages.showDbModeDialog(getActivity());
                            }
                        });
                    }
                    return false;
                }
            }

            // Enabling either of these two switches needs the overlay permission, while turning
            // them off is always accepted. The boolean casts rely on these keys being switches.
            if (preferenceKey.equals("LocalNotificationsEnabled")) {
                if ((boolean)value) {
                    if (!manualCheckDrawOverlaysSettings("LocalNotificationsEnabled")) {
                        return false;
                    }
                }
            }

            if (preferenceKey.equals("BackgroundModeFlowingButton")) {
                if ((boolean)value) {
                    if (!manualCheckDrawOverlaysSettings("BackgroundModeFlowingButton")) {
                        return false;
                    }
                }
            }

            // Summary and visibility come from the incoming value, because the preference still
            // holds the old one at this point.
            showSummary(preference, value);

            BroadcastService broadcastService = AntiRadarSystem.getInstance().getBroadcastService();

            // Each start/stop switch mirrors its new state onto the matching receiver in
            // BroadcastService.
            if (preferenceKey.equals("StartAppOnBluetooth")) {
                if ((boolean)value) {
                    broadcastService.registerBluetoothReceiver();
                } else {
                    broadcastService.unregisterBluetoothReceiver();
                }
                return true;
            }
            if (preferenceKey.equals("StartAppOnGPS")) {
                if ((boolean)value) {
                    broadcastService.registerGPSStateReceiver();
                } else {
                    broadcastService.unregisterGPSStateReceiver();
                }
                return true;
            }
            if (preferenceKey.equals("StartAppWhenTurnOnDevice")) {
                if ((boolean)value) {
                    broadcastService.registerAppAutoStartReceiver();
                } else {
                    broadcastService.unregisterAppAutoStartReceiver();
                }
                return true;
            }
            if (preferenceKey.equals("StartAppWhenCharging")) {
                if ((boolean)value) {
                    broadcastService.registerOnPowerConnectionReceiver();
                } else {
                    broadcastService.unregisterOnPowerConnectionReceiver();
                }
                return true;
            }
            if (preferenceKey.equals("StopAppWhenCharging")) {
                if ((boolean)value) {
                    broadcastService.registerOnPowerDisonnectionReceiver();
                } else {
                    broadcastService.unregisterOnPowerDisonnectionReceiver();
                }
                return true;
            }

            return true;
        }
    };

    /**
     * A null preference is skipped, e.g. when the key is not in the current hierarchy.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceChangeListener(bindPreferenceSummaryToValueListener);
        showSummary(preference, null);
    }

    private void initButtonPreferences() {
        ButtonPreference resetSettingsButton = (ButtonPreference) findPreference("resetSettingsButton");
        // Reset rewrites the stored values, then rebuilds the whole screen so every summary and
        // visibility rule reflects the defaults.
        resetSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AntiRadarSystem.getInstance().getSettings().resetToDefaultValues();
                refresh();
                Dialogs.showDialog(getActivity(), getActivity().getString(R.string.settings_did_reset));

            };
        });

        ButtonPreference testSoundButton = (ButtonPreference) findPreference("testSoundButton");
        testSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AntiRadarSystem.showToast(R.string.volume_helper, Toast.LENGTH_LONG);
                AntiRadarSystem.getInstance().getVoiceSettingsPresenter().playTestSound();
            }
        });

        ButtonPreference testNotificationOverlayButton = (ButtonPreference) findPreference("NotificationOverlayTestButton");
        testNotificationOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenter.getInstance().postNotification("TestNotificationOverlay", null);
                AntiRadarSystem.showToast(getString(R.string.test_notification), Toast.LENGTH_LONG);
            }
        });

        ButtonPreference testFlowingButton = (ButtonPreference) findPreference("TestFlowingButton");
        testFlowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationCenter.getInstance().postNotification("TestFlowingButton", null);
                AntiRadarSystem.showToast(getString(R.string.pref_test_flowing_toast), Toast.LENGTH_LONG);
            }
        });

        ButtonPreference resetAGPSButton = (ButtonPreference)findPreference("resetAGPSButton");
        resetAGPSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AntiRadarSystem.getInstance().getLocationManager().resetAGPS();
            }
        });

        Preference findMyCarPreference = findPreference("findMyCarButton");
        findMyCarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FindMyCarDialog.show(getActivity(), null);
                // Returns false, so the click is not marked as handled after the dialog is shown.
                return false;
            }
        });

        final Preference onGpsPreference = findPreference("gps");
        onGpsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                toggleGPS();
                return false;
            }
        });
    }

    private void load() {
        addPreferencesFromResource(R.xml.pref_settings);

        init();
    }

    private void refresh() {
        // init fills both maps again with preferences from the new hierarchy, and the old entries
        // point at preferences of the discarded screen.
        autoHideList.clear();
        showSummaryWithValueList.clear();

        // addPreferencesFromResource merges into an existing screen, so the old one is dropped
        // first to get a fresh hierarchy instead of duplicated entries.
        setPreferenceScreen(null);
        load();
    }

    private void updateGpsPreference() {
        Preference gpsPreference = (android.preference.Preference)findPreference("gps");
        // The gps preference may be absent, in which case nothing is updated.
        if (gpsPreference != null) {
            gpsPreference.setSummary(getGpsStatus());
        }
    }

    private String getGpsStatus() {
        // Maps the location manager's settings state to a label; any state not listed here falls
        // back to GPS_disabled.
        LocationManager.Settings setting = AntiRadarSystem.getInstance().getLocationManager().getSettings();
        if (setting == LocationManager.Settings.PermissionDisable) {
            return getString(R.string.No_GPS_permission);
        }
        if (setting == LocationManager.Settings.SettingsNetworkAndSatellite) {
            return getString(R.string.GPS_and_network_enabled);
        }
        if (setting == LocationManager.Settings.SettingsSatellite) {
            return getString(R.string.GPS_enabled);
        }
        if (setting == LocationManager.Settings.SettingsNetwork) {
            return getString(R.string.GPS_only_network_enabled);
        }
        return getString(R.string.GPS_disabled);
    }

    public void toggleGPS() {
        // When the location setup is not in a working state, a non-cancelable alert explains this
        // first and its OK button opens the system location settings; otherwise they open straight
        // away.
        if (!AntiRadarSystem.getInstance().getLocationManager().isWorkingSettings()) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.GPS_settings_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showGPSSettingsPage();
                        }
                    })
                    .create()
                    .show();
        } else {
            showGPSSettingsPage();
        }
    }

    private void showGPSSettingsPage() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void checkWritePermissions() {
        AppPermissions.checkWriteExternalStoragePermission(getActivity(), null);
    }
}
