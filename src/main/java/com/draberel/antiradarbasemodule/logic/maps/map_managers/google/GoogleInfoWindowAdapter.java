/*
 * Builds the custom info window for Google map markers by filling a MapMarkerInfoView with the
 * marker's title and snippet.
 */
package com.draberel.antiradarbasemodule.logic.maps.map_managers.google;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.draberel.antiradarbasemodule.ui.views.MapMarkerInfoView;

public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public GoogleInfoWindowAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        MapMarkerInfoView infoView = new MapMarkerInfoView(context);
        infoView.setTitle(marker.getTitle());
        infoView.setSnippet(marker.getSnippet());
        return infoView;
    }

    /**
     * Because getInfoWindow always returns a view, the SDK never falls back to this method, and
     * returning null here has no effect.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

}
