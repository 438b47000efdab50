/*
 * Runs a multi-screen form. It loads the form record in the background by launcher id or linked
 * object id, reads the form's screens from the local database, and stacks one FormScreenFragment
 * per screen in R.id.fl_form_screen. Next and Submit read the FormFieldView children of the
 * current screen into screenData, keyed by screen index, and jump to a field's next-screen id when
 * one is set. The BackgroundTaskUtil callbacks are matched by task id: doInBackground computes a
 * result off the UI thread and onTaskFinished passes it to handleFormLoaded or handleSubmitResult.
 * Offline submissions go to FormSubmitter on a plain thread, and the sticky field values are saved
 * locally.
 */
package com.melvovio.app.modules.form;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BackgroundTaskUtil.BackgroundTaskCallback;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.ConfirmDialog.ConfirmListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

public class FormFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskCallback {

    /**
     * Task ids used both when starting a task and in the switch statements of doInBackground and
     * onTaskFinished, so each pair must match exactly.
     */
    private static final String TASK_ID_SUBMIT = "TASK_ID_SUBMIT";
    private static final String TASK_ID_GET_DETAILS = "TASK_ID_GET_DETAILS";

    /**
     * Form record set by handleFormLoaded; its "id" is used in analytics, in the branching query
     * and in every submit call.
     */
    private DataRecord form;
    /**
     * Screen records in the order returned by the formscreens query; screenIndex indexes into this
     * list.
     */
    private List<DataRecord> screens;

    private Button nextButton;
    private Button prevButton;
    private Button submitButton;
    private TextView screenIndicator;

    private String launcherId;
    private String linkedObjectId;

    private String confirmationText;

    /**
     * Position in screens of the screen currently shown; it is also the key under which
     * collectFormData stores that screen's entries.
     */
    private int screenIndex = 0;

    /**
     * Entries collected per screen index, each a JSONArray of field entry objects; the whole map
     * is the input to the submit task.
     */
    private HashMap<Integer, JSONArray> screenData = new HashMap<>();
    /**
     * Sticky values keyed by field id, gathered in collectFormData and written out through
     * FormSubmitter.saveOffline.
     */
    private HashMap<String, String> fieldValues = new HashMap<>();

    /**
     * True when any option of this form's fields names a next screen; it hides the "x of y"
     * indicator.
     */
    private boolean hasBranching = false;

    /**
     * Sent to FormSubmitter as "1" when the anonymous checkbox is selected and "0" otherwise; "0"
     * also forces a login prompt for logged-out users.
     */
    private String anonymousValue = "0";
    private View anonymousOption;
    private View anonymousSeparator;

    /**
     * Once set, Next and Submit only show the already-filled error instead of moving on.
     */
    private boolean alreadySubmitted = false;

    private void closeForm() {
        Navigator.goBack(this);
    }

    private void hideAnonymousOption() {
        anonymousOption.setVisibility(View.GONE);
        anonymousSeparator.setVisibility(View.GONE);
    }

    private void fetchDetails() {
        BackgroundTaskUtil.execute(this, TASK_ID_GET_DETAILS, null);
    }

    /**
     * Moves forward only when every required field on the current screen is valid; collectFormData
     * may already have moved screenIndex back for a branch jump.
     */
    private void goToNextScreen() {
        if (!collectFormData())
            return;

        showNextScreen();

    }

    /**
     * Collects the last screen first so its entries are in screenData before anything is sent.
     */
    private void submitForm() {

        if (!collectFormData())
            return;

        // A logged-out user may go on only after ticking the anonymous option; otherwise the
        // inherited login prompt is shown and nothing is submitted.
        if (!UserSession.isLoggedIn()) {
            if (anonymousValue.equals("0")) {
                promptLogin();
                return;
            }
        }

        Analytics.tracker.track("submittedform", "form", form.getString("id"));

        final Context context = getContext();

        // Online, screenData is passed as the task input so buildSubmitTask sends it off the UI
        // thread and handleSubmitResult gets the server reply. Offline, the submit runs on a plain
        // thread, the sticky values are saved, and a dialog with confirmOnClose set shows the
        // confirmation and closes the form once it is dismissed.
        if (NetworkUtils.isOnline(context)) {
            String progressText = Strings.getString("photosharer_alert_message_uploading");
            BackgroundTaskUtil.executeWithProgress(this, TASK_ID_SUBMIT, screenData, progressText);
        } else {
            submitInBackground();
            saveOfflineForm(fieldValues);
            showMessage(context, Strings.getString("form_alert_message_offline"), true);
            hideKeyboard();
        }
    }

    /**
     * Starts ApiClient.syncOfflineData for the current context; the offline branch of submitForm
     * calls it last.
     */
    protected void hideKeyboard() {
        ApiClient.syncOfflineData(getContext());
    }

    /**
     * Returns false when no screen fragment is present or any required field is invalid. On
     * success it stores this screen's entries and may apply a branch jump.
     */
    private boolean collectFormData() {

        Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if (fragmentById == null)
            return false;
        JSONArray formEntryArray = new JSONArray();

        boolean formFlowValid = true;

        boolean isFirstInvalid = false;
        String nextScreenId = "";

        View pass = fragmentById.getView();

        // The screen's view must be a ScrollView whose first child is a LinearLayout holding the
        // fields; with any other view no field is read, and an empty array is stored under the
        // current index.
        if (pass instanceof ScrollView) {

            ScrollView scrollView = (ScrollView) pass;
            LinearLayout viewGroup = (LinearLayout) scrollView.getChildAt(0);

            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (!(child instanceof FormFieldView))
                    continue;

                FormFieldView fieldView = (FormFieldView) child;
                boolean isValid = fieldView.isValid();
                if (isValid == true) {

                    Object data = fieldView.getData();
                    if (data != null) {
                        // A JSONObject is added as one entry, while a JSONArray is flattened. For
                        // example, a field returning [a, b] adds two separate entries, so
                        // formEntryArray stays a flat list of entry objects.
                        if (data instanceof JSONObject) {
                            formEntryArray.put(data);
                        } else if (data instanceof JSONArray) {

                            JSONArray tempFormEntryArray = (JSONArray) data;

                            int innerCount = tempFormEntryArray.length();
                            for (int j = 0; j < innerCount; j++) {

                                try {
                                    Object temp = tempFormEntryArray.get(j);
                                    formEntryArray.put(temp);
                                } catch (JSONException e) {
                                    ((Logger.ErrorLog) null).log("Form UI", "Error while getting field data : " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Sticky values are recorded even when the form is later not submitted; a
                    // later value for the same field id replaces the earlier one.
                    if (fieldView.isSticky()) {
                        String fieldId = fieldView.getFieldId();
                        String stickyValue = fieldView.getStickyValue();
                        fieldValues.put(fieldId, stickyValue);
                    }

                    // Only the first valid field that names a next screen decides the jump; later
                    // ones are ignored because nextScreenId is no longer empty.
                    if (fieldView.hasNextScreen() && StringUtils.isEmpty(nextScreenId)) {
                        nextScreenId = fieldView.getNextScreenId();
                    }

                } else if (fieldView.isRequired()) {
                    fieldView.showError();
                    // Only the first invalid required field asks its parent to bring it into view,
                    // so the screen does not jump to later errors.
                    if (!isFirstInvalid) {
                        // Scroll the first invalid field into view
                        fieldView.getParent().requestChildFocus(fieldView, fieldView);
                        isFirstInvalid = true;
                    }

                    formFlowValid = false;
                }
            }
        }

        if (formFlowValid) {
            // Stored before selectScreenById runs, so the entries are filed under the screen the
            // user actually filled in, not under the jump target.
            screenData.put(screenIndex, formEntryArray);

            // An empty id or "0" means no jump, and the caller's normal index + 1 step applies.
            if (StringUtils.isEmpty(nextScreenId) || "0".equals(nextScreenId))
                ;
            else
                selectScreenById(nextScreenId);

            return true;
        }

        return false;
    }

    private void showAlreadyFilledError() {

        AlertDialogs.show(getContext(), false, "", Strings.getString("form_error_alreadyfilledin"));

    }

    /**
     * Only ever shows the option; hiding is done by hideAnonymousOption, which
     * updateNavigationButtons calls first.
     */
    private void updateAnonymousVisibility() {
        boolean isAnonymousAllowed = form.getString("allowanonymoussubmissions", "0").equals("1");
        if (isAnonymousAllowed) {
            anonymousOption.setVisibility(View.VISIBLE);
            anonymousSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks which of Next, Previous and Submit are visible for screenIndex. The last screen of a
     * multi-screen form returns early with Submit left enabled. On any other screen, and on a
     * single-screen form, Next and Submit end up disabled until setNavigationEnabled turns them
     * back on.
     */
    private void updateNavigationButtons() {
        hideAnonymousOption();
        int count = screens.size();
        if (1 < count) {

            // With 3 screens, index 2 satisfies 2 + 1 == 3, so this is the last screen and shows
            // Submit and Previous.
            if (screenIndex + 1 == count) {

                submitButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);

                updateAnonymousVisibility();
                return;

            } else {

                // Previous is hidden only on the first screen when nothing is on the back stack,
                // because there is no earlier screen fragment to pop.
                if (screenIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    prevButton.setVisibility(View.GONE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }

                nextButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            }

        } else {

            submitButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            updateAnonymousVisibility();

        }

        nextButton.setEnabled(false);
        submitButton.setEnabled(false);
    }

    private void showNextScreen() {
        int count = screens.size();
        // Does nothing on the last screen. After a branch jump, screenIndex holds target - 1, so
        // this increment lands on the target.
        if (count > screenIndex + 1) {
            screenIndex++;
            DataRecord screen = screens.get(screenIndex);
            showScreen(screen);
        }
    }

    /**
     * Pops the top screen fragment and then takes screenIndex from the fragment that is now shown,
     * not from the decrement. This matters after branch jumps: if screen 0 jumped to screen 3,
     * going back shows screen 0, and screenIndex becomes 0 rather than 2.
     */
    private void goToPreviousScreen() {
        FormScreenFragment screenFragment = null;
        boolean found = screenIndex > 0 || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0;
        if (found) {
            int count = screens.size();

            if (count > screenIndex - 1) {
                screenIndex--;

                getActivity().getSupportFragmentManager().popBackStackImmediate();

                Fragment tempFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);

                if (tempFrag != null && tempFrag instanceof FormScreenFragment) {
                    screenFragment = (FormScreenFragment) tempFrag;
                    View frmView = screenFragment.getView();
                    // Undoes the accessibility hiding that showScreen applied when this screen was
                    // covered.
                    frmView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }

                if (screenFragment != null) {
                    screenIndex = screenFragment.getFormScreenIndex();
                }
            }
        }

        updateNavigationButtons();

        if (screenFragment != null) {
            // Asks the revealed screen to run its validity check again, because
            // updateNavigationButtons has just disabled Next and Submit.
            screenFragment.updateValidity(true);
        }

        updateScreenIndicator();

    }

    /**
     * Ends the hosting activity with a result intent that carries the form's confirmation text,
     * titled with the completion string.
     */
    private void showConfirmation() {

        String actionBarTitle = Strings.getString("form_title_complete");
        Intent intent = new Intent();
        intent.putExtra("ConfirmationText", confirmationText);
        Navigator.finishWithResult(getActivity(), intent, Navigator.RESULT_CODE, actionBarTitle);
    }

    /**
     * Runs FormSubmitter.submit on a new thread. Its return value is dropped, so no UI follows
     * from this call.
     */
    private void submitInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormSubmitter formSubmitter = new FormSubmitter();
                formSubmitter.submit(getContext(), form.getString("id"), screenData, launcherId, linkedObjectId, anonymousValue);
            }
        }).start();

    }

    /**
     * A null or non-JSONObject result only shows a toast. For a JSONObject, status "1" saves any
     * sticky values and shows the confirmation. The error "Already Submitted" is handled according
     * to the launcher id and the event's launcherview. Any other failure shows a toast and
     * returns.
     */
    private void handleSubmitResult(Object result) {
        if (result == null || !(result instanceof JSONObject)) {
            Context context = getContext();
            String message = Strings.getString("general_alert_message_something_wrong");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            Analytics.tracker.track("submittedform", "form", form.getString("id"), new BasicNameValuePair("userid", UserSession.getUserId(TCApplication.getInstance().getApplicationContext())), new BasicNameValuePair("source", "Screen"));

            // The current event's launcherview decides whether a launcher-opened form is reset in
            // place ("slidein") or closed.
            DataRecord r = Database.findRecord("events", "id", Event.getCurrent().getId());
            String launcherView = r.getString("launcherview", "");
            JSONObject jsonObject = (JSONObject) result;

            String status = jsonObject.optString("status", "0");

            if ("1".equals(status)) {
                if (!fieldValues.isEmpty()) {
                    saveOfflineForm(fieldValues);
                }

                showConfirmation();
            } else {
                String error = jsonObject.optString("error", "");
                if ("Already Submitted".equals(error)) {
                    if (StringUtils.isEmpty(launcherId)) {
                        showMessage(getContext(), Strings.getString("form_error_alreadyfilledin"), false);
                        return;
                    } else {
                        // For a slide-in launcher, the form reloads at screen 0 and then blocks
                        // Next and Submit through alreadySubmitted. Execution falls through to the
                        // reset below, which also clears screenData.
                        if (launcherView.equals("slidein")) {
                            alreadySubmitted = true;
                            showAlreadyFilledError();
                            screenIndex = 0;
                            loadScreens(screens);
                        } else {
                            showMessage(getContext(), Strings.getString("form_error_alreadyfilledin"), false);
                            return;
                        }
                    }
                } else {
                    Toast.makeText(getContext(), Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Reached after success and after a slide-in "Already Submitted". With a launcher id
            // and a "slidein" view, the form restarts empty at screen 0; otherwise the fragment
            // navigates back.
            if (!StringUtils.isEmpty(launcherId) && launcherView.equals("slidein")) {
                screenIndex = 0;
                screenData.clear();
                loadScreens(screens);
            } else {
                Navigator.goBack(this);
            }
        }
    }

    private void updateScreenIndicator() {
        if (hasBranching) {
            screenIndicator.setVisibility(View.GONE);
        } else {
            // Shows a 1-based position. With screenIndex 1 and 4 screens, the format gets (2, 4).
            Object[] params = new Object[]{screenIndex + 1, screens.size()};
            String format = Strings.getString("form_label_screen_x_of_x_android");
            String message = String.format(format, params);
            screenIndicator.setText(message);
        }
    }

    /**
     * Runs on the background thread. Only a HashMap input (the screenData map passed by
     * submitForm) is submitted; any other input yields null, which handleSubmitResult treats as
     * failure.
     */
    private Object buildSubmitTask(Object input) {
        if (input != null && input instanceof HashMap) {
            FormSubmitter formSubmitter = new FormSubmitter();
            Object result = formSubmitter.submit(getContext(), form.getString("id"), (HashMap<Integer, JSONArray>) input, launcherId, linkedObjectId, anonymousValue);
            return result;
        }
        return null;
    }

    /**
     * Sets screenIndex to one below the matching screen so that the following showNextScreen
     * increment reaches it. With screen ids [a, b, c] and target "c", i = 2 gives screenIndex 1,
     * and showNextScreen moves it to 2. An unknown id leaves screenIndex unchanged.
     */
    private void selectScreenById(String nextScreenId) {
        int count = screens.size();
        for (int i = 0; i < count; i++) {
            DataRecord screen = screens.get(i);
            String screenId = screen.getString("id", "");
            if (nextScreenId.equals(screenId)) {
                screenIndex = i - 1;
                break;
            }
        }
    }

    /**
     * A null or non-DataRecord result shows a toast and leaves. Otherwise the loading placeholder
     * is hidden, the already-submitted and login checks run, and then the submit label, the
     * confirmation text, the branching flag and the screen list are set up.
     */
    private void handleFormLoaded(Object result) {
        if (result == null || !(result instanceof DataRecord)) {
            Context context = getContext();
            String message = Strings.getString("general_alert_message_something_wrong");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            Navigator.goBack(this);
        } else {

            if (getView() != null) {
                getView().findViewById(R.id.iv_form_loading_place_holder).setVisibility(View.GONE);
            }

            DataRecord object = (DataRecord) result;
            // Without a launcher id, or with a non-slide-in launcher, the form stops at a message.
            // With a slide-in launcher, the form still loads but is marked as already submitted.
            if (object.hasKey("KEY_ALREADY_SUBMITTED")) {
                if (StringUtils.isEmpty(launcherId)) {
                    showMessage(getContext(), Strings.getString("form_error_alreadyfilledin"), false);
                    return;
                } else {
                    DataRecord r = Database.findRecord("events", "id", Event.getCurrent().getId());
                    String launcherView = r.getString("launcherview", "");
                    if (launcherView.equals("slidein")) {
                        alreadySubmitted = true;
                    } else {
                        showMessage(getContext(), Strings.getString("form_error_alreadyfilledin"), false);
                        return;
                    }
                }
            }

            form = object;

            // If anonymous submissions are not allowed, a logged-out user is sent to the inherited
            // onLoginRequired before anything is shown.
            String allowanonymous = object.getString("allowanonymoussubmissions", "0", false);
            if (allowanonymous.equals("0")) {
                if (!UserSession.isLoggedIn()) {
                    onLoginRequired();
                    return;
                }
            }

            String submitButtonText = form.getString("submissionbuttonlabel");
            confirmationText = form.getString("submissionconfirmationtext");

            if (StringUtils.isEmpty(submitButtonText)) {
                submitButtonText = Strings.getString("form_action_submit");
            }

            submitButton.setText(submitButtonText);

            // The form id is quoted with sqlEscapeString before it is concatenated into the query.
            // The nested selects go from the form to its screens, then to their fields, then to
            // options that name a next screen; any returned row means the form branches.
            hasBranching = !Database.querySingleColumn("select formflow_nextscreenid from formfieldoptions where formflow_nextscreenid IS NOT NULL AND formfieldid IN " + "( select id from formfields where formscreenid IN " + "( select id from formscreens where formid=" + DatabaseUtils.sqlEscapeString(object.getString("id")) + "))").isEmpty();
            String columns = "formscreens.formid";
            String id = form.getString("id");
            // The "+0" makes SQLite compare order_value as a number, so "10" sorts above "9" in
            // this descending order.
            String sortBy = "order_value +0 DESC";

            List<DataRecord> data = Database.queryRecords("formscreens", columns, id, sortBy);
            loadScreens(data);

        }
    }

    /**
     * A launcher id takes priority; the linked object id is used only when no launcher id is set.
     * onCreate makes sure at least one of them is present.
     */
    private Object buildDetailsTask(Object input) {
        if (StringUtils.isEmpty(launcherId)) {
            FormSubmitter formSubmitter = new FormSubmitter();
            return formSubmitter.fetchDetailsByLinkedObject(getContext(), linkedObjectId);
        } else {
            FormSubmitter formSubmitter = new FormSubmitter();
            return formSubmitter.fetchDetailsByLauncher(getContext(), launcherId);
        }
    }

    @Override
    public boolean navigateBack() {
        Navigator.goBack(this);
        return false;
    }

    public boolean isBranching() {
        return hasBranching;
    }

    /**
     * Pops asynchronously, unlike the immediate pop in goToPreviousScreen, so screenIndex is not
     * adjusted here.
     */
    public void popBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();

        if (manager != null)
            manager.popBackStack();
    }

    public void showNextButton() {
        submitButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    public void showSubmitButton() {
        submitButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The ids belong to the views wired in onViewCreated: the three buttons and the anonymous
        // row.
        switch (v.getId()) {
            case R.id.bt_submit:

                if (alreadySubmitted) {
                    showAlreadyFilledError();
                } else {
                    submitForm();
                }
                break;

            case R.id.bt_next:
                if (alreadySubmitted) {
                    showAlreadyFilledError();
                } else {
                    goToNextScreen();
                }
                break;

            case R.id.bt_prev:
                goToPreviousScreen();
                break;

            case R.id.ll_post_anonymous:

                ImageView checkBox = (ImageView) v.findViewById(R.id.iv_checkbox);

                // Each tap flips the selected state, and the icon and anonymousValue follow it.
                // The tinted check is set first and then replaced with the unchecked image when
                // the box is cleared.
                checkBox.setSelected(!checkBox.isSelected());

                int overlayColor = Strings.getColor("actionImageOverlayColor");

                Drawable tintedDrawable = ViewUtils.getTintedDrawable(v.getContext(), R.drawable.ic_check, overlayColor);

                checkBox.setImageDrawable(tintedDrawable);

                if (checkBox.isSelected()) {
                    checkBox.setImageDrawable(tintedDrawable);
                } else {
                    checkBox.setImageResource(R.drawable.checkbox_unchecked);
                }

                anonymousValue = checkBox.isSelected() ? "1" : "0";

        }
    }

    /**
     * True only for the index equal to size - 1; for example, index 2 of 3 screens.
     */
    public boolean isLastScreen(int formScreenIndex) {
        int size = screens.size();
        return (formScreenIndex + 1 == size);
    }

    /**
     * Returns null for a screen index that has no stored entries yet.
     */
    public JSONArray getScreenData(int formIndex) {
        return screenData.get(formIndex);
    }

    /**
     * Whichever of Next or Submit is visible is enabled or dimmed to half opacity, and Next is
     * checked first. When neither is visible, nothing changes.
     */
    public void setNavigationEnabled(boolean isValid) {
        if (nextButton.getVisibility() == View.VISIBLE) {
            if (isValid)
                nextButton.setAlpha(1);
            else
                nextButton.setAlpha(.5f);

            nextButton.setEnabled(isValid);
        } else if (submitButton.getVisibility() == View.VISIBLE) {
            if (isValid)
                submitButton.setAlpha(1);
            else
                submitButton.setAlpha(.5f);

            submitButton.setEnabled(isValid);
        }
    }

    /**
     * Also returns early when the fragment is detached. Otherwise it adds a new FormScreenFragment
     * whose arguments carry the screen index and title. Any exception while building or committing
     * the transaction closes the form.
     */
    private void showScreen(DataRecord screen) {

        if (getActivity() == null)
            return;

        updateNavigationButtons();
        try {
            Intent intent = new Intent();
            Bundle extras = new Bundle();

            extras.putInt("KEY_FORM_SCREEN_INDEX", screenIndex);
            String title = screen.getString("title", "");
            extras.putString("KEY_FORM_SCREEN_TITLE", title);
            intent.putExtras(extras);
            intent.putExtra("clazz", FormScreenFragment.class.getCanonicalName());

            FragmentManager manager = getActivity().getSupportFragmentManager();

            if (manager != null) {
                FragmentTransaction beginTransaction = manager.beginTransaction();

                if (beginTransaction != null && getView() != null && getView().findViewById(R.id.fl_form_screen) != null) {
                    // The first screen is added without a back stack entry, so popping can never
                    // remove it. Each later screen is added on top with an entry named after its
                    // index, which goToPreviousScreen pops.
                    if (screenIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        beginTransaction.add(R.id.fl_form_screen, Navigator.createFragment(getActivity(), intent));
                        beginTransaction.commit();
                    } else {
                        Fragment fr = manager.findFragmentById(R.id.fl_form_screen);
                        if (fr != null) {
                            View frmView = fr.getView();
                            // Hides the covered screen from accessibility services so they only
                            // read the screen on top.
                            frmView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        }

                        beginTransaction.add(R.id.fl_form_screen, Navigator.createFragment(getActivity(), intent));
                        beginTransaction.addToBackStack("" + screenIndex);
                        beginTransaction.commit();
                    }
                }
            }
        } catch (Exception e) {

            Navigator.goBack(this);
            return;
        }

        updateScreenIndicator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        String screenPath = "";

        // The screen path uses the launcher id when one is set and falls back to the linked object
        // id, as buildDetailsTask does.
        if (StringUtils.isEmpty(launcherId)) {
            screenPath = Analytics2.screenPath("44", "detail", linkedObjectId);
        } else {
            screenPath = Analytics2.screenPath("44", "detail", launcherId);
        }

        Analytics2.sendScreen(this, screenPath);

        return inflater.inflate(R.layout.layout_form, container, false);
    }

    @Override
    public void onTaskStarted(String taskId) {

    }

    @Override
    public void onTaskProgress(String taskId, Object progress) {

    }

    @Override
    public void onTaskFinished(String taskId, Object result) {
        // Runs on the UI thread with the value that doInBackground returned for the same task id.
        switch (taskId) {
            case TASK_ID_GET_DETAILS:
                handleFormLoaded(result);
                break;

            case TASK_ID_SUBMIT:
                handleSubmitResult(result);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps screens, screenData and the entered state when the activity
        // is recreated.
        setRetainInstance(true);

        if (getArguments() == null) {
            Navigator.goBack(this);
            return;
        }

        launcherId = getArguments().getString("launcherid", "");
        linkedObjectId = getArguments().getString("linkedObjectId", "");

        // The form can only be loaded from a launcher id or a linked object id, so with neither
        // the fragment leaves at once.
        boolean noAnything = StringUtils.isEmpty(launcherId) && StringUtils.isEmpty(linkedObjectId);

        if (noAnything) {
            ((Logger.ErrorLog) null).log("Form UI", "LauncherId & LinkedObjectId not found");
            Navigator.goBack(this);
            return;
        }

        if (StringUtils.isEmpty(launcherId)) {
            Analytics.tracker.track("linkedobject", linkedObjectId);
        } else {
            Analytics.tracker.track("launcher", launcherId);
        }
    }

    /**
     * Returns null for a position at or beyond the end of the list.
     */
    public DataRecord getScreen(int position) {
        if (position < screens.size()) {
            return screens.get(position);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenIndicator = (TextView) view.findViewById(R.id.tv_indicator);
        int textColor = Strings.getColor("textcolor");
        screenIndicator.setTextColor(textColor);
        nextButton = (Button) view.findViewById(R.id.bt_next);
        prevButton = (Button) view.findViewById(R.id.bt_prev);
        submitButton = (Button) view.findViewById(R.id.bt_submit);

        anonymousOption = view.findViewById(R.id.ll_post_anonymous);
        anonymousSeparator = view.findViewById(R.id.view_anonymous_separator);

        TextView anonymousTextView = (TextView) view.findViewById(R.id.tv_check_box_value);
        anonymousTextView.setText(Strings.getString("survey_checkbox_anonymous"));

        int buttonsColor = Strings.getColor("textcolorButtons");
        int backGroundColor = Strings.getColor("buttonBackgroundColor");

        nextButton.setTextColor(buttonsColor);
        prevButton.setTextColor(buttonsColor);
        submitButton.setTextColor(buttonsColor);

        nextButton.setTypeface(null, Typeface.BOLD);
        prevButton.setTypeface(null, Typeface.BOLD);
        submitButton.setTypeface(null, Typeface.BOLD);

        // The buttons' backgrounds must be GradientDrawable shapes, or these casts throw; each
        // shape is recoloured and given rounded corners.
        GradientDrawable shape = (GradientDrawable) nextButton.getBackground();
        shape.setColor(backGroundColor);
        shape.setCornerRadius(10);

        shape = (GradientDrawable) prevButton.getBackground();
        shape.setColor(backGroundColor);
        shape.setCornerRadius(10);

        shape = (GradientDrawable) submitButton.getBackground();
        shape.setColor(backGroundColor);
        shape.setCornerRadius(10);

        nextButton.setText(Strings.getString("form_action_next"));
        prevButton.setText(Strings.getString("form_action_previous"));

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        anonymousOption.setOnClickListener(this);

        // Loading starts only after the buttons and the anonymous views exist, because
        // handleFormLoaded and showScreen update them.
        fetchDetails();

        ViewGroup rootView = (ViewGroup) view;

        ViewUtils.applyTheme(rootView);

    }

    /**
     * An empty or null list closes the form when online; offline it shows a connection message
     * instead, because the screens may simply not be stored yet. Otherwise it always restarts at
     * screen 0.
     */
    private void loadScreens(List<DataRecord> screens) {
        if (screens == null || screens.isEmpty()) {
            if (NetworkUtils.isOnline(getContext())) {
                Navigator.goBack(this);
            } else {
                String message = Strings.getString("general_alert_message_please_check_your_connection");
                showMessage(getContext(), message, false);
            }
            return;
        }

        this.screens = screens;
        screenIndex = 0;

        DataRecord screen = screens.get(0);
        showScreen(screen);
    }

    /**
     * The dialog's OK dismisses it, shows the confirmation when confirmOnClose is true, and then
     * always closes the form.
     */
    private void showMessage(Context context, String messageText, final boolean confirmOnClose) {

        ConfirmListener listener = new ConfirmListener() {
            @Override
            public void onConfirm(View dialogView, ConfirmDialog dialog) {

                dialog.dismiss();

                if (confirmOnClose) {
                    showConfirmation();
                }

                closeForm();
            }
        };

        String message = messageText;
        String okButton = Strings.getString("general_alert_button_ok");

        AlertDialogs.show(context, false, "", message, okButton, listener);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards permission results to the current screen fragment, where its fields live.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if (fragment == null)
            return;

        if (fragment instanceof FormScreenFragment) {
            FormScreenFragment screenFragment = (FormScreenFragment) fragment;
            screenFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs off the UI thread and returns null for an unknown task id.
     */
    @Override
    public Object doInBackground(String taskId, Object input) {
        Object result = null;
        switch (taskId) {
            case TASK_ID_SUBMIT:
                result = buildSubmitTask(input);
                break;

            case TASK_ID_GET_DETAILS:
                result = buildDetailsTask(input);
                break;

            default:
                break;
        }

        return result;
    }

    private void saveOfflineForm(HashMap<String, String> fieldValues) {
        FormSubmitter formSubmitter = new FormSubmitter();
        formSubmitter.saveOffline(getContext(), fieldValues);
    }

    /**
     * Keeps only the entries that are JSONObjects, so any other entry is dropped and the later
     * entries move down.
     */
    private List<JSONObject> toJsonObjectList(JSONArray input) {
        int length = input.length();

        ArrayList<JSONObject> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject object = input.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Replaces the entries of one field inside the stored array for a screen index. Every entry
     * whose "formfieldid" equals the record's "id" is removed, then the new object, or each
     * element of a new array, is added. The array is stored back under the index only when
     * accumulateObject is non-null.
     */
    public void updateScreenData(int index, DataRecord screen, Object accumulateObject) {
        synchronized (screenData) {
            JSONArray screenEntries = screenData.get(index);
            // If data is already present, remove it
            int size = screenEntries == null ? 0 : screenEntries.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject object = screenEntries.getJSONObject(i);
                        String fieldId = screen.getString("id", "");
                        String formFieldId = object.optString("formfieldid");

                        if (fieldId.equals(formFieldId)) {
                            // JSONArray.remove exists only from API 19, so older versions rebuild
                            // the array without the entry.
                            if (Build.VERSION.SDK_INT >= 19) {
                                screenEntries.remove(i);
                            } else {
                                List<JSONObject> checkBoxEntries = toJsonObjectList(screenEntries);
                                checkBoxEntries.remove(i);

                                screenEntries = new JSONArray();
                                for (JSONObject entry : checkBoxEntries) {
                                    screenEntries.put(entry);
                                }
                            }

                            // After a removal the later entries move down by one, so i-- makes the
                            // loop look at the same index again. For [A(f1), B(f2), C(f1)] and id
                            // f1: A is removed at 0, B is kept, C is removed at 1, and [B] is
                            // left.
                            size = screenEntries.length();
                            if (size > 0) {
                                i--;
                                continue;
                            }
                        }
                    } catch (JSONException e) {
                        ((Logger.ErrorLog) null).log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                    }
                }
            } else {
                // Starts a new array when the index has no stored entries yet.
                screenEntries = new JSONArray();
            }

            if (accumulateObject != null) {
                if (accumulateObject instanceof JSONObject) {
                    screenEntries.put((JSONObject) accumulateObject);
                } else if (accumulateObject instanceof JSONArray) {
                    JSONArray tempFormEntryArray = (JSONArray) accumulateObject;
                    int innerCount = tempFormEntryArray == null ? 0 : tempFormEntryArray.length();
                    if (innerCount > 0) {
                        for (int j = 0; j < innerCount; j++) {

                            try {
                                Object temp = tempFormEntryArray.get(j);
                                screenEntries.put(temp);
                            } catch (JSONException e) {
                                ((Logger.ErrorLog) null).log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                            }
                        }
                    }
                }

                screenData.put(index, screenEntries);
            }
        }
    }
}
