package com.melvovio.app.modules.attendee.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The signed-in user's leads and the event server, in the background: a sync sends the current
 * event's leads not yet synced and stores the user's leads that the server has; a mail has the
 * server send the user's leads to an address. The callback gets the server's answer ("" when it
 * can't be reached) on the main thread, unless the activity has gone by then.
 */
public final class SyncTask {

    public interface Callback {
        void onFinished(String result);
    }

    private SyncTask() {
    }

    /** Syncs the leads, sending at most batchSize of them a request. */
    public static void start(final Activity activity, Callback callback, final int batchSize) {
        run(activity, callback, () -> sync(activity, Event.getInstance().getId(), batchSize));
    }

    /** Has the server mail the user's leads to the address. */
    public static void start(final Activity activity, Callback callback, final String email) {
        run(activity, callback, () -> {
            List<NameValuePair> params = params(activity, Event.getInstance().getId());
            params.add(new BasicNameValuePair("email", email));
            return ApiClient.post("leads/email", params, activity);
        });
    }

    private interface Job {
        String run();
    }

    private static void run(final Activity activity, final Callback callback, final Job job) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String result = job.run();
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    callback.onFinished(result);
                }
            });
        });
    }

    private static List<NameValuePair> params(Activity activity, String eventId) {
        List<NameValuePair> params = UserSession.getLoginParams(activity, Logger.appId, eventId);
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        return params;
    }

    /**
     * Sends the unsynced leads in batches (one request when there are none, for the server's
     * leads); each answered batch is marked synced. Gives the last answer.
     */
    private static String sync(Activity activity, String eventId, int batchSize) {
        List<DataRecord> unsynced = DatabaseHelper.rawQuery("SELECT * FROM leads WHERE eventid = ? AND synced = '0'", new String[]{eventId});
        String result = "";
        int from = 0;
        do {
            List<DataRecord> batch = unsynced.subList(from, Math.min(from + batchSize, unsynced.size()));
            JSONArray leads = new JSONArray();
            for (DataRecord lead : batch) {
                leads.put(new JSONObject(lead.values));
            }
            List<NameValuePair> params = params(activity, eventId);
            params.add(new BasicNameValuePair("leads", leads.toString()));
            result = ApiClient.post("leads/sync", params, activity);
            try {
                JSONObject answer = new JSONObject(result);
                if (!"200".equals(answer.optString("status"))) {
                    return result;
                }
                for (DataRecord lead : batch) {
                    ContentValues synced = new ContentValues();
                    synced.put("synced", "1");
                    DatabaseHelper.update("leads", synced, "guid = ?", new String[]{lead.get("guid")});
                }
                store(eventId, answer.getJSONObject("data").getJSONArray("leads"));
            } catch (JSONException e) {
                return result;
            }
            from += batchSize;
        } while (from < unsynced.size());
        return result;
    }

    /** Stores the server's leads that the app doesn't have yet, as synced. */
    private static void store(String eventId, JSONArray leads) throws JSONException {
        List<String> columns = DatabaseHelper.columns("leads");
        for (int i = 0; i < leads.length(); i++) {
            JSONObject lead = leads.getJSONObject(i);
            if (DatabaseHelper.count("leads", "guid", lead.getString("guid")) == 0) {
                ContentValues values = new ContentValues();
                for (String column : columns) {
                    if (lead.has(column) && !lead.isNull(column)) {
                        values.put(column, lead.getString(column));
                    }
                }
                values.put("eventid", eventId);
                values.put("synced", "1");
                DatabaseHelper.insert("leads", values);
            }
        }
    }
}
