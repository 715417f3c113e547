package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.DangerFlag;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;

/**
 * A list preference that shows the icon of its value: a DangerType code, or for the control type
 * key a DangerFlag value (-1 is none).
 */
public class IconListPreference extends ListPreference {

    private static final String CONTROL_TYPE_KEY = "EditDangerParameters.ControlTypes";

    public IconListPreference(Context context) {
        super(context);
    }

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        updateIcon();
    }

    public void updateIcon() {
        int value;
        try {
            value = Integer.valueOf(getValue());
        } catch (Exception e) {
            // No value yet
            return;
        }

        int image;
        if (CONTROL_TYPE_KEY.equals(getKey())) {
            image = AntiRadarSystem.getInstance().getDangerInfo().imageForDangerFlag(DangerFlag.fromInt(value));
        } else {
            image = AntiRadarSystem.getInstance().getDangerInfo().imageForDangerType(DangerType.fromInt(value));
        }
        // 0 means no drawable for this value
        if (image != 0) {
            setIcon(image);
        } else {
            setIcon(null);
        }
    }
}
