package com.melvovio.app.modules.profile.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.modules.networking.helper.NetworkResponseListener;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * The signed-in registrant's networking settings on the event server: whether others can discover
 * them ("discoverable") and whether their contact lists display interests ("showinterests"). The
 * server's value at sign-in holds until a change that the server has taken (kept in the
 * preferences "networking").
 */
public final class Discoverability {
    private Discoverability() {
    }

    /** Whether the current event has networking (module 19), where one is discoverable or not. */
    public static boolean isAvailable() {
        return EventUtils.isModuleEnabled("19");
    }

    public static boolean isDiscoverable(Context context) {
        // Any value but "0" counts as on. This includes a missing one.
        return !"0".equals(setting(context, "discoverable"));
    }

    public static void setDiscoverable(Context context, NetworkResponseListener listener, boolean discoverable) {
        save(context, listener, "discoverable", discoverable);
    }

    public static boolean showsInterests(Context context) {
        return !"0".equals(setting(context, "showinterests"));
    }

    public static void setShowInterests(Context context, NetworkResponseListener listener, boolean show) {
        save(context, listener, "showinterests", show);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("networking", Context.MODE_PRIVATE);
    }

    private static String setting(Context context, String key) {
        String userId = UserSession.getUserId(context);
        // The key is "<userId>.<key>", so a value kept for one user never shows for another. Until
        // one is kept, the registrant's sign-in value stands.
        return prefs(context).getString(userId + "." + key, UserSession.getRegistrant(context).get(key));
    }

    /**
     * Sends the setting, after those sent before; the listener hears the server's value
     * (onMessageData) once it is kept, or the text key of the error (onMessage).
     */
    private static void save(Context context, final NetworkResponseListener listener, final String key, boolean on) {
        final Context app = context.getApplicationContext();
        final String eventId = Event.getInstance().getId();
        final List<NameValuePair> params = UserSession.getLoginParams(app, Logger.appId, eventId);
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair(key, on ? "1" : "0"));
        final Handler main = new Handler(Looper.getMainLooper());
        // The serial executor runs saves one at a time in call order, so the server gets the
        // changes in the order they were made.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            String body = ApiClient.post("networking/settings", params, app);
            String error = "general_alert_message_please_check_your_connection";
            String value = null;
            try {
                JSONObject answer = new JSONObject(body);
                if ("200".equals(answer.optString("status"))) {
                    value = answer.getJSONObject("data").getString(key);
                    // The server's value is kept, not the one asked for. commit() writes
                    // synchronously, which is fine here because this runs off the main thread.
                    prefs(app).edit().putString(UserSession.getUserId(app) + "." + key, value).commit();
                } else {
                    // A non-200 answer without an "error" keeps the connection message.
                    error = answer.optString("error", error);
                }
            } catch (Exception e) {
                // Parse errors and a missing "data" leave value null, so the listener hears the
                // error key.
                Logger.log("Discoverability", key + ": " + e.getMessage());
            }
            final String kept = value;
            final String message = error;
            // The listener is called on the main thread. With a null listener, the value is still
            // kept.
            main.post(() -> {
                if (listener == null) {
                    return;
                }
                if (kept != null) {
                    listener.onMessageData(key, kept);
                } else {
                    listener.onMessage(message);
                }
            });
        });
    }
}
