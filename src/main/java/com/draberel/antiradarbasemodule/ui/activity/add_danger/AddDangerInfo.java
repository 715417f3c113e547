/*
 * Holds the add-danger screen's choices: type index, speed limit and whether the user changed it,
 * starting speed, direction value, comment and location. It saves them to and restores them from a
 * Bundle. One constructor builds the initial state from a location, and the other rebuilds it from
 * a bundle written by initBundle, so both sides must use the same keys.
 */
package com.draberel.antiradarbasemodule.ui.activity.add_danger;

import android.os.Bundle;

import com.draberel.antiradarbasemodule.logic.location.Location;

public class AddDangerInfo {

    /**
     * These keys are shared by initBundle and the bundle constructor; renaming a key on only one
     * side breaks restoration.
     */
    private static final String SELECTED_DANGER_INDEX_KEY = "selectedDangerIndex";
    private static final String SPEED_LIMIT_KEY = "speedLimit";
    private static final String SPEED_LIMIT_START_KEY = "speedLimitStart";
    private static final String DIRECTION_TYPE_KEY = "directionType";
    private static final String SPEED_LIMIT_CHANGED_KEY = "speedLimitChanged";
    private static final String COMMENT_KEY = "comment";
    private static final String LOCATION_KEY = "location";


    private int selectedDangerIndex = 0;
    private int speedLimit = 0;
    private boolean speedLimitChanged = false;
    private int speedLimitStart;
    private int directionType = 0;
    /**
     * Starts empty; setComment later stores whatever text the dialog returns.
     */
    private String comment = "";
    private Location location;

    AddDangerInfo(Location location) {
        this.location = location;
        if (this.location != null) {
            // Rounds the speed down to a multiple of ten: 57.8 is cast to 57, divided to 5 and
            // multiplied back to 50.
            this.speedLimitStart = ((int) this.location.getSpeed() / 10) * 10;
        } else {
            // With no location, the starting speed is 0.
            this.speedLimitStart = 0;
        }
    }

    AddDangerInfo(Bundle savedInstanceState) {
        // Keys missing from the bundle fall back to the Bundle defaults of 0, false and null.
        selectedDangerIndex = savedInstanceState.getInt(SELECTED_DANGER_INDEX_KEY);
        speedLimit = savedInstanceState.getInt(SPEED_LIMIT_KEY);
        speedLimitStart = savedInstanceState.getInt(SPEED_LIMIT_START_KEY);
        directionType = savedInstanceState.getInt(DIRECTION_TYPE_KEY);
        speedLimitChanged = savedInstanceState.getBoolean(SPEED_LIMIT_CHANGED_KEY);
        comment = savedInstanceState.getString(COMMENT_KEY);
        location = (Location) savedInstanceState.getSerializable(LOCATION_KEY);
    }

    void initBundle(Bundle outState) {
        outState.putInt(SELECTED_DANGER_INDEX_KEY, selectedDangerIndex);
        outState.putInt(SPEED_LIMIT_KEY, speedLimit);
        outState.putInt(SPEED_LIMIT_START_KEY, speedLimitStart);
        outState.putInt(DIRECTION_TYPE_KEY, directionType);
        outState.putBoolean(SPEED_LIMIT_CHANGED_KEY, speedLimitChanged);
        outState.putString(COMMENT_KEY, comment);
        // The location is stored as a Serializable, which matches how the activity reads it with
        // getSerializableExtra.
        outState.putSerializable(LOCATION_KEY, location);
    }

    int getSelectedDangerIndex() {
        return selectedDangerIndex;
    }

    void setSelectedDangerIndex(int selectedDangerIndex) {
        this.selectedDangerIndex = selectedDangerIndex;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    int getSpeedLimitStart() {
        return speedLimitStart;
    }

    public void setSpeedLimitStart(int speedLimitStart) {
        this.speedLimitStart = speedLimitStart;
    }

    public int getDirectionType() {
        return directionType;
    }

    void setDirectionType(int directionType) {
        this.directionType = directionType;
    }

    boolean isSpeedLimitChanged() {
        return speedLimitChanged;
    }

    void setSpeedLimitChanged(boolean speedLimitChanged) {
        this.speedLimitChanged = speedLimitChanged;
    }

    String getComment() {
        return comment;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    public Location getLocation() {
        return location;
    }
}
