package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's stored state.
 */
public class AppPrefs {
    /** The signed-in registrant, as AppPrefs.session.get(context). */
    public static final UserSession session = new UserSession();

    /**
     * The signed-in registrant: the session token and the registrant's row that the event server
     * gave at sign-in, kept in the preferences "session".
     */
    public static class UserSession {

        /**
         * All session values sit in one file, so logout clears them together.
         */
        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("session", Context.MODE_PRIVATE);
        }

        /** Keeps the session from the server's sign-in answer: {token, registrant}. */
        public static void start(Context context, JSONObject data) {
            // Without a registrant, the e-mail is "" and the row "{}".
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
            // A null context gives no parameters.
            String token = context == null ? null : prefs(context).getString("token", null);
            if (token != null) {
                // The e-mail goes with the token only. Without a token nothing is sent, even if
                // setEmail kept an address.
                params.add(new BasicNameValuePair("email", prefs(context).getString("email", "")));
                params.add(new BasicNameValuePair("token", token));
            }
            return params;
        }

        /** Ends the session: the registrant is signed out. */
        public static void logout(Context context) {
            // Also clears an e-mail kept by setEmail without sign-in.
            prefs(context).edit().clear().apply();
        }

        public static boolean isLoggedIn(Context context) {
            // Signed in means a token is kept; its value isn't checked here.
            return context != null && prefs(context).getString("token", null) != null;
        }

        public static boolean isLoggedIn() {
            // For callers without a context; uses the application instance.
            return isLoggedIn(TCApplication.getInstance());
        }

        /**
         * These names are aliases of isLoggedIn.
         */
        public static boolean isSignedIn() {
            return isLoggedIn();
        }

        public static boolean hasActiveSession() {
            return isLoggedIn();
        }

        public static boolean isAuthenticated(Context context) {
            return isLoggedIn(context);
        }

        /**
         * The signed-in registrant: the row given at sign-in, updated by the stored registrant row
         * of the same id. An empty record when signed out.
         */
        public static DataRecord getRegistrant(Context context) {
            // A new record on every call, so changes to it are never stored.
            DataRecord r = new DataRecord();
            if (!isLoggedIn(context)) {
                return r;
            }
            try {
                JSONObject json = new JSONObject(prefs(context).getString("registrant", "{}"));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // JSON nulls stay null; other values are kept as text.
                    r.values.put(key, json.isNull(key) ? null : json.getString(key));
                }
            } catch (JSONException e) {
                // Stored text that isn't JSON gives an empty record, even when signed in.
                return r;
            }
            if (r.has("id")) {
                // Columns of the stored registrant row override the sign-in values of the same
                // name.
                r.values.putAll(DatabaseHelper.getRecord("registrant", "id", r.get("id")).values);
            }
            return r;
        }

        /**
         * These names are aliases of getRegistrant.
         */
        public static DataRecord getCurrentUser(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getUser(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getUserRecord(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getProfile(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getCurrent(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getPrefs(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getInstance(Context context) {
            return getRegistrant(context);
        }

        public static DataRecord getUserValues(Context context) {
            return getRegistrant(context);
        }

        /** The instance form of getRegistrant, for AppPrefs.session. */
        public DataRecord get(Context context) {
            return getRegistrant(context);
        }

        /** The signed-in registrant when the session belongs to the event; else an empty record. */
        public static DataRecord getRegistrant(Context context, Event event) {
            DataRecord r = getRegistrant(context);
            // A null event id, or a session of another event, gives an empty record.
            return event.getId() != null && event.getId().equals(r.get("eventid")) ? r : new DataRecord();
        }

        /** The session's token when it belongs to the event; else null. */
        public static String getSessionToken(Context context, Event event) {
            return getRegistrant(context, event).has("id") ? prefs(context).getString("token", null) : null;
        }

        /** The signed-in registrant's id; "" when signed out. */
        public static String getUserId(Context context) {
            return getRegistrant(context).get("id", "");
        }

        public static String getRegistrantId(Context context) {
            return getUserId(context);
        }

        public static String getAttendeeId(Context context) {
            return getUserId(context);
        }

        /** The keychain (the account across events) of the signed-in registrant; null when none. */
        public static String getKeychainId(Context context) {
            return getRegistrant(context).get("keychainid");
        }

        /** The e-mail address of the session (also kept without sign-in); "" when none. */
        public static String getEmail(Context context) {
            return prefs(context).getString("email", "");
        }

        public static void setEmail(Context context, String email) {
            // Kept even without a token; sync() sends it while signed out.
            prefs(context).edit().putString("email", email).apply();
        }

        public static String getLoginName(Context context) {
            return getEmail(context);
        }

        /** How the current event lets users in: its permissions ("public", "private", "loginenabled"...). */
        public static String getLoginMode(Context context) {
            // "public" when the event row has no permissions.
            return DatabaseHelper.getRecord("events", "id", Event.getInstance().getId()).get("permissions", "public");
        }

        public static String getPermission(Context context) {
            return getLoginMode(context);
        }

        /** True when the event is not private, or the registrant is signed in to it. */
        public static boolean hasAccess(Context context, String eventId) {
            // Any value but "private", "loginenabled" included, is open to all. For a private
            // event, a session of another event doesn't count.
            return !"private".equals(DatabaseHelper.getRecord("events", "id", eventId).get("permissions", "public"))
                    || eventId != null && eventId.equals(getRegistrant(context).get("eventid"));
        }

        /** True when the user may open the current event's protected path. */
        public static boolean canAccess(Activity activity, String pathName) {
            return hasAccess(activity, Event.getInstance().getId());
        }

        /** Asks the user to sign in to the current event, to open a protected path. */
        public static void openProtected(FragmentActivity activity, BaseFragment host, String pathName, int containerId) {
            // Login gets the current event's id, the one to sign in to.
            activity.startActivity(new Intent(activity, Login.class).putExtra("eventid", Event.getInstance().getId()).putExtra("homebutton", true));
        }
    }
}
