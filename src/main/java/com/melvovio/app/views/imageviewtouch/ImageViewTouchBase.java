package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that can be zoomed and panned. The picture is laid out in its own size (the size of the
 * image it was set with) and fitted into the view (the base matrix); the user's zoom and pan come
 * on top (the zoom matrix, 1 to the maximum zoom). An image set with a matrix takes the place of
 * the picture at the same size and place on screen, so a sharper copy can be swapped in while
 * zoomed. The listeners hear of every change of the image's matrix and of the zoom.
 */
public class ImageViewTouchBase extends ImageView {

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    private static final float DEFAULT_MAX_ZOOM = 5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * displayMatrix is always the base matrix followed by the zoom matrix. apply() rebuilds it.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * These hold the picture's own size. A value of 0 means there is no picture, which several
     * methods check for.
     */
    private int pictureWidth, pictureHeight;
    private boolean fitToScreen;
    protected float maxZoom = DEFAULT_MAX_ZOOM;
    private OnZoomChangedListener zoomListener;
    private OnMatrixChangedListener matrixListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    /** Whether a picture smaller than the view is enlarged to fit it (larger ones always shrink). */
    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        // With no picture there is nothing to fit yet.
        if (pictureWidth > 0) {
            layoutPicture();
        }
    }

    /** A new picture, fitted to the view, not zoomed. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // A drawable without an intrinsic size reports -1, which the checks for > 0 treat as no
        // picture.
        pictureWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        pictureHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        // The zoom is reset before layoutPicture, so the new picture starts fitted and unzoomed.
        zoomMatrix.reset();
        super.setImageDrawable(drawable);
        layoutPicture();
    }

    /**
     * Shows the drawable (null: nothing) in place of the picture, where the image matrix puts it
     * (as given by getImageViewMatrix), keeping the picture's size; reset makes it a new picture
     * instead. A maximum zoom of -1 keeps the one there is.
     */
    public void setImageDrawableWithMatrix(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        // A value of -1 keeps the current maximum zoom.
        if (maxZoom != -1) {
            this.maxZoom = maxZoom;
        }
        // With no current picture or no matrix there is no place to keep, so the drawable becomes
        // a new picture.
        if (reset || pictureWidth == 0 || matrix == null) {
            setImageDrawable(drawable);
            return;
        }
        // The picture size and base matrix stay the same. onDraw draws the new drawable at the old
        // picture size.
        super.setImageDrawable(drawable);
        Matrix inverse = new Matrix();
        // The zoom becomes the inverse base followed by the given matrix, so base then zoom equals
        // the given matrix. apply() may still shift it to close a gap at an edge.
        baseMatrix.invert(inverse);
        zoomMatrix.set(inverse);
        zoomMatrix.postConcat(matrix);
        apply();
    }

    /** The matrix from the picture's pixels to the view. */
    public Matrix getImageViewMatrix() {
        // A copy is returned, so changing it doesn't move the image.
        return new Matrix(displayMatrix);
    }

    /** The user's zoom: 1 is the picture fitted to the view. */
    public float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // The x scale of the zoom matrix stands for the zoom. zoomTo scales x and y alike.
        return values[Matrix.MSCALE_X];
    }

    /** Moves the picture by dx, dy pixels over the given time, as far as its edges allow. */
    public void panBy(final float dx, final float dy, double durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration((long) durationMs);
        // done holds the fraction already moved, so each frame adds only the step since the last
        // one and the total is exactly dx, dy. apply() may still stop it at an edge.
        final float[] done = {0};
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            zoomMatrix.postTranslate(dx * (f - done[0]), dy * (f - done[0]));
            done[0] = f;
            apply();
        });
        animator.start();
    }

    /** Zooms to the zoom (kept between 1 and the maximum) about the point of the view. */
    protected void zoomTo(float zoom, float x, float y) {
        // For example, with maxZoom 5, a zoom of 7 becomes 5 and 0.5 becomes 1.
        float target = Math.max(1, Math.min(maxZoom, zoom));
        // postScale multiplies, so the factor is taken from the current zoom. Going from 2 to 3
        // gives a factor of 1.5.
        float factor = target / getZoom();
        // Scaling about (x, y) keeps that point of the view in place.
        zoomMatrix.postScale(factor, factor, x, y);
        apply();
        if (zoomListener != null) {
            // The listener receives the clamped zoom.
            zoomListener.onZoomChanged(target);
        }
    }

    protected void scrollBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        apply();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The picture is refitted only when the bounds change. The user's zoom matrix is kept.
        if (changed) {
            layoutPicture();
        }
    }

    /** The base matrix: the picture fitted into the view and centred. */
    private void layoutPicture() {
        baseMatrix.reset();
        int width = getWidth(), height = getHeight();
        // With no picture or no view size, the base matrix stays the identity.
        if (pictureWidth > 0 && width > 0 && height > 0) {
            // For example, a 2000x1000 picture in a 1000x800 view gets scale min(0.5, 0.8) = 0.5.
            // It is shown at 1000x500 and offset (0, 150).
            float scale = Math.min((float) width / pictureWidth, (float) height / pictureHeight);
            if (!fitToScreen) {
                // Unless fitToScreen is set, a small picture keeps its own size and is never
                // enlarged.
                scale = Math.min(scale, 1);
            }
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((width - pictureWidth * scale) / 2, (height - pictureHeight * scale) / 2);
        }
        apply();
    }

    /**
     * Keeps the picture on screen (centred along a side shorter than the view, else no gap at an
     * edge), then shows it with the new matrix and tells the listener (when there is a picture).
     */
    private void apply() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        RectF rect = new RectF(0, 0, pictureWidth, pictureHeight);
        displayMatrix.mapRect(rect);
        float dx = edge(rect.left, rect.right, getWidth()), dy = edge(rect.top, rect.bottom, getHeight());
        if (dx != 0 || dy != 0) {
            // The shift is added to both matrices, so displayMatrix stays base then zoom and later
            // changes start from the corrected place.
            zoomMatrix.postTranslate(dx, dy);
            displayMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(displayMatrix);
        invalidate();
        // No matrix change is reported while there is no picture.
        if (matrixListener != null && pictureWidth > 0) {
            matrixListener.onMatrixChanged(getImageViewMatrix());
        }
    }

    /**
     * This is the shift along one axis. A picture no longer than the view is centred: 0..500 in
     * 800 shifts by 150. A longer one is moved so no gap shows: -100..700 in 800 shifts by 100.
     */
    private static float edge(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    /** Draws the drawable at the picture's size, through the image matrix. */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // restoreToCount brings the canvas back even if the drawable saves without restoring.
        int saved = canvas.save();
        canvas.concat(displayMatrix);
        // Bounds are set to the picture size on every draw, so a drawable swapped in with another
        // size fills the same place.
        drawable.setBounds(0, 0, pictureWidth, pictureHeight);
        drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
