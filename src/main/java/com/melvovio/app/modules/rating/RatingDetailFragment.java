/*
 * Loads an item's ratings and reviews from ratings/detail once the view is inflated, and fills the
 * layout when the answer arrives. onCreateView sets the name, reads the two show flags and starts
 * the request; the response handler then calls show, which reveals only the parts those flags
 * allow. onDestroyView clears rootView, and the handler checks it, so an answer that arrives after
 * the view is gone is dropped.
 */
package com.melvovio.app.modules.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.Localization;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item's ratings and reviews, as the event shows them (KEY_SHOW_RATING, KEY_SHOW_REVIEW): the
 * average of its ratings and the reviews, with their authors unless posted anonymously.
 */
public class RatingDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_rating_detail, container, false);
        Bundle args = getArgs();
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(args.getString("KEY_NAME", ""));
        // Both flags default to false, so a caller that leaves them out gets a screen with only
        // the name.
        final boolean showRating = args.getBoolean("KEY_SHOW_RATING", false);
        final boolean showReview = args.getBoolean("KEY_SHOW_REVIEW", false);
        ApiRequest request = new ApiRequest(getActivity(), "ratings/detail");
        // RatingRequest.params supplies the sign-in, app, event, device, type and id of the item.
        request.put(RatingRequest.params(getActivity(), args.getString("KEY_TYPE"), args.getString("KEY_ID")));
        request.put(new ApiRequest.ResponseHandler() {
            @Override
            protected void onResponse(JSONObject data) {
                // rootView is null once onDestroyView has run, so this skips a late answer instead
                // of touching views that no longer exist.
                if (rootView != null) {
                    show(data, showRating, showReview);
                }
            }
        });
        request.execute();
        return rootView;
    }

    private void show(JSONObject data, boolean showRating, boolean showReview) {
        if (showRating) {
            RatingBar bar = rootView.findViewById(R.id.rb_average);
            bar.setVisibility(View.VISIBLE);
            // optDouble yields 0 when averagerating is missing or not a number, which leaves the
            // bar empty.
            bar.setRating((float) data.optDouble("averagerating", 0));
            TextView value = rootView.findViewById(R.id.tv_rating_value);
            value.setVisibility(View.VISIBLE);
            // The label gets the server's strings as they are, with the average first and the
            // count second.
            value.setText(String.format(Localization.getString("rating_label_average_android"), data.optString("averagerating"), data.optString("numberofrates")));
        }
        JSONArray reviews = data.optJSONArray("reviews");
        // The heading appears only when there is at least one review; an empty or missing array
        // leaves the section hidden.
        if (showReview && reviews != null && reviews.length() > 0) {
            rootView.findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.tv_label_review)).setText(Localization.getString("rating_label_reviews"));
            LinearLayout list = rootView.findViewById(R.id.ll_reviews);
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject review = reviews.optJSONObject(i);
                TextView text = new TextView(getActivity());
                String author = review.optString("name");
                // optString gives "" for a missing name, so an anonymous review shows its text
                // alone, while review "Great" by "Ann" shows "Great (Ann)".
                text.setText(author.isEmpty() ? review.optString("review") : review.optString("review") + " (" + author + ")");
                text.setPadding(0, 8, 0, 8);
                list.addView(text);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}
