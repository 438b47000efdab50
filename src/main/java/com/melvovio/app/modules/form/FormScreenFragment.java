/*
 * Renders one screen of a multi-screen form as a scroll view and tracks whether its required
 * fields are valid. onCreate reads the screen index and title from the arguments. onViewCreated
 * then finds the enclosing FormFragment in the activity's container, takes this screen's record
 * and saved data from it, builds one FormFieldView per database field row, and reports validity
 * once. Field views call back into setFieldValid, onFieldChanged and setActiveField. These calls
 * enable or disable the host's navigation, push changed values into the host's screen data, and
 * route permission and activity results to the active field.
 */
package com.melvovio.app.modules.form;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host for Form Fields
 *
 */
public class FormScreenFragment extends Fragment {

    /**
     * This is resolved only in findHost. It stays null when the activity's container holds no
     * FormFragment, and then the navigation, validity and data calls return early.
     */
    private WeakReference<FormFragment> host;

    /**
     * Read from the arguments, defaulting to -1, which makes onViewCreated pop the back stack
     * instead of building fields.
     */
    private int formScreenIndex;
    private String screenTitle;
    /**
     * Receives the permission and activity results that reach this fragment; set through
     * setActiveField.
     */
    private FormFieldView activeField;
    /**
     * Maps required field ids to their current validity; an empty map counts as valid, so a screen
     * without required fields never blocks navigation.
     */
    private HashMap<String, Boolean> fieldValid = new HashMap<>();
    /**
     * Pending navigation direction, replayed by updateValidity when an async result arrives; after
     * either navigate call at most one of the two flags is true.
     */
    private boolean forwardRequested = false;
    private boolean backRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // buildFields relies on this shape, casting getView() to ScrollView and its child 0 to
        // LinearLayout.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        scrollView.addView(linearLayout);

        scrollView.setBackgroundColor(Color.WHITE);

        return scrollView;
    }

    public int getFormScreenIndex() {
        return formScreenIndex;
    }

    /**
     * Any id reported here is stored, registered or not, and navigation state is recomputed at
     * once.
     */
    public synchronized void setFieldValid(String fieldId, boolean valid) {
        fieldValid.put(fieldId, valid);
        updateValidity(false);
    }

    /**
     * New required fields start invalid, but a validity already reported through setFieldValid is
     * never overwritten.
     */
    private void registerField(String fieldId) {
        if (!fieldValid.containsKey(fieldId)) {
            fieldValid.put(fieldId, false);
        }
    }

    /**
     * Fails on the first false entry, so {a: true, b: false} gives false.
     */
    private boolean allFieldsValid() {
        if (fieldValid.isEmpty())
            return true;
        for (Boolean value : fieldValid.values()) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remembers the request so it is repeated when an async validity result arrives.
     */
    public void navigateForward() {
        if (host == null)
            return;
        host.get().showNextButton();
        forwardRequested = true;
        backRequested = false;
    }

    /**
     * Shows the host's submit button and records a back request, so an async validity result
     * repeats it.
     */
    public void navigateBack() {
        if (host == null)
            return;
        host.get().showSubmitButton();
        forwardRequested = false;
        backRequested = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps fieldValid and the pending navigation flags across
        // configuration changes.
        setRetainInstance(true);

        if (getArguments() != null) {
            formScreenIndex = getArguments().getInt("KEY_FORM_SCREEN_INDEX", -1);
            screenTitle = getArguments().getString("KEY_FORM_SCREEN_TITLE");
        }
    }

    /**
     * Leaves host unchanged when the fragment in R.id.container is not a FormFragment.
     */
    private void findHost() {
        Fragment dadFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);

        if (dadFrag instanceof FormFragment) {

            host = new WeakReference<>((FormFragment) dadFrag);
        }
    }

    /**
     * With an async response, the pending request is replayed first, forward taking precedence
     * over back. Navigation is then enabled only when every registered field is valid.
     */
    public void updateValidity(boolean responseFromAsync) {
        if (host == null)
            return;

        if (responseFromAsync) {
            if (forwardRequested)
                navigateForward();
            else if (backRequested)
                navigateBack();
        }

        boolean valid = allFieldsValid();
        host.get().setNavigationEnabled(valid);
    }

    /**
     * Both this method and setFieldValid lock this fragment, so change and validity notifications
     * do not interleave.
     */
    public synchronized void onFieldChanged(DataRecord field, Object changedValue) {
        dispatchFieldChanged(field, changedValue);
    }

    private void dispatchFieldChanged(DataRecord field, Object changedValue) {

        if (host == null)
            return;
        host.get().updateScreenData(formScreenIndex, field, changedValue);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // host must be resolved here, because buildFields and updateValidity read it.
        findHost();

        if (-1 == formScreenIndex) {

            if (host != null && host.get() != null)
                host.get().popBackStack();

        } else if (host != null) {
            // Validity is reported after building, so navigation reflects the required fields just
            // registered.
            buildFields(host.get().getScreen(formScreenIndex), host.get().getScreenData(formScreenIndex));

            updateValidity(false);
        }

        ViewUtils.applyStyle((ViewGroup) view);


    }

    /**
     * Every view is inserted at index 0 of the inner LinearLayout, so views appear in the reverse
     * of their insertion order. Fields are added in ascending order_value, so the highest
     * order_value ends up at the top.
     */
    private void buildFields(DataRecord screen, JSONArray screenData) {

        // Without a screen record the form leaves this screen through the host's back stack.
        if (screen == null) {
            if (host.get() != null)
                host.get().popBackStack();

            return;

        }
        if (getView() != null && getView() instanceof ScrollView) {

            // Counts the saved field states; 0 when there is no saved data, which skips restoring.
            int length = screenData == null ? 0 : screenData.length();
            LinearLayout entryPoint =
                    (LinearLayout) ((ScrollView) getView()).getChildAt(0);
            // Divider size: full width, 5 pixels high, with 24 pixels of margin above and below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
            params.setMargins(0, 24, 0, 24);
            // The "+0" makes SQLite sort order_value numerically, so "10" comes after "9" instead
            // of before "2".
            List<DataRecord> fields = Database.query(false, "formfields", null, "formscreenid=?",
                    new String[]{screen.get("id")}, null, null, "order_value +0 ASC", null);

            boolean isLastScreen = host.get().isLastScreen(formScreenIndex);
            FormSubmitter formSubmitter = new FormSubmitter();
            boolean lineShouldBeApplied = false;

            // insert the form screen title as the first field if there is one
            if (!StringUtils.isEmpty(screenTitle)) {
                // The title entry is appended to the list last, so the index-0 insertion places it
                // at the very top.
                DataRecord screenTitleFakeField = new DataRecord();
                screenTitleFakeField.values.put("formfieldtypeid", "TYPE_FIELD_SCREEN_TITLE");
                screenTitleFakeField.values.put("defaultvalue", screenTitle);
                fields.add(screenTitleFakeField);
            }

            for (DataRecord field : fields) {
                FormFieldView fieldView = new FormFieldView(FormScreenFragment.this, field);

                if (isLastScreen) {
                    fieldView.setLastFormScreen(true);
                }
                boolean hasBorderApplied;
                // Listed types get a divider on both sides of their view.
                switch (field.get("formfieldtypeid", "")) {
                    case "1":
                    case "8":
                    case "5":
                    case "23":
                    case "4":
                    case "3":
                    case "9":
                    case "12":
                    case "24":
                    case "6":
                        hasBorderApplied = true;
                        break;
                    default:
                        hasBorderApplied = false;
                        break;
                }

                // Entries for which the field view reports no field add no view, register nothing
                // and leave the divider flag as it was.
                if (fieldView.hasField()) {

                    // lineShouldBeApplied means the previous view already added its closing
                    // divider. Two adjacent bordered fields A and B work like this: A adds a
                    // divider, then itself, then a divider, and sets the flag. B only clears the
                    // flag and skips its first divider, so one line separates them.
                    if (!lineShouldBeApplied && hasBorderApplied) {
                        if (hasBorderApplied) {
                            View view = new View(getContext());
                            view.setBackgroundColor(Color.parseColor("#F4F6F8"));
                            view.setLayoutParams(params);
                            entryPoint.addView(view, 0);
                        }
                    } else {
                        lineShouldBeApplied = false;
                    }

                    // Only required fields take part in the validity check.
                    if (fieldView.isRequired())
                        registerField(fieldView.getFieldId());

                    if (fieldView.isSticky()) {
                        // A sticky field is prefilled with the value FormSubmitter returns for its
                        // id, unless that value is empty.
                        String value = formSubmitter.getStickyValue (getContext(), fieldView.getFieldId());

                        if (!StringUtils.isEmpty(value)){
                            fieldView.setStickyValue(value);

                        }

                    }

                     // Saved states are restored only when the host is not branching and there is
                     // saved data.
                     if ((host.get() != null) &&
                            !host.get().isBranching() && length > 0) {

                        for (int i = 0; i < length; i++) {
                            JSONObject formFieldState = null;
                            try {
                                formFieldState = (JSONObject) screenData.get(i);

                            if (formFieldState != null) {
                                String fieldId = field.get("id", "");

                                // Matches saved state by field id. The scan stops at the first
                                // match, except for type "4", whose field receives every matching
                                // state in turn.
                                if (!StringUtils.isEmpty(fieldId) && fieldId.equals(formFieldState.optString("formfieldid", ""))) {
                                    fieldView.setData(formFieldState);

                                    if (!"4".equals(field.get("formfieldtypeid", "")))
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                                Logger.ErrorLog errorLog = null;
                                errorLog.log("Form Screen UI", " Error while parsing form data");
                            }


                        }
                    }

                    ViewUtils.applyStyle(fieldView);
                    entryPoint.addView(fieldView, 0);

                    // Closing divider; setting the flag stops the next bordered field from adding
                    // its own opening divider.
                    if (hasBorderApplied) {
                        View view2 = new View(getContext());
                        view2.setBackgroundColor(Color.parseColor("#F4F6F8"));
                        view2.setLayoutParams(params);
                        entryPoint.addView(view2, 0);
                        lineShouldBeApplied = true;
                    }

                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results go only to the field set through setActiveField, and are dropped when none is
        // set.
        if (activeField == null)
            return;

        activeField.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (activeField == null)
            return;

        activeField.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The given field receives all later permission and activity results until it is replaced.
     */
    public void setActiveField(FormFieldView fieldView) {

        activeField = fieldView;
    }

}
