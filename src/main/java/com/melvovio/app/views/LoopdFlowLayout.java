/*
 * Both passes wrap with the same rule. onMeasure measures each visible child and adds up the
 * lines, while onLayout places children at the sizes onMeasure recorded, so it depends on that
 * pass having run first. GONE children take no space in either pass.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line where the next one doesn't fit, with
 * 4dp between them.
 */
public class LoopdFlowLayout extends ViewGroup {
    /**
     * The same gap is used between children on a line and between lines.
     */
    private final int gap;

    public LoopdFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off the available width; with an UNSPECIFIED width, max is
        // Integer.MAX_VALUE and nothing wraps.
        int max = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Testing x > 0 puts a child wider than the whole line on a line of its own instead of
            // leaving an empty line before it.
            if (x > 0 && x + w > max) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
            // Subtracting gap drops the trailing gap: children 50 and 30 wide with a gap of 4 give
            // x = 88 and width 84.
            width = Math.max(width, x - gap);
        }
        // The last line's height is added to y because y only counts the lines before it.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit is in the view's own coordinates, and x starts at the left padding, so
        // the room is the same as in onMeasure.
        int max = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same wrap test as onMeasure, measured from the left padding instead of 0.
            if (x > getPaddingLeft() && x + w > max) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
