/*
 * Wraps a bitmap as a drawable that scales it to whatever bounds it is given. The intrinsic size
 * is the bitmap's raw pixel size, so a container can fit or zoom it itself. Alpha and color filter
 * go to a single Paint that is used on every draw.
 */
package com.melvovio.app.views.imageviewtouch.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A bitmap as a drawable of its own pixel size (no density scaling), drawn filtered into its
 * bounds.
 */
public class BitmapDrawableWrapper extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BitmapDrawableWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The null source rectangle takes the whole bitmap and stretches it into the current
        // bounds; the paint's filter flag smooths that scaling.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // A bitmap with no alpha channel reports OPAQUE, and setAlpha does not change that answer.
        return bitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
