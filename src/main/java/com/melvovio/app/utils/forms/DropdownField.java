/*
 * Shows a read-only text box whose value is picked from the option rows stored for this field in
 * the "formfieldoptions" table, and uses that value to route the form. A click queries the options
 * again and lists them in a dialog. A tap writes the chosen text back and closes the dialog.
 * getJSONString and isValid read the box's text, while getNextPageId and hasNextScreen look up the
 * options' formflow_nextscreenid values.
 */
package com.melvovio.app.utils.forms;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DataRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropdownField extends FormField implements View.OnClickListener {
    private EditText editText;
    private DataRecord record;
    /**
     * Assigned in onClick just before the dialog is shown. The item listener reads it at tap time,
     * so a tap closes the dialog from the latest click.
     */
    private AlertDialog dialog;

    public DropdownField(Fragment f, DataRecord record, Bundle formData) {
        super(f, record, formData);
        this.record = record;
        initView();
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
    public String getNextPageId() {
        String value = editText.getText().toString();
        // Single quotes in the value are doubled before it goes into the query text, so an option
        // such as it's becomes it''s. The field id goes in as a separate argument, and "0" is the
        // fallback next-screen id.
        return DatabaseHelper.database.findRecord("formfieldoptions", "value == '" + value.replace("'", "''") + "' AND formfieldid", record.getString("id")).getString("formflow_nextscreenid", "0");
    }

    @Override
    public void onClick(View v) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
        List<DataRecord> options = DatabaseHelper.database.query("formfieldoptions", "formfieldid", record.getString("id"));
        for (DataRecord option : options)
            adapter.add(option.getString("value"));
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes the adapter, which holds the option values in the
                // order the query returned them.
                editText.setText(adapter.getItem(i));
                dialog.dismiss();
            }
        });
        // With a single option the box is filled at once, but the dialog is still shown.
        if (options.size() == 1) {
            editText.setText(options.get(0).getString("value"));
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setView(listView);
        dialog = b.create();
        dialog.show();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(record.getString("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        editText.setFocusable(false);
        editText.setOnClickListener(this);
        // A default value only prefills the box; it is not checked against the stored options.
        if (record.has("defaultvalue")) {
            editText.setText(record.getString("defaultvalue"));
        }
    }


    @Override
    public void updateBackground() {
        if (record.getString("required", "").equals("yes") && !isValid()) {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        } else {
            findViewById(R.id.parent).setBackgroundColor(0);
        }
    }

    @Override
    public boolean hasNextScreen() {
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
            // Only emptiness is checked, so a prefilled default satisfies a required field without
            // any click.
            return editText.getText().length() != 0;
        }
        return true;
    }
}
