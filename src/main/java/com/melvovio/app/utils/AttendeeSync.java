package com.melvovio.app.utils;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Stores rows that the event server sends into the local tables, with the columns each table has.
 * A row replaces the stored row of the same id. An array in a row, named after a table that links
 * to the row's table (column "<table>id", as conversationparticipant.conversationid), replaces the
 * row's linked rows there.
 */
public final class AttendeeSync {
    private AttendeeSync() {
    }

    /** The signed-in registrant's profile (with arrays such as interests and mood). */
    public static void sync(JSONObject profile) {
        save("registrant", profile);
    }

    /**
     * A conversation of the user that the caller names (by id or token); the rows don't depend on
     * it. The stored conversation's columns that the server doesn't send (its summary: last
     * message, its date, unread count) are kept.
     */
    public static void sync(JSONObject conversation, String user) {
        DataRecord stored = DatabaseHelper.getRecord("conversation", "id", conversation.optString("id"));
        for (String column : stored.values.keySet()) {
            // has() is true for a JSON null, so a column the server sends as null is not restored.
            // The caller's object is changed in place.
            if (!conversation.has(column) && stored.has(column)) {
                try {
                    conversation.put(column, stored.get(column));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        save("conversation", conversation);
    }

    public static void sync(JSONObject conversation, DataRecord user) {
        sync(conversation, (String) null);
    }

    /** An attendee fetched for a link: also a registrant, the row that the attendee detail shows. */
    public static void save(JSONObject attendee, boolean notify) {
        // The same object goes into both tables, each keeping only its own columns.
        save("attendees", attendee);
        save("registrant", attendee);
    }

    public static void update(String table, JSONObject row) {
        save(table, row);
    }

    /** Replaces the table's rows of the current event (all its rows, for a table without eventid). */
    public static void store(String table, JSONArray rows) {
        // Whether the table has eventid decides if only the current event's rows or the whole
        // table is cleared.
        if (DatabaseHelper.columns(table).contains("eventid")) {
            DatabaseHelper.delete(table, "eventid", Event.getInstance().getId());
        } else {
            DatabaseHelper.getDatabase().delete(table, null, null);
        }
        for (int i = 0; i < rows.length(); i++) {
            save(table, rows.optJSONObject(i));
        }
    }

    public static void save(String table, JSONObject row) {
        save(table, row, null, null);
    }

    private static void save(String table, JSONObject row, String link, String parentId) {
        ContentValues values = new ContentValues();
        for (String column : DatabaseHelper.columns(table)) {
            // Only the table's columns are kept, as text. Missing and null values are left out, so
            // those columns take their defaults.
            if (row.has(column) && !row.isNull(column)) {
                values.put(column, row.optString(column));
            }
        }
        // A child row's link column is filled from the parent only when the row doesn't give it.
        // For example, a conversationparticipant row gets conversationid = the conversation's id.
        if (link != null && !values.containsKey(link)) {
            values.put(link, parentId);
        }
        String id = values.getAsString("id");
        // Delete and insert replace the row. A row without an id is only inserted, and its arrays
        // are skipped.
        if (id != null) {
            DatabaseHelper.delete(table, "id", id);
        }
        DatabaseHelper.insert(table, values);
        for (Iterator<String> it = row.keys(); it.hasNext() && id != null; ) {
            String child = it.next();
            JSONArray rows = row.optJSONArray(child);
            List<String> columns = DatabaseHelper.columns(child);
            // For example, array "conversationparticipant" in a conversation row replaces that
            // table's rows with conversationid = id. Children's own arrays are handled the same
            // way, recursively.
            if (rows != null && columns.contains(table + "id")) {
                DatabaseHelper.delete(child, table + "id", id);
                for (int i = 0; i < rows.length(); i++) {
                    save(child, rows.optJSONObject(i), table + "id", id);
                }
            }
        }
    }
}
