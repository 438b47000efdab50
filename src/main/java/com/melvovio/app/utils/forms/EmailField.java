/*
 * Collects an email address in a text box, checks its shape with a regular expression, and reports
 * the raw text under the record's id. isValid combines that format check with the "required" rule,
 * and updateBackground colours the field from the result.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailField extends FormField {

    private EditText editText;
    private DataRecord record;

    public EmailField(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }

    @Override
    public boolean isValid() {
        boolean valid = editText.getText().length() == 0 || editText.getText().toString().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}");
        if (!valid) {
            return false;
        }
        if (record.getString("required", "").equals("yes")) {
            // Reached only by text that is empty or well formed, so here emptiness alone decides.
            return editText.getText().length() != 0;
        }
        return true;
    }

    @Override
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("formfieldid", record.getString("id"));
            jsonObject.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_emailinput, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        if (record.has("defaultvalue")) {
            editText.setText(record.getString("defaultvalue"));
        }
    }


    @Override
    public void updateBackground() {
        // Highlighting happens only for required fields. An optional field holding a malformed
        // address keeps a clear background even though isValid returns false.
        if (record.getString("required", "").equals("yes") && !isValid()) {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        } else {
            findViewById(R.id.parent).setBackgroundColor(0);
        }
    }
}
