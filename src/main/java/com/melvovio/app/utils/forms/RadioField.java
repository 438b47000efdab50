/*
 * Builds one radio button per option row stored for this field in "formfieldoptions", keeps the
 * buttons in a list, and treats the checked button's text as the answer. The constructor creates
 * the buttons once. isValid, getJSONString and getNextPageId then scan the list for checked
 * buttons, and getNextPageId and hasNextScreen read the options' formflow_nextscreenid to route
 * the form.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioField extends FormField {
    /**
     * Holds the buttons created in initView, in the order the options query returned them.
     */
    private List<RadioButton> editText = new ArrayList<RadioButton>();
    private DataRecord record;

    public RadioField(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
    }

    @Override
    public boolean hasNextScreen() {
        // Any option whose next-screen id differs from "0" makes this true. No options, or all
        // "0", gives false.
        List<DataRecord> options = DatabaseHelper.database.query("formfieldoptions", "formfieldid", record.getString("id"));
        for (DataRecord option : options)
            if (!option.getString("formflow_nextscreenid").equals("0")) {
                return true;
            }
        return false;
    }

    @Override
    public boolean isValid() {
        if (record.getString("required", "").equals("yes")) {
            // A required field passes only if some button is checked, so a required field with no
            // options can never pass.
            for (RadioButton button : editText) {
                if (button.isChecked()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("formfieldid", record.getString("id"));
            String value = "";
            // The texts of all checked buttons are joined. With the single selection kept by the
            // listener this is one option's text, and with none checked it stays empty.
            for (RadioButton button : editText) {
                if (button.isChecked()) {
                    value = value + button.getText();
                }
            }
            jsonObject.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String getNextPageId() {
        String value = "";
        for (RadioButton button : editText) {
            if (button.isChecked()) {
                value = value + button.getText();
            }
        }
        // Single quotes in the value are doubled before it enters the query text, with "0" as the
        // fallback id. An unanswered field looks up an empty value.
        return DatabaseHelper.database.findRecord("formfieldoptions", "value == '" + value.replace("'", "''") + "' AND formfieldid", record.getString("id")).getString("formflow_nextscreenid", "0");
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_radio_group, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group);
        // Options are read once here, so rows added later do not appear until the view is rebuilt.
        List<DataRecord> options = DatabaseHelper.database.query("formfieldoptions", "formfieldid", record.getString("id"));
        for (final DataRecord option : options) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(option.getString("value"));
            // The default is checked before the button gets its listener or joins the group, so no
            // other button's listener fires for it.
            if (record.has("defaultvalue") && option.getString("value").equals(record.getString("defaultvalue"))) {
                radioGroup.clearCheck();
                radioButton.setChecked(true);
            }

            // Keep only the newly checked option selected
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only a newly checked button acts. It unchecks every child of the group,
                    // itself included, then checks itself again, leaving it the sole selection.
                    if (b) {
                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                            ((RadioButton) radioGroup.getChildAt(i)).setChecked(false);
                        }
                        radioButton.setChecked(true);
                    }
                }
            });
            radioGroup.addView(radioButton);
            // Added to the list as well as the group, because validation and answers scan this
            // list rather than the group's children.
            editText.add(radioButton);
        }
    }

    @Override
    public void updateBackground() {
        if (record.getString("required", "").equals("yes") && !isValid()) {
            // Unlike the other fields, the highlight goes on the group view, not on a parent
            // container.
            findViewById(R.id.group).setBackgroundColor(errorColor);
        } else {
            findViewById(R.id.group).setBackgroundColor(0);
        }
    }
}
