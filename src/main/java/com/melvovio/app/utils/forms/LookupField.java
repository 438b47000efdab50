/*
 * Provides a read-only text input whose value is picked from database records. The query comes
 * from the "query" key of the Bundle passed to the constructor as savedInstanceState. initView
 * pre-fills the input when that query returns exactly one record. Each tap reruns the query and
 * shows a dialog listing the records' "name" values; choosing one writes it into the input and
 * closes the dialog. The input text is what gets submitted and validated.
 */
package com.melvovio.app.utils.forms;

import android.app.AlertDialog;
import android.graphics.Color;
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
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper.Database;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupField extends FormField implements View.OnClickListener {

    private DataRecord definition;
    private EditText input;
    /**
     * Kept as a field so the item click listener can dismiss the dialog it belongs to.
     */
    private AlertDialog dialog;
    /**
     * Bundle received as savedInstanceState; both lookups read its "query" key, so it must be
     * non-null when initView and onClick run.
     */
    private Bundle arguments;

    public LookupField(Fragment me, DataRecord definition, Bundle savedInstanceState) {
        super(me, definition, savedInstanceState);

        this.definition = definition;
        this.arguments = savedInstanceState;
        initView();
    }

    @Override
    public String getJSONString() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("formfieldid", definition.get("id"));
            jobj.put("value", input.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj.toString();
    }

    @Override
    public void onClick(View v) {
        final ArrayAdapter<String> ada = new ArrayAdapter<String>(getContext(), R.layout.select_dialog_singlechoice);

        // The query runs again on every tap, so the list reflects the current database contents.
        List<DataRecord> records = Database.getRecords(arguments.getString("query"));
        for (DataRecord record : records) {
            ada.add(record.get("name"));
        }

        ListView list = new ListView(getContext());
        list.setAdapter(ada);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter position matches the record order, since the names were added in
                // query order.
                input.setText(ada.getItem(position));
                dialog.dismiss();

            }
        });

        // With exactly one record the input is filled at once, and the dialog is still shown.
        if (records.size() == 1) {
            input.setText(records.get(0).get("name"));
        }

        dialog = new AlertDialog.Builder(getContext()).setView(list).create();
        dialog.show();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(definition.get("label", ""));

        input = (EditText) findViewById(R.id.edittext);
        // Not focusable, so no keyboard opens and taps go to onClick instead of editing.
        input.setFocusable(false);
        input.setOnClickListener(this);

        // Pre-fills only for a single result; zero or several results leave the input empty.
        List<DataRecord> records = Database.getRecords(arguments.getString("query"));
        if (records.size() == 1) {
            input.setText(records.get(0).get("name"));
        }
    }


    @Override
    public void highlightError() {
        // The highlight goes on the parent container; otherwise it is reset so an earlier
        // highlight is cleared.
        if (definition.get("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public boolean isValid() {
        // Only a required value of exactly "yes" is checked; then any non-empty text passes.
        if (!definition.get("required", "").equals("yes"))
            return true;
        else if (input.getText().length() == 0)
            return false;
        return true;
    }

}
