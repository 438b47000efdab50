package com.melvovio.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A marker's info window: the map's own frame around the marker's title, in the event's text
 * colour, on as many lines as it needs.
 */
public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {
    private final Activity activity;

    public MapInfoAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame; getInfoContents then supplies only
        // what is inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        TextView title = new TextView(activity);
        title.setText(marker.getTitle());
        title.setTextColor(Localization.getColor("textcolor"));
        // Lets long titles wrap instead of being cut to one line.
        title.setSingleLine(false);
        return title;
    }
}
