/*
 * Sends a user's answer to a meeting invitation. respond builds the parameters on the caller's
 * thread and posts meeting/respond on a new thread. It turns the answer into either success or an
 * error text, then hands that result to the callback on the main looper.
 */
package com.melvovio.app.modules.meetings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A meeting invitation of the signed-in user. */
public class MeetingRequest {

    /** Sends the user's answer to an invitation. */
    public static class Responder {

        /**
         * Exactly one of the two methods runs per respond call, and it runs on the main thread.
         */
        public interface Callback {
            void onSuccess();

            void onError(String message);
        }

        /**
         * Accepts or declines the meeting (a session) on the server, in the background; the
         * callback runs on the main thread, with the server's message on a refusal.
         */
        public static void respond(final Activity activity, final Callback callback, final String sessionId, final boolean accept) {
            // Parameters go in this order: the session's login parameters, eventid, sessionid,
            // then accept as "1" or "0".
            final List<NameValuePair> params = new ArrayList<NameValuePair>(UserSession.getLoginParams(activity, Logger.appId, Event.getInstance().getId()));
            params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
            params.add(new BasicNameValuePair("sessionid", sessionId));
            params.add(new BasicNameValuePair("accept", accept ? "1" : "0"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String body = ApiClient.post("meeting/respond", params, activity);
                    String error;
                    try {
                        JSONObject answer = new JSONObject(body);
                        // Success depends only on whether "data" is present. For example,
                        // {"data":{}} calls onSuccess, {"error":"Full"} calls onError("Full"), and
                        // an answer with neither key calls onError with an empty string.
                        error = answer.has("data") ? null : answer.optString("error");
                    } catch (JSONException e) {
                        // A body that is not valid JSON gives the localized generic error.
                        error = Localization.getString("general_alert_message_something_wrong");
                    }
                    // The result is copied into a final local so the inner Runnable can capture
                    // it.
                    final String message = error;
                    // Posting to the main looper lets the callbacks touch views and finish the
                    // activity.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (message == null) {
                                callback.onSuccess();
                            } else {
                                callback.onError(message);
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
