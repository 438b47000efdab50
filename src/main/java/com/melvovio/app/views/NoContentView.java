/*
 * A vertical, centred LinearLayout holding one centred TextView whose colour comes from
 * Localization. Its text comes from the XML's android:text, whether that is a resource reference
 * or a literal string, and setTitle replaces it later.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.Localization;

/**
 * The placeholder of an empty list: a centred title (initially the layout's android:text).
 */
public class NoContentView extends LinearLayout {
    private final TextView title;

    public NoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Localization.getColor("textcolor"));
        if (attrs != null) {
            // A resource reference takes priority. 0 means the attribute is absent or a plain
            // string, which is then read as text, or null when it is absent.
            int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0) {
                title.setText(textRes);
            } else {
                title.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
            }
        }
        addView(title);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
