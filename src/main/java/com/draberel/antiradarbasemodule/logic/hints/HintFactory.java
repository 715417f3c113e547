package com.draberel.antiradarbasemodule.logic.hints;

import android.view.View;

import com.draberel.antiradarbasemodule.R;

/**
 * Builds the one-time hints of the main screens.
 */
public class HintFactory {

    private static final String MAIN_MAP_SCREEN_HINT_KEY = "MainMapScreenHintDidShow";

    /**
     * The radar and the map screens share this hint, so it is shown once for both.
     */
    public static Hint createMainMapScreenHintFor(View mirrorModeButton, View radarMapButton, View moreButton, View addDangerButton) {
        Hint hint = new Hint(MAIN_MAP_SCREEN_HINT_KEY);
        hint.addItem(mirrorModeButton, R.string.hint_mirror_mode);
        hint.addItem(radarMapButton, R.string.hint_radar_map);
        hint.addItem(moreButton, R.string.hint_more);
        hint.addItem(addDangerButton, R.string.hint_add_danger);
        return hint;
    }
}
