package com.melvovio.app.modules.leaderboard;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the event's leaderboard and its users from the event server; run it off the main thread.
 */
public class LeaderboardLoader {

    /**
     * A page of the leaderboard: the first three users, then the ranks after offset (a negative
     * offset: the page holding the signed-in user's rank). Each row has Position, RegistrantId,
     * ImageUrl, FirstName, Name and Points. Empty when the server can't be reached.
     */
    public List<DataRecord> load(Context context, int offset) {
        List<DataRecord> rows = new ArrayList<>();
        // Offset 0 is the first page.
        JSONArray data = call(context, "leaderboard/get", "offset", String.valueOf(offset)).optJSONArray("data");
        // A missing or non-array "data" gives an empty list.
        for (int i = 0; data != null && i < data.length(); i++) {
            rows.add(record(data.optJSONObject(i)));
        }
        return rows;
    }

    /** A user of the leaderboard (id, firstname, name, imageurl, function, company, country); null when none. */
    public DataRecord load(Context context, String userId) {
        JSONObject data = call(context, "leaderboard/user", "id", userId).optJSONObject("data");
        // An answer without a "data" object gives null.
        return data == null ? null : record(data);
    }

    private static JSONObject call(Context context, String endpoint, String name, String value) {
        List<NameValuePair> params = new ArrayList<>(AppPrefs.UserSession.getLoginParams(context, Logger.appId, Event.getInstance().getId()));
        params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
        params.add(new BasicNameValuePair(name, value));
        try {
            // A non-JSON or empty answer becomes an empty object, which callers treat as no data.
            return new JSONObject(ApiClient.get(endpoint, params, context));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static DataRecord record(JSONObject json) {
        DataRecord r = new DataRecord();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // JSON nulls are left out, so has() is false for them instead of holding the text
            // "null".
            if (!json.isNull(key)) {
                r.values.put(key, json.optString(key));
            }
        }
        return r;
    }
}
