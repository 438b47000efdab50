// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker on the plain map of
// GoogleMap, shown as a row.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final View row;
    private final Consumer<Marker> onRemove;

    /** Made by the map, with the row that shows it and what the map does when it goes. */
    public Marker(MarkerOptions options, View row, Consumer<Marker> onRemove) {
        this.options = options;
        this.row = row;
        this.onRemove = onRemove;
    }

    public View getRow() {
        return row;
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** Takes the marker (and its info window) off the map. */
    public void remove() {
        if (row.getParent() != null) {
            ((ViewGroup) row.getParent()).removeView(row);
        }
        onRemove.accept(this);
    }
}
