/*
 * Wraps the default SharedPreferences with typed getters and setters grouped by feature, each
 * getter carrying its own default. Reads go through readBoolean and readNumber, which accept a
 * value stored either as a string, as list preferences store it, or as a native boolean or number,
 * so setters that store strings and screens that store other types read back alike. Objects such
 * as achievement progress and the vote stoplist are stored as Base64 text of Java serialization
 * through readObject and writeObject. The constructor registers the change listener, and
 * resetToDefaultValues removes user settings so the getters fall back to their defaults.
 */
package com.draberel.antiradarbasemodule.logic.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementProgress;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementScoreScheme;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.voting_manager.VoteStoplistEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app settings, kept in the default SharedPreferences that the settings screen (pref_settings)
 * writes. List preferences store their values as strings, switches as booleans. Every change,
 * from the screen or from a setter, posts "settings_did_change" with the key as the object.
 */
public class Settings {

    // Values of the DVR duration choices, in minutes, in the order of the settings screen buttons
    private static final int[] DVR_DURATIONS = { 1, 3, 5, 10 };

    // User settings removed by resetToDefaultValues. Stored state (device id, purchases,
    // achievements, stoplist, trip) is kept.
    private static final String[] SETTING_KEYS = {
            "DeveloperMode", "DangerBaseMode", "DangerBaseAutoLoad", "AppBackgroundMode",
            "LocalNotificationsEnabled", "BackgroundModeFlowingButton", "ShowStopListButton", "showOnLockScreen",
            "BackgroundWindowSize", "StartAppOnBluetooth", "StartAppOnBluetoothDevice", "StartAppOnGPS",
            "StartAppWhenCharging", "StopAppWhenCharging", "StartAppWhenTurnOnDevice", "StartAppAsBackgroundService",
            "GooglePlayServicesLocation", "restartLocationManager", "AutoGpsOff", "AutoGpsOffSpeedlimit",
            "AutoGpsOffTime", "AutoGpsOffNotification", "ColorMode", "MapManagerType",
            "DangerParameterDistanceBeforeNotification", "MinimalSpeedForDangerDetection",
            "OverLimitDangerDetectionOnly", "OverLimitSpeedForDangerDetection",
            "SpeedLimitExceedingWarningEnabled", "SpeedLimitExceedingWarningDelta",
            "LaneControlLimitExceedingWarningEnabled", "LaneControlLimitExceedingWarningDelta",
            "TrackerLaneControlCameraDisabledOnWeekends", "OverLimitNotification", "EnableSmoothSpeedSelection",
            "MySpeedLimitStaticValuesSelector", "MySpeedLimitSmoothValueSelector", "DangerSpeedLimitSoundIndex",
            "UserSpeedLimitSoundIndex", "TrackerMinimumRating", "mobileDangerRaretyClass", "mobileDangersLifeTime",
            "HideDownvotedDangers", "DisplayOnlyBackshot", "ShowCameraModel", "VotingEnabled",
            "SoundEnabled", "SoundNoDangersBeep", "NotifyNextDanger", "SoundUseMultipleNotifications",
            "SoundAdditionalNotificationForBackshotCamera", "SoundChannelVolume", "MuffleMusic", "VoiceEnabled",
            "SoundVoiceSpeakDistance", "SoundPauseOnCall", "SoundCallVolumeReduction", "SoundVolume",
            "StreamChannel", "HandsFreeMode", "SoundSpeechVoiceIdentifier", "SpeechRate",
            "TripAutomaticallyStart", "TripAutomaticallyEnd", "DisplayTrialWarning",
            "DVRQuality", "DVRDurationIndex", "DVRStorageSize", "DVROverlayDate", "DVROverlaySpeed", "DVROverlayCoord",
            "FlowingButtonCoordsX", "FlowingButtonCoordsY", "BackgroundWindowCoordsX", "BackgroundWindowCoordsY",
            "com.draberel.AntiRadar.NavigatorLaunchApplication"
    };

    // Danger display and speech choices ("should_display_danger_type_<v>" and the like)
    private static final String DANGER_CHOICE_KEY_PREFIX = "should_";

    /**
     * The app's default preferences file, the one the settings screen also writes, so both see the
     * same values.
     */
    private final SharedPreferences preferences;

    // SharedPreferences keeps its listeners weakly, so this reference keeps it alive
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The key goes out as the notification object, so observers can react to a
                    // single setting.
                    NotificationCenter.getInstance().postNotification("settings_did_change", key);
                }
            };

    public Settings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each Settings object registers its own listener, so every live instance posts its own
        // notification for the same change.
        this.preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Removes the listed keys and every key starting with "should_"; keys outside both, such as
     * MapMode, CurrentTripTitle, Uuid or the Help flags, survive. A removed key reads back as its
     * getter's default, e.g. SoundVolume as 100.
     */
    public void resetToDefaultValues() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : SETTING_KEYS) {
            editor.remove(key);
        }
        // The prefix keys are found by scanning the stored keys, since their full names carry
        // values that this class does not list.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(DANGER_CHOICE_KEY_PREFIX)) {
                editor.remove(key);
            }
        }
        // One apply commits all removals together, asynchronously; the change listener then fires
        // once per removed key.
        editor.apply();
    }

    // MODES

    public boolean isMapMode() {
        return readBoolean("MapMode", false);
    }

    public void setMapMode(boolean mapMode) {
        preferences.edit().putBoolean("MapMode", mapMode).apply();
    }

    public boolean isDeveloperModeOn() {
        // Either the stored switch or the Config develop flag turns developer mode on, so while
        // the flag is set the switch cannot turn it off.
        return readBoolean("DeveloperMode", false) || Config.getInstance().isDevelopMode();
    }

    public int getColorMode() {
        return readInt("ColorMode", 2);
    }

    public int getMapManagerType() {
        return readInt("MapManagerType", 0);
    }

    public boolean shouldDisplayTrialWarning() {
        return readBoolean("DisplayTrialWarning", true);
    }

    // DANGER BASE

    public boolean isDbModeOnline() {
        return readBoolean("DangerBaseMode", false);
    }

    public boolean isDangerBaseAutoLoadEnabled() {
        return readBoolean("DangerBaseAutoLoad", true);
    }

    // BACKGROUND MODE

    public boolean isLocalNotificationsEnabled() {
        return readBoolean("LocalNotificationsEnabled", false);
    }

    public boolean isFlowingButtonEnabled() {
        return readBoolean("BackgroundModeFlowingButton", false);
    }

    public boolean isShowStopListButtonEnabled() {
        return readBoolean("ShowStopListButton", true);
    }

    public boolean isNeedToShowOnLockScreen() {
        return readBoolean("showOnLockScreen", false);
    }

    public Point getFlowingButtonCoords() {
        // The setter below stores the coordinates as strings and readInt parses them; with nothing
        // stored, the button sits at (0, 200).
        return new Point(readInt("FlowingButtonCoordsX", 0), readInt("FlowingButtonCoordsY", 200));
    }

    public void setFlowingButtonCoords(Point coords) {
        // Strings keep the same format as list preferences, so readNumber takes its direct
        // getString path.
        preferences.edit()
                .putString("FlowingButtonCoordsX", String.valueOf(coords.x))
                .putString("FlowingButtonCoordsY", String.valueOf(coords.y))
                .apply();
    }

    public Point getBackgroundWindowCoords() {
        return new Point(readInt("BackgroundWindowCoordsX", 0), readInt("BackgroundWindowCoordsY", 0));
    }

    public void setBackgroundWindowCoords(Point coords) {
        preferences.edit()
                .putString("BackgroundWindowCoordsX", String.valueOf(coords.x))
                .putString("BackgroundWindowCoordsY", String.valueOf(coords.y))
                .apply();
    }

    // AUTO START

    public boolean isStartAppOnBluetooth() {
        return readBoolean("StartAppOnBluetooth", false);
    }

    public String getStartAppOnBluetoothDevice() {
        return preferences.getString("StartAppOnBluetoothDevice", "com.draberel.antiradar.bluetooth.any");
    }

    public boolean isStartAppOnGPS() {
        return readBoolean("StartAppOnGPS", false);
    }

    public boolean isStartAppWhenCharging() {
        return readBoolean("StartAppWhenCharging", false);
    }

    public boolean isStopAppWhenCharging() {
        return readBoolean("StopAppWhenCharging", false);
    }

    public boolean isStartAppWhenTurnOnDevice() {
        return readBoolean("StartAppWhenTurnOnDevice", false);
    }

    // LOCATION

    public boolean isGooglePlayServicesLocation() {
        return readBoolean("GooglePlayServicesLocation", true);
    }

    public boolean isResetGPSEnabled() {
        return readBoolean("restartLocationManager", false);
    }

    // TRACKER

    /**
     * Radius of danger detection in meters; 0 scales it with the speed.
     */
    public int getRadarDistance() {
        return readInt("DangerParameterDistanceBeforeNotification", 0);
    }

    public int getMinimalSpeedForDangerDetection() {
        return readInt("MinimalSpeedForDangerDetection", 0);
    }

    public boolean isOverLimitDangerDetectionOnlyEnabled() {
        return readBoolean("OverLimitDangerDetectionOnly", false);
    }

    public int getOverLimitSpeedForDangerDetection() {
        return readInt("OverLimitSpeedForDangerDetection", 10);
    }

    public boolean isLaneControlSpeedExceedingEnabled() {
        return readBoolean("LaneControlLimitExceedingWarningEnabled", false);
    }

    public int getLaneControlLimitExceedingWarningDelta() {
        return readInt("LaneControlLimitExceedingWarningDelta", 30);
    }

    public boolean isTrackerLaneControlCameraDisabledOnWeekends() {
        return readBoolean("TrackerLaneControlCameraDisabledOnWeekends", false);
    }

    /**
     * -1 turns the rating filter off.
     */
    public int getTrackerMinimumRating() {
        return readInt("TrackerMinimumRating", -1);
    }

    /**
     * The mobile danger rarity class; -1 turns the rarity rule off.
     */
    public boolean isMobileDangerRarityClassEnabled() {
        // With the default class 0 the rule is on; only a negative stored value turns it off.
        return getMobileDangerRarityClass() >= 0;
    }

    public int getMobileDangerRarityClass() {
        return readInt("mobileDangerRaretyClass", 0);
    }

    /**
     * The mobile danger life time in hours; -1 turns the life time rule off.
     */
    public boolean isMobileDangersLifeTimeEnabled() {
        // The default of 24 hours keeps the rule on; any negative value turns it off, not only -1.
        return getMobileDangersLifeTime() >= 0;
    }

    public int getMobileDangersLifeTime() {
        return readInt("mobileDangersLifeTime", 24);
    }

    public boolean isHideDownvotedDangers() {
        return readBoolean("HideDownvotedDangers", true);
    }

    public boolean isDisplayOnlyBackshot() {
        return readBoolean("DisplayOnlyBackshot", false);
    }

    public boolean isShowCameraModel() {
        return readBoolean("ShowCameraModel", true);
    }

    public boolean isVotingEnabled() {
        return readBoolean("VotingEnabled", true);
    }

    // SPEED

    public boolean isSpeedLimitExceedingWarningEnabled() {
        return readBoolean("SpeedLimitExceedingWarningEnabled", true);
    }

    public int getSpeedLimitExceedingWarningDelta() {
        return readInt("SpeedLimitExceedingWarningDelta", 10);
    }

    public boolean isUserSpeedLimitEnabled() {
        return readBoolean("OverLimitNotification", false);
    }

    /**
     * The user's own limit in km/h, from the smooth selector or from the list of fixed values.
     */
    public int getUserSpeedLimitValue() {
        // The switch picks which key is read. Both values are kept, each defaulting to 90, so
        // switching back restores the other value.
        if (readBoolean("EnableSmoothSpeedSelection", false)) {
            return readInt("MySpeedLimitSmoothValueSelector", 90);
        }
        return readInt("MySpeedLimitStaticValuesSelector", 90);
    }

    public int getDangerSpeedLimitSoundIndex() {
        return readInt("DangerSpeedLimitSoundIndex", 1);
    }

    public int getUserSpeedLimitSoundIndex() {
        return readInt("UserSpeedLimitSoundIndex", 2);
    }

    // SOUND

    public boolean isSoundEnabled() {
        return readBoolean("SoundEnabled", true);
    }

    public boolean isSoundNoDangersBeepEnabled() {
        return readBoolean("SoundNoDangersBeep", true);
    }

    public boolean isNotifyNextDanger() {
        return readBoolean("NotifyNextDanger", true);
    }

    public boolean isSoundUseMultipleNotifications() {
        return readBoolean("SoundUseMultipleNotifications", true);
    }

    public boolean isSoundAdditionalNotificationForBackshotCamera() {
        return readBoolean("SoundAdditionalNotificationForBackshotCamera", true);
    }

    public boolean isSoundChannelVolumeEnabled() {
        return readBoolean("SoundChannelVolume", false);
    }

    public boolean isMuffleMusicEnabled() {
        return readBoolean("MuffleMusic", true);
    }

    public boolean isVoiceEnabled() {
        return readBoolean("VoiceEnabled", true);
    }

    public boolean isSoundVoiceSpeakDistance() {
        return readBoolean("SoundVoiceSpeakDistance", true);
    }

    public boolean isSoundPauseOnCall() {
        return readBoolean("SoundPauseOnCall", false);
    }

    /**
     * Percent the alerts are made quieter during a call; 0 leaves them as they are.
     */
    public int getSoundCallVolumeReduction() {
        return readInt("SoundCallVolumeReduction", 50);
    }

    /**
     * Alert volume in percent, 0..100.
     */
    public int getIntSoundVolume() {
        return readInt("SoundVolume", 100);
    }

    public float getSoundVolume() {
        // Scales the percent to a fraction, e.g. 75 gives 0.75; no clamping is done, so a stored
        // 150 would give 1.5.
        return getIntSoundVolume() / 100.0f;
    }

    /**
     * The AudioManager stream of the alerts; STREAM_MUSIC (3) by default.
     */
    public int getStreamChannel() {
        return readInt("StreamChannel", AudioManager.STREAM_MUSIC);
    }

    public boolean isHandsFreeMode() {
        return readBoolean("HandsFreeMode", false);
    }

    public String getSoundSpeechVoiceIdentifier() {
        return preferences.getString("SoundSpeechVoiceIdentifier", "Anna_ru");
    }

    public float getSpeechRate() {
        // Read as a double and narrowed to float, so fractions survive: "1.5" gives 1.5f, where
        // readInt would truncate it to 1.
        return (float) readNumber("SpeechRate", 1.0);
    }

    // TRIPS

    public boolean isTripAutomaticallyStart() {
        return readBoolean("TripAutomaticallyStart", true);
    }

    public boolean isTripAutomaticallyEnd() {
        return readBoolean("TripAutomaticallyEnd", true);
    }

    public String getCurrentTripTitle() {
        // An empty string, not null, when no title is stored.
        return preferences.getString("CurrentTripTitle", "");
    }

    public void setCurrentTripTitle(String title) {
        // CurrentTripTitle is not in SETTING_KEYS, so a reset keeps the running trip's title.
        preferences.edit().putString("CurrentTripTitle", title).apply();
    }

    // DVR

    /**
     * A CamcorderProfile quality; QUALITY_720P (5) by default.
     */
    public int getDVRQuality() {
        return readInt("DVRQuality", CamcorderProfile.QUALITY_720P);
    }

    public void setDvrSettingQuality(int quality) {
        // Stored as a string, like the other DVR setters, to match how getDVRQuality parses it.
        preferences.edit().putString("DVRQuality", String.valueOf(quality)).apply();
    }

    /**
     * Length of a record part in minutes.
     */
    public int getDVRDuration() {
        // getDVRDurationIndex already clamps the index, so the lookup stays in bounds; index 2
        // gives 5 minutes.
        return DVR_DURATIONS[getDVRDurationIndex()];
    }

    public int getDVRDurationIndex() {
        int index = readInt("DVRDurationIndex", 1);
        // Any stored index outside 0..3, e.g. 7 or -1, falls back to 1, which is 3 minutes.
        return (index < 0 || index >= DVR_DURATIONS.length) ? 1 : index;
    }

    public void setDVRDuration(int index) {
        // Takes the index into DVR_DURATIONS, not minutes; it is stored unchecked and the getter
        // clamps it.
        preferences.edit().putString("DVRDurationIndex", String.valueOf(index)).apply();
    }

    /**
     * Space for the records in MB.
     */
    public int getDVRStorageSize() {
        return readInt("DVRStorageSize", 1000);
    }

    public void setDVRStorageSize(int size) {
        preferences.edit().putString("DVRStorageSize", String.valueOf(size)).apply();
    }

    public boolean getDVROverlayDateEnabled() {
        return readBoolean("DVROverlayDate", true);
    }

    public void setDVROverlayDateEnabled(boolean enabled) {
        preferences.edit().putBoolean("DVROverlayDate", enabled).apply();
    }

    public boolean getDVROverlaySpeedEnabled() {
        return readBoolean("DVROverlaySpeed", true);
    }

    public void setDVROverlaySpeedEnabled(boolean enabled) {
        preferences.edit().putBoolean("DVROverlaySpeed", enabled).apply();
    }

    public boolean getDVROverlayCoordEnabled() {
        return readBoolean("DVROverlayCoord", true);
    }

    public void setDVROverlayCoordEnabled(boolean enabled) {
        preferences.edit().putBoolean("DVROverlayCoord", enabled).apply();
    }

    // HELP

    public void setHelpAddDangerDidShow() {
        preferences.edit().putBoolean("HelpAddDangerDidShow", true).apply();
    }

    public void setHelpEditDangerDidShow() {
        preferences.edit().putBoolean("HelpEditDangerDidShow", true).apply();
    }

    // ACCOUNT AND PURCHASES

    public String getUuid() {
        // Null until setUuid stores one; this class does not create it.
        return preferences.getString("Uuid", null);
    }

    public void setUuid(String uuid) {
        // Uuid is not in SETTING_KEYS, so a reset keeps the id.
        preferences.edit().putString("Uuid", uuid).apply();
    }

    public String getPremiumBoughtString() {
        return preferences.getString("PremiumBoughtString", null);
    }

    public void setPremiumBoughtString(String value) {
        // Kept by resetToDefaultValues, since the key is not listed; passing null removes it, as
        // the SharedPreferences editor does for a null string.
        preferences.edit().putString("PremiumBoughtString", value).apply();
    }

    // ACHIEVEMENTS

    public AchievementProgress getSentAchievementProgress() {
        // Null when nothing is stored or the stored text cannot be read back.
        return (AchievementProgress) readObject("SentAchievementProgress");
    }

    public void setSentAchievementProgress(AchievementProgress progress) {
        // Passing null removes the key, so the getter then returns null.
        writeObject("SentAchievementProgress", progress);
    }

    public AchievementProgress getUnsentAchievementProgress() {
        return (AchievementProgress) readObject("UnsentAchievementProgress");
    }

    public void setUnsentAchievementProgress(AchievementProgress progress) {
        writeObject("UnsentAchievementProgress", progress);
    }

    public AchievementScoreScheme getStoredAchievementScoreScheme() {
        return (AchievementScoreScheme) readObject("StoredAchievementScoreScheme");
    }

    public void setStoredAchievementScoreScheme(AchievementScoreScheme scheme) {
        writeObject("StoredAchievementScoreScheme", scheme);
    }

    public boolean isAchievementTripTransferred() {
        return readBoolean("AchievementTripTransferred", false);
    }

    public void setAchievementTripTransferred(boolean transferred) {
        preferences.edit().putBoolean("AchievementTripTransferred", transferred).apply();
    }

    // STOPLIST

    @SuppressWarnings("unchecked")
    public ArrayList<VoteStoplistEntry> getVoteStoplistEntries() {
        // The cast is unchecked: only the ArrayList type is verified, not the element type.
        return (ArrayList<VoteStoplistEntry>) readObject("VoteStoplistEntries");
    }

    public void setVoteStoplistEntries(ArrayList<VoteStoplistEntry> entries) {
        // A null list removes the stored copy through writeObject.
        writeObject("VoteStoplistEntries", entries);
    }

    // PRIVATE METHODS

    /**
     * Reads a switch; a value stored as a string counts as on when it is "true" or "1".
     */
    private boolean readBoolean(String key, boolean defaultValue) {
        try {
            // getBoolean throws ClassCastException when the key holds another type, such as a
            // string from a list preference; a missing key returns the default without reaching
            // the catch.
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            // String.valueOf turns the raw value into text, so a stored integer 1 also counts as
            // on.
            String value = String.valueOf(preferences.getAll().get(key));
            // Any other stored value counts as off rather than as the default: "0" or "yes" gives
            // false, while "1" gives true.
            return value.equals("true") || value.equals("1");
        }
    }

    private int readInt(String key, int defaultValue) {
        // The cast truncates toward zero, e.g. "2.9" gives 2 and "-1.5" gives -1.
        return (int) readNumber(key, defaultValue);
    }

    /**
     * Reads a number stored as a string (list preferences) or as a number (other preferences).
     * A value that is not a number gives the default.
     */
    private double readNumber(String key, double defaultValue) {
        try {
            // Strings are trimmed before parsing, so " 30 " gives 30.0; a missing key gives the
            // default.
            String value = preferences.getString(key, null);
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (ClassCastException e) {
            // getAll hands back the raw stored object, which is inspected by type instead of being
            // read again through a typed getter.
            Object value = preferences.getAll().get(key);
            return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
        } catch (NumberFormatException e) {
            // A string that is not a number, such as "abc", gives the default.
            return defaultValue;
        }
    }

    private Object readObject(String key) {
        // A missing key means no object was stored, or writeObject(null) removed it.
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }
        // Base64.DEFAULT decoding also accepts the single-line NO_WRAP text that writeObject
        // produces; malformed Base64 throws IllegalArgumentException, which the catch takes.
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))) {
            // readObject restores whatever class the bytes name; the caller's cast decides whether
            // it fits.
            return stream.readObject();
        } catch (Exception e) {
            // Any failure, from bad Base64 to a class that fails to deserialize, is logged and
            // reads as if nothing were stored.
            LogWriter.logException(e);
            return null;
        }
    }

    private void writeObject(String key, Serializable object) {
        // Null is stored as an absent key, which readObject turns back into null.
        if (object == null) {
            preferences.edit().remove(key).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before toByteArray so that its buffered block data is flushed
            // into bytes; reading the array earlier could give a cut-off object.
            try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
                stream.writeObject(object);
            }
            // NO_WRAP keeps the text on one line.
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // On failure nothing is written, so the previously stored value stays.
            LogWriter.logException(e);
        }
    }
}
