/*
 * Shows an image inside a form, taking the image source from the definition's "label" key and
 * hiding the label view. It accepts no input, so it always reports valid, has no error highlight
 * and returns null instead of a JSON string.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;

public class PictureField extends FormField {

    private DataRecord definition;

    public PictureField(Fragment me, DataRecord definition, Bundle savedInstanceState) {
        super(me, definition, savedInstanceState);

        this.definition = definition;

        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

        // The label view is hidden because the label value serves as the image source.
        findViewById(R.id.label).setVisibility(View.GONE);

        ImageView iv = (ImageView) findViewById(R.id.picture);
        // The "label" entry of the definition is handed to the image loader as the picture to
        // show.
        ImageLoader.load(iv, definition.get("label", false));
    }

    @Override
    public boolean isValid() {
        // Nothing can be entered, so the field never blocks validation.
        return true;
    }

    @Override
    public String getJSONString() {
        // No JSON value is produced for this field.
        return null;
    }

    @Override
    public void highlightError() {

    }

}
