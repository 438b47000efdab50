/*
 * Sends the signed-in user's register or unregister request for one session to the server on a
 * background thread, then mirrors the outcome in the local database and signals the screen. Both
 * public actions share send(), which differs only by endpoint. On success it rewrites the user's
 * persprog row, and on leaving it also marks the session not full, then fires the restart handler.
 * On any failure it dismisses the progress dialog on the main thread and hands the error text to
 * the error handler.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.AppPrefs.UserSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration of the signed-in user for a session that requires it, on the server: a registration
 * is a row of the user's personal programme (persprog). The screen's handlers are told the outcome:
 * restart on success, error with the message under "registrationErrorMessage".
 */
public class SessionRegistrationHelper {
    public enum Type {
        session
    }

    private final Activity activity;
    private final View root;
    private final String sessionId;
    private final String eventId;

    public SessionRegistrationHelper(Activity activity, View root, Type type, String sessionId, String eventId) {
        this.activity = activity;
        this.root = root;
        this.sessionId = sessionId;
        this.eventId = eventId;
    }

    /** Only a signed-in registrant can register. */
    public boolean isRegisterable() {
        return UserSession.isLoggedIn(activity);
    }

    public void register(Button button, Handler restart, Handler error, ProgressDialog dialog) {
        send("session/register", restart, error, dialog);
    }

    public void unregister(Button button, Handler restart, Handler error, ProgressDialog dialog) {
        send("session/unregister", restart, error, dialog);
    }

    public void hideRegistration() {
        root.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
        root.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
    }

    private void send(final String endpoint, final Handler restart, final Handler error, final ProgressDialog dialog) {
        // The login parameters are copied into a new list, so adding eventid and sessionid leaves
        // the list returned by getLoginParams unchanged.
        final List<NameValuePair> params = new ArrayList<NameValuePair>(UserSession.getLoginParams(activity, Logger.appId, eventId));
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("sessionid", sessionId));
        // Read on the calling thread before the worker starts.
        final String userId = UserSession.getUserId(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    JSONObject answer = new JSONObject(ApiClient.post(endpoint, params, activity));
                    // A reply holding "data" counts as success. Otherwise the "error" text becomes
                    // the message, e.g. {"error":"Full"} gives "Full". A reply with neither gives
                    // "" (optString's default), which still takes the error path.
                    message = answer.has("data") ? null : answer.optString("error");
                } catch (JSONException e) {
                    // A reply that is not JSON becomes the localized generic error text.
                    message = Localization.getString("general_alert_message_something_wrong");
                }
                if (message == null) {
                    // The existing row is deleted for both endpoints, so registering twice still
                    // leaves one row and unregistering removes it.
                    DatabaseHelper.getDatabase().delete("persprog", "sessionid = ? AND attendeeid = ?", new String[]{sessionId, userId});
                    if (endpoint.equals("session/register")) {
                        ContentValues row = new ContentValues();
                        row.put("sessionid", sessionId);
                        row.put("attendeeid", userId);
                        row.put("eventid", eventId);
                        DatabaseHelper.insert("persprog", row);
                    } else {
                        // leaving frees a place, as on the agenda: a locally stored isfull "1" is cleared
                        ContentValues free = new ContentValues();
                        free.put("isfull", "0");
                        DatabaseHelper.update("sessions", free, "id = ? AND eventid = ?", new String[]{sessionId, eventId});
                    }
                    // Sent from the worker thread; the handler delivers the message on its own
                    // looper.
                    restart.sendEmptyMessage(0);
                    return;
                }
                final Message m = Message.obtain();
                Bundle data = new Bundle();
                data.putString("registrationErrorMessage", message);
                m.setData(data);
                // Posted to the main looper because the dialog must be dismissed on the UI thread;
                // the message is built beforehand on the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        error.sendMessage(m);
                    }
                });
            }
        }).start();
    }
}
