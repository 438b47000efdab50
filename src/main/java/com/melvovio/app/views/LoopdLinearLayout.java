package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The app's LinearLayout, as the layouts name it.
 */
public class LoopdLinearLayout extends LinearLayout {

    /**
     * This is the constructor used by layout inflation. It adds nothing to LinearLayout.
     */
    public LoopdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
