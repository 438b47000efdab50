package com.melvovio.app.utils;

import android.content.Context;

/**
 * The current event: its row of table events.
 */
public class Event {
    private static final Event instance = new Event();
    private DataRecord record = new DataRecord();

    public static Event getInstance() {
        return instance;
    }

    /** Makes the stored event the current one. */
    public void load(Context context, String eventId) {
        record = DatabaseHelper.getRow("events", "id", eventId);
    }

    public String getId() {
        return record.get("id");
    }
}
