package com.draberel.antiradarbasemodule.ui.activity.common;

/**
 * Callbacks an implementer receives when each app button is pressed, including separate
 * speed-minus and speed-plus buttons.
 */
public interface OnAppButtonsDelegate {
    void onRadarMapToggleButtonPressed();
    void onReflectionButtonPressed();
    void onMoreButtonPressed();
    void onAddDangerButtonPressed();
    void onDVRButtonPressed();
    void onSpeedMinusPressed();
    void onSpeedPlusPressed();
}
