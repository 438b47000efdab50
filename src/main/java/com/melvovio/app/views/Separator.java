/*
 * Styles itself in the constructor as a bold title with 12dp padding on the sides and a third of
 * that above and below (4dp), and takes its background and text colours from Localization.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvovio.app.utils.Localization;

/**
 * A section title between blocks of a screen, in the event's separator colours.
 */
public class Separator extends TextView {

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 12dp to pixels by the screen density.
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 3, pad, pad / 3);
        setTypeface(Typeface.DEFAULT_BOLD);
        setBackgroundColor(Localization.getColor("seperatorBackgroundColor"));
        setTextColor(Localization.getColor("separatorTextColor"));
    }
}
