package com.melvovio.app.utils;

import android.content.Context;

/**
 * The current event: its row of table events.
 */
public class Event {
    /**
     * One instance shared by the whole app, so every caller sees whatever event was last loaded.
     */
    private static final Event instance = new Event();
    private DataRecord record = new DataRecord();

    public static Event getInstance() {
        return instance;
    }

    public static Event getCurrent() {
        return instance;
    }

    public static Event current() {
        return instance;
    }

    public static Event get() {
        return instance;
    }

    /** Makes the stored event the current one. */
    public void load(Context context, String eventId) {
        // Replaces the record for every holder of the instance at once. The context isn't read.
        record = DatabaseHelper.getRow("events", "id", eventId);
    }

    public void setEventId(Context context, String eventId) {
        load(context, eventId);
    }

    /** The event's id; null when no event is loaded. */
    public String getId() {
        return record.get("id");
    }

    public String getEventId() {
        return getId();
    }

    /** The event's name; "" when it has none. */
    public String getName(Context context) {
        return record.get("name", false);
    }

    public String getEventName() {
        // getName doesn't read its context, so null is passed.
        return getName(null);
    }

    /** The event's time-zone id; "" when it has none. */
    public String getTimeZone() {
        return record.get("timezone", false);
    }

    public String getTimezone() {
        return getTimeZone();
    }
}
