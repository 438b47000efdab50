package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored state.
 */
public class AppPrefs {

    /**
     * The signed-in registrant: the session token and the registrant's row that the event server
     * gave at sign-in, kept in the preferences "session".
     */
    public static class UserSession {

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("session", Context.MODE_PRIVATE);
        }

        /** Keeps the session from the server's sign-in answer: {token, registrant}. */
        public static void start(Context context, JSONObject data) {
            JSONObject registrant = data.optJSONObject("registrant");
            prefs(context).edit()
                    .putString("token", data.optString("token"))
                    .putString("email", registrant == null ? "" : registrant.optString("email"))
                    .putString("registrant", registrant == null ? "{}" : registrant.toString())
                    .apply();
        }

        /** The parameters that identify the signed-in user to the event server; none when signed out. */
        public static List<NameValuePair> getLoginParams(Context context, String appId, String eventId) {
            List<NameValuePair> params = new ArrayList<>();
            String token = context == null ? null : prefs(context).getString("token", null);
            if (token != null) {
                params.add(new BasicNameValuePair("email", prefs(context).getString("email", "")));
                params.add(new BasicNameValuePair("token", token));
            }
            return params;
        }
    }
}
