/*
 * Answers display, speech and presentation questions about danger types and flags. Fixed per-type
 * predicates are switch tables over DangerType, while per-type metadata such as voting, gender and
 * id comes from a DangerInfoXml built once in the constructor. Names and images are looked up in
 * Android resources by names built from the type's numeric value. shouldDisplayDanger and
 * shouldSpeakDanger chain private filters that read default SharedPreferences keys, formed from a
 * prefix plus a type value or flag id and defaulting to true when unset, together with thresholds
 * from AntiRadarSystem settings.
 */
package com.draberel.antiradarbasemodule.logic.danger_info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;

import java.util.ArrayList;
import java.util.List;

public class DangerInfo {

    /**
     * The context is kept for later string and resource lookups. Preferences and the XML metadata
     * are read here once, and any XML parse failure is absorbed inside DangerInfoXml.
     */
    public DangerInfo(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        dangerInfoXml = new DangerInfoXml(context);
    }

    /**
     * Returns the three shot direction labels in a fixed order, so callers can treat a label's
     * position as its index.
     */
    public List<String> shotTypesNames() {
        List<String> result = new ArrayList<>();
        result.add(context.getString(R.string.to_front));
        result.add(context.getString(R.string.to_back));
        result.add(context.getString(R.string.both));
        return result;
    }

    /**
     * Order matters: flagNameForFlagInNameSpace indexes this list by DangerFlag.getValue(), so
     * entry i must name the flag whose value is i. shortAdditionalFlagsNames must keep the same
     * order.
     */
    public List<String> additionalFlagsNames() {
        List<String> result = new ArrayList<>();
        result.add(context.getString(R.string.danger_flag_RoadsideControl));
        result.add(context.getString(R.string.danger_flag_PassingControl));
        result.add(context.getString(R.string.danger_flag_LaneControl));
        result.add(context.getString(R.string.danger_flag_LorryControl));
        result.add(context.getString(R.string.danger_flag_CrosswalkControl));
        result.add(context.getString(R.string.danger_flag_PublicTransportControl));
        result.add(context.getString(R.string.danger_flag_StoplineControl));
        result.add(context.getString(R.string.danger_flag_CrossroadControl));
        result.add(context.getString(R.string.danger_flag_ParkingControl));
        result.add(context.getString(R.string.danger_flag_MarkingControl));
        return result;
    }

    /**
     * The listed types return false, and every type not named here falls to the default and
     * returns true.
     */
    public boolean shouldEnableSpeedLimitForDangerType(DangerType type) {
        switch (type) {
            case OtherDangers:
            case Accident:
            case RoadWorks:
            case SpeedBump:
                return false;
            default:
                return true;
        }
    }

    /**
     * This is separate from whether a limit is allowed at all. For example, Ambush is not excluded
     * above, so a limit is allowed, but here it returns false, so no limit is set initially.
     */
    public boolean shouldInitiallySetSpeedLimitForDangerType(DangerType type) {
        switch (type) {
            case Ambush:
            case DummyCamera:
            case VideoMonitoring:
            case BadRoad:
            case DangerousTurn:
            case DangerousCrossroads:
            case DangerousCrosswalk:
                return false;

            default:
                return true;
        }
    }

    public static boolean isCamera(DangerType type) {

        switch (type){

            case RedLightCamera:
            case StaticCamera:
            case EmbeddedCamera:
            case SpeedCamera:
            case MobileCamera:
            case LaneControlCamera:
            case Videoblock:
                return true;

            default:
                return false;
        }
    }

    /**
     * Unlike isCamera, this counts SpeedCameraEnd, and it leaves out the other camera kinds.
     */
    public static boolean isStaticCamera(DangerType type) {

        switch (type){

            case StaticCamera:
            case SpeedCamera:
            case SpeedCameraEnd:
                return true;

            default:
                return false;
        }
    }

    /**
     * Matches on the ordinal, which is the declaration position in DangerType, not on constant
     * names. Reordering the enum constants therefore changes which types count.
     */
    public static boolean isDynamicObject(DangerType type) {

        switch (type.ordinal()){

            case 6:
            case 7:
            case 15:
            case 16:
                return true;

            default:
                return false;
        }
    }

    /**
     * The filters run in order and stop at the first failure. The user's own dangers are always
     * shown. Others must then pass the type preference, the flag preferences (which only filter
     * static cameras), the rating threshold, and the rarity and lifetime check for mobile dangers.
     */
    public boolean shouldDisplayDanger(Danger danger) {

        if (danger.isMyDanger())
            return true;

        if (!checkDangerWithType(danger.getType(), "should_display_danger_type_"))
            return false;

        if (!checkFlagsForDanger(danger, "should_display_danger_flag_"))
            return false;

        if (!checkRatingForDanger(danger))
            return false;

        return  checkRarityAndLifeTime(danger);
    }

    /**
     * Unlike display, the user's own dangers get no bypass, and rating and lifetime are not
     * checked. Only the type and flag preferences under the speak key prefixes apply.
     */
    public boolean shouldSpeakDanger(Danger danger) {

        if (!checkDangerWithType(danger.getType(), "should_speak_danger_type_"))
            return false;

        if (!checkFlagsForDanger(danger, "should_speak_danger_flag_"))
            return false;

        return true;
    }

    /**
     * These delegations return false or null when the XML has no entry for the type or failed to
     * load.
     */
    public boolean isVotingEnabledForDangerType(DangerType type) {
        return dangerInfoXml.isVotingEnabled(type);
    }

    public boolean shouldSpeakLimitForDangerType(DangerType type) {
        return dangerInfoXml.isShouldSpeakLimit(type);
    }

    public boolean isTimeStampNeeded(DangerType type) {
        return dangerInfoXml.isShowTimeStamp(type);
    }

    public Integer getDangerGender(DangerType type) {
        return dangerInfoXml.getGender(type);
    }

    public String getDangerId(DangerType type) {
        return dangerInfoXml.getId(type);
    }

    /**
     * Maps the XML gender code 0 to 3 onto a localized prefix. A missing entry or any other code
     * yields an empty string, so callers can concatenate the result unconditionally.
     */
    public String possiblePrefixForDangerType(DangerType type) {

        Integer gender = getDangerGender(type);
        if (gender != null) {
            switch (gender) {
                case 0:
                    return context.getString(R.string.possible_female);
                case 1:
                    return context.getString(R.string.possible_male);
                case 2:
                    return context.getString(R.string.possible_many);
                case 3:
                    return context.getString(R.string.possible_other);
            }
        }
        return "";
    }

    public int imageForDangerType(DangerType type) {
        // For example, a type value of 5 gives "danger_5". getIdentifier returns 0 when no such
        // drawable exists, so callers must handle 0.
        String name = "danger_" + type.getValue();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public int imageForDangerFlag(DangerFlag flag) {
        // The drawable name uses the flag's image id in lower case, and the result is 0 if no
        // matching drawable exists.
        String name = "dangerflag_" + flag.getImageId().toLowerCase();
        return context.getResources().getIdentifier(name,"drawable", context.getPackageName());
    }

    /**
     * Falls back in three steps: the localized string named by the type value, then the XML id,
     * then unknown_type.
     */
    public String friendlyNameForDangerType(DangerType dangerType) {

        String stringId = "dangers_info_name_" + dangerType.getValue();

        int id = context.getResources().getIdentifier(
                stringId,
                "string",
                context.getPackageName());

        String friendlyName = "";
        if (id != 0) {
            friendlyName = context.getString(id);
        }

        // An empty resource string triggers the fallback too, not only a missing resource.
        if (friendlyName.length() == 0) {
            friendlyName = getDangerId(dangerType);
        }

        // getDangerId can return null when the XML has no entry for the type.
        if (friendlyName == null || friendlyName.length() == 0) {
            friendlyName = context.getString(R.string.unknown_type);
        }

        return friendlyName;
    }

    public String shortNameForDangerWithType(DangerType dangerType) {

        String stringId = "dangers_info_name_short_" + dangerType.getValue();

        int id = context.getResources().getIdentifier(
                stringId,
                "string",
                context.getPackageName());

        // Returns an empty string rather than null when no short-name resource exists.
        if (id != 0) {
            return context.getString(id);
        }

        return "";
    }

    public String nameWithSpeedLimitForDangerWithType(DangerType dangerType) {

        String stringId = "dangers_info_name_with_speed_limit_" + dangerType.getValue();

        int id = context.getResources().getIdentifier(
                stringId,
                "string",
                context.getPackageName());

        // Returns an empty string rather than null when no such resource exists.
        if (id != 0) {
            return context.getString(id);
        }

        return "";
    }

    public String flagNameForFlag(DangerFlag flag) {

        List<String> names = additionalFlagsNames();
        return flagNameForFlagInNameSpace(flag, names);
    }

    public String shortFlagNameForFlag(DangerFlag flag) {

        List<String> names = shortAdditionalFlagsNames();
        return flagNameForFlagInNameSpace(flag, names);
    }

    /**
     * An out-of-range value returns the literal "Wrong flag" instead of throwing. For example,
     * with 10 names a flag value of 10 gives "Wrong flag".
     */
    private String flagNameForFlagInNameSpace(DangerFlag flag, List<String> names) {

        if (flag.getValue() >= names.size())
            return "Wrong flag";
        return names.get(flag.getValue());
    }

    private List<String> shortAdditionalFlagsNames() {

        List<String> result = new ArrayList<>();
        result.add(context.getString(R.string.danger_flag_short_RoadsideControl));
        result.add(context.getString(R.string.danger_flag_short_PassingControl));
        result.add(context.getString(R.string.danger_flag_short_LaneControl));
        result.add(context.getString(R.string.danger_flag_short_LorryControl));
        result.add(context.getString(R.string.danger_flag_short_CrosswalkControl));
        result.add(context.getString(R.string.danger_flag_short_PublicTransportControl));
        result.add(context.getString(R.string.danger_flag_short_StoplineControl));
        result.add(context.getString(R.string.danger_flag_short_CrossroadControl));
        result.add(context.getString(R.string.danger_flag_short_ParkingControl));
        result.add(context.getString(R.string.danger_flag_short_MarkingControl));
        return result;
    }

    private boolean checkDangerWithType(DangerType type, String namePrefix) {

        // Always return true for StaticCamera

        if (type == DangerType.StaticCamera)
            return true;

        // SpeedCameraEnd has no preference of its own and shares the SpeedCamera key, so disabling
        // speed cameras hides both.
        if (type == DangerType.SpeedCameraEnd)
            return checkDangerWithType(DangerType.SpeedCamera, namePrefix);

        String key = namePrefix + type.getValue();
        // Unset keys default to true, so every type is shown or spoken until the user turns it
        // off.
        return settings.getBoolean(key, true);
    }

    /**
     * Only static cameras are filtered. One passes if it has neither a speed limit nor flags, or
     * if it has a limit and the SpeedControl preference is on, or if any of its set flags has its
     * preference on. For example, with limit 60, SpeedControl off and no flags, the result is
     * false.
     */
    private boolean checkFlagsForDanger(Danger danger, String namePrefix) {
        if (danger.getType() != DangerType.StaticCamera)
            return true;

        if (danger.getSpeedLimit() == 0 && danger.getFlags() == 0)
            return true;

        String keyForSpeedControl = namePrefix + "SpeedControl";
        if (danger.getSpeedLimit() != 0)
            if (settings.getBoolean(keyForSpeedControl, true))
                return true;

        DangerFlag[] allFlags = DangerFlag.values();

        // A single enabled flag among several set flags is enough to pass.
        for (DangerFlag flag: allFlags) {
            if (danger.hasFlag(flag)) {
                String key = namePrefix + flag.getId();
                if (settings.getBoolean(key, true))
                    return true;
            }
        }

        return false;
    }

    private boolean checkRatingForDanger(Danger danger) {
        // The user's own dangers are not filtered by rating
        if (danger.isMyDanger())
            return true;

        int ratingFilter = AntiRadarSystem.getInstance().getSettings().getTrackerMinimumRating();
        // -1 disables the filter. With a minimum of 2, a danger rated 1 is hidden and one rated 2
        // is shown.
        return ratingFilter == -1 ||
                danger.getRating() >= ratingFilter;
    }

    private boolean checkRarityAndLifeTime(Danger danger) {

        // This check does not affect stationary dangers
        if (danger.getType() != DangerType.MobileCamera &&
                danger.getType() != DangerType.Ambush)
            return true;

        boolean rarityClassEnabled = AntiRadarSystem.getInstance().getSettings().isMobileDangerRarityClassEnabled();
        int rarityClass = AntiRadarSystem.getInstance().getSettings().getMobileDangerRarityClass();

        // When rarity filtering is enabled, a danger whose rarity class is at least the configured
        // class is shown regardless of age.
        if (rarityClassEnabled && danger.getRarityClass() >= rarityClass)
            return true;

        boolean lifeTimeEnabled = AntiRadarSystem.getInstance().getSettings().isMobileDangersLifeTimeEnabled();

        // Lifetime only counts when the last confirmation is strictly later than the last denial.
        // A denial at or after the confirmation skips this branch.
        if (lifeTimeEnabled &&
                danger.getLastDenialDate().getTime() < danger.getLastConfirmationDate().getTime()) {
            int hours = AntiRadarSystem.getInstance().getSettings().getMobileDangersLifeTime();
            // For example, 3 hours gives 3 * 3600000 = 10,800,000 ms, and the danger stays shown
            // while its last confirmation is younger than that.
            long lifeTimeInMS = hours * 60 * 60 * 1000;

            if (System.currentTimeMillis() - danger.getLastConfirmationDate().getTime() < lifeTimeInMS)
                return true;
        }

        // A mobile danger that passes neither the rarity check nor the lifetime check is hidden.
        return false;
    }

    /**
     * Per-type metadata parsed from R.xml.dangers_info, shared by all the delegating getters.
     */
    private DangerInfoXml dangerInfoXml;
    private SharedPreferences settings;
    private Context context;
}
