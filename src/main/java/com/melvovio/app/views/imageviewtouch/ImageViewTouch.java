/*
 * Passes every touch event to both a ScaleGestureDetector and a GestureDetector. Pinches call
 * zoomTo about the fingers' focus point, and drags and double taps go through the base class's
 * scrollBy and zoomTo, which keep the zoom in range and the picture on screen.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageViewTouchBase worked by touch: pinch to zoom, drag to pan, double tap to zoom in twice
 * as far (up to the maximum zoom; from there back to 1).
 */
public class ImageViewTouch extends ImageViewTouchBase {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // Drags are ignored while a pinch is running, so a two-finger move zooms without
                // also panning.
                if (!scaleDetector.isInProgress()) {
                    // The distances are negated because GestureDetector reports the previous
                    // position minus the current one.
                    scrollBy(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float zoom = getZoom();
                // With a maximum of 5, zoom goes 1 to 2 to 4, then to 5 (8 capped by zoomTo), then
                // back to 1.
                zoomTo(zoom >= maxZoom ? 1 : zoom * 2, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returns true for every event so the view keeps getting the rest of each gesture.
        return true;
    }
}
