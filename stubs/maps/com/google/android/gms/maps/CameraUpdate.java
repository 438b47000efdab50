// Stand-in for Google Maps (com.google.android.gms.maps): a move of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Where the camera goes: a point at a zoom, or the middle of an area at the zoom that shows it. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /**
     * The camera after the move. An area's zoom is the one at which its larger span fills the
     * world's 360 degrees halved once per level (a plain map has no pixels to pad).
     */
    CameraPosition apply() {
        if (bounds == null) {
            return new CameraPosition.Builder().target(target).zoom(zoom).build();
        }
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
        // Google Maps fits the area to the view's size in pixels, while this uses degrees and
        // whole levels.
        float fit = span <= 0 ? 21 : (float) Math.min(21, Math.max(0, Math.floor(Math.log(360 / span) / Math.log(2))));
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom(fit).build();
    }
}
