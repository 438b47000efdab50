/*
 * Builds URLs from the server address in the settings preferences and runs blocking
 * HttpURLConnection requests that return the body as a string, with "" standing for any failure,
 * so callers must be off the main thread. postLater stores form POSTs in the "offline"
 * preferences, and syncOfflineData replays them in the order they were saved once the device is
 * online; until then it waits on a connectivity broadcast. sync uploads unsynced personal rows and
 * pending deletions in one POST. Only when the status is "200" does it mark exactly those rows
 * synced and delete the sent deletions. Replays and syncs both run on AsyncTask.SERIAL_EXECUTOR,
 * so they never run at the same time.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Synchronous calls to the event server, for background threads. The server's address is the
 * setting "server" (preferences "settings"), by default R.string.server_url. A call answers the
 * response's body, or "" when the server can't be reached.
 */
public final class ApiClient {
    private ApiClient() {
    }

    public static String baseUrl() {
        Context c = TCApplication.getInstance();
        // Read on every call, so a changed server setting applies to the next request.
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", c.getString(R.string.server_url));
    }

    /** The endpoint's URL with the parameters as its query; encoded says to URL-encode them. */
    public static String buildUrl(String endpoint, List<NameValuePair> params, boolean encoded) {
        String query = query(params, encoded);
        // Example: params [a=1, b="x y"] with encoded true and endpoint "events" give baseUrl() +
        // "events?a=1&b=x+y". With no params, no '?' is added.
        return baseUrl() + endpoint + (query.isEmpty() ? "" : "?" + query);
    }

    private static String query(List<NameValuePair> params, boolean encoded) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as an empty one, so the pair still appears as "name=".
            String value = p.getValue() == null ? "" : p.getValue();
            try {
                // Names are never encoded. With encoded false, the caller must pass values that
                // already fit in a query.
                sb.append(p.getName()).append('=').append(encoded ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available to the JVM, so this branch is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    public static String get(String endpoint, List<NameValuePair> params, Context context) {
        // Encodes the parameters by default.
        return get(endpoint, params, context, true);
    }

    /** GETs the endpoint with the parameters as its query; encoded as in buildUrl. */
    public static String get(String endpoint, List<NameValuePair> params, Context context, boolean encoded) {
        return request(buildUrl(endpoint, params, encoded), null);
    }

    public static String post(String endpoint, List<NameValuePair> params, Context context) {
        // The parameters go URL-encoded in the form body, not in the URL.
        return request(baseUrl() + endpoint, query(params, true));
    }

    public static String request(String endpoint, List<NameValuePair> params, Context context) {
        return post(endpoint, params, context);
    }

    /** GETs the URL, or POSTs the form body when there is one. */
    public static String request(String url, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s to read. A timeout throws, which the catch below turns into
            // "".
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (form != null) {
                // setDoOutput makes HttpURLConnection send a POST; without a form, the request
                // stays a GET.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and up still give their body through getErrorStream, so callers get
            // the server's error text rather than "". getErrorStream can return null, which the
            // loop below treats as an empty body.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, and a null stream ends the loop at
                // once.
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure (a bad URL, no connection, a timeout) becomes "", which syncOfflineData
            // takes to mean not sent.
            return "";
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Whether a receiver already waits for the network to send the kept requests. */
    private static boolean waiting;

    /** Keeps a POST made without a network (preferences "offline"), for syncOfflineData. */
    public static void postLater(String endpoint, List<NameValuePair> params, Context context) {
        // The key starts with the time in milliseconds, so sorting the keys as strings in
        // syncOfflineData follows the order of saving for as long as that number keeps its digit
        // count. The UUID keeps two saves in the same millisecond apart. The value is the
        // endpoint, '?', then the encoded form body.
        context.getSharedPreferences("offline", Context.MODE_PRIVATE).edit()
                .putString(System.currentTimeMillis() + "-" + UUID.randomUUID(), endpoint + "?" + query(params, true)).apply();
    }

    /**
     * Sends the requests kept by postLater, in the background, each dropped once the server has
     * answered it; without a network, as soon as the network is back.
     */
    public static synchronized void syncOfflineData(Context context) {
        // The application context outlives any activity, so neither the receiver nor the
        // background task keeps an activity alive.
        final Context app = context.getApplicationContext();
        if (!NetworkUtils.isOnline(app)) {
            if (!waiting) {
                waiting = true;
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // Connectivity broadcasts also arrive when a network is lost, so the
                        // receiver checks again and stays registered until the device is actually
                        // online.
                        if (NetworkUtils.isOnline(c)) {
                            c.unregisterReceiver(this);
                            waiting = false;
                            // Enters the synchronized method again, now online, to start the
                            // replay.
                            syncOfflineData(c);
                        }
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            return;
        }
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            SharedPreferences kept = app.getSharedPreferences("offline", Context.MODE_PRIVATE);
            // Copying into a TreeMap sorts the entries by key, that is by time of saving, and
            // gives a snapshot that the removals below do not disturb.
            for (Map.Entry<String, ?> e : new java.util.TreeMap<>(kept.getAll()).entrySet()) {
                String request = String.valueOf(e.getValue());
                // Every value written by postLater contains '?', so q is found. The part before it
                // is the endpoint and the part after it is the form body.
                int q = request.indexOf('?');
                // Any non-empty body counts as delivered, whatever its status. On "" the entry
                // stays for the next sync. commit blocks, but only this background thread.
                if (!request(baseUrl() + request.substring(0, q), request.substring(q + 1)).isEmpty()) {
                    kept.edit().remove(e.getKey()).commit();
                }
            }
        });
    }

    /**
     * Sends the favourites changed on this device (table personal, synced '0') and the removals
     * kept by ChangeTracker (table deletions) to the server, in the background, under the session's
     * e-mail address. Once the server has kept them they count as synced and the removals are
     * dropped; without an answer they wait for the next sync. done, when given, runs afterwards on
     * the main thread.
     */
    public static void sync(Context context, final Runnable done) {
        final Context app = context.getApplicationContext();
        final String eventId = Event.getInstance().getId();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Only rows with synced '0' are sent, each row's columns becoming one JSON object
            // keyed by column name.
            List<DataRecord> rows = DatabaseHelper.rawQuery("SELECT * FROM personal WHERE synced = '0'", null);
            // rowid is selected so that each sent deletion can be removed exactly afterwards.
            List<DataRecord> removals = DatabaseHelper.rawQuery("SELECT rowid, * FROM deletions", null);
            JSONArray personal = new JSONArray();
            for (DataRecord r : rows) {
                personal.put(new JSONObject(r.values));
            }
            JSONArray deletions = new JSONArray();
            for (DataRecord r : removals) {
                deletions.put(new JSONObject(r.values));
            }
            // Copied into a new list so that the additions below do not change the list that
            // getLoginParams returned.
            List<NameValuePair> params = new ArrayList<>(AppPrefs.UserSession.getLoginParams(app, Logger.appId, eventId));
            if (!AppPrefs.UserSession.isLoggedIn(app)) {
                params.add(new BasicNameValuePair("email", AppPrefs.UserSession.getEmail(app)));
            }
            params.add(new BasicNameValuePair("appid", Logger.appId));
            params.add(new BasicNameValuePair("eventid", eventId));
            params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(app)));
            params.add(new BasicNameValuePair("personal", personal.toString()));
            params.add(new BasicNameValuePair("deletions", deletions.toString()));
            boolean kept;
            try {
                // A body that is not JSON, including "" from a failed request, throws
                // JSONException and counts as not kept.
                kept = "200".equals(new JSONObject(post("sync", params, app)).optString("status"));
            } catch (JSONException e) {
                kept = false;
            }
            if (kept) {
                for (DataRecord r : rows) {
                    // Matches every column value exactly as it was sent, so a row edited during
                    // the upload no longer matches and stays '0' for the next sync. Example:
                    // values {id=5, synced=0, note=null} give id = ? AND synced = '0' followed by
                    // "id" = ?, "synced" = ? and "note" IS NULL in the map's order, with args [5,
                    // 5, 0].
                    StringBuilder where = new StringBuilder("id = ? AND synced = '0'");
                    List<String> args = new ArrayList<>();
                    args.add(r.get("id"));
                    for (Map.Entry<String, String> v : r.values.entrySet()) {
                        where.append(" AND \"").append(v.getKey()).append(v.getValue() == null ? "\" IS NULL" : "\" = ?");
                        if (v.getValue() != null) {
                            args.add(v.getValue());
                        }
                    }
                    DatabaseHelper.execute("UPDATE personal SET synced = '1' WHERE " + where, args.toArray(new String[0]));
                }
                for (DataRecord r : removals) {
                    // Deletes only the entries that were sent, by rowid, so deletions added during
                    // the upload remain.
                    DatabaseHelper.execute("DELETE FROM deletions WHERE rowid = ?", new String[]{r.get("rowid")});
                }
            }
            if (done != null) {
                // Posted to the main looper so that done can touch views. It runs whether or not
                // the server kept the changes.
                new Handler(Looper.getMainLooper()).post(done);
            }
        });
    }
}
