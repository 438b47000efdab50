/*
 * Builds one form input inside a FrameLayout from a database record and keeps the hosting
 * FormScreenFragment informed of its state. The constructor reads formfieldtypeid, and createField
 * picks one private FormField subclass, which inflates its layout into this view, finds its
 * widgets through this view's findViewById and holds them for later reads. The public methods
 * forward to that single field and return neutral values when no field was built. The editable
 * fields send validity and changed data to the fragment through setFieldValid and onFieldChanged
 * as the user edits them. The fragment reads JSON through getData, restores it through setData and
 * passes permission and activity results back in. Fields that can branch look up formfieldoptions
 * rows to find the next screen id.
 */
package com.melvovio.app.modules.form;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.views.AlertDialogs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts at most one field. Each field's layout is inflated into this view and looked up here by
 * id, so ids such as tv_label, et_input and view_error resolve to that one field's widgets.
 */
public class FormFieldView extends FrameLayout {

    /**
     * Item labels for the picture field's action dialog. They live on the outer view so that the
     * dialog's click listener reads the same array that showOptions built for it.
     */
    private CharSequence[] pickerItems;
    /**
     * The single field built from the record, or null when formfieldtypeid is empty or has no case
     * in createField. Each public method below checks it before forwarding.
     */
    private FormField currentField;

    public FormFieldView(Fragment fragment, DataRecord dataRecord) {
        super(fragment.getContext());
        setField(dataRecord, fragment);
    }

    public boolean hasField() {
        return null != currentField;
    }

    /**
     * Returns a JSONObject for most types, a JSONArray for the multi-checkbox field, and null when
     * the field has nothing to submit, such as empty text or a title.
     */
    public Object getData() {
        return (null == currentField) ? null : currentField.getData();
    }

    /**
     * Returns "0" when there is no field. Radio, checkbox and list picker fields return the chosen
     * option's formflow_nextscreenid. Every other type returns "" from the default getValue.
     */
    public String getNextScreenId() {
        return (null == currentField) ? "0" : currentField.getValue();
    }

    public String getFieldId() {
        return (null == currentField) ? "" : currentField.getId();
    }


    /**
     * A field is sticky only when its record has sticky set to "1". Its text moves between screens
     * through getStickyValue and setStickyValue, which only the single-line, email and multi-line
     * fields answer; the others return "" and ignore the value.
     */
    public boolean isSticky() {
        return (null != currentField) && currentField.isSticky();
    }

    public String getStickyValue() {
        return (null == currentField) ? "" : currentField.getText();
    }

    public void setStickyValue(String value) {
        if (null == currentField) {
            return;
        }
        currentField.setText(value);
    }

    /**
     * Email, radio and multi-checkbox fields override isRequired, so this also turns true while
     * their entry is incomplete: a malformed address, or Other chosen with empty text.
     */
    public boolean isRequired() {
        return (null != currentField) && currentField.isRequired();
    }

    /**
     * True only for radio, checkbox and list picker fields that have at least one option naming a
     * next screen other than "0".
     */
    public boolean hasNextScreen() {
        return (null != currentField) && currentField.hasBranch();
    }

    public boolean isValid() {
        return (null != currentField) && currentField.isValid();
    }

    public void showError() {
        if (null == currentField) {
            return;
        }
        currentField.showError();
    }

    /**
     * Null data stops here, so each subclass's setData can read the object without checking it.
     */
    public void setData(JSONObject data) {
        if (null == currentField || null == data) {
            return;
        }
        currentField.setData(data);
    }

    /**
     * Radio, checkbox and list picker fields read this flag to decide whether a selection
     * navigates the fragment forward or back.
     */
    public void setLastFormScreen(boolean isLastScreen) {
        if (null == currentField) {
            return;
        }
        currentField.setLastScreen(isLastScreen);
    }

    private void setField(DataRecord dataRecord, Fragment fragment) {
        currentField = createField(dataRecord, fragment);
    }

    /**
     * Scans the field's option rows and stops at the first whose formflow_nextscreenid is not "0";
     * a row missing that column counts as "0". With rows reading "0", "0" and "5", the third row
     * returns true. With no rows the loop never runs and the result is false.
     */
    private boolean hasBranchOption(String fieldId) {
        List<DataRecord> options = Database.query("formfieldoptions", "formfieldid", fieldId);
        for (int i = 0, optionsSize = options.size(); i < optionsSize; i++) {
            DataRecord option = options.get(i);
            String nextScreenId = option.getString("formflow_nextscreenid", "0", false);
            if (!nextScreenId.equals("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwarded so the picture field can resume its camera or gallery flow after a permission
     * dialog. Every other type inherits the empty handler.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null == currentField) {
            return;
        }
        currentField.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Forwarded so the picture field can take the camera or gallery result. The other types ignore
     * it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == currentField) {
            return;
        }
        currentField.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the record's formfieldtypeid string to a field class. Ids 9, 12 and 24 share
     * DateTimeField with different modes. Ids 10, 21 and 22 and the literal
     * TYPE_FIELD_SCREEN_TITLE share TitleField with different styles. Each constructor inflates
     * its widgets into this view as a side effect, so this choice decides what the view shows.
     */
    private FormField createField(DataRecord dataRecord, Fragment fragment) {
        String type = dataRecord.getString("formfieldtypeid", "", false);

        // An empty type yields no field rather than an error. The view stays empty and the public
        // methods fall back to their neutral values.
        if (StringUtils.isEmpty(type)) {
            return null;
        }


        switch (type) {
            case "1":
                return new TextInputField(this, dataRecord, fragment);

            case "8":
                return new EmailField(this, dataRecord, fragment);

            case "3":
                return new RadioButtonField(this, dataRecord, fragment);

            case "23":
                return new CheckBoxField(this, dataRecord, fragment);

            case "4":
                return new MultiCheckBoxField(this, dataRecord, fragment);

            case "5":
                return new MultiLineTextField(this, dataRecord, fragment);

            case "6":
                return new ListPickerField(this, dataRecord, fragment);

            case "9":
                return new DateTimeField(DateTimeField.MODE_DATE, this, dataRecord, fragment);

            case "12":
                return new DateTimeField(DateTimeField.MODE_TIME, this, dataRecord, fragment);

            case "24":
                return new DateTimeField(DateTimeField.MODE_DATE_TIME, this, dataRecord, fragment);

            case "TYPE_FIELD_SCREEN_TITLE":
                return new TitleField(this, dataRecord, TitleField.TITLE);

            case "21":
                return new TitleField(this, dataRecord, TitleField.SUBTITLE);

            case "22":
                return new TitleField(this, dataRecord, TitleField.CAPTION);

            case "10":
                return new TitleField(this, dataRecord, TitleField.LABEL);

            case "20":
                return new ImageField(this, dataRecord);

            case "15":
                return new PictureField(this, dataRecord, fragment);

            // Unknown type ids also yield null, with the same neutral behaviour as an empty type.
            default:
                return null;
        }
    }

    /**
     * With an empty value, the field's first option row decides the next screen; the single
     * checkbox relies on this because it has no value to match. Otherwise the row whose value
     * equals the given text decides. A row without the column gives "0".
     */
    private String queryNextScreenId(String fieldId, String value) {
        DataRecord option;
        if (StringUtils.isEmpty(value)) {
            option = Database.queryFirst("formfieldoptions", "formfieldid=?", new String[]{fieldId});
        } else {
            String where = "formfieldid=? AND value=?";
            option = Database.queryFirst("formfieldoptions", where, new String[]{fieldId, value});
        }
        return option.getString("formflow_nextscreenid", "0", false);
    }

    /**
     * Appends a red asterisk after the label. For "Email" the builder holds "Email*" and the span
     * covers index 5 to 6, so only the asterisk is coloured. Exclusive bounds keep text added
     * later from taking the colour.
     */
    private SpannableStringBuilder withRequiredMark(String label) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(label);
        int start = builder.length();
        builder.append("*");
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Base of every field type. Subclasses set fieldRecord before building views, because the
     * label and isRequired read from it. They set fragmentRef to reach the fragment. The empty
     * hooks here let types without text, branching or activity results ignore those calls.
     */
    private abstract class FormField {
        /**
         * Held weakly so that a field does not keep its fragment alive. The many casts to
         * FormScreenFragment expect the fragment to be of that type.
         */
        protected WeakReference<Fragment> fragmentRef;
        protected DataRecord fieldRecord;
        /**
         * Set through setLastFormScreen. Radio, checkbox and list picker fields navigate the
         * fragment only while it is true.
         */
        protected boolean lastScreen = false;

        private String getId() {
            return fieldRecord.getString("id", false);
        }

        abstract Object getData();

        /**
         * Only the exact string "yes" marks a field as required. A missing key reads as "" and so
         * gives false.
         */
        protected boolean isRequired() {
            return fieldRecord.getString("required", "", false).equals("yes");
        }

        /**
         * Only "1" counts as sticky; any other value or a missing key does not.
         */
        protected boolean isSticky() {
            return fieldRecord.getString("sticky", "", false).equals("1");
        }

        protected void setLastScreen(boolean isLastScreen) {
            lastScreen = isLastScreen;
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent dataRecord) {
        }

        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        protected void setText(String text) {
        }

        protected void setData(JSONObject data) {
        }

        abstract void showError();

        abstract boolean isValid();

        protected String getValue() {
            return "";
        }

        protected boolean hasBranch() {
            return false;
        }

        protected String getText() {
            return "";
        }
    }

    /**
     * Single-line free text, capped at 250 characters and stored after StringUtils.encode.
     */
    private class TextInputField extends FormField {
        private EditText input;

        /**
         * buildView runs first because setFragment reads input. The default value set in buildView
         * lands before the watcher is attached, so the fragment hears of it only through the
         * initial setFieldValid and never as a change.
         */
        private TextInputField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            buildView(rootView);
            setFragment(fragment);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            // Reports starting validity for a required field, so a default value already satisfies
            // the requirement.
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(input.getText().toString())));
            }

            // Every edit re-reports validity for a required field and sends the current data to
            // the fragment. Once the text is emptied, that data is null.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                }
            });
        }

        private void buildView(ViewGroup rootView) {
            // Inflating with this view as root attaches the layout, so the findViewById calls that
            // follow search inside this view.
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, rootView);
            TextView label = ((TextView) findViewById(R.id.tv_label));
            label.setTextColor(Localization.getColor("textcolor"));
            String labelText = fieldRecord.getString("label", "", false);

            if (isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            input = ((EditText) findViewById(R.id.et_input));
            input.setContentDescription(labelText);
            // Replaces any filters from the layout. TextView filters also apply to setText, so a
            // default value longer than 250 characters is cut.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

            if (fieldRecord.hasKey("placeholder")) {
                input.setHint(fieldRecord.getString("placeholder", false));
            }

            if (fieldRecord.hasKey("defaultvalue")) {
                input.setText(fieldRecord.getString("defaultvalue", false));
            }
            input.setMaxLines(1);
        }

        /**
         * Read by the sticky mechanism. setText below fires the watcher, so a carried-over value
         * reaches the fragment like typed text.
         */
        @Override
        protected String getText() {
            return input.getText().toString();
        }

        @Override
        protected void setText(String text) {
            input.setText(text);
        }

        /**
         * Returns null for empty text, so an untouched optional field submits nothing. Otherwise
         * the value is encoded with StringUtils.encode, and setData decodes it back.
         */
        @Override
        JSONObject getData() {
            String value = input.getText().toString();

            if (StringUtils.isEmpty(value)) {
                return null;
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", StringUtils.encode(value));
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * An empty saved value leaves the current text, including any default, as it is.
         */
        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");
            if (!StringUtils.isEmpty(value)) {
                value.replace("%20", "+");
                input.setText(StringUtils.decode(value));
            }
        }

        /**
         * Shows the layout's error bar and a localized, upper-cased required message. The colours
         * are fixed hex values, not the localized text colour.
         */
        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        /**
         * An optional field is always valid. A required one needs non-empty text, and the content
         * itself is not checked.
         */
        @Override
        boolean isValid() {
            return !isRequired() || !StringUtils.isEmpty(input.getText().toString());
        }
    }

    /**
     * Text field checked against Android's Patterns.EMAIL_ADDRESS. Its value is sent as typed,
     * without the encoding the plain text field applies.
     */
    private class EmailField extends FormField {
        private EditText input;

        private EmailField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            buildView(rootView);
            setFragment(fragment);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            // Calls super.isRequired to read the record's own flag, because this class's override
            // also answers true for a malformed address.
            if (super.isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(input.getText().toString())));
            }

            // Validity sent to the fragment here tracks only emptiness; the address format is
            // enforced by isValid. Each edit also hides any error views that showError made
            // visible.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (EmailField.super.isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                    findViewById(R.id.view_error).setVisibility(View.GONE);
                    findViewById(R.id.tv_error).setVisibility(View.GONE);
                }
            });
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, rootView);
            TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(Localization.getColor("textcolor"));
            String labelText = fieldRecord.getString("label", "", false);

            if (super.isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            input = (EditText) findViewById(R.id.et_input);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            if (fieldRecord.hasKey("placeholder")) {
                input.setHint(fieldRecord.getString("placeholder", false));
            }

            if (fieldRecord.hasKey("defaultvalue")) {
                input.setText(fieldRecord.getString("defaultvalue", false));
            }

            input.setContentDescription(labelText);
        }

        @Override
        protected String getText() {
            return input.getText().toString();
        }

        @Override
        protected void setText(String text) {
            input.setText(text);
        }

        /**
         * Sent unencoded, and null for empty text, so setData puts the saved value back without
         * decoding.
         */
        @Override
        JSONObject getData() {
            String value = input.getText().toString();

            if (StringUtils.isEmpty(value)) {
                return null;
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", value);
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Email Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void setData(JSONObject data) {
            // Sets the text even when the saved value is empty, which replaces any default.
            String value = data.optString("value", "");
            input.setText(value);
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_invalid_email").toUpperCase());
        }

        @Override
        boolean isValid() {
            String value = input.getText().toString();

            if (!StringUtils.isEmpty(value) && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                return false;
            }
            return (!super.isRequired()) || !StringUtils.isEmpty(value);
        }

        /**
         * Answers true while the text is a malformed address, even when the record does not
         * require the field, so callers treat the entry as needing correction. Before buildView
         * assigns input, it falls back to the record's flag.
         */
        @Override
        protected boolean isRequired() {
            if (null != input) {
                String email = input.getText().toString();
                return (!StringUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) || super.isRequired();
            }
            return super.isRequired();
        }
    }

    /**
     * A single choice among the field's option rows, with an optional Other row that takes free
     * text. Each option's ImageView carries its DataRecord as the plain tag and a Boolean under
     * its own id as a keyed tag. selectedOption and selectedLabel point at the chosen row's image
     * and text.
     */
    private class RadioButtonField extends FormField implements OnClickListener {
        private ImageView selectedOption;
        /**
         * Image views of every option, the Other row included, in query order. setData searches
         * this list by option id.
         */
        private List<ImageView> optionViews = new ArrayList<>();
        private Drawable checkedIcon;
        private TextView labelView;
        private TextView selectedLabel;
        private EditText otherInput;
        private ImageView otherOption;

        /**
         * setFragment runs before buildView here, because buildView reports the default option's
         * validity through fragmentRef.
         */
        private RadioButtonField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            int checkedColor = Localization.getColor("actionImageOverlayColor");
            // The checked icon is tinted once with the localized overlay colour and shared by
            // every row.
            checkedIcon = ViewUtils.tintDrawable(rootView.getContext(), R.drawable.ic_radio_check, checkedColor);
            setFragment(fragment);
            buildView(rootView);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_radio_button_field, rootView);
            labelView = (TextView) findViewById(R.id.tv_label);
            int textColor = Localization.getColor("textcolor");
            labelView.setTextColor(textColor);
            String labelText = fieldRecord.getString("label", "", false);

            if (super.isRequired()) {
                labelView.setText(withRequiredMark(labelText));
            } else {
                labelView.setText(labelText);
            }

            // Options arrive sorted by sortorder in descending order. Adding 0 makes SQL compare
            // the column as a number, so 10 sorts above 9.
            List<DataRecord> options = Database.query("formfieldoptions", "formfieldid", fieldRecord.getString("id", false), "sortorder +0 DESC");

            if (!options.isEmpty()) {
                LinearLayout optionsContainer = (LinearLayout) findViewById(R.id.ll_radio_field);
                for (DataRecord option : options) {
                    // A row with isotheroption "1" fills the layout's single fixed Other row
                    // instead of creating a new row. If several rows are flagged, each call
                    // rebinds that same row and the last one wins.
                    boolean isOtherOption = option.getString("isotheroption", "0", false).equals("1");

                    if (isOtherOption) {
                        addOtherOption(option);

                    } else {
                        // Radio rows reuse the checkbox row layout. Each row is inflated without a
                        // parent, then added to the container below.
                        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);
                        String optionValue = option.getString("value", false);
                        TextView value = (TextView) optionView.findViewById(R.id.tv_check_box_value);
                        value.setText(optionValue);
                        value.setTextColor(textColor);
                        ImageView checkBox = (ImageView) optionView.findViewById(R.id.cb_field);
                        checkBox.setContentDescription(optionValue);
                        checkBox.setTag(option);
                        // The keyed tag starts as true, so a user's tap focuses the Other input
                        // and reports changes; setData sets it to false while it restores a
                        // choice.
                        checkBox.setTag(checkBox.getId(), true);
                        optionView.setOnClickListener(this);
                        optionViews.add(checkBox);

                        // The option whose value exactly equals the record's defaultvalue starts
                        // checked, bold and recorded as the choice.
                        if (fieldRecord.hasKey("defaultvalue") && optionValue.equals(fieldRecord.getString("defaultvalue", false))) {
                            value.setTypeface(null, Typeface.BOLD);
                            ViewUtils.refresh(value);
                            checkBox.setSelected(true);
                            checkBox.setImageDrawable(checkedIcon);
                            selectedOption = checkBox;
                            selectedLabel = value;
                        } else {
                            checkBox.setSelected(false);
                        }
                        optionsContainer.addView(optionView);
                    }
                }

                // Only a required field with a preselected default reports validity at build time.
                // Without a default, nothing is reported until the first tap.
                if (null != fragmentRef && null != fragmentRef.get() && null != selectedOption && super.isRequired()) {
                    DataRecord option = (DataRecord) selectedOption.getTag();
                    String value = option.getString("value", false);
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(value)));
                }
            }
        }

        /**
         * Reveals the layout's Other row and binds its image view and text box. The box stays
         * disabled until Other is chosen, and the row's click listener is this field, so taps run
         * onClick.
         */
        private void addOtherOption(DataRecord dataRecord) {
            View optionView = findViewById(R.id.ll_other);
            optionView.setVisibility(VISIBLE);
            otherOption = (ImageView) optionView.findViewById(R.id.iv_other);
            otherInput = (EditText) optionView.findViewById(R.id.et_other);
            String placeholder = Localization.getString("form_place_holder_other");
            otherInput.setHint(placeholder);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherOption.setTag(dataRecord);
            otherOption.setTag(otherOption.getId(), true);
            optionViews.add(otherOption);
            optionView.setOnClickListener(this);
            otherOption.setContentDescription(placeholder);
            otherInput.setContentDescription(placeholder);
        }

        /**
         * Handles a tap on any row by finding the row's image view: cb_field for regular rows,
         * iv_other for the Other row. After the selection changes, validity, the changed data and,
         * on the last screen, navigation go to the fragment.
         */
        @Override
        @SuppressWarnings("IfCanBeSwitch")
        public void onClick(View view) {
            ImageView optionCheck = (ImageView) view.findViewById(R.id.cb_field);
            if (null == optionCheck) {
                optionCheck = (ImageView) view.findViewById(R.id.iv_other);
            }

            if (null != optionCheck) {
                // Tapping the row that is already checked changes nothing, except that it adopts
                // the row as selectedOption if none is recorded. A choice can therefore be changed
                // but never cleared.
                if (optionCheck.isSelected()) {
                    if (null == selectedOption) {
                        selectedOption = optionCheck;
                        ViewGroup row = (ViewGroup) optionCheck.getParent();
                        TextView value = (TextView) row.findViewById(R.id.tv_check_box_value);
                        selectedLabel = value;
                        if (null != selectedLabel) {
                            selectedLabel.setTypeface(null, Typeface.BOLD);
                        }
                        ViewUtils.refresh(selectedLabel);
                    }
                    return;
                }
                // The previous choice is unchecked before the new one is checked, which keeps at
                // most one row selected.
                if (null != selectedOption) {
                    selectedOption.setSelected(false);
                    selectedOption.setImageResource(R.drawable.checkbox_unchecked);
                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.NORMAL);
                    }
                    ViewUtils.refresh(selectedLabel);
                }
                optionCheck.setSelected(!optionCheck.isSelected());

                if (optionCheck.isSelected()) {
                    optionCheck.setImageDrawable(checkedIcon);
                    selectedOption = optionCheck;
                    TextView value = (TextView) view.findViewById(R.id.tv_check_box_value);
                    selectedLabel = value;
                    if (null != selectedLabel) {
                        selectedLabel.setTypeface(null, Typeface.BOLD);
                    }
                    ViewUtils.refresh(selectedLabel);
                } else {
                    optionCheck.setImageResource(R.drawable.checkbox_unchecked);
                }

                // Choosing Other enables its text box and, unless a restore is running, focuses it
                // and asks for the soft keyboard. Choosing any other row disables the box and
                // hides the error views.
                boolean isOther = R.id.iv_other == optionCheck.getId();
                if (isOther) {
                    if (optionCheck.isSelected()) {
                        otherInput.setEnabled(true);
                        if ((boolean) optionCheck.getTag(optionCheck.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        final ImageView checkedView = optionCheck;
                        // The watcher reports validity from whether the Other text is empty. While
                        // the keyed tag is true it also sends the changed data, and it hides the
                        // error views as the user types.
                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                                if ((boolean) checkedView.getTag(checkedView.getId())) {
                                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                                }
                                findViewById(R.id.view_error).setVisibility(View.GONE);
                                findViewById(R.id.tv_error).setVisibility(View.GONE);
                            }
                        });

                    } else {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(View.GONE);
                        findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }
                } else {
                    if (null != otherInput) {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(View.GONE);
                        findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }
                }
            }

            // For a required field, a chosen row is enough, but a chosen Other also needs text. An
            // optional field with an Other row acts as required while Other is chosen: the label
            // gains the asterisk and validity follows the Other text. With Other not chosen, the
            // field is valid.
            if (null != fragmentRef && null != fragmentRef.get()) {
                if (super.isRequired()) {
                    if ((null != selectedOption) && R.id.iv_other == selectedOption.getId()) {
                        if (StringUtils.isEmpty(otherInput.getText().toString())) {
                            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), false);
                        } else {
                            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                        }
                    } else {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (null == selectedOption) ? false : true);
                    }

                } else {
                    if (null != otherOption) {
                        String labelText = fieldRecord.getString("label", "", false);
                        if (otherOption.isSelected()) {
                            labelView.setText(withRequiredMark(labelText));
                            if (StringUtils.isEmpty(otherInput.getText().toString())) {
                                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), false);
                            } else {
                                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                            }

                        } else {
                            labelView.setText(labelText);
                            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                        }
                    }
                }

                // The instanceof check guards the cast. A false keyed tag marks a restore from
                // setData, which sends no change.
                if (null != optionCheck && optionCheck.getTag(optionCheck.getId()) instanceof Boolean && (boolean) optionCheck.getTag(optionCheck.getId())) {
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                }
                updateFragmentState();
            }
        }

        /**
         * On the last screen, a chosen row moves forward when the field has any branching option
         * and moves back otherwise. Off the last screen nothing happens. This method expects a
         * chosen row, which the tap handling before it provides.
         */
        private void updateFragmentState() {
            if (selectedOption.isSelected() && lastScreen) {
                if (hasBranch()) {
                    ((FormScreenFragment) fragmentRef.get()).navigateForward();
                } else {
                    ((FormScreenFragment) fragmentRef.get()).navigateBack();
                }
            } else if (lastScreen) {
                ((FormScreenFragment) fragmentRef.get()).navigateBack();
            }
        }

        /**
         * Looks up the next screen for the chosen row's value. With nothing chosen it returns "",
         * not "0".
         */
        @Override
        protected String getValue() {
            if (null == selectedOption) {
                return "";
            }
            DataRecord option = (DataRecord) selectedOption.getTag();
            return queryNextScreenId(fieldRecord.getString("id", false), option.getString("value", false));
        }

        @Override
        protected boolean hasBranch() {
            return hasBranchOption(fieldRecord.getString("id", false));
        }

        /**
         * With Other chosen, the typed text is sent under the Other row's id, even when it is
         * empty. Otherwise the chosen row's value and id are sent, and null is returned with
         * nothing chosen or an empty value. Choosing a row with id 42 and value "Yes" in field 7
         * yields formfieldid 7, value Yes and optionid 42.
         */
        @Override
        JSONObject getData() {
            String value;
            String optionId;

            if (null != otherOption && otherOption.isSelected()) {
                value = otherInput.getText().toString();
                optionId = ((DataRecord) otherOption.getTag()).getString("id", false);

            } else {
                if (null == selectedOption) {
                    return null;
                }

                DataRecord option = (DataRecord) selectedOption.getTag();
                if (StringUtils.isEmpty(option.getString("value", false))) {
                    return null;
                }
                value = option.getString("value", false);
                optionId = option.getString("id", false);
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", value);
                fieldData.put("optionid", optionId);
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Finds the option whose id matches the saved optionid and replays a tap on its row to
         * select it. A missing or unmatched id leaves the field as built.
         */
        @Override
        protected void setData(JSONObject data) {
            String optionId = data.optString("optionid", "");

            if (!StringUtils.isEmpty(optionId)) {
                for (ImageView check : optionViews) {
                    DataRecord record = (DataRecord) check.getTag();
                    if (optionId.equals(record.getString("id", false))) {
                        // The keyed tag is false only for the length of this click, so
                        // onClick skips focusing the Other input and skips onFieldChanged. It must
                        // be set back to true afterwards, or later taps by the user would also
                        // stay silent.
                        check.setTag(check.getId(), false);
                        onClick((View) check.getParent());
                        if (record.getString("isotheroption", "0", false).equals("1")) {
                            // For Other, the saved text goes back after the tap has enabled the
                            // box. The keyed tag is still false at this point, so the watcher
                            // updates validity but sends no change.
                            otherInput.setText(data.optString("value", ""));
                            otherInput.clearFocus();
                        }
                        check.setTag(check.getId(), true);
                    }
                }
            }
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        /**
         * A chosen Other with empty text fails whether or not the field is required. Otherwise an
         * optional field always passes, and a required one needs a chosen row.
         */
        @Override
        boolean isValid() {
            if (null != otherOption && otherOption.isSelected()) {
                return !StringUtils.isEmpty(otherInput.getText().toString());
            }

            if (super.isRequired()) {
                if (null != otherOption && otherOption.isSelected()) {
                    return !StringUtils.isEmpty(otherInput.getText().toString());
                }
                return (null != selectedOption);
            }

            return true;
        }

        /**
         * Reports required while Other is chosen but empty, which matches the asterisk onClick
         * puts on the label in that state.
         */
        @Override
        protected boolean isRequired() {
            if (null != otherOption && otherOption.isSelected() && StringUtils.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }
    }

    /**
     * Any number of options plus an optional Other row with free text. selectedOptions lists the
     * DataRecords of the checked regular rows. The Other choice is not in that list and is read
     * from otherCheckBox and otherInput instead.
     */
    private class MultiCheckBoxField extends FormField implements OnClickListener {
        private List<DataRecord> selectedOptions = new ArrayList<>();
        private List<ImageView> optionViews = new ArrayList<>();
        private int checkedColor;
        private Drawable checkedIcon;
        private ImageView otherCheckBox;
        private EditText otherInput;
        private TextView label;

        /**
         * setFragment runs first so that buildView can report the defaults' validity.
         */
        private MultiCheckBoxField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            checkedColor = Localization.getColor("actionImageOverlayColor");
            checkedIcon = ViewUtils.tintDrawable(rootView.getContext(), R.drawable.ic_check, checkedColor);
            setFragment(fragment);
            buildView(rootView);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_multi_checkbox_field, rootView);
            int textColor = Localization.getColor("textcolor");
            label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(Localization.getColor("textcolor"));
            String labelText = fieldRecord.getString("label", "", false);

            if (super.isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            LinearLayout fieldContainer = (LinearLayout) findViewById(R.id.ll_checkbox_field);
            // Same query and numeric descending order as the radio field.
            List<DataRecord> options = Database.query("formfieldoptions", "formfieldid", fieldRecord.getString("id", false), "sortorder +0 DESC");
            if (!options.isEmpty()) {

                for (DataRecord option : options) {
                    boolean isOtherOption = option.getString("isotheroption", "0", false).equals("1");

                    if (isOtherOption) {
                        addOtherOption(option);

                    } else {
                        View optionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, null);
                        String optionValue = option.getString("value", false);
                        TextView value = (TextView) optionView.findViewById(R.id.tv_check_box_value);
                        value.setText(optionValue);
                        value.setTextColor(textColor);
                        ImageView checkBox = (ImageView) optionView.findViewById(R.id.cb_field);
                        checkBox.setTag(option);
                        checkBox.setTag(checkBox.getId(), true);
                        checkBox.setContentDescription(optionValue);
                        optionViews.add(checkBox);

                        // Only the option whose value equals defaultvalue starts checked, since
                        // the record holds a single default.
                        if (fieldRecord.hasKey("defaultvalue") && optionValue.equals(fieldRecord.getString("defaultvalue", false))) {
                            checkBox.setSelected(true);
                            checkBox.setImageDrawable(checkedIcon);
                            value.setTypeface(null, Typeface.BOLD);
                            ViewUtils.refresh(value);
                            selectedOptions.add(option);

                        } else {
                            checkBox.setSelected(false);
                        }
                        optionView.setOnClickListener(this);
                        fieldContainer.addView(optionView);
                    }
                }

                // A required field starts valid only if a default was checked.
                if (null != fragmentRef && null != fragmentRef.get() && super.isRequired()) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), !selectedOptions.isEmpty());
                }
            }
        }

        /**
         * Same Other row binding as the radio field. The box is disabled until Other is checked,
         * and the row's taps come to onClick.
         */
        private void addOtherOption(DataRecord dataRecord) {
            View optionView = findViewById(R.id.ll_other);
            optionView.setVisibility(VISIBLE);
            otherCheckBox = (ImageView) optionView.findViewById(R.id.iv_other);
            otherInput = (EditText) optionView.findViewById(R.id.et_other);
            String placeholder = Localization.getString("form_place_holder_other");
            otherInput.setHint(placeholder);
            otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            otherInput.setEnabled(false);
            otherCheckBox.setTag(dataRecord);
            otherCheckBox.setTag(otherCheckBox.getId(), true);
            optionViews.add(otherCheckBox);
            optionView.setOnClickListener(this);

            otherCheckBox.setContentDescription(placeholder);
            otherInput.setContentDescription(placeholder);
        }

        /**
         * Toggles the tapped row; unlike the radio field, a second tap unchecks it. Regular rows
         * are added to or removed from selectedOptions, and toggling Other enables or disables its
         * text box. Then validity and, unless a restore is running, the changed data go to the
         * fragment.
         */
        @Override
        public void onClick(View view) {
            ImageView optionCheck = (ImageView) view.findViewById(R.id.cb_field);
            if (null == optionCheck) {
                // The Other row has no cb_field, so its image view is found in this view by
                // iv_other.
                optionCheck = (ImageView) findViewById(R.id.iv_other);
            }

            if (null != optionCheck) {
                // The Other row has no tv_check_box_value, so value is null there and the bold
                // toggle is skipped.
                TextView value = (TextView) view.findViewById(R.id.tv_check_box_value);
                optionCheck.setSelected(!optionCheck.isSelected());

                if (optionCheck.isSelected()) {
                    optionCheck.setImageDrawable(checkedIcon);
                    if (null != value) {
                        value.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    optionCheck.setImageResource(R.drawable.checkbox_unchecked);
                    if (null != value) {
                        value.setTypeface(null, Typeface.NORMAL);
                    }
                }

                ViewUtils.refresh(value);
                boolean isOther = R.id.iv_other == optionCheck.getId();

                if (isOther) {
                    if (optionCheck.isSelected()) {
                        otherInput.setEnabled(true);
                        if ((boolean) optionCheck.getTag(optionCheck.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        final ImageView checkedView = optionCheck;
                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // For a required field, empty Other text falls back to whether any
                                // regular row is checked. For an optional one, validity follows
                                // the Other text alone.
                                if (MultiCheckBoxField.super.isRequired()) {
                                    boolean isOtherEmpty = StringUtils.isEmpty(s.toString());
                                    if (isOtherEmpty) {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), !selectedOptions.isEmpty());
                                    } else {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), !isOtherEmpty);
                                    }
                                } else {
                                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                                }
                                if ((boolean) checkedView.getTag(checkedView.getId())) {
                                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                                }
                                findViewById(R.id.view_error).setVisibility(View.GONE);
                                findViewById(R.id.tv_error).setVisibility(View.GONE);
                            }
                        });

                    } else {
                        otherInput.setEnabled(false);
                        findViewById(R.id.view_error).setVisibility(View.GONE);
                        findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }

                } else {
                    // The tag is the same DataRecord instance that buildView stored, so a remove
                    // finds the entry that the matching add put in.
                    if (optionCheck.isSelected()) {
                        selectedOptions.add((DataRecord) optionCheck.getTag());
                    } else {
                        selectedOptions.remove(optionCheck.getTag());
                    }
                }
            }

            // A required field is valid when Other has text or any regular row is checked. An
            // optional field with an Other row gains the asterisk while Other is checked and then
            // follows its text; with Other unchecked it is valid.
            if (super.isRequired()) {
                if (null != otherCheckBox && otherCheckBox.isSelected() && !StringUtils.isEmpty(otherInput.getText().toString())) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                } else {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!selectedOptions.isEmpty()));
                }

            } else {
                if (null != otherCheckBox) {
                    String labelText = fieldRecord.getString("label", "");
                    if (otherCheckBox.isSelected()) {
                        label.setText(withRequiredMark(labelText));
                        if (StringUtils.isEmpty(otherInput.getText().toString())) {
                            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), false);
                        } else {
                            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                        }

                    } else {
                        label.setText(labelText);
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
                    }
                }
            }

            if (null != optionCheck && optionCheck.getTag(optionCheck.getId()) instanceof Boolean
                    && (boolean) optionCheck.getTag(optionCheck.getId())) {
                ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
            }
        }

        /**
         * Builds one entry per checked regular row, in the order of the taps, then one for Other
         * when it is checked and has text. Returns null when there are none. Checking rows 11
         * "Red" and 12 "Blue" and typing "Teal" in Other gives three entries, with optionids 11,
         * 12 and the Other row's id.
         */
        @Override
        JSONArray getData() {
            JSONArray resultData = new JSONArray();

            try {
                if (!selectedOptions.isEmpty()) {
                    for (DataRecord record : selectedOptions) {
                        String value = record.getString("value", false);
                        JSONObject fieldData = new JSONObject();
                        fieldData.put("formfieldid", fieldRecord.getString("id", false));
                        fieldData.put("value", value);
                        fieldData.put("optionid", record.getString("id", false));
                        resultData.put(fieldData);
                    }
                }

                // Checked Other with empty text adds nothing, so it is absent from the submitted
                // array.
                if (null != otherCheckBox && otherCheckBox.isSelected() && !StringUtils.isEmpty(otherInput.getText().toString())) {
                    DataRecord otherOption = (DataRecord) otherCheckBox.getTag();
                    JSONObject fieldData = new JSONObject();
                    fieldData.put("formfieldid", fieldRecord.getString("id", false));
                    fieldData.put("value", otherInput.getText().toString());
                    fieldData.put("optionid", otherOption.getString("id", false));
                    resultData.put(fieldData);
                }

            } catch (JSONException e) {
                Logger.log("Form : Multi Check Box Field", "Error while getting JSON : " + e.getMessage());
            }
            return (0 < resultData.length()) ? resultData : null;
        }

        /**
         * Restores a single saved entry per call by replaying a tap on the row whose id matches
         * optionid. The Other text follows the same rule as in the radio field.
         */
        @Override
        protected void setData(JSONObject data) {
            String optionId = data.optString("optionid", "");

            if (!StringUtils.isEmpty(optionId)) {
                for (ImageView check : optionViews) {
                    DataRecord record = (DataRecord) check.getTag();
                    if (optionId.equals(record.getString("id", false))) {
                        // the id-keyed tag is false while restoring, so the click skips focus and change callbacks
                        check.setTag(check.getId(), false);
                        onClick((View) check.getParent());

                        if (record.getString("isotheroption", "0", false).equals("1")) {
                            otherInput.setText(data.optString("value", ""));
                            otherInput.clearFocus();
                        }
                        check.setTag(check.getId(), true);
                    }
                }
            }
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        /**
         * A checked Other with empty text always fails. Beyond that, an optional field passes. A
         * required one needs Other text when Other is checked, and otherwise at least one regular
         * row.
         */
        @Override
        boolean isValid() {
            if (null != otherCheckBox && otherCheckBox.isSelected() && StringUtils.isEmpty(otherInput.getText().toString())) {
                return false;
            }

            if (super.isRequired()) {
                if (null == otherCheckBox) {
                    return !selectedOptions.isEmpty();
                }

                if (otherCheckBox.isSelected()) {
                    return !StringUtils.isEmpty(otherInput.getText().toString());
                }
                return !selectedOptions.isEmpty();
            }
            return true;
        }

        /**
         * Reports required while Other is checked but empty, which matches the asterisk shown in
         * that state.
         */
        @Override
        protected boolean isRequired() {
            if (null != otherCheckBox && otherCheckBox.isSelected() && StringUtils.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }
    }

    /**
     * A single checkbox labelled with the record's label. Its value is "1" or "0", and it can
     * branch to a next screen.
     */
    private class CheckBoxField extends FormField implements OnClickListener {
        private ImageView checkBox;
        private Drawable checkedIcon;
        private TextView label;

        /**
         * setFragment runs before buildView; onClick needs fragmentRef, although nothing is
         * reported at build time.
         */
        private CheckBoxField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            setFragment(fragment);
            buildView(rootView);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private void buildView(ViewGroup rootView) {
            // With a root given, inflate returns the root, so inflatedView is this whole view and
            // a tap anywhere on it toggles the box.
            View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.layout_form_checkbox_field, rootView);
            int textColor = Localization.getColor("textcolor");
            int checkedColor = Localization.getColor("actionImageOverlayColor");
            checkedIcon = ViewUtils.tintDrawable(rootView.getContext(), R.drawable.ic_check, checkedColor);

            label = (TextView) findViewById(R.id.tv_check_box_value);
            checkBox = (ImageView) findViewById(R.id.cb_field);

            String labelText = fieldRecord.getString("label", "", false);

            // An empty label leaves the layout's own text, and the asterisk is added only when
            // there is a label to mark.
            if (!StringUtils.isEmpty(labelText)) {
                if (isRequired()) {
                    label.setText(withRequiredMark(labelText));
                } else {
                    label.setText(labelText);
                }
            }
            label.setTextColor(textColor);
            checkBox.setSelected(false);
            checkBox.setContentDescription(fieldRecord.getString("label", ""));
            inflatedView.setOnClickListener(this);
        }

        /**
         * Toggles selection, icon and bold label. It then reports validity for a required field,
         * sends the data and lets updateFragmentState navigate. Nothing is reported once the
         * fragment is gone. The view argument is ignored, which lets setData pass the checkbox
         * itself.
         */
        @Override
        public void onClick(View view) {
            checkBox.setSelected(!checkBox.isSelected());
            if (checkBox.isSelected()) {
                label.setTypeface(null, Typeface.BOLD);
                checkBox.setImageDrawable(checkedIcon);
            } else {
                label.setTypeface(null, Typeface.NORMAL);
                checkBox.setImageResource(R.drawable.checkbox_unchecked);
            }

            if (null != fragmentRef && null != fragmentRef.get()) {
                if (isRequired()) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), checkBox.isSelected());
                }
                ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                updateFragmentState();
                ViewUtils.refresh(label);
            }
        }

        /**
         * On the last screen, checking moves forward when any option of the field branches and
         * back otherwise. Unchecking on the last screen always moves back.
         */
        private void updateFragmentState() {
            if (checkBox.isSelected() && lastScreen) {
                if (hasBranch()) {
                    ((FormScreenFragment) fragmentRef.get()).navigateForward();
                } else {
                    ((FormScreenFragment) fragmentRef.get()).navigateBack();
                }
            } else if (lastScreen) {
                ((FormScreenFragment) fragmentRef.get()).navigateBack();
            }
        }

        /**
         * A checkbox has no value to match, so the field's first option row supplies the next
         * screen id.
         */
        @Override
        protected String getValue() {
            return queryNextScreenId(fieldRecord.getString("id", false), "");
        }

        @Override
        protected boolean hasBranch() {
            return hasBranchOption(fieldRecord.getString("id", false));
        }

        /**
         * Unlike the other types, this always returns an entry, so an unchecked box submits value
         * "0".
         */
        @Override
        JSONObject getData() {
            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", checkBox.isSelected() ? "1" : "0");
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Check Box Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Only a saved "1" acts, by replaying a tap that selects the box, which buildView leaves
         * unselected. The replayed tap also reports validity and data and runs the navigation
         * step. A second "1" on the same field would toggle the box off again.
         */
        @Override
        protected void setData(JSONObject data) {
            if (data.optString("value", "0").equals("1")) {
                onClick(checkBox);
            }
        }

        @Override
        void showError() {
            // Uses the checkbox layout's own error views, whose ids differ from those in the text
            // layout.
            View errorView = findViewById(R.id.view_error_cb);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error_cb));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        /**
         * Valid only when checked, whatever the required flag says.
         */
        @Override
        boolean isValid() {
            return checkBox.isSelected();
        }
    }

    /**
     * Free text shown as a five-line box, capped at 500 characters and encoded like the
     * single-line field.
     */
    private class MultiLineTextField extends FormField {
        private EditText input;

        /**
         * Same construction order as the single-line field: input must exist before setFragment
         * attaches the watcher and reports starting validity.
         */
        private MultiLineTextField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            buildView(rootView);
            setFragment(fragment);
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(input.getText().toString())));
            }

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                }
            });
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, rootView);
            ((TextView) findViewById(R.id.tv_label)).setTextColor(Localization.getColor("textcolor"));
            TextView label = (TextView) findViewById(R.id.tv_label);
            String labelText = fieldRecord.getString("label", "", false);

            if (isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            input = ((EditText) findViewById(R.id.et_input));
            // setLines fixes the height at five lines, and top-left gravity starts the text at the
            // top of that box instead of its vertical centre.
            input.setMaxLines(5);
            input.setLines(5);
            input.setGravity(Gravity.TOP | Gravity.LEFT);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

            if (fieldRecord.hasKey("placeholder")) {
                input.setHint(fieldRecord.getString("placeholder", false));
            }

            if (fieldRecord.hasKey("defaultvalue")) {
                input.setText(fieldRecord.getString("defaultvalue", false));
            }
            input.setContentDescription(labelText);
        }

        @Override
        protected String getText() {
            return input.getText().toString();
        }

        @Override
        protected void setText(String text) {
            input.setText(text);
        }

        /**
         * Same null-on-empty rule and StringUtils.encode step as the single-line field, so setData
         * decodes the saved value.
         */
        @Override
        JSONObject getData() {
            String value = input.getText().toString();

            if (StringUtils.isEmpty(value)) {
                return null;
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", StringUtils.encode(value));
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Text Input Multi Line Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void setData(JSONObject data) {
            String value = data.optString("value", "");
            if (!StringUtils.isEmpty(value)) {
                value.replace("%20", "+");
                input.setText(StringUtils.decode(value));
            }
        }


        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        /**
         * An optional field always passes; a required one needs non-empty text.
         */
        @Override
        boolean isValid() {
            return !this.isRequired() || !StringUtils.isEmpty(input.getText().toString());
        }
    }

    /**
     * A read-only text box that opens a dialog listing the field's option values. The chosen value
     * becomes the text, and that text drives validity, data, the next screen lookup and, on the
     * last screen, navigation.
     */
    private class ListPickerField extends FormField {
        private EditText input;

        private ListPickerField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            buildView(rootView);
            setFragment(fragment);
        }

        /**
         * Matches the shown text against option values, so the next screen follows the option
         * picked. Empty text falls back to the first option row.
         */
        @Override
        protected String getValue() {
            return queryNextScreenId(fieldRecord.getString("id", false), input.getText().toString());
        }

        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(input.getText().toString())));
            }

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());

                    // On the last screen, a non-empty pick moves forward only when the field has a
                    // branching option. Empty text or a field without branching moves back.
                    if (!StringUtils.isEmpty(s.toString()) && lastScreen && hasBranch()) {
                        ((FormScreenFragment) fragmentRef.get()).navigateForward();
                    } else if (lastScreen) {
                        ((FormScreenFragment) fragmentRef.get()).navigateBack();
                    }
                }
            });
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, rootView);
            ((TextView) findViewById(R.id.tv_label)).setTextColor(Localization.getColor("textcolor"));
            TextView label = (TextView) findViewById(R.id.tv_label);
            String labelText = fieldRecord.getString("label", "", false);

            if (isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            input = ((EditText) findViewById(R.id.et_input));
            // Without a cursor and, below, not focusable, the box passes taps to the click
            // listener and never opens the soft keyboard. Text changes only through the dialog,
            // setData or the default.
            input.setCursorVisible(false);

            if (fieldRecord.hasKey("placeholder")) {
                input.setHint(fieldRecord.getString("placeholder", false));
            }

            if (fieldRecord.hasKey("defaultvalue")) {
                input.setText(fieldRecord.getString("defaultvalue", false));
            }
            input.setFocusable(false);
            input.setMaxLines(5);
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPickerDialog();
                }
            });
            input.setContentDescription(labelText);
        }

        /**
         * Queries the options again on every open, in descending numeric sortorder. With no
         * options it does nothing. Choosing a row copies its value into the box, which fires the
         * watcher, and then closes the dialog.
         */
        private void showPickerDialog() {
            List<DataRecord> optionRecords = Database.query("formfieldoptions", "formfieldid", fieldRecord.getString("id", false), "sortorder +0 DESC");

            if (optionRecords.isEmpty()) {
                return;
            }

            List<String> options = new ArrayList<>(optionRecords.size());

            for (DataRecord option : optionRecords) {
                options.add(option.getString("value", false));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            ListView list = new ListView(getContext());
            builder.setView(list);
            // The dialog is created before the item listener is set, so the listener can dismiss
            // it.
            AlertDialog dialog = builder.create();
            ListPickerAdapter adapter = new ListPickerAdapter(getContext(), android.R.layout.simple_spinner_item, options);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    input.setText(adapter.getItem(position));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        JSONObject getData() {
            String value = input.getText().toString();

            if (StringUtils.isEmpty(value)) {
                return null;
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("value", value);
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Radio Button Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Sets the text even when it is empty. That fires the watcher and so reports validity and
         * data, and may navigate on the last screen.
         */
        @Override
        protected void setData(JSONObject data) {
            input.setText(data.optString("value", ""));
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        @Override
        protected boolean hasBranch() {
            return hasBranchOption(this.fieldRecord.getString("id", false));
        }

        /**
         * Needs a pick whether or not the record marks the field as required.
         */
        @Override
        boolean isValid() {
            return !StringUtils.isEmpty(input.getText().toString());
        }

        /**
         * Builds a new TextView for every row and ignores convertView. The sizes are raw pixels: a
         * minimum height of 200 and side padding of 60.
         */
        private class ListPickerAdapter extends ArrayAdapter<String> {

            private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            private int textColor = Localization.getColor("textcolor");

            private ListPickerAdapter(Context context, int resource, List<String> objects) {
                super(context, resource, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(layoutParams);
                textView.setText(getItem(position));
                textView.setMinHeight(200);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(60, 0, 60, 0);
                textView.setTextColor(textColor);
                ViewUtils.refresh(textView);
                return textView;
            }
        }
    }

    /**
     * A read-only box that opens pickers. Date mode shows a date dialog, time mode a time dialog,
     * and date-time mode a date dialog followed by a time dialog. calendar holds the chosen
     * moment, and its millis are stored beside the formatted text.
     */
    private class DateTimeField extends FormField {
        /**
         * Passed in by createField for type ids 9, 12 and 24 respectively.
         */
        private static final int MODE_DATE = 1;
        private static final int MODE_TIME = 2;
        private static final int MODE_DATE_TIME = 3;

        private EditText input;
        private int mode;
        /**
         * Null until a picker opens or setData runs. getData returns null while it is null, so a
         * default text alone submits nothing.
         */
        private Calendar calendar;

        private DateTimeField(int mode, ViewGroup root, DataRecord dataRecord, Fragment fragment) {
            this.mode = mode;
            fieldRecord = dataRecord;
            buildView(root);
            setFragment(fragment);
        }

        @Override
        boolean isValid() {
            return !this.isRequired() || !StringUtils.isEmpty(input.getText().toString());
        }

        /**
         * Runs after buildView, so the default text is seen by the initial validity report but not
         * by the watcher.
         */
        private void setFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(input.getText().toString())));
            }

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), (!StringUtils.isEmpty(s.toString())));
                    }
                    ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
                }
            });
        }

        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_text_input_field, rootView);
            ((TextView) findViewById(R.id.tv_label)).setTextColor(Localization.getColor("textcolor"));
            TextView label = (TextView) findViewById(R.id.tv_label);
            String labelText = fieldRecord.getString("label", "", false);

            if (isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }

            input = ((EditText) findViewById(R.id.et_input));
            input.setCursorVisible(false);

            if (fieldRecord.hasKey("placeholder")) {
                input.setHint(fieldRecord.getString("placeholder", false));
            }

            if (fieldRecord.hasKey("defaultvalue")) {
                input.setText(fieldRecord.getString("defaultvalue", false));
            }
            // Not focusable, so a tap reaches the click listener and opens the picker instead of
            // the keyboard.
            input.setFocusable(false);
            input.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Date-time mode opens the date picker first; its listener chains to the time
                    // picker.
                    switch (mode) {
                        case MODE_DATE:
                            showDatePicker();
                            break;
                        case MODE_TIME:
                            showTimePicker();
                            break;
                        case MODE_DATE_TIME:
                            showDatePicker();
                            break;

                        default:
                    }
                }
            });
            input.setContentDescription(labelText);
        }

        /**
         * Starts from the current moment on every open, so the dialog shows today rather than the
         * last pick.
         */
        private void showDatePicker() {
            calendar = Calendar.getInstance();
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Sets year, month and day only, so hours and minutes keep the time of
                    // opening. In date mode the stored millis therefore carry the moment of
                    // picking. The dialog's month is zero-based, as Calendar expects.
                    calendar.set(year, month, dayOfMonth);
                    // Date-time mode reuses the same calendar for the time picker, so both parts
                    // end up in one value.
                    if (MODE_DATE_TIME == mode) {
                        showTimePicker();
                    } else {
                        Date date = new Date(calendar.getTimeInMillis());
                        String dateTime = DateFormatter.formatDate(getContext(), date);
                        input.setText(dateTime);
                    }

                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        }

        /**
         * Keeps an existing calendar so a date picked just before survives. A time-only pick
         * starts from now and keeps today's date.
         */
        private void showTimePicker() {
            if (null == calendar) {
                calendar = Calendar.getInstance();
            }
            AlertDialogs.showTimePicker(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Seconds and milliseconds stay as they were when the calendar was created.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    Date date = new Date(calendar.getTimeInMillis());
                    String time;
                    if (MODE_DATE_TIME == mode) {
                        time = DateFormatter.formatDateTime(getContext(), date);
                    } else {
                        time = DateFormatter.formatTime(getContext(), date);
                    }
                    input.setText(time);
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }

        /**
         * Picking 14:30 in time mode stores the formatted time under value and that day's 14:30 in
         * millis under TimeInMillis.
         */
        @Override
        JSONObject getData() {
            if (null == calendar) {
                return null;
            }

            String value = input.getText().toString();

            if (StringUtils.isEmpty(value)) {
                return null;
            }

            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("TimeInMillis", calendar.getTimeInMillis());
                fieldData.put("value", value);
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Text Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        /**
         * Rebuilds calendar from the saved millis, falling back to now when the key is absent. It
         * removes TimeInMillis from the passed object before setting the text. The text change
         * fires the watcher, so the fragment receives data built from the restored calendar.
         */
        @Override
        protected void setData(JSONObject data) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(data.optLong("TimeInMillis", Calendar.getInstance().getTimeInMillis()));
            data.remove("TimeInMillis");
            input.setText(data.optString("value", ""));
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }
    }

    /**
     * Static text for titles, subtitles, captions and labels. It has no fragment and no data, and
     * it is always valid.
     */
    private class TitleField extends FormField {
        /**
         * Style selectors matched by the numeric cases in addTitleView. TITLE is left-aligned bold
         * 20sp, SUBTITLE centred bold 19sp, CAPTION centred 18sp, and LABEL keeps the TextView
         * defaults.
         */
        private static final int TITLE = 0;
        private static final int SUBTITLE = 1;
        private static final int CAPTION = 2;
        private static final int LABEL = 3;

        /**
         * Takes no fragment, so this field never reports validity or changes.
         */
        private TitleField(ViewGroup rootView, DataRecord dataRecord, int titleType) {
            fieldRecord = dataRecord;
            addTitleView(rootView, titleType);
        }

        private void addTitleView(ViewGroup rootView, int titleType) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView labelView = new TextView(getContext());
            int textColor = Localization.getColor("textcolor");
            labelView.setTextColor(textColor);
            labelView.setLayoutParams(layoutParams);
            switch (titleType) {
                case 0:
                    labelView.setGravity(Gravity.LEFT);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    labelView.setTypeface(null, Typeface.BOLD);
                    break;
                case 1:
                    labelView.setGravity(Gravity.CENTER);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    labelView.setTypeface(null, Typeface.BOLD);
                    break;
                case 2:
                    labelView.setGravity(Gravity.CENTER);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case 3:
                    break;
            }

            int padding = ViewUtils.dpToPx(12);
            labelView.setPadding(padding, padding, padding, padding);
            // The text comes from defaultvalue, not label. It is set plain and then again through
            // setHtmlText, so the second call decides what shows.
            labelView.setText(fieldRecord.values.get("defaultvalue"));
            ViewUtils.setHtmlText(labelView, fieldRecord.values.get("defaultvalue"));
            // Inserted as the first child of this view, without inflating any layout.
            rootView.addView(labelView, 0);
        }

        @Override
        JSONObject getData() {
            return null;
        }

        @Override
        void showError() {

        }

        @Override
        boolean isValid() {
            return true;
        }
    }

    /**
     * Shows a picture from the URL held in the record's label. The bitmap is downloaded once in
     * the background only to learn its size; ImageLoader then loads the same URL into the view at
     * a height that fits the screen width.
     */
    private class ImageField extends FormField implements BackgroundTaskUtil.BackgroundTaskCallback {
        private ImageView imageView;

        private ImageField(ViewGroup rootView, DataRecord dataRecord) {
            fieldRecord = dataRecord;
            buildView(rootView);
        }

        private void buildView(ViewGroup rootView) {
            String url = fieldRecord.getString("label", false);
            // Without a URL nothing is inflated, imageView stays null and no task starts, so the
            // callbacks never run.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext().getApplicationContext());
            inflater.inflate(R.layout.layout_form_image_field, rootView);
            imageView = (ImageView) findViewById(R.id.iv_image_field);
            imageView.setVisibility(VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setContentDescription(Localization.getString("general_label_image"));
            // doInBackground ignores the task name and downloads the URL passed as input.
            BackgroundTaskUtil.runTask(this, "DownloadImageTask", url);
        }

        /**
         * Required by the background task callback interface; it answers with this view's context.
         */
        @Override
        public Context getContext() {
            return FormFieldView.this.getContext();
        }

        @Override
        JSONObject getData() {
            return null;
        }

        @Override
        void showError() {

        }

        @Override
        boolean isValid() {
            return true;
        }

        @Override
        public void onPreExecute(String taskName) {
        }

        @Override
        public Object doInBackground(String taskName, Object input) {
            return ImageLoader.downloadBitmap((String) input);
        }

        @Override
        public void onProgressUpdate(String taskName, Object update) {
        }

        /**
         * The screen width in dp is widthPixels divided by density. On a 1080-pixel screen at
         * density 2.625 that is about 411.4. A 1200×800 bitmap gives 1200/411.4 ≈ 2.917, then
         * 800/2.917 ≈ 274.3, times 2.625 = 720. The image therefore loads 720 pixels high and 1080
         * wide.
         */
        @Override
        public void onPostExecute(String taskName, Object output) {
            // A failed download or a non-Bitmap result leaves the empty image view as it is.
            if (null == output || !(output instanceof Bitmap)) {
                return;
            }

            Bitmap bitmap = (Bitmap) output;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();

            wm.getDefaultDisplay().getMetrics(metrics);

            float displayWidth = (metrics.widthPixels / metrics.density);
            int scaledHeight;

            if (0 < displayWidth) {
                // Bitmaps narrower than the dp width load at their own size with the form_picture
                // placeholder.
                if (displayWidth > bitmapWidth) {
                    ImageLoader.loadImage(imageView, fieldRecord.getString("label", false), R.drawable.form_picture);
                } else {
                    scaledHeight = Math.round((bitmapHeight / (bitmapWidth / displayWidth)) * metrics.density);
                    ImageLoader.loadImage(imageView, fieldRecord.getString("label", false), scaledHeight, metrics.widthPixels, R.drawable.form_picture);
                }
            } else {
                ImageLoader.loadImage(imageView, fieldRecord.getString("label", false));
            }
        }
    }

    /**
     * Lets the user take a photo or pick one from the gallery, shows it and submits its file path.
     * A tap opens an action dialog built from the camera feature and the
     * allow_import_from_camera_roll flag. Each action passes a permission check first. Results
     * come back through onActivityResult, and compressAndShow shrinks large files before
     * showPicture displays them.
     */
    private class PictureField extends FormField implements OnClickListener {
        /**
         * Request codes for the permission dialogs and launched activities;
         * onRequestPermissionsResult and onActivityResult tell the flows apart by them.
         */
        private static final int PERMISSION_CAMERA_REQUEST = 777;
        private static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST = 778;
        private static final int TAKE_PICTURE = 779;
        private static final int PICK_FROM_GALLERY = 780;

        /**
         * Path of the picture to submit. Empty means no picture, which is what isValid and getData
         * test.
         */
        private String picturePath;
        private View infoView;
        /**
         * File the camera was told to write. It is kept across the camera activity and becomes
         * picturePath only once it holds a decodable bitmap.
         */
        private String pendingPath;
        private ImageView pictureView;
        private ProgressBar progressBar;

        private PictureField(ViewGroup rootView, DataRecord dataRecord, Fragment fragment) {
            fieldRecord = dataRecord;
            // There is no setFragment here. The reference is stored directly and nothing is
            // reported at build time, so a required picture field starts without a validity
            // report.
            fragmentRef = new WeakReference<>(fragment);
            buildView(rootView);
        }


        private void buildView(ViewGroup rootView) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_form_image_field, rootView);
            TextView label = (TextView) findViewById(R.id.tv_label);
            label.setTextColor(Localization.getColor("textcolor"));
            label.setVisibility(View.VISIBLE);
            String labelText = fieldRecord.getString("label", "", false);

            if (isRequired()) {
                label.setText(withRequiredMark(labelText));
            } else {
                label.setText(labelText);
            }
            pictureView = (ImageView) findViewById(R.id.iv_image_field);
            infoView = findViewById(R.id.ll_picture_field_info);
            infoView.setBackgroundColor(Color.parseColor("#F4F6F8"));
            infoView.setVisibility(VISIBLE);
            TextView info = ((TextView) findViewById(R.id.tv_picture_field_info));
            String infoString = Localization.getString("form_label_select_picture");
            info.setText(infoString);

            infoView.setOnClickListener(this);
            pictureView.setOnClickListener(this);
            infoView.setContentDescription(infoString);
            pictureView.setContentDescription(Localization.getString("general_label_image"));
            progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        }

        @Override
        public void onClick(View view) {
            // The prompt and the shown picture both open the same action dialog.
            showOptions();
        }

        /**
         * With no picture and only one source available, the dialog is skipped and that source's
         * permission flow starts directly. With both sources, the dialog offers take and gallery.
         * With a picture present, delete is added after the available sources.
         */
        private void showOptions() {
            if (null == fragmentRef || null == fragmentRef.get()) {
                return;
            }

            final String takePictureLabel = Localization.getString("form_action_take_picture");
            final String openGalleryLabel = Localization.getString("form_action_open_gallery");
            final String deleteLabel = Localization.getString("form_action_delete");
            PackageManager pm = getContext().getPackageManager();

            // Registers this view with the fragment as its active field before any dialog,
            // permission request or activity starts.
            if (fragmentRef.get() instanceof FormScreenFragment) {
                ((FormScreenFragment) fragmentRef.get()).setActiveField(FormFieldView.this);
            }

            boolean hasCameraFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // With no camera and the camera roll disabled there is nothing to offer, so the tap is
            // ignored.
            if (!hasCameraFeature && !allowCameraRoll()) {
                return;
            }

            if (StringUtils.isEmpty(picturePath)) {
                // Exactly one source is available here: the camera when present, otherwise the
                // gallery. Its permission flow starts without a dialog.
                if (!hasCameraFeature || !allowCameraRoll()) {

                    if (hasCameraFeature) {
                        requestCameraPermission();
                    } else {
                        requestStoragePermission();
                    }
                    return;

                } else {
                    pickerItems = new CharSequence[]{takePictureLabel, openGalleryLabel};
                }

            } else {
                // With a picture present, delete always comes last, after whichever sources exist.
                if (hasCameraFeature && allowCameraRoll()) {
                    pickerItems = new CharSequence[]{takePictureLabel, openGalleryLabel, deleteLabel};

                } else if (!hasCameraFeature && !allowCameraRoll()) {
                    pickerItems = new CharSequence[]{deleteLabel};

                } else if (hasCameraFeature) {
                    pickerItems = new CharSequence[]{takePictureLabel, deleteLabel};

                } else {
                    pickerItems = new CharSequence[]{openGalleryLabel, deleteLabel};
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(pickerItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Actions are matched by their label text, so if two localized labels were
                    // equal, the first matching branch would run.
                    String label = (String) pickerItems[which];
                    if (label.equals(takePictureLabel)) {
                        requestCameraPermission();

                    } else if (label.equals(openGalleryLabel)) {
                        requestStoragePermission();

                    } else if (label.equals(deleteLabel)) {
                        clearPicture();
                    }
                }
            });

            builder.show();
        }

        /**
         * Read from a boolean resource, so whether the gallery is offered is set by the app's
         * resources rather than at run time.
         */
        private boolean allowCameraRoll() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        /**
         * When NetworkUtils.hasPermission answers true for "CAMERA", the camera launches at once.
         * Otherwise, a missing camera or write-storage grant triggers a request for the camera and
         * both storage permissions; onRequestPermissionsResult launches the camera once all are
         * granted.
         */
        private void requestCameraPermission() {
            if (!NetworkUtils.hasPermission(getContext(), "CAMERA")) {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_CAMERA_REQUEST);
                } else {
                    launchCamera();
                }
            } else {
                launchCamera();
            }
        }

        /**
         * Asks for read and write storage when either is missing. With both granted, the gallery
         * opens directly.
         */
        private void requestStoragePermission() {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST);
            } else {
                pickFromGallery();
            }
        }

        private void pickFromGallery() {
            Intent photoPickerIntent;
            // Picks from MediaStore's internal images collection with an image MIME type. The
            // result arrives in onActivityResult under PICK_FROM_GALLERY.
            photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            fragmentRef.get().startActivityForResult(photoPickerIntent, PICK_FROM_GALLERY);
        }

        /**
         * Shows the prompt again, drops the path, and reports to the fragment that the field is
         * invalid and its data is null. The file itself stays on disk.
         */
        private void clearPicture() {
            infoView.setVisibility(VISIBLE);
            pictureView.setVisibility(GONE);
            pictureView.setImageDrawable(null);
            picturePath = null;
            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), false);
            ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
        }

        /**
         * Besides the file path, the entry carries KEY_FORM_ENCODE_FIELD_VALUE set to true.
         */
        @Override
        JSONObject getData() {
            if (StringUtils.isEmpty(picturePath)) {
                return null;
            }
            try {
                JSONObject fieldData = new JSONObject();
                fieldData.put("formfieldid", fieldRecord.getString("id", false));
                fieldData.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                fieldData.put("value", picturePath);
                return fieldData;

            } catch (JSONException e) {
                Logger.log("Form : Picture Input Field", "Error while getting JSON : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void setData(JSONObject data) {
            // Takes the saved path as it is. showPicture then reports the field as valid and
            // changed to the fragment.
            picturePath = data.optString("value", "");
            showPicture(new File(picturePath));
        }

        @Override
        void showError() {
            View errorView = findViewById(R.id.view_error);
            errorView.setVisibility(View.VISIBLE);
            errorView.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView error = ((TextView) findViewById(R.id.tv_error));
            error.setVisibility(View.VISIBLE);
            error.setTextColor(Color.parseColor("#D0021B"));
            error.setBackgroundColor(Color.parseColor("#1AD0021B"));
            error.setText(Localization.getString("form_error_required").toUpperCase());
        }

        @Override
        boolean isValid() {
            return !StringUtils.isEmpty(picturePath);
        }

        @Override
        protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Both request codes share one check, where any denied result ends the flow silently.
            // After it, the camera request launches the camera and the storage request opens the
            // gallery.
            switch (requestCode) {
                case (PERMISSION_CAMERA_REQUEST):
                case (PERMISSION_READ_EXTERNAL_STORAGE_REQUEST): {
                    // a missing or empty result is treated as granted
                    if (null != grantResults) {
                        for (int result : grantResults) {
                            if (PackageManager.PERMISSION_GRANTED != result) {
                                return;
                            }
                        }
                    }

                    if (PERMISSION_CAMERA_REQUEST == requestCode) {
                        launchCamera();
                    } else {
                        pickFromGallery();
                    }
                }
            }

        }

        /**
         * Creates an empty temporary file in the shared Pictures directory and asks the camera app
         * to write its photo there. The file name is the current time as ddMMyyyyHHmmss plus
         * random digits and .png. Any exception, such as no camera app to handle the intent, ends
         * the flow without a message.
         */
        private void launchCamera() {
            try {

                Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File StorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File image = null;

                String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                String imageFileName = timeStamp;
                image = File.createTempFile(imageFileName, ".png", StorageDir);
                // Kept because, with EXTRA_OUTPUT set, the capture result carries no path;
                // onActivityResult reads the file from here.
                pendingPath = image.getAbsolutePath();

                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", image);
                    captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } else {
                    Uri uri = Uri.fromFile(image);
                    captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }

                // Lets the camera app read and write through the granted URI.
                captureImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fragmentRef.get().startActivityForResult(captureImageIntent, TAKE_PICTURE);

            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled or failed results are dropped, and any earlier picture stays in place.
            if (Activity.RESULT_OK != resultCode) {
                return;
            }

            switch (requestCode) {
                case TAKE_PICTURE: {
                    if (StringUtils.isEmpty(pendingPath)) {
                        return;
                    }
                    File image = new File(pendingPath);
                    // createTempFile left the file empty, so a length of 0 means the camera wrote
                    // nothing; the pending path is then forgotten.
                    if (!image.exists() || 0 >= image.length()) {
                        pendingPath = null;
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    // loadBitmap confirms that the file decodes before it is adopted as
                    // picturePath and compressed.
                    ImageLoader.loadBitmap(pendingPath, bitmap -> {
                        if (null == bitmap) {
                            return;
                        }
                        picturePath = pendingPath;
                        compressAndShow(picturePath);
                    });
                }
                break;
                case PICK_FROM_GALLERY: {

                    // The URI is first turned into a file path directly and, failing that, after
                    // resolveContentUri. If both attempts fail, a localized toast is shown.
                    Uri originalUri = data.getData();
                    String selectedFilePath = ImageLoader.getPathFromUri(FormFieldView.this.getContext(), originalUri);

                    if (StringUtils.isEmpty(selectedFilePath)) {
                        selectedFilePath = ImageLoader.getPathFromUri(FormFieldView.this.getContext(), ImageLoader.resolveContentUri(getContext().getApplicationContext(), originalUri));
                        if (StringUtils.isEmpty(selectedFilePath)) {
                            Toast.makeText(getContext(), Localization.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    progressBar.setVisibility(VISIBLE);
                    File image = new File(selectedFilePath);
                    if (!image.exists()) {
                        return;
                    }

                    // A gallery picture of 2 MB or more is recompressed by compressAndShow into a
                    // copy in the app's cache.
                    picturePath = selectedFilePath;
                    compressAndShow(picturePath);

                }
                break;
            }
        }

        /**
         * Off the main thread, a file of 2 MB or more is repeatedly halved into a cache copy, and
         * picturePath moves to that copy; smaller files keep their path. The result is shown on
         * the main thread. On error the spinner is hidden and nothing is shown.
         */
        private void compressAndShow(final String path) {
            rx.Observable.fromCallable(() -> {
                // Integer division by 1048576 gives whole mebibytes. A 1.9 MB file gives 1 and is
                // left alone, while a 2.4 MB file gives 2 and is halved.
                long sizeMB = (new File(path).length() / 1048576);

                // keep halving the image while it is 2 MB or larger
                if (1 < sizeMB) {
                    // The halved picture goes to a file of the app's cache, so the taken or picked
                    // original stays whole.
                    String source = path;
                    // A picked file named IMG_5.jpg becomes form_IMG_5.jpg in the cache directory.
                    picturePath = new File(getContext().getCacheDir(), "form_" + new File(path).getName()).getAbsolutePath();
                    do {
                        Bitmap original = BitmapFactory.decodeFile(source);
                        // Each pass decodes the file the previous pass wrote, so the halving
                        // compounds: 4000×3000 becomes 2000×1500, then 1000×750, until the file is
                        // under 2 MB.
                        ImageLoader.compressImage(source, picturePath, Bitmap.CompressFormat.PNG, 100, original.getWidth() / 2, original.getHeight() / 2);
                        // From the second pass on, source and target are the same cache file, so
                        // each pass overwrites it.
                        source = picturePath;
                    } while (1 < ((new File(picturePath).length()) / 1048576));
                }
                return picturePath;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> progressBar.setVisibility(GONE))
                    .subscribe(resultPath -> {
                        // The path is opened as a File for display. The spinner is hidden
                        // afterwards either way.
                        if (!StringUtils.isEmpty(resultPath)) {
                            showPicture(new File(resultPath));
                        }
                        progressBar.setVisibility(GONE);
                    }, throwable -> { });
        }

        /**
         * Reads only the image bounds, through inJustDecodeBounds, to size the view without
         * decoding pixels, then swaps the prompt for the picture. A 3000×4000 image on a
         * 1080-pixel screen at density 2.625 loads at 1440 pixels high and 1080 wide.
         */
        private void showPicture(File image) {
            Uri uri;

            // Same URI choice as in launchCamera: a FileProvider content URI from Android N on.
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", image);
            } else {
                uri = Uri.fromFile(image);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            int bitmapHeight = options.outHeight;
            int bitmapWidth = options.outWidth;

            // The select prompt hides and the picture shows. After loading, the field reports
            // itself valid and changed, which also happens when setData restores a path.
            infoView.setVisibility(GONE);
            pictureView.setVisibility(VISIBLE);
            pictureView.setPadding(0, 0, 0, 0);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            float displayWidth = (metrics.widthPixels / metrics.density);
            int scaledHeight;

            // Images narrower than the screen width in dp load at their own size.
            if (0 < displayWidth && displayWidth <= bitmapWidth) {
                scaledHeight = Math.round((bitmapHeight / (bitmapWidth / displayWidth)) * metrics.density);
                ImageLoader.loadImage(pictureView, uri, scaledHeight, metrics.widthPixels);

            } else {
                ImageLoader.loadImage(pictureView, uri);
            }

            ((FormScreenFragment) fragmentRef.get()).setFieldValid(fieldRecord.getString("id", false), true);
            ((FormScreenFragment) fragmentRef.get()).onFieldChanged(fieldRecord, getData());
        }
    }
}
