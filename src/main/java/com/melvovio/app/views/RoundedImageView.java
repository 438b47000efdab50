/*
 * onDraw clips the ImageView's own drawing to the shape from outline, then strokes that shape
 * again, inset by half the border width. Icon type 0 gives a circle and any other value gives a
 * rounded square. One Path object is rebuilt for the clip and again for the border on each draw.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a circle (icon type 0) or to a square with rounded corners (icon type 1), with
 * an optional border.
 */
public class RoundedImageView extends ImageView {
    private int borderWidth;
    private int iconType;
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CENTER_CROP fills the whole view, so the clipped shape has no empty corners inside it.
        setScaleType(ScaleType.CENTER_CROP);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
    }

    /** The border's width in pixels; 0 draws none. */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    /** The border's colour. */
    public void setColor(int color) {
        border.setColor(color);
        invalidate();
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inset is half the width because a stroke is centred on its path: a 4px border is
        // inset 2px, so its outer edge meets the view's edge.
        float w = getWidth(), h = getHeight(), inset = borderWidth / 2f;
        clip.reset();
        outline(clip, w, h, 0);
        canvas.save();
        // save and restore limit the clip to the image; the border is drawn after restore, outside
        // the clip.
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            border.setStrokeWidth(borderWidth);
            clip.reset();
            outline(clip, w, h, inset);
            canvas.drawPath(clip, border);
        }
    }

    private void outline(Path path, float w, float h, float inset) {
        if (iconType == 0) {
            path.addCircle(w / 2, h / 2, Math.min(w, h) / 2 - inset, Path.Direction.CW);
        } else {
            // The corner radius is a sixth of the shorter side, so a 96px view gets 16px corners.
            float r = Math.min(w, h) / 6;
            path.addRoundRect(inset, inset, w - inset, h - inset, r, r, Path.Direction.CW);
        }
    }
}
