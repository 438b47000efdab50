/*
 * Runs a screen where the user rates and/or reviews an item named by a type and id taken from the
 * fragment arguments. onViewCreated reads and checks those arguments, stores them in fields and
 * sets up the rating bar, review field, anonymous toggle and header. The menu's submit item calls
 * submitRating, which validates input and starts a SubmitTask. The task shows a progress dialog,
 * builds the request off the main thread with sendRatingRequest, then dismisses the dialog and
 * passes the result to handleRatingResponse. On success the confirm button either opens the detail
 * or sends a review, then returns RESULT_OK with the type and goes back; onDestroyView cancels any
 * running task.
 */
package com.melvovio.app.modules.rating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class RatingReviewFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Must be non-empty or the screen closes; it is sent with every request and put in the result
     * intent, and the value "2" selects the title-only header instead of the profile block.
     */
    private String type;
    private String id;
    private boolean allowRating;
    private boolean allowReview;
    private boolean allowAnonymous;
    private boolean moderation;
    /**
     * When true, openDetail runs after a confirmed success or an already-rated reply; when false,
     * a confirmed success calls sendReview instead.
     */
    private boolean showDetail;
    private boolean showReview;
    private boolean showRating;
    /**
     * Only read from the arguments when type is not "2", so it stays null for that type and
     * openDetail then receives null, as it does for company and function.
     */
    private String imageUrl;

    //Shown on detail
    private String userName;
    private String company;
    private String function;

    /**
     * Created lazily by showProgress and reused; set back to null only when a showing dialog is
     * dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last started task so a new submit or onDestroyView can cancel it.
     */
    private SubmitTask submitTask;

    /**
     * These widgets are assigned only after the arguments pass validation, so an early return in
     * onViewCreated leaves them null.
     */
    private RatingBar ratingBar;
    private EditText reviewField;
    private ImageView anonymousCheckbox;
    /**
     * Looked up only when rating is allowed, which is why onRatingChanged checks it for null.
     */
    private TextView ratingLabel;

    public RatingReviewFragment() {
    }

    /**
     * A dialog that exists but is not showing is kept, so showProgress can reuse it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void finishActivity() {
        Navigator.goBack(this);
    }

    /**
     * Validation order: no connection shows an alert and stops; with rating allowed the rating
     * must be above 0; a review is required only when rating is not allowed. For example, with
     * both allowed, a rating of 3 and an empty review still submits.
     */
    private void submitRating() {
        if (!NetworkUtils.isConnected(getContext())) {
            showConnectionError();
            return;
        }

        //Validate rating or review
        if (allowRating && 0 >= ratingBar.getRating()) {
            //Show toast
            Toast.makeText(getContext(), Localization.getString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            return;
        } else if (!allowRating && allowReview && StringUtils.isEmpty(reviewField.getText().toString())) {
            Toast.makeText(getContext(), Localization.getString("rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancelling the previous task first means only one task's result reaches
        // handleRatingResponse, because AsyncTask skips onPostExecute for a cancelled task.
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }

        submitTask = new SubmitTask(this);
        submitTask.execute();
    }

    /**
     * Called from SubmitTask.doInBackground. It reads the current bar value, the review text and
     * the toggle's selected flag (set by onClick), and passes the application context so the
     * request does not hold the activity.
     */
    private DataRecord sendRatingRequest() {
        // Prepare sending rating object
        return new RatingRequest().submitRating(getContext().getApplicationContext(), type, id, allowRating, allowReview, allowAnonymous, ratingBar.getRating(), reviewField.getText().toString(), anonymousCheckbox.isSelected());
    }

    private void openDetail() {
        new RatingRequest().submitRatingDetail(getActivity(), type, id, userName, showRating, showReview, imageUrl, company, function, allowRating, allowReview);
    }

    /**
     * A dialog that is already showing is left alone, so repeated calls do not show it twice. It
     * is not cancelable, so the user cannot dismiss it while the request runs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        } else if (progressDialog.isShowing()) {
            return;
        }

        progressDialog.setMessage(Localization.getString("photosharer_alert_message_uploading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void showConnectionError() {
        final String title = Localization.getString("general_alert_title_error");
        final String message = Localization.getString("general_alert_message_please_check_your_connection");
        AlertDialogs.show(getContext(), false, title, message);
    }

    /**
     * Dismisses the dialog and cancels the task so that no callback touches this fragment's views
     * after they are gone; cancelling routes the task to onCancelled instead of onPostExecute.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgress();
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    /**
     * Outcomes: a null result, a missing status or an unknown status shows a generic toast and
     * keeps the screen open for a retry. STATUS_SUCCESS shows the moderation or thanks alert.
     * STATUS_FAILED with ERROR_ALREADY_RATED toasts, may open the detail, and leaves with
     * RESULT_OK. Any other error only toasts.
     */
    private void handleRatingResponse(DataRecord result) {
        String status;
        String error;
        String title;
        String message;

        if (result == null) {
            Toast.makeText(getContext(), Localization.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.containsKey("KEY_STATUS")) {
            status = result.getString("KEY_STATUS");
            if ("STATUS_SUCCESS".equals(status)) {
                //Review was succesful
                //Show pop up
                if (moderation) {
                    title = Localization.getString("rating_alert_title_moderation");
                    message = Localization.getString("rating_alert_message_moderation");
                } else {
                    title = Localization.getString("rating_alert_title_thanks");
                    message = Localization.getString("rating_alert_message_thanks");
                }
                showAlert(title, message);
            } else if ("STATUS_FAILED".equals(result.getString("KEY_STATUS"))) {
                // Defaults to an empty string when the key is absent, so a failure without an
                // error code falls through to the generic toast.
                error = result.getString("KEY_ERROR", "");
                if ("ERROR_ALREADY_RATED".equals(error)) {
                    //Show pop up Already rated
                    Toast.makeText(getContext(), Localization.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                    if (showDetail) {
                        //Open Detail when review is already send
                        openDetail();
                    }
                    // The caller receives the type so it knows which kind of item was handled,
                    // even though this branch is a server-side rejection.
                    Intent intent = new Intent();
                    intent.putExtra("KEY_TYPE", type);
                    setResult(Activity.RESULT_OK, intent);
                    finishActivity();
                } else {
                    //Show pop up something went wrong
                    Toast.makeText(getContext(), Localization.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                }
            } else {
                //Show pop up something went wrong
                Toast.makeText(getContext(), Localization.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        } else {
            //Show pop up something went wrong
            Toast.makeText(getContext(), Localization.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Only the anonymous toggle is handled here. Its selected flag is the value that
     * sendRatingRequest sends, and the image is swapped to match it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_post_anonymously:
                if (v.isSelected()) {
                    v.setSelected(false);
                    anonymousCheckbox.setImageDrawable(AppCompatResources.getDrawable(v.getContext(), R.drawable.checkbox_unchecked));
                } else {
                    v.setSelected(true);
                    // The checked icon is tinted with the themed overlay colour, while the
                    // unchecked drawable is used as it is.
                    Drawable drawable = ViewUtils.tintDrawable(v.getContext(), R.drawable.ic_check, Localization.getColor("actionImageOverlayColor"));
                    anonymousCheckbox.setImageDrawable(drawable);
                }
                break;
        }
    }

    /**
     * A value below 1 always shows the invalid-rating toast, but the label changes only at exactly
     * 0. For example, 0.5 leaves the label as it was, 0 shows it formatted with 0, and 3.0 rounds
     * to 3 for the label.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (1 > rating) {
            Toast.makeText(getContext(), Localization.getString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            if (ratingLabel != null) {
                if (rating == 0) {
                    ratingLabel.setText(String.format(Localization.getString("rating_label_stars_android"), Math.round(rating)));
                }
            }
        } else {
            if (ratingLabel != null) {
                ratingLabel.setText(String.format(Localization.getString("rating_label_stars_android"), Math.round(rating)));
            }
        }
    }

    /**
     * Sends a screen-tracking hit on creation, keyed by a tracking name built from the current
     * event's id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventId = Event.getInstance().getId();
        String appName = EventUtils.getTrackingName("106", eventId);
        Analytics.Tracker.sendScreen("launcher", appName, "RatingReview");
    }

    /**
     * Fragment lifecycle calls this after onViewCreated, so id is already read from the arguments
     * here, unless the arguments were invalid and the screen is closing.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics2.trackPage(this, Analytics2.buildScreenName("106", "detail", this.id));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_rating_review, container, false);
    }

    /**
     * Reads all configuration from the arguments. Missing keys default to empty strings or false,
     * so a missing KEY_TYPE or KEY_ID closes the screen at the check below.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            finishActivity();
            return;
        }
        setHasOptionsMenu(true);

        type = getArguments().getString("KEY_TYPE", "");
        id = getArguments().getString("KEY_ID", "");
        allowRating = getArguments().getBoolean("KEY_ALLOW_RATING", false);
        allowReview = getArguments().getBoolean("KEY_ALLOW_REVIEW", false);
        showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);
        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        allowAnonymous = getArguments().getBoolean("KEY_ALLOW_ANONYMOUS", false);

        // At least one of rating or review must be allowed; with both false there is nothing to
        // submit, so the screen closes before any widget is touched.
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(id) || (!allowRating && !allowReview)) {
            finishActivity();
            return;
        }

        moderation = getArguments().getBoolean("KEY_MODERATION", false);
        showDetail = getArguments().getBoolean("KEY_SHOW_DETAIL", false);
        int textColor = Localization.getColor("textcolor");
        ratingBar = view.findViewById(R.id.ratingBar);
        reviewField = view.findViewById(R.id.et_review);
        anonymousCheckbox = view.findViewById(R.id.iv_post_anonymously);
        // toHexString of an ARGB colour gives eight digits when the alpha is at least 0x10.
        // Dropping the first two digits leaves RRGGBB, for example 0xFF333333 becomes "ff333333"
        // and then "333333". New alpha prefixes are added to that below.
        String hexTextColor = Integer.toHexString(textColor);
        String hexColor = hexTextColor.substring(2);

        if (allowRating) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingLabel = view.findViewById(R.id.tv_rating);

            // Alpha 0x1A is 26/255, about 10% opacity of the text colour, used for the label
            // background and the star layers.
            int color = Color.parseColor("#1A" + hexColor);
            ratingLabel.setBackgroundColor(color);
            ratingLabel.setTextColor(textColor);
            ratingLabel.setVisibility(View.VISIBLE);
            ratingLabel.setText(String.format(Localization.getString("rating_label_stars_android"), "0"));

            ratingBar.setOnRatingBarChangeListener(this);
            // The progress drawable is cast to LayerDrawable. Layer index 2, the filled-star layer
            // in the standard rating bar drawable, gets the overlay colour; every other layer gets
            // the faint text colour.
            LayerDrawable starsRatingBar = (LayerDrawable) ratingBar.getProgressDrawable();
            //Loop all layers
            for (int z = 0; z < starsRatingBar.getNumberOfLayers(); z++) {
                if (z == 2) {
                    starsRatingBar.getDrawable(z).setColorFilter(Localization.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else {
                    starsRatingBar.getDrawable(z).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            // On API levels above M, the private AbsSeekBar field mTouchProgressOffset is set to
            // 0.3 by reflection. If the field is missing or blocked, the stack trace is printed
            // and the bar keeps its default value.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                    field.setAccessible(true);
                    field.set(ratingBar, 0.3f);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Shows and styles the review label and field only when a review is allowed; otherwise the
        // field stays hidden and its empty text is still sent.
        if (allowReview) {
            TextView labelReview = view.findViewById(R.id.tv_label_review);
            labelReview.setVisibility(View.VISIBLE);
            labelReview.setBackgroundColor(Localization.getColor("seperatorBackgroundColor"));
            labelReview.setText(Localization.getString("rating_label_review"));
            labelReview.setTextColor(Localization.getColor("separatorTextColor"));
            reviewField.setVisibility(View.VISIBLE);
            reviewField.setHint(Localization.getString("rating_placeholder_review"));
        }

        if (allowAnonymous) {
            // Alpha 0xB2 is 178/255, about 70% opacity of the text colour, for the anonymous
            // caption.
            int color = Color.parseColor("#B2" + hexColor);
            View separator = view.findViewById(R.id.view_separator);
            separator.setVisibility(View.VISIBLE);

            TextView tvPostAnonymously = view.findViewById(R.id.tv_post_anonymously);
            tvPostAnonymously.setVisibility(View.VISIBLE);
            tvPostAnonymously.setTextColor(color);
            String anonymous = Localization.getString("rating_checkbox_anonymous");
            tvPostAnonymously.setText(anonymous);
            anonymousCheckbox.setVisibility(View.VISIBLE);
            anonymousCheckbox.setContentDescription(anonymous);
            // The click listener is attached only here, so the toggle cannot change when anonymous
            // posting is off, and it then stays unselected.
            anonymousCheckbox.setOnClickListener(this);
        }

        // Retrieve extras
        if ("2".equals(type)) {
            view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
            TextView name = view.findViewById(R.id.tv_rating_title);
            name.setVisibility(View.VISIBLE);
            userName = getArguments().getString("KEY_NAME", "");
            name.setText(userName);

        } else {
            view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
            view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);
            imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            userName = getArguments().getString("KEY_NAME", "");
            // Without an image URL, the initial from DisplayUtils.getInitial replaces the picture;
            // the initial view is left empty when the name is empty too.
            if (StringUtils.isEmpty(imageUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(userName)) {
                    TextView tvInitial = view.findViewById(R.id.tv_initial);
                    String initial = DisplayUtils.getInitial(userName);
                    tvInitial.setText(initial);
                }
            } else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                ImageLoader.load((ImageView) view.findViewById(R.id.iv_profile_picture), imageUrl);
            }
            if (StringUtils.isEmpty(userName)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            } else {
                TextView tvUserName = view.findViewById(R.id.tv_name);
                tvUserName.setText(userName);
            }

            // Joins the non-empty parts with a comma: function F and company C give "F, C", only C
            // gives "C", and neither hides the description view.
            StringBuilder functionAndCompany = new StringBuilder();
            function = getArguments().getString("KEY_FUNCTION", "");
            if (!StringUtils.isEmpty(function)) {
                functionAndCompany.append(function);
            }

            company = getArguments().getString("KEY_COMPANY", "");
            if (!StringUtils.isEmpty(company)) {
                if (!StringUtils.isEmpty(functionAndCompany.toString())) {
                    functionAndCompany.append(", ");
                }
                functionAndCompany.append(company);
            }
            if (StringUtils.isEmpty(functionAndCompany.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            } else {
                TextView tvFunctionAndCompany = view.findViewById(R.id.tv_description);
                tvFunctionAndCompany.setText(functionAndCompany);
            }
        }
        // Starts the toggle unselected so anonymous posting is off until the user taps it.
        anonymousCheckbox.setSelected(false);
        ViewUtils.hideKeyboard((ViewGroup) view);

        //Hide keyboard if initial some how it is Visible
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The listener runs only when OK is pressed. It opens the detail or sends a follow-up review
     * with the current bar and text values, then returns RESULT_OK with the type and goes back.
     */
    private void showAlert(String title, String message) {
        ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View view, ConfirmDialog dialog) {
                dialog.dismiss();
                if (showDetail) {
                    openDetail();
                } else {
                    sendReview(type, id, ratingBar.getRating(), reviewField.getText().toString());
                }
                Intent intent = new Intent();
                intent.putExtra("KEY_TYPE", type);
                setResult(Activity.RESULT_OK, intent);
                finishActivity();
            }
        };
        AlertDialogs.show(getActivity(), false, title, message, Localization.getString("general_alert_button_ok"), listener);
    }

    /**
     * The item id 777 is the same one matched in onOptionsItemSelected, so the two must change
     * together.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(Menu.NONE, 777, Menu.NONE, Localization.getString("rating_action_submit"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Submits on 777 but still passes every item to super, so its return value decides whether the
     * event counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 777) {
            submitRating();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the current event's id, which the rating request does not carry, and uses the
     * application context.
     */
    private void sendReview(String type, String id, float rating, String review) {
        new RatingRequest().submitReview(getContext().getApplicationContext(), type, id, Event.getInstance().getId(), rating, review);
    }

    /**
     * Holds the fragment only weakly so a running request does not keep it alive. Each callback
     * checks for a cleared reference and then does nothing.
     */
    private static class SubmitTask extends AsyncTask<Void, Void, DataRecord> {
        private WeakReference<RatingReviewFragment> activityRef;

        public SubmitTask(RatingReviewFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param voids The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected DataRecord doInBackground(Void... voids) {
            // A cleared reference gives a null result, which onPostExecute would treat as a
            // failure if the fragment were still there.
            if (activityRef.get() == null) {
                return null;
            }
            // The request is built and run here, off the main thread, reading the widget values at
            // the moment the task runs.
            return activityRef.get().sendRatingRequest();
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);
            if (activityRef.get() == null) {
                return;
            }
            // The dialog is dismissed before the response is handled, so the alert or toast is not
            // hidden behind the progress dialog.
            activityRef.get().dismissProgress();
            activityRef.get().handleRatingResponse(result);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() == null) {
                return;
            }
            // Runs on the main thread before the request starts, so the blocking dialog is up for
            // the whole request.
            activityRef.get().showProgress();
        }

        /**
         * Called instead of onPostExecute after cancel, so the dialog is closed but no response is
         * handled.
         */
        @Override
        protected void onCancelled(DataRecord result) {
            super.onCancelled(result);
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().dismissProgress();
        }
    }
}
