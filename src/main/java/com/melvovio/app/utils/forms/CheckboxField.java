/*
 * Renders a single checkbox labelled from the field definition and submits its state as "1" or
 * "0". Validation and error highlighting both depend on the definition's "required" value being
 * exactly "yes".
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends FormField {
    /**
     * Field definition supplying the id, label and required flag.
     */
    private DataRecord definition;
    private CheckBox checkBox;

    public CheckboxField(Fragment me, DataRecord definition, Bundle savedInstanceState) {
        super(me, definition, savedInstanceState);

        this.definition = definition;

        initView();
    }

    @Override
    public boolean isValid() {
        // An optional box is always valid; a required box is valid only while checked.
        // highlightError checks "required" itself, so an optional box is never highlighted.
        return !definition.get("required", "").equals("yes") || checkBox.isChecked();
    }

    @Override
    public String getJSONString() {
        // If put throws, the stack trace is printed and the object built so far is still returned.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("formfieldid", definition.get("id"));
            jobj.put("value", checkBox.isChecked() ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj.toString();
    }

    public void initView() {
        // The layout is inflated into this view itself; the lookup below must follow the inflate,
        // and the id "label" is the checkbox itself.
        LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes, this);

        checkBox = (CheckBox) findViewById(R.id.label);
        checkBox.setText(definition.get("label", ""));
    }

    @Override
    public void highlightError() {
        // The colour goes on the checkbox itself; resetting it to transparent clears a highlight
        // left by an earlier failed check once the box is ticked.
        if (definition.get("required", "").equals("yes") && !isValid())
            findViewById(R.id.label).setBackgroundColor(errorColor);
        else
            findViewById(R.id.label).setBackgroundColor(Color.TRANSPARENT);
    }

}
