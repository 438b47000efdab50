/*
 * Shows static label text from the record and takes no input. It always counts as valid, never
 * changes its background, and returns null instead of JSON.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;

public class LabelField extends FormField  {
    private DataRecord record;

    public LabelField(final Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getJSONString() {
        return null;
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_label, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        // "subtitle" and "title" set sizes 18 and 20 in TextView's default scaled-pixel unit. Any
        // other fontsize keeps the size from the layout.
        if (record.getString("fontsize", "").equals("subtitle")) {
            label.setTextSize(18);
        } else if (record.getString("fontsize", "").equals("title")) {
            label.setTextSize(20);
        }
    }

    @Override
    public void updateBackground() {
    }
}
