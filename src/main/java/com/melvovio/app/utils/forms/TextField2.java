/*
 * Collects a number in a text box whose keyboard allows a sign and a decimal point, prefilled from
 * the record's default value if one exists. isValid applies only the "required" rule,
 * updateBackground colours the field from that result, and getJSONString sends the raw text with
 * the record's id.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class TextField2 extends FormField {

    private EditText editText;
    private DataRecord record;

    public TextField2(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }

    @Override
    public boolean isValid() {
        if (record.getString("required", "").equals("yes")) {
            // Only emptiness is tested; the text is not parsed as a number.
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
            // A JSONException is only printed, so the object is still returned with whatever was
            // put before the failure.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        // The input type limits what the keyboard offers, but no parsing follows, so the text is
        // sent exactly as entered.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (record.has("defaultvalue")) {
            editText.setText(record.getString("defaultvalue"));
        }
    }


    @Override
    public void updateBackground() {
        if (record.getString("required", "").equals("yes") && !isValid()) {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        } else {
            // Colour 0 is transparent, which removes the error highlight once the field passes.
            findViewById(R.id.parent).setBackgroundColor(0);
        }
    }
}
