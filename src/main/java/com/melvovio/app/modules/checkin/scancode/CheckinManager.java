/*
 * Sends a scanned code to the event server's check-in or check-out endpoint for one scope, either
 * the event or a session, on a pool thread. It passes the answer back through a Handler on the
 * main looper. A 200 answer rewrites the code's row in the local checkins table, and isCheckedIn
 * reads only that table. The callback then gets onSuccess or onError, and after either one,
 * onComplete.
 */
package com.melvovio.app.modules.checkin.scancode;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Check-in of a scanned code to the event or to one of its sessions (scope "event" or "session"
 * and its id) on the event server. Who is checked in is kept in table checkins, as the server last
 * told.
 */
public class CheckinManager {

    /** onSuccess or onError, then onComplete, on the main thread. */
    public interface Callback {
        void onSuccess(String scancode, boolean success);

        /**
         * securityCode and error are empty strings when the server leaves them out, and
         * securityCode is also empty when the answer isn't JSON.
         */
        void onError(String scancode, String securityCode, String error);

        void onComplete();
    }

    private final Context context;
    private final String scope;
    private final String scopeId;

    public CheckinManager(Context context, String scope, String scopeId) {
        this.context = context;
        this.scope = scope;
        this.scopeId = scopeId;
    }

    /**
     * Reads only the local table, so it shows the last answer stored, and a null code is false
     * without a query.
     */
    public boolean isCheckedIn(String scancode) {
        return scancode != null && !DatabaseHelper.rawQuery("SELECT scancode FROM checkins WHERE scope = ? AND scopeid = ? AND scancode = ?",
                new String[]{scope, scopeId, scancode}).isEmpty();
    }

    public void checkIn(String scancode, Callback callback) {
        send("checkin/checkin", scancode, callback);
    }

    public void checkOut(String scancode, Callback callback) {
        send("checkin/checkout", scancode, callback);
    }

    private void send(String endpoint, final String scancode, final Callback callback) {
        final String eventId = Event.getInstance().getId();
        // The parameters are built on the calling thread before the background post starts.
        final List<NameValuePair> params = UserSession.getLoginParams(context, Logger.appId, eventId);
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("scope", scope));
        params.add(new BasicNameValuePair("scopeid", scopeId));
        params.add(new BasicNameValuePair("scancode", scancode));
        // The Handler is tied to the main looper, so answer runs on the main thread whichever
        // thread called checkIn or checkOut.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String body = ApiClient.post(endpoint, params, context);
            main.post(() -> answer(eventId, scancode, body, callback));
        });
    }

    /** A 200 answer's "checkedin" ("1" or "0") is kept; any other answer is an error. */
    private void answer(String eventId, String scancode, String body, Callback callback) {
        JSONObject answer;
        try {
            // Any body that can't be parsed as JSON is reported as no internet.
            answer = new JSONObject(body);
        } catch (Exception e) {
            callback.onError(scancode, "", Localization.get("checkin_label_no_internet"));
            callback.onComplete();
            return;
        }
        if ("200".equals(answer.optString("status"))) {
            // The old row is deleted first, so after any 200 answer at most one row exists for the
            // code, and only when "checkedin" is "1". A check-out answering "0" leaves no row.
            DatabaseHelper.execute("DELETE FROM checkins WHERE scope = ? AND scopeid = ? AND scancode = ?", new String[]{scope, scopeId, scancode});
            if ("1".equals(answer.optJSONObject("data").optString("checkedin"))) {
                ContentValues row = new ContentValues();
                row.put("eventid", eventId);
                row.put("scope", scope);
                row.put("scopeid", scopeId);
                row.put("scancode", scancode);
                DatabaseHelper.insert("checkins", row);
            }
            // Reached only for status "200", so success is always true here.
            callback.onSuccess(scancode, true);
        } else {
            callback.onError(scancode, answer.optString("securitycode"), answer.optString("error"));
        }
        // Runs after both onSuccess and onError; the parse-failure branch calls it on its own
        // before returning.
        callback.onComplete();
    }
}
