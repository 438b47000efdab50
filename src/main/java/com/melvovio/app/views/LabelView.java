package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A short status label (e.g. "Full", "Registered"): the text on a filled box, or in an outline of
 * the box colour.
 */
public class LabelView extends TextView {

    public enum Style {
        /** Fully rounded ends. */
        ROUND
    }

    public LabelView(Context context, String text, int textColor, int backgroundColor) {
        this(context, text, textColor, backgroundColor, false, null);
    }

    public LabelView(Context context, String text, int textColor, int backgroundColor, boolean outlined) {
        this(context, text, textColor, backgroundColor, outlined, null);
    }

    public LabelView(Context context, String text, int textColor, int backgroundColor, Style style) {
        this(context, text, textColor, backgroundColor, false, style);
    }

    private LabelView(Context context, String text, int textColor, int backgroundColor, boolean outlined, Style style) {
        super(context);
        // Converts dp to pixels: at density 2 the 8dp side padding becomes 16px and the 2dp
        // vertical padding becomes 4px.
        float dp = context.getResources().getDisplayMetrics().density;
        setText(text);
        setTextColor(textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setPadding(Math.round(8 * dp), Math.round(2 * dp), Math.round(8 * dp), Math.round(2 * dp));
        GradientDrawable box = new GradientDrawable();
        // A 100dp radius is more than half a one-line label's height, so the ends come out fully
        // round; otherwise the corners are 3dp.
        box.setCornerRadius(style == Style.ROUND ? 100 * dp : 3 * dp);
        if (outlined) {
            box.setColor(Color.TRANSPARENT);
            // Keeps the outline at least 1px: at density 0.4 Math.round gives 0, which max raises
            // to 1.
            box.setStroke(Math.max(1, Math.round(dp)), backgroundColor);
        } else {
            box.setColor(backgroundColor);
        }
        setBackground(box);
        // The 4dp right margin spaces labels placed side by side, and the 2dp top and bottom
        // margins separate wrapped rows.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Math.round(2 * dp), Math.round(4 * dp), Math.round(2 * dp));
        setLayoutParams(lp);
    }
}
