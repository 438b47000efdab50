package com.melvovio.app.modules.rating;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppPrefs.UserSession;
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

import java.util.Iterator;
import java.util.List;

/**
 * Ratings and reviews of an item (type "1" a speaker, "2" a session) on the event server: what the
 * user and everyone gave, and the screens that rate, review or show them.
 */
public class RatingRequest {
    /** The rating and review screen; it answers RESULT_OK with KEY_TYPE once something is sent. */
    private static final String RATING_SCREEN = "com.melvovio.app.modules.rating.RatingReviewFragment";
    /** The item's ratings and reviews. */
    private static final String DETAIL_SCREEN = "com.melvovio.app.modules.rating.RatingDetailFragment";
    /**
     * This is the request code the rating screen's result comes back under.
     */
    private static final int RATING_REQUEST = 106;

    /**
     * The item's ratings: averagerating, numberofrates, and the user's own (ownrating, deviceid,
     * ratingstatus; empty when the user hasn't rated). Null when the server can't be had.
     */
    public DataRecord fetchRatings(Context context, String type, String id) {
        return fetch(context, "getRatings", type, id);
    }

    /** The item's reviews: reviewid is there when the user has reviewed the item. */
    public DataRecord fetchReviews(Context context, String type, String id) {
        return fetch(context, "getReviews", type, id);
    }

    /** The user's sign-in, device and event, and the item. */
    static List<NameValuePair> params(Context context, String type, String id) {
        String eventId = Event.getInstance().getId();
        // The item fields are appended after the sign-in parameters: appid, eventid, deviceid,
        // type, then id.
        List<NameValuePair> params = UserSession.getLoginParams(context, Logger.appId, eventId);
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("id", id));
        return params;
    }

    private DataRecord fetch(Context context, String endpoint, String type, String id) {
        try {
            JSONObject answer = new JSONObject(ApiClient.get(endpoint, params(context, type, id), context));
            JSONObject data = answer.optJSONObject("data");
            // A non-200 status or a missing "data" gives null, the same as no server.
            if (!"200".equals(answer.optString("status")) || data == null) {
                return null;
            }
            DataRecord record = new DataRecord();
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                // Every value is kept as text, e.g. 4.5 becomes "4.5".
                record.values.put(key, data.optString(key));
            }
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the rating and review screen for the item, for a result; moduleKey is its title. */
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
        // The context must be a FragmentActivity, or the cast throws.
        Navigator.startForResult((FragmentActivity) context, i, RATING_SCREEN, moduleKey, RATING_REQUEST);
    }

    /** Opens the item's ratings and reviews, those that the event shows. */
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
        i.putExtra("KEY_ALLOW_RATING", allowRating);
        i.putExtra("KEY_ALLOW_REVIEW", allowReview);
        // The context must be a FragmentActivity, or the cast throws.
        Navigator.open((FragmentActivity) context, i, DETAIL_SCREEN, name);
    }

    public void submit(Context context, String moduleKey, String type, String id, String imageUrl, String name, String company, String function,
                       boolean allowRating, boolean allowReview, boolean allowAnonymous, boolean moderation, boolean showDetail, boolean showReview, boolean showRating) {
        // This only opens the rating screen. The sending is done by submitRating.
        show(context, moduleKey, type, id, imageUrl, name, company, function, allowRating, allowReview, allowAnonymous, moderation, showDetail, showReview, showRating);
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
     * "STATUS_SUCCESS", or "STATUS_FAILED" with KEY_ERROR "ERROR_ALREADY_RATED" when the user gave
     * it before; null when the server can't be reached. A success is kept in the local ratings and
     * reviews, where the speaker list looks for it.
     */
    public DataRecord submitRating(Context context, String type, String id, boolean allowRating, boolean allowReview, boolean allowAnonymous,
                                   float rating, String review, boolean anonymous) {
        List<NameValuePair> params = params(context, type, id);
        if (allowRating) {
            // The rating is sent as float text, e.g. 4f as "4.0". It is sent only when the item
            // allows ratings.
            params.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        }
        if (allowReview) {
            params.add(new BasicNameValuePair("review", review));
        }
        // Anonymous is sent as "1" only when the item allows it and the user chose it.
        params.add(new BasicNameValuePair("anonymous", allowAnonymous && anonymous ? "1" : "0"));
        JSONObject answer;
        try {
            answer = new JSONObject(ApiClient.post("ratings/submit", params, context));
        } catch (JSONException e) {
            return null;
        }
        DataRecord result = new DataRecord();
        if ("200".equals(answer.optString("status"))) {
            result.values.put("KEY_STATUS", "STATUS_SUCCESS");
            JSONObject data = answer.optJSONObject("data");
            // A rating is kept only when ratings are allowed, and a review only when its text
            // isn't empty. The status kept is the server's data status, or "" when there is no
            // data.
            keep(context, id, allowRating ? String.valueOf(rating) : null, allowReview && !review.isEmpty(), data == null ? "" : data.optString("status"));
        } else {
            result.values.put("KEY_STATUS", "STATUS_FAILED");
            // A 409 status maps to ERROR_ALREADY_RATED. Other failures pass on the server's error
            // text, "" when there is none.
            result.values.put("KEY_ERROR", "409".equals(answer.optString("status")) ? "ERROR_ALREADY_RATED" : answer.optString("error"));
        }
        return result;
    }

    /** Sends the user's rating and review of the item again, as they stand, in the background. */
    public void submitReview(Context context, String type, String id, String eventId, float rating, String review) {
        ApiRequest request = new ApiRequest(context, "ratings/review");
        request.put(params(context, type, id));
        request.put("rating", String.valueOf(rating));
        request.put("review", review);
        request.execute();
    }

    /**
     * This always inserts and never updates, so each success adds rows keyed by the item id.
     */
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
            values.put("registrantid", UserSession.getRegistrantId(context));
            values.put("eventid", eventId);
            DatabaseHelper.insert("reviews", values);
        }
    }
}
