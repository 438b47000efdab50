package com.melvovio.app.utils;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.ApiCallbacks;
import com.melvovio.app.utils.AppPrefs.UserSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls to the event server whose answer is kept in a local table.
 */
public final class ApiRequests {
    private ApiRequests() {
    }

    /**
     * Asks the endpoint (e.g. "registrant/searchChat") for the text given to execute, for the
     * current event and the signed-in user. The rows of the answer replace the event's rows of
     * table tmp_&lt;first part of the endpoint&gt; (tmp_registrant), then the listener hears of the
     * end, or of the error.
     */
    public static class ApiCall extends AsyncTask<String, Void, String> {
        private final ApiCallbacks.ChannelsLoadListener listener;
        private final FragmentActivity activity;
        private final String endpoint;

        public ApiCall(ApiCallbacks.ChannelsLoadListener listener, FragmentActivity activity, String endpoint, Object extra) {
            this.listener = listener;
            this.activity = activity;
            this.endpoint = endpoint;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, before the background work.
            listener.onStart();
        }

        /** Null when the rows are stored; else the error. */
        @Override
        protected String doInBackground(String... texts) {
            String eventId = Event.getInstance().getId();
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", eventId));
            // With no text, the search is empty.
            params.add(new BasicNameValuePair("search", texts.length > 0 ? texts[0] : ""));
            params.addAll(UserSession.getLoginParams(activity, Logger.appId, eventId));
            try {
                JSONObject answer = new JSONObject(ApiClient.get(endpoint, params, activity));
                // Any other status counts as an error, even when the answer has no "error" and the
                // text is "".
                if (!"200".equals(answer.optString("status"))) {
                    return answer.optString("error");
                }
                JSONArray rows = answer.optJSONArray("data");
                // "registrant/searchChat" gives table "tmp_registrant". A missing or non-array
                // data stores nothing and clears the event's rows.
                AttendeeSync.store("tmp_" + endpoint.split("/")[0], rows == null ? new JSONArray() : rows);
                return null;
            } catch (JSONException e) {
                // A body that isn't JSON, including "" from an unreachable server, is shown as a
                // connection problem.
                return Localization.get("general_alert_message_please_check_your_connection");
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Only null means the rows were stored.
            if (error == null) {
                listener.onLoaded();
            } else {
                listener.onError(error);
            }
        }
    }
}
