package com.melvovio.app.modules.rating;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ratings and reviews of an item (type "1" a speaker, "2" a session) on the event server, as this
 * user (signed in, else this device) gives them; and the screens that ask for them and show them.
 */
public class RatingRequest {

    /** Opens the screen that asks for a rating and/or a review, for a result (RESULT_OK, KEY_TYPE). */
    public void show(Context context, String moduleKey, String type, String id, String imageUrl, String name, String company, String function,
                     boolean allowRating, boolean allowReview, boolean allowAnonymous, boolean moderation, boolean showDetail, boolean showReview, boolean showRating) {
        Intent i = new Intent();
        i.putExtra("KEY_TYPE", type);
        i.putExtra("KEY_ID", id);
        i.putExtra("KEY_IMAGE_URL", imageUrl);
        i.putExtra("KEY_NAME", name);
        i.putExtra("KEY_COMPANY", company);
        i.putExtra("KEY_FUNCTION", function);
        i.putExtra("KEY_ALLOW_RATING", allowRating);
        i.putExtra("KEY_ALLOW_REVIEW", allowReview);
        i.putExtra("KEY_ALLOW_ANONYMOUS", allowAnonymous);
        i.putExtra("KEY_MODERATION", moderation);
        i.putExtra("KEY_SHOW_DETAIL", showDetail);
        i.putExtra("KEY_SHOW_REVIEW", showReview);
        i.putExtra("KEY_SHOW_RATING", showRating);
        Navigator.startForResult((FragmentActivity) context, i, RatingReviewFragment.class.getName(), moduleKey);
    }

    public void submit(Context context, String moduleKey, String type, String id, String imageUrl, String name, String company, String function,
                       boolean allowRating, boolean allowReview, boolean allowAnonymous, boolean moderation, boolean showDetail, boolean showReview, boolean showRating) {
        show(context, moduleKey, type, id, imageUrl, name, company, function, allowRating, allowReview, allowAnonymous, moderation, showDetail, showReview, showRating);
    }

    /** Opens the screen that shows the item's ratings and reviews. */
    public void show(Context context, String type, String id, String name, boolean showRating, boolean showReview, String imageUrl, String company, String function,
                     boolean allowRating, boolean allowReview) {
        Intent i = new Intent();
        i.putExtra("KEY_TYPE", type);
        i.putExtra("KEY_ID", id);
        i.putExtra("KEY_NAME", name);
        i.putExtra("KEY_SHOW_RATING", showRating);
        i.putExtra("KEY_SHOW_REVIEW", showReview);
        i.putExtra("KEY_IMAGE_URL", imageUrl);
        i.putExtra("KEY_COMPANY", company);
        i.putExtra("KEY_FUNCTION", function);
        Navigator.open((FragmentActivity) context, i, RatingDetailFragment.class.getName(), name);
    }

    public void submitRatingDetail(Activity activity, String type, String id, String name, boolean showRating, boolean showReview, String imageUrl, String company, String function,
                                   boolean allowRating, boolean allowReview) {
        show(activity, type, id, name, showRating, showReview, imageUrl, company, function, allowRating, allowReview);
    }

    public void showRatings(Activity activity, String type, String id, String name, boolean showRating, boolean showReview, String imageUrl, String company, String function,
                            boolean allowRating, boolean allowReview) {
        show(activity, type, id, name, showRating, showReview, imageUrl, company, function, allowRating, allowReview);
    }

    /**
     * Sends the rating and/or review (for a background thread). The answer: KEY_STATUS
     * "STATUS_SUCCESS", or "STATUS_FAILED" with KEY_ERROR "ERROR_ALREADY_RATED" when this user
     * rated the item before; null when the server can't be reached. A success is kept in the
     * local ratings and reviews.
     */
    public DataRecord submitRating(Context context, String type, String id, boolean allowRating, boolean allowReview, boolean allowAnonymous,
                                   float rating, String review, boolean anonymous) {
        List<NameValuePair> params = params(context, type, id);
        if (allowRating) {
            params.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        }
        if (allowReview) {
            params.add(new BasicNameValuePair("review", review));
        }
        params.add(new BasicNameValuePair("anonymous", allowAnonymous && anonymous ? "1" : "0"));
        JSONObject answer = answer(ApiClient.post("ratings/submit", params, context));
        if (answer == null) {
            return null;
        }
        DataRecord result = new DataRecord();
        if ("200".equals(answer.optString("status"))) {
            result.values.put("KEY_STATUS", "STATUS_SUCCESS");
            keep(context, id, allowRating ? String.valueOf(rating) : null, allowReview && !review.isEmpty(),
                    answer.optJSONObject("data") == null ? "" : answer.optJSONObject("data").optString("status"));
        } else {
            result.values.put("KEY_STATUS", "STATUS_FAILED");
            result.values.put("KEY_ERROR", "409".equals(answer.optString("status")) ? "ERROR_ALREADY_RATED" : answer.optString("error"));
        }
        return result;
    }

    /** Records the user's rating and review of the item as sent, in the background. */
    public void submitReview(Context context, String type, String id, String eventId, float rating, String review) {
        ApiRequest request = new ApiRequest(context, "ratings/review");
        request.put(params(context, type, id));
        request.put("eventid", eventId);
        request.put("rating", String.valueOf(rating));
        request.put("review", review);
        request.execute();
    }

    /**
     * The item's ratings (for a background thread): averagerating, numberofrates, and this user's
     * deviceid, ownrating, ratingstatus and reviewid when given; an empty record when unknown.
     */
    public DataRecord fetchRatings(Context context, String type, String id) {
        DataRecord record = new DataRecord();
        JSONObject answer = answer(ApiClient.post("ratings", params(context, type, id), context));
        JSONObject data = answer == null ? null : answer.optJSONObject("data");
        for (Iterator<String> it = data == null ? null : data.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            if (!(data.opt(key) instanceof org.json.JSONArray)) {
                record.values.put(key, data.optString(key));
            }
        }
        return record;
    }

    public DataRecord fetchReviews(Context context, String type, String id) {
        return fetchRatings(context, type, id);
    }

    static List<NameValuePair> params(Context context, String type, String id) {
        String eventId = Event.getInstance().getId();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("typeid", id));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        params.addAll(AppPrefs.UserSession.getLoginParams(context, Logger.appId, eventId));
        return params;
    }

    private static JSONObject answer(String body) {
        try {
            return body.isEmpty() ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The user's rating and review of the item in the local store, as the lists look them up. */
    private static void keep(Context context, String id, String rating, boolean reviewed, String status) {
        String eventId = Event.getInstance().getId();
        String deviceId = DeviceUtils.getDeviceId(context);
        if (rating != null) {
            ContentValues values = new ContentValues();
            values.put("ratingid", id);
            values.put("deviceid", deviceId);
            values.put("ownrating", rating);
            values.put("ratingstatus", status);
            values.put("eventid", eventId);
            DatabaseHelper.insert("ratings", values);
        }
        if (reviewed) {
            ContentValues values = new ContentValues();
            values.put("reviewid", id);
            values.put("deviceid", deviceId);
            values.put("registrantid", AppPrefs.UserSession.getRegistrantId(context));
            values.put("eventid", eventId);
            DatabaseHelper.insert("reviews", values);
        }
    }
}
