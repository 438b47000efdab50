/*
 * Provides a plain text input with a label and an optional default value, using the same layout as
 * the lookup field but editable. Its text is submitted with the field id as a JSON object. A
 * "required" value of exactly "yes" makes an empty input invalid, and highlightError colours the
 * parent container in that case.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class TextField extends FormField {

    private DataRecord definition;
    private EditText editText;

    public TextField(Fragment me, DataRecord definition, Bundle savedInstanceState) {
        super(me, definition, savedInstanceState);

        this.definition = definition;

        initView();
    }

    @Override
    public boolean isValid() {
        // A required field fails only at length 0, so whitespace alone passes.
        if (!definition.get("required", "").equals("yes"))
            return true;
        else if (editText.getText().length() == 0)
            return false;
        return true;
    }

    @Override
    public String getJSONString() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("formfieldid", definition.get("id"));
            // The text is sent exactly as typed, without trimming.
            jobj.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj.toString();
    }

    public void initView() {
        // Shares form_textinput with LookupField; here the input stays focusable and editable.
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(definition.get("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Without a "defaultvalue" the input starts empty.
        if (definition.has("defaultvalue")) {
            editText.setText(definition.get("defaultvalue"));
        }
    }


    @Override
    public void highlightError() {
        // Resetting to transparent clears a highlight left by an earlier failed check.
        if (definition.get("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);

    }

}
