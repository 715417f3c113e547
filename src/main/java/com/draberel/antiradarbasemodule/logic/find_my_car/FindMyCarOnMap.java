/*
 * Shows a stored parking position in the Google Maps app, labelled with a title and the parking
 * time.
 */
package com.draberel.antiradarbasemodule.logic.find_my_car;

import android.app.Activity;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;
import com.draberel.antiradarbasemodule.logic.maps.map_managers.google.GoogleMapManager;

public class FindMyCarOnMap {

    private FindMyCarInfo info;
    private Activity activity;

    //--------------------------------------------------------------------------------------

    public FindMyCarOnMap(FindMyCarInfo info, Activity activity) {
        this.info = info;
        this.activity = activity;
    }

    //--------------------------------------------------------------------------------------

    public String getDateText() {
        // The time is formatted as hours and minutes followed by day, month and year, then
        // prefixed with a localized label string.
        String dateString = Formatter.dateToString(info.getParkingDate(),"HH:mm dd/MM/yyyy");
        return activity.getString(R.string.find_my_car_label_text1) + " " + dateString;
    }

    //--------------------------------------------------------------------------------------

    public void show() {
        // The map label joins the title resource, a period and the text from getDateText.
        String name = activity.getString(R.string.find_my_car_label_title) + ". " + getDateText();
        GoogleMapManager.openGoogleMapsApp(activity, info.getCoord(), name);
    }
}
