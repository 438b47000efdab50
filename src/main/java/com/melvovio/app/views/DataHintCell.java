package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A row built from a layout with a label and its value (cell_info_data_hint: text and hint).
 */
public class DataHintCell extends FrameLayout {

    public DataHintCell(Context context, int layoutRes) {
        super(context);
        // The layout is attached to this cell, so setText finds its views by id.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    /**
     * viewId must name a TextView inside the inflated layout, or the cast fails.
     */
    public void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
