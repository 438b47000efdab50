package com.melvovio.app.modules.floorplan.indoor;

/**
 * A floor plan image and the zoom from which it is shown (1 is the plan fitted to the screen).
 */
public class ZoomLevel {
    /**
     * No range is checked; any zoom and image address are kept as given.
     */
    public float zoom;
    public String imageUrl;

    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
