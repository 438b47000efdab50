package com.melvovio.app.modules.session;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.NetworkUtils;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, PollVoteListener {

    DataRecord session;
    private String currentType = Constants.TYPE_DEFAULT;
    private volatile String sessionKey;
    private boolean fromAgenda;
    private boolean isSessionUpdated = false;
    View rootView;
    private volatile String sessionId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no data, this builds a deep link to this session and passes the same result code
        // up, closing the parent activity.
        if (resultCode == 415) {
            if (data == null) {
                // Hand the link to this session back to the caller and close
                data = new Intent();
                data.putExtra("eventid", session.getString("eventid"));
                // Produces a link such as "/launcherId:<sessionKey>/detailId:<sessionId>".
                data.putExtra("linktomodule", "/launcherId:" + sessionKey + "/detailId:" + sessionId);
                getParentActivity().setResult(415, data);
                getParentActivity().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("KEY_TYPE");
            if (StringUtils.isEmpty(type)) {
                return;
            }
            // Only a result of type "2" leads on to the rating prompt.
            if (!"2".equals(type)) {
                return;
            }
            promptRating(sessionId);
        } else if (6989 == resultCode) {
            if (data == null) {
                return;
            }
            if (!data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                return;
            }
            isSessionUpdated = true;
            finishWithResult(true);
        }
        // The early returns above skip this super call. Only paths that fall through reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestAgendaData(boolean showLoading, int loaderID) {
        if (showLoading) {
            showLoading();
        }
        // With no network no request is made, even when loading was shown.
        if (NetworkUtils.isNetworkAvailable(getParentActivity())) {
            List<ParcelableNameValuePair> data = new ArrayList<ParcelableNameValuePair>();
            data.add(new ParcelableNameValuePair("eventid", Event.getInstance().getEventId()));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(data, false);
            AsyncInputOperations operations = new AsyncInputOperations(loaderID, agendaRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            // An existing loader is restarted so it takes the new bundle. Otherwise a new one is
            // created. forceLoad starts the load either way.
            Loader loader = (Loader) getParentActivity().getSupportLoaderManager().getLoader(loaderID);
            if (loader != null) {
                getParentActivity().getSupportLoaderManager().restartLoader(loaderID, bundle, this).forceLoad();
            } else {
                getParentActivity().getSupportLoaderManager().initLoader(loaderID, bundle, this).forceLoad();
            }
        }
    }

    /**
     * The two-argument setColorFilter used below is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void updateReviewCell(String type, DataRecord review) {

        // Type "1" builds the rating cell and "2" the review cell. Any other type leaves the views
        // as they are.
        if ("1".equals(type)) {

            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView.findViewById(R.id.view_rating).setTag(review);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar rateBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
            LayerDrawable stars = (LayerDrawable) rateBar.getProgressDrawable();
            int layers = stars.getNumberOfLayers();
            int textColor = Localization.Strings.getColor("textcolor");
            // Keeps the RGB of the text colour and swaps its alpha for 0x7F (about half opacity).
            // For example, 0xFF333333 gives "ff333333", whose tail "333333" becomes "#7F333333".
            int disableColor = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
            // A RatingBar progress drawable stacks background (0), secondary progress (1) and
            // progress (2). Filled stars take the overlay colour, the secondary layer is hidden,
            // and empty stars take the dimmed text colour.
            for (int i = 0; i < layers; i++) {
                if (i == 2) {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(Localization.Strings.getColor("actionImageOverlayColor"),
                            PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(disableColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            TextView tvRateValue = (TextView) rootView.findViewById(R.id.tv_rating_value);
            tvRateValue.setTextColor(textColor);

            TextView tvDescription = (TextView) rootView.findViewById(R.id.tv_rating_description);
            tvDescription.setTextColor(disableColor);
            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);

            DataRecord settings = DatabaseHelper.Database.getRecord(
                    "ratingsnreviewssettings",
                    "eventid", Event.getInstance().getEventId());
            // A missing showratings value counts as "1", so the average is shown by default.
            boolean isShowAverageRate = settings.getString("showratings","1").equals("1");
            String avgRate  = "";
            // A null review leaves every value empty, so the cell falls into the no-rating case
            // below.
            if(review!=null){
                avgRate = review.getString("averagerating","0.0");
            }
            String deviceId = "";
            if(review!=null){
                deviceId = review.getString("deviceid","");
            }
            String yourRate = "";
            if(review!=null){
                yourRate = review.getString("ownrating","");
            }
            String noOfRate = "";
            if(review!=null){
                noOfRate = review.getString("numberofrates","");
            }
            // An empty, "0" or "0.0" average counts as having no ratings at all. The bar is
            // cleared and the return leaves the value text unset.
            if (StringUtils.isEmpty(avgRate) || "0.0".equals(avgRate)
                    || "0".equals(avgRate)) {
                rateBar.setRating(0.0f);
                String description;

                if (isShowAverageRate) {
                    description = Localization.Strings
                            .getString("session_label_no_rating_yet");
                } else {
                    description = Localization.Strings
                            .getString("rating_lable_you_not_rated_yet");
                }

                tvDescription.setText(description);
                return;
            }

            float avgRateValue;
            String descriptionValue = "";
            // An empty, "0" or "0.0" own rating means this user has not rated. Whether deviceid is
            // empty picks the text.
            if (StringUtils.isEmpty(yourRate)
                    || "0.0".equals(yourRate)
                    || "0".equals(yourRate)) {
                if (StringUtils.isEmpty(deviceId)) {

                    if (isShowAverageRate) {
                        descriptionValue = String
                                .format(Localization.Strings
                                                .getString("session_action_label_rate_not_rated_yet_android"),
                                        noOfRate);
                    } else {
                        descriptionValue = Localization.Strings
                                .getString("rating_lable_you_not_rated_yet");
                    }

                } else {
                    // When the average is hidden, this path leaves the description empty.
                    if (isShowAverageRate) {
                        descriptionValue = String
                                .format(Localization.Strings
                                                .getString("rating_label_ratings_android"),
                                        noOfRate);
                    }
                }

            } else {
                if (isShowAverageRate) {
                    descriptionValue = String
                            .format(Localization.Strings
                                    .getString("session_action_label_rate_you_rated_android"), noOfRate, yourRate);
                } else {
                    descriptionValue = String
                            .format(Localization.Strings
                                    .getString("rating_label_you_rated_android"), yourRate);
                }
            }

            // An average that cannot be parsed shows as zero stars, though the raw text is still
            // displayed below.
            try {
                avgRateValue = Float.valueOf(avgRate);
            } catch (NumberFormatException ex) {
                avgRateValue = 0.0f;
            }

            // The bar and value show the average when averages are enabled, and the user's own
            // rating otherwise.
            if (isShowAverageRate) {
                rateBar.setRating(avgRateValue);
                tvRateValue.setVisibility(View.VISIBLE);
                tvRateValue.setText(avgRate);
            } else {
                // An empty or unparsable own rating leaves the bar at zero and the value text
                // empty.
                float yourRateValue = 0.0f;
                try {
                    yourRateValue = Float.parseFloat(yourRate);
                } catch (NumberFormatException ex) {
                    // not rated yet
                }
                rateBar.setRating(yourRateValue);
                tvRateValue.setVisibility(View.VISIBLE);
                tvRateValue.setText(yourRate);
            }

            tvDescription.setText(descriptionValue);



        } else if ("2".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);
            int colorId = Localization.Strings.getColor("actionImageOverlayColor");
            View viewReview;
            TextView tvReview;
            ImageView imageReview;
            Drawable imageDrawable;
            // Sessions opened from the agenda use the agenda variant of the review cell. The other
            // variant is hidden so only one shows.
            if (fromAgenda) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
                viewReview = rootView.findViewById(R.id.view_review_agenda);
                tvReview = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                imageReview = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
                imageDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, colorId);
            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
                viewReview = rootView.findViewById(R.id.view_review);
                tvReview = (TextView) rootView.findViewById(R.id.tv_review);
                imageReview = (ImageView) rootView.findViewById(R.id.iv_edit);
                imageDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_nav, colorId);
            }

            viewReview.setVisibility(View.VISIBLE);
            // The review record rides on the view tag, and this fragment handles the click.
            viewReview.setTag(review);
            viewReview.setOnClickListener(this);
            tvReview.setTextColor(Localization.Strings.getColor("textcolor"));
            tvReview.setText(Localization.Strings.getString("rating_cell_label_review"));
            imageReview.setImageDrawable(imageDrawable);
        }
    }

}
