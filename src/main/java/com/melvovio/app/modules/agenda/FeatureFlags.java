package com.melvovio.app.modules.agenda;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The agenda's queries, and its API calls by loader id: 100020 puts a session on the user's
 * personal programme, 100021 takes one off (answering the session to add next, the agenda id, if
 * any), 100032 and 100034 fetch which of the event's sessions are full. What the server answers
 * is stored. Each answer is a record: the server's, or
 * "message" and "errormessage" when it refuses; empty when it can't be reached.
 */
public class FeatureFlags implements ApiLoader.Task {
    private static final String TOP_LEVEL = "(sessions.parentid = 0 OR sessions.parentid IS NULL)";
    private static String currentSession;

    public FeatureFlags(Activity activity) {
    }

    /** The agenda is on when the event has its module (107). */
    public static boolean isEnabled() {
        return EventUtils.isModuleEnabled("107");
    }

    /**
     * The agenda's top-level sessions with their premium mark, location name, speakers, track
     * colours and whether they are on my agenda (ismyagenda "1"). Callers replace the top-level
     * filter (the query's last clause) and may append an ORDER BY.
     */
    public static String getSessionsQuery() {
        return "SELECT sessions.*, premium.tableId AS premium, locations.name AS locationname,"
                + " (SELECT group_concat(speakers.firstname || ' ' || speakers.name, ', ') FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id) AS speakernames,"
                + " (SELECT group_concat(tracks.color) FROM tracks JOIN sessiontracks ON tracks.id = sessiontracks.trackid WHERE sessiontracks.sessionid = sessions.id) AS trackscolor,"
                + " CASE WHEN sessions.meeting = '1' THEN (SELECT meetingstatus FROM persprog WHERE persprog.sessionid = sessions.id) END AS meetingstatus,"
                + " CASE WHEN sessions.id IN (SELECT sessionid FROM myagenda) OR sessions.id IN (SELECT sessionid FROM persprog) THEN '1' ELSE '0' END AS ismyagenda"
                + " FROM sessions LEFT OUTER JOIN premium ON premium.tableId = sessions.id AND premium.tablename = 'session'"
                + " LEFT OUTER JOIN locations ON locations.id = sessions.locationid WHERE " + TOP_LEVEL;
    }

    public static String getSessionQuery() {
        return getSessionsQuery();
    }

    public static int dpToPx(int dp) {
        return ViewUtils.dpToPx(dp);
    }

    /** The session that the agenda shows now. */
    public static void setCurrentSession(String sessionId) {
        currentSession = sessionId;
    }

    /** "09h30" and its minutes "30" as the agenda's time "09:30". */
    public static String toTimestamp(String hours, String minutes) {
        return hours.split("h")[0] + ":" + minutes;
    }

    @Override
    public Object fetch(AsyncInputOperations operations) {
        DataRecord answer = new DataRecord();
        if (operations == null || !(operations.getRequest() instanceof AgendaRequestObject)) {
            return answer;
        }
        Context context = TCApplication.getInstance();
        AgendaRequestObject request = (AgendaRequestObject) operations.getRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>(request.getParams());
        params.addAll(UserSession.getLoginParams(context, Logger.appId, Event.getInstance().getId()));
        if (request.getAgendaId() != null) {
            params.add(new BasicNameValuePair("agendaid", request.getAgendaId()));
        }
        int id = operations.getId();
        String body = ApiClient.post(id == 100020 ? "agenda/add" : id == 100021 ? "agenda/remove" : "agenda/get", params, context);
        try {
            JSONObject json = new JSONObject(body);
            if (!json.has("data")) {
                answer.values.put("message", json.optString("error"));
                answer.values.put("errormessage", json.optString("error"));
                return answer;
            }
            JSONObject data = json.getJSONObject("data");
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                answer.values.put(key, data.optString(key));
            }
            store(id, data, UserSession.getUserId(context));
        } catch (JSONException e) {
            return answer;
        }
        return answer;
    }

    /** Keeps the answer: the programme's row added or removed, or the sessions' values. */
    private static void store(int id, JSONObject data, String userId) {
        String eventId = Event.getInstance().getId();
        if (id == 100020 || id == 100021) {
            DatabaseHelper.getDatabase().delete("persprog", "sessionid = ? AND attendeeid = ?", new String[]{data.optString("id"), userId});
            if (id == 100020) {
                ContentValues row = new ContentValues();
                row.put("sessionid", data.optString("id"));
                row.put("attendeeid", userId);
                row.put("eventid", eventId);
                DatabaseHelper.insert("persprog", row);
            }
            return;
        }
        JSONArray sessions = data.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            ContentValues full = new ContentValues();
            full.put("isfull", sessions.optJSONObject(i).optString("isfull"));
            DatabaseHelper.update("sessions", full, "id = ? AND eventid = ?", new String[]{sessions.optJSONObject(i).optString("id"), eventId});
        }
    }
}
