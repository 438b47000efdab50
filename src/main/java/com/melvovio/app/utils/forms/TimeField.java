/*
 * Shows a read-only text box filled from a time picker, and reports the formatted time as the
 * field's answer. A click asks AlertDialogs to show the picker. The chosen hour and minute are
 * formatted by DateFormatter and written back into the box, where isValid, updateBackground and
 * getJSONString read them.
 */
package com.melvovio.app.utils.forms;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.AlertDialogs;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeField extends FormField implements View.OnClickListener {
    private EditText editText;
    private DataRecord record;

    public TimeField(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }

    @Override
    public boolean isValid() {
        if (record.getString("required", "").equals("yes")) {
            // Only emptiness matters, so any formatted time satisfies a required field.
            return editText.getText().toString().length() > 0;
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

    @Override
    public void onClick(View v) {
        AlertDialogs.showTimePicker(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // The calendar starts at the current moment and only its hour and minute are
                // replaced. For example, picking 14 and 5 gives today at 14:05 with the current
                // seconds kept, and only the formatted result is stored.
                Calendar tempCal = Calendar.getInstance();
                tempCal.set(Calendar.HOUR_OF_DAY, i);
                tempCal.set(Calendar.MINUTE, i1);
                editText.setText(DateFormatter.formatTime(getContext(), tempCal.getTime()));
            }
        });
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        // With focus off, the box cannot be typed into and a click reaches onClick, so the picker
        // is the only source of text.
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }


    @Override
    public void updateBackground() {
        if (record.getString("required", "").equals("yes") && !isValid()) {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        } else {
            // Colour 0 is transparent, which clears any earlier error highlight.
            findViewById(R.id.parent).setBackgroundColor(0);
        }
    }
}
