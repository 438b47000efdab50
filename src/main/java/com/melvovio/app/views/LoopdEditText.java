package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, as the layouts name it.
 */
public class LoopdEditText extends EditText {

    /**
     * This is the constructor used by layout inflation. It adds nothing to EditText.
     */
    public LoopdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
