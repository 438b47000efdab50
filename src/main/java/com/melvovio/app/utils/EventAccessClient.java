package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Asks the event server whether and how the user may open an event, and stores the event data that
 * comes with the answer.
 */
public class EventAccessClient {

    public enum AccessStatus {
        ACTIVATION_WITH_PASSWORD_RECOVERY, ACTIVATION, PASSWORD_RECOVERY, Continue, LoginText, NoAccess, Suspended
    }

    /**
     * The activity isn't kept.
     */
    public EventAccessClient(Activity activity) {
    }

    /**
     * Calls getEvent at the URL. The answer's data carries the access status and, when the stored
     * event is out of date, its tables. Without an answer, an event stored before opens offline;
     * otherwise, and on an answer it can't read, the status is null.
     */
    public AccessStatus checkAccess(String url, String eventId) {
        String body = ApiClient.request(url, null);
        // With no answer, only an event already stored opens, as Continue. On a first open with no
        // answer the result is null.
        if (body.isEmpty()) {
            return DatabaseHelper.count("events", "id", eventId) > 0 ? AccessStatus.Continue : null;
        }
        try {
            JSONObject data = new JSONObject(body).getJSONObject("data");
            JSONObject tables = data.optJSONObject("tables");
            if (tables != null) {
                // The tables are stored before the status is read, so they are kept even when the
                // status turns out unknown.
                store(eventId, tables);
            }
            // valueOf must match exactly, case included ("Continue", "ACTIVATION"). An unknown
            // status is caught below and gives null.
            return AccessStatus.valueOf(data.getString("access"));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Each table sent replaces the stored rows of this event (or of this app, for a table without
     * an event id); columns that the app doesn't keep are left out.
     */
    private static void store(String eventId, JSONObject tables) throws JSONException {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // All sent tables are replaced in one transaction. A JSONException thrown inside ends it
        // without setTransactionSuccessful, so the deletes roll back too.
        db.beginTransaction();
        try {
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
                String table = it.next();
                List<String> columns = DatabaseHelper.columns(table);
                // A table the app doesn't keep has no columns here and is skipped.
                if (columns.isEmpty()) {
                    continue;
                }
                // Only this event's rows are replaced, and rows of other events stay. An app-level
                // table likewise keeps other apps' rows.
                if (columns.contains("eventid")) {
                    db.delete(table, "eventid = ?", new String[]{eventId});
                } else if (columns.contains("appid")) {
                    db.delete(table, "appid = ?", new String[]{Logger.appId});
                } else {
                    // A table with neither column is emptied completely.
                    db.delete(table, null, null);
                }
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (String column : columns) {
                        // Missing and JSON null values stay out of the row, so the column takes
                        // its default.
                        if (row.has(column) && !row.isNull(column)) {
                            // Everything is stored as text: the number 12 becomes "12".
                            values.put(column, row.getString(column));
                        }
                    }
                    // On a constraint failure, insert returns -1 instead of throwing. That row is
                    // left out and the others still commit.
                    db.insert(table, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
