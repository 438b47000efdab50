package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's ImageView, as the layouts name it.
 */
public class LoopdImageView extends ImageView {

    /**
     * This is the constructor used by layout inflation. It adds nothing to ImageView.
     */
    public LoopdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
