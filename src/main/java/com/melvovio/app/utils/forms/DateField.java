/*
 * Shows a read-only text box that is filled from a date picker, and reports its text as the
 * field's answer under the record's id. The constructor stores the record and builds the view.
 * Each click then opens a DatePickerDialog, and the picked day is written back into the box, where
 * isValid, updateBackground and getJSONString read it.
 */
package com.melvovio.app.utils.forms;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateField extends FormField implements View.OnClickListener {
    private EditText editText;
    private DataRecord record;

    public DateField(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }


    @Override
    public boolean isValid() {
        // Only a "required" value of exactly "yes" makes the field mandatory. Any other value lets
        // an empty box pass.
        if (record.getString("required", "").equals("yes")) {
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
        // The picker opens on the current day, read from this Calendar. Each click builds a new
        // dialog.
        Calendar tempCal = Calendar.getInstance();
        Dialog d = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // The picker's month is zero-based
                String dateString = i2 + "/" + (i1 + 1) + "/" + i;
                // The string is built day first, to match the "dd/MM/yyyy" pattern passed to the
                // formatter. For example, day 5 with month index 2 gives "5/3/" followed by the
                // year.
                editText.setText(DateFormatter.formatDate(getContext(), dateString, "dd/MM/yyyy"));
            }
        }, tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DATE));
        d.show();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        // With focus off, no keyboard opens and a click goes straight to onClick, so the picker is
        // the only way the text changes.
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }



    @Override
    public void updateBackground() {
        if (record.getString("required", "").equals("yes") && !isValid()) {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        } else {
            // Colour 0 is fully transparent, which clears any earlier error highlight.
            findViewById(R.id.parent).setBackgroundColor(0);
        }
    }
}
