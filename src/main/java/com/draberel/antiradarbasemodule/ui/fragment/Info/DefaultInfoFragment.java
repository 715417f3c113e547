/*
 * Base class for the info panel's child fragments. It stores a day or night color mode and, once
 * attached, turns it into a text color resource, which it passes to setTextColor for each subclass
 * to paint its own views.
 */
package com.draberel.antiradarbasemodule.ui.fragment.Info;

import androidx.fragment.app.Fragment;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.color_modes.ColorModeSwitcher;

public class DefaultInfoFragment extends Fragment {

    private ColorModeSwitcher.ColorMode colorMode;

    /**
     * The mode is kept even while detached, so a subclass can apply it later by calling
     * updateColor from onCreateView.
     */
    public void setColorMode(ColorModeSwitcher.ColorMode mode) {
        colorMode = mode;
        if (isAdded()) {
            updateColor();
        }
    }

    private int colorForCurrentMode() {
        int color;
        // Any value other than Night, including null, gets the day text color.
        if (colorMode == ColorModeSwitcher.ColorMode.Night) {
            color = this.getResources().getColor(R.color.text_color_night);
        } else {
            color = this.getResources().getColor(R.color.text_color);
        }

        return color;
    }

    public void updateColor() {
        setTextColor(colorForCurrentMode());
    }

    public void setTextColor(int color) {
    }

}
