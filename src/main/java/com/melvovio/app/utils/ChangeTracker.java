package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;

/**
 * Keeps the items removed on this device (table deletions) for the next sync.
 */
public final class ChangeTracker {
    private ChangeTracker() {
    }

    public static void track(Context context, String eventId, String itemType, String itemId) {
        ContentValues values = new ContentValues();
        values.put("eventid", eventId);
        values.put("itemtype", itemType);
        values.put("itemid", itemId);
        // Each call adds a row, so tracking the same item twice stores two rows unless the table's
        // constraints refuse the second.
        DatabaseHelper.insert("deletions", values);
    }
}
