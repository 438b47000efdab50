/*
 * Draws slices as filled wedges whose angles are proportional to their values, starting at the top
 * and going clockwise. setData replaces the list and redraws. animate either shows the full chart
 * at once or runs a 500 ms animator that scales every angle from 0 to 1, redrawing on each frame.
 */
package com.melvovio.app.modules.voting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart of slices, drawn clockwise from the top; animate(true) sweeps it in.
 */
public class PieChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<PieSlice> slices = new ArrayList<>();
    /**
     * The fraction of each angle that is drawn, from 0 to 1; it stays 1 unless an animation is
     * running.
     */
    private float sweep = 1f;

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<PieSlice> slices) {
        this.slices = slices;
        invalidate();
    }

    /** Draws the chart again, swept in over half a second when animated. */
    public void animate(boolean animated) {
        if (!animated) {
            sweep = 1f;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PieSlice s : slices) {
            total += s.value;
        }
        // Nothing is drawn for an empty list or all-zero values, which also avoids dividing by
        // zero below.
        if (total <= 0) {
            return;
        }
        // The side of the largest square in the padded area. For example, 300×200 with no padding
        // gives 200, and the square is centred horizontally at offset 50 but kept at the top.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(0, 0, size, size);
        bounds.offset(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2, getPaddingTop());
        float start = -90;
        for (PieSlice s : slices) {
            // Values 1 and 3 give 90 and 270 degrees at full sweep, and 45 and 135 halfway through
            // the animation.
            float angle = 360 * s.value / total * sweep;
            paint.setColor(s.color);
            canvas.drawArc(bounds, start, angle, true, paint);
            start += angle;
        }
    }
}
