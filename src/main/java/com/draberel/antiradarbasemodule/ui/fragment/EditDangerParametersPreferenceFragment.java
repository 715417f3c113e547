/*
 * Shows an editing screen for one Danger taken from EditDangerMapActivity, and ties each
 * preference to one field of that object. onCreate loads the XML screen. Only if a danger is
 * present, initPreferences fills the camera-model choices, sets every preference from the danger's
 * current values and attaches one shared change listener. The listener writes each new value
 * straight into the same Danger object and refreshes the summary. A type change also runs
 * updatePreferences, which adds or removes preferences on the root screen so only the fields that
 * suit the new type stay visible.
 */
package com.draberel.antiradarbasemodule.ui.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerCameraModel;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.ui.activity.map.EditDangerMapActivity;
import com.draberel.antiradarbasemodule.ui.views.IconListPreference;

public class EditDangerParametersPreferenceFragment extends PreferenceFragment {
    /**
     * findPreference looks preferences up by these keys, so each must match a key in the
     * pref_edit_danger_parameters resource.
     */
    private static final String ROOT_SCREEN_KEY = "EditDangerParameters.Screen";
    private static final String DANGER_TYPE_KEY = "EditDangerParameters.Type";
    private static final String DANGER_CONTROL_TYPE_KEY = "EditDangerParameters.ControlTypes";
    private static final String DANGER_MODEL_KAY = "EditDangerParameters.Model";
    private static final String DANGER_ACTION_DIRECTION_KEY = "EditDangerParameters.ActionDirection";
    private static final String DANGER_DIRECTION_TYPE_KEY = "EditDangerParameters.DirectionControl";
    private static final String DANGER_SPEED_LIMIT_KEY = "EditDangerParameters.SpeedLimit";
    private static final String DANGER_DESCRIPTION_KEY = "EditDangerParameters.Description";

    private PreferenceChangeListener preferenceChangeListener;

    private PreferenceScreen preferenceScreen;
    /**
     * These references are kept because updatePreferences removes preferences from the screen and
     * must be able to add the same objects back later.
     */
    private Preference controlTypePreference;
    private Preference directionTypePreference;
    private Preference modelPreference;
    private Preference speedLimitPreference;
    private Preference actionDirectionPreference;

    /**
     * Stays null when the activity supplies no danger. In that case no preference is filled in and
     * no listener is attached.
     */
    private Danger editDanger = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceChangeListener = new PreferenceChangeListener();

        editDanger = EditDangerMapActivity.getEditParametersDanger();
        addPreferencesFromResource(R.xml.pref_edit_danger_parameters);

        if (editDanger != null) {
            initPreferences();
        }
    }

    private void initPreferences() {
        preferenceScreen = (PreferenceScreen)findPreference(ROOT_SCREEN_KEY);

        ListPreference modelListPreference = (ListPreference)findPreference(DANGER_MODEL_KAY);
        // The loop asks fromInt for each index from 0 to Count minus 1, so the number of choices
        // comes from Count's value.
        int count = DangerCameraModel.Count.getValue();
        String[]values = new String[count];
        String[] entries = new String[count];

        for (int i = 0; i < count; i++) {
            DangerCameraModel model = DangerCameraModel.fromInt(i);
            String modelString = model.getString();

            // values gets the display text, with the Unknown model shown as the localized
            // NotSpecified string. entries keeps the raw model string.
            values[i] = getFixedCameraModel(modelString);
            entries[i] = modelString;
        }
        // The arrays are used crosswise: values becomes the visible entries and entries becomes
        // the stored entry values. The value saved to the danger is therefore the raw model
        // string.
        modelListPreference.setEntries(values);
        modelListPreference.setEntryValues(entries);
        modelPreference = modelListPreference;
        // If the danger's model string is not among the stored values, the list has no match and
        // the summary stays empty.
        setupPreference(modelPreference, editDanger.getCameraModel());

        // The type is stored as its enum integer in string form. The listener turns it back into a
        // number with Integer.valueOf.
        setupPreference(findPreference(DANGER_TYPE_KEY), String.valueOf(editDanger.getType().getValue()));

        // The first flag the danger has selects the control type
        DangerFlag flag = DangerFlag.NotAFlag;
        // Flag codes 0 to 8 are checked in order and the lowest one set wins. For example, if the
        // flags from fromInt(2) and fromInt(5) are both set, the control type shows 2. With none
        // set it stays NotAFlag.
        for (int i = 0; i <= 8; i++) {
            DangerFlag df = DangerFlag.fromInt(i);
            if (editDanger.hasFlag(df)) {
                flag = df;
                break;
            }
        }

        controlTypePreference = findPreference(DANGER_CONTROL_TYPE_KEY);
        setupPreference(controlTypePreference, String.valueOf(flag.getValue()));
        directionTypePreference = findPreference(DANGER_DIRECTION_TYPE_KEY);
        setupPreference(directionTypePreference, String.valueOf(editDanger.getDirectionType().getValue()));

        speedLimitPreference = findPreference(DANGER_SPEED_LIMIT_KEY);
        setupPreference(speedLimitPreference, String.valueOf(editDanger.getSpeedLimit()));

        actionDirectionPreference = findPreference(DANGER_ACTION_DIRECTION_KEY);
        setupPreference(actionDirectionPreference, String.valueOf(editDanger.getShotType().getValue()));

        setupPreference(findPreference(DANGER_DESCRIPTION_KEY), editDanger.getDescription());

        // Runs last because it needs every preference field above to be assigned.
        updatePreferences();
    }

    /**
     * Needs the fragment to be attached, since it reads the localized text through getActivity.
     */
    private String getFixedCameraModel(String model) {
        if (DangerCameraModel.fromString(model) == DangerCameraModel.Unknown) {
            return getActivity().getString(R.string.NotSpecified);
        }
        return model;
    }


    /**
     * Returns the visible entry at the position of value, or "" when value is not one of the entry
     * values. For example, with entry values {"0","1"} and value "1", it returns the second entry.
     */
    private String getListPreferenceSummary(ListPreference preference, String value) {
        String valueString = "";
        int index = preference.findIndexOfValue(value);
        if (index >= 0) {
            valueString = preference.getEntries()[index].toString();
        }
        return valueString;
    }

    /**
     * Only the description is treated as an EditTextPreference. Every other key is cast to
     * ListPreference, and the type and control-type keys are also cast to IconListPreference, so a
     * new preference of another kind would fail the cast. The listener is attached last, after the
     * initial value is set.
     */
    private void setupPreference(Preference preference, String value) {
        String key = preference.getKey();
        if (key.equals(DANGER_DESCRIPTION_KEY)) {
            ((EditTextPreference)preference).setText(value);
        } else {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.setValue(value);
            listPreference.setSummary(getListPreferenceSummary(listPreference, value));
            if (key.equals(DANGER_TYPE_KEY) || key.equals(DANGER_CONTROL_TYPE_KEY)) {
                ((IconListPreference)preference).updateIcon();
            }
        }
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * A single instance serves every preference and chooses its action by the preference key.
     */
    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            String value = (String)newValue;
            if (key.equals(DANGER_DESCRIPTION_KEY)) {
                editDanger.setDescription(value);
            } else {
                int intValue;
                try {
                    // A value that is not a number, such as a camera model string, ends up as -1
                    // and logs the exception. The model case uses the raw string, so -1 has no
                    // effect there.
                    intValue = Integer.valueOf(value);
                } catch (Exception ex) {
                    intValue = -1;
                    LogWriter.logException(ex);
                }

                switch (key) {
                    // Only a type change calls updatePreferences, because which fields are visible
                    // depends only on the type.
                    case DANGER_TYPE_KEY: {
                        DangerType type = DangerType.fromInt(intValue);
                        editDanger.setType(type);
                        updatePreferences();
                        break;
                    }
                    case DANGER_CONTROL_TYPE_KEY: {
                        // All flags are cleared first so exactly the chosen control flag stays
                        // set. This matches how initPreferences reads back the first set flag.
                        editDanger.setFlags(0);
                        DangerFlag flag = DangerFlag.fromInt(intValue);
                        editDanger.setFlag(flag);
                        break;
                    }
                    case DANGER_MODEL_KAY: {
                        editDanger.setCameraModel(value);
                        break;
                    }
                    case DANGER_DIRECTION_TYPE_KEY: {
                        DangerDirectionType directionType = DangerDirectionType.fromInt(intValue);
                        editDanger.setDirectionType(directionType);
                        break;
                    }
                    case DANGER_SPEED_LIMIT_KEY:
                        // An unparseable speed limit is stored as -1.
                        editDanger.setSpeedLimit(intValue);
                        break;
                    case DANGER_ACTION_DIRECTION_KEY:
                        DangerShotType shotType = DangerShotType.fromInt(intValue);
                        editDanger.setShotType(shotType);
                        break;
                }
                // The summary is built from newValue, because the preference itself has not yet
                // stored the new value at this point.
                ListPreference lp = (ListPreference) preference;
                lp.setSummary(getListPreferenceSummary(lp, value));
            }
            // Returning true accepts the change, so the preference then records the new value.
            return true;
        }
    }

    /**
     * Each case states the visibility of all five switchable preferences, so the result does not
     * depend on which type was shown before. The type and description preferences are never
     * touched here. For example, moving from StaticCamera to SpeedBump removes control type,
     * model, action direction and speed limit, and keeps direction type.
     */
    private void updatePreferences() {
        DangerType type = editDanger.getType();
        switch (type) {
            case MobileCamera:
            case Ambush:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.removePreference(modelPreference);
                preferenceScreen.addPreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case StaticCamera:
                preferenceScreen.addPreference(controlTypePreference);
                preferenceScreen.addPreference(modelPreference);
                preferenceScreen.addPreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case VideoMonitoring:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.addPreference(modelPreference);
                preferenceScreen.addPreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case DummyCamera:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.addPreference(modelPreference);
                preferenceScreen.removePreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case SpeedBump:
            case Accident:
            case RoadWorks:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.removePreference(modelPreference);
                preferenceScreen.removePreference(actionDirectionPreference);
                preferenceScreen.removePreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case DangerousCrossroads:
            case DangerousCrosswalk:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.removePreference(modelPreference);
                preferenceScreen.removePreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.addPreference(directionTypePreference);
                break;
            case DangerousTurn:
            case BadRoad:
                preferenceScreen.removePreference(controlTypePreference);
                preferenceScreen.removePreference(modelPreference);
                preferenceScreen.removePreference(actionDirectionPreference);
                preferenceScreen.addPreference(speedLimitPreference);
                preferenceScreen.removePreference(directionTypePreference);
                break;
            // Types not listed here leave whatever visibility the previous type set.
            default:
                break;
        }
    }
}
