// Stand-in for Google Maps (com.google.android.gms.maps): the map's settings, kept.
package com.google.android.gms.maps;

/** The map's controls that the app turns on or off. */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // Only kept, with no controls drawn, unlike Google Maps.
        zoomControlsEnabled = enabled;
    }
}
