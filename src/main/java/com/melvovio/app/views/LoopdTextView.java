package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, as the layouts and screens name it.
 */
public class LoopdTextView extends TextView {

    /**
     * This constructor is for views built in code. The other one is used by layout inflation.
     */
    public LoopdTextView(Context context) {
        super(context);
    }

    public LoopdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
