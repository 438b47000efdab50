/*
 * Lays out a horizontal row whose four children always come in this order: the icon, the text
 * taking all spare width, the badge and the arrow. Both public constructors go through the private
 * one, which sets the text and icon last so the icon's visibility follows whether an icon was
 * given. textView and badgeView are public so callers can change them directly. The row background
 * and theme come only from a separate call to initialize.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.ViewUtils;

/**
 * One row of a screen: an icon, a text, a badge (hidden until given a text) and, if asked, an
 * arrow telling that the row opens something.
 */
public class Cell extends LinearLayout {
    public TextView textView;
    /**
     * Starts GONE, and nothing in this class changes its visibility, so code that sets its text
     * must also make it visible.
     */
    public TextView badgeView;
    private final ImageView iconView;

    public Cell(Context context, CharSequence text, boolean showArrow) {
        this(context, text, null, showArrow);
    }

    public Cell(Context context, CharSequence text, Drawable icon) {
        this(context, text, icon, false);
    }

    private Cell(Context context, CharSequence text, Drawable icon, boolean showArrow) {
        super(context);
        // The vertical padding is half the side padding: 12dp on the sides, 6dp above and below.
        int padding = DisplayUtils.dpToPx(12, context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(DisplayUtils.dpToPx(48, context));
        setPadding(padding, padding / 2, padding, padding / 2);

        iconView = new ImageView(context);
        // The icon slot is a fixed 24dp square, and its right margin keeps the text one padding
        // away from it.
        LayoutParams iconParams = new LayoutParams(DisplayUtils.dpToPx(24, context), DisplayUtils.dpToPx(24, context));
        iconParams.rightMargin = padding;
        addView(iconView, iconParams);

        textView = new TextView(context);
        textView.setTextColor(Localization.getColor("textcolor"));
        textView.setTextSize(16);
        // Width 0 with weight 1 gives the text all the room left over, which pushes the badge and
        // arrow to the right end.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        badgeView = new TextView(context);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(0xFFD32F2F);
        badgeView.setBackgroundDrawable(badge);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setGravity(Gravity.CENTER);
        // The 22dp minimum size with an OVAL background keeps a one-character badge round; longer
        // text widens it into an ellipse.
        badgeView.setMinWidth(DisplayUtils.dpToPx(22, context));
        badgeView.setMinHeight(DisplayUtils.dpToPx(22, context));
        badgeView.setVisibility(GONE);
        addView(badgeView);

        TextView arrow = new TextView(context);
        arrow.setText("\u203A");
        arrow.setTextSize(24);
        arrow.setTextColor(Color.GRAY);
        arrow.setPadding(padding, 0, 0, 0);
        // The arrow is always added, and only its visibility depends on showArrow; no field holds
        // it, so it can't be changed later.
        arrow.setVisibility(showArrow ? VISIBLE : GONE);
        addView(arrow);

        setText(text);
        // With no icon (the showArrow constructor) the icon view is GONE, so the text starts at
        // the left padding.
        setIcon(icon, false);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Shows the icon, none hiding it; tinted lays the event's icon colour over it. */
    public void setIcon(Drawable icon, boolean tinted) {
        if (tinted && icon != null) {
            ViewUtils.tint(icon, Localization.getColor("actionImageOverlayColor"));
        }
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    /**
     * Makes the 24dp slot and its margin take space even with no drawable, so the text lines up
     * with rows that have icons.
     */
    public void showIcon() {
        iconView.setVisibility(VISIBLE);
    }

    /** Gives the cell the look of the app's rows: their background and font. */
    public void initialize() {
        setBackgroundDrawable(ViewUtils.getCellBackground());
        ViewUtils.applyTheme(this);
    }
}
