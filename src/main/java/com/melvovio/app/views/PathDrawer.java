package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.modules.floorplan.indoor.RouteFinder.RoutePoint;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Localization;

import java.util.List;

/**
 * Draws a route over a floor plan: a line through its points, where two points in a row lie on the
 * map shown. Points are in map coordinates: divided by the initial scale they are pixels of the
 * plan's image, which the image matrix puts on screen.
 */
public class PathDrawer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float initScale = 1;
    private Matrix matrix = new Matrix();
    private List<RoutePoint> path;
    private String mapId;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DisplayUtils.dpToPx(4, context));
    }

    /**
     * This must be the scale the route's points were made with, because every point is divided by
     * it.
     */
    public void setinitScale(float scale) {
        initScale = scale;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /** The route to draw on the map (null: none). */
    public void setPath(List<RoutePoint> path, String mapId) {
        this.path = path;
        this.mapId = mapId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both a route and a matrix are set. setMatrix(null) hides the
        // route.
        if (path == null || matrix == null) {
            return;
        }
        // The colour is read on every draw, so it follows changes in the event's colours.
        paint.setColor(Localization.getColor("actionbarBackgroundColor"));
        for (int i = 1; i < path.size(); i++) {
            RoutePoint a = path.get(i - 1), b = path.get(i);
            // Only segments with both ends on the shown map are drawn. A step onto another map
            // leaves a gap.
            if (a.mapId.equals(mapId) && b.mapId.equals(mapId)) {
                // For example, the point (300, 150) with an initial scale of 1.5 is image pixel
                // (200, 100).
                float[] line = {a.x / initScale, a.y / initScale, b.x / initScale, b.y / initScale};
                // mapPoints turns both ends into view pixels in place.
                matrix.mapPoints(line);
                canvas.drawLine(line[0], line[1], line[2], line[3], paint);
            }
        }
    }
}
