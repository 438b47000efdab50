package com.melvovio.app.utils;

import android.graphics.Color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event's texts, colours and other appearance values by key, loaded from the stored event data
 * (table strings, and the rows of appearance and eventappearance).
 */
public class Localization {
    /**
     * Shared by every subclass and caller, since all of them read and write this one static map. A
     * ConcurrentHashMap takes no null key or value, which is why put skips nulls.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    /** The same service under the name most screens use. */
    public static class Strings extends Localization {
    }

    /** The same service under the names of the digital pass screens. */
    public static class PassStrings extends Localization {
        public static class Labels extends Localization {
        }
    }

    public static class Appearance {
        public static class PassStrings extends Localization {
        }
    }

    public static final Strings strings = new Strings();

    /** The text for the key; "" when the event has none. */
    public static String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    public static String getString(String key) {
        return get(key);
    }

    public static String getText(String key) {
        return get(key);
    }

    /** The text for the key; def when the event has none. */
    public static String get(String key, String def) {
        String v = get(key);
        // A stored empty text counts as missing, so def is returned for "" as well as for no
        // entry.
        return v.isEmpty() ? def : v;
    }

    /** The raw value for the key, e.g. an image URL; "" when the event has none. */
    public static String getValue(String key) {
        return get(key);
    }

    public static String getSetting(String key) {
        return get(key);
    }

    /** The colour for the key (#RRGGBB or #AARRGGBB); black when the event has none. */
    public static int getColor(String key) {
        String v = values.get(key);
        try {
            // Color.parseColor throws IllegalArgumentException on a value it cannot read, so a
            // malformed colour also gives black.
            return v == null ? Color.BLACK : Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    public static int getInt(String key) {
        return getColor(key);
    }

    /** Forgets the loaded texts and colours. */
    public static void reset(String appId, String eventId) {
        // The ids are not used, and every key is dropped. load only adds, so keys of an earlier
        // event stay unless this runs first.
        values.clear();
    }

    /**
     * Loads the app's appearance values (colours, images...), then the event's and its texts,
     * which win over the app's.
     */
    public static void load(String appId, String eventId) {
        // The order matters: a later put overwrites an earlier one with the same key. So
        // eventappearance rows beat appearance rows, and strings beat both.
        for (DataRecord r : DatabaseHelper.query("appearance", "appid", appId)) {
            put(r.get("controlname"), r.get("value"));
        }
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM eventappearance", null)) {
            put(r.get("controlname"), r.get("value"));
        }
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT key, value FROM strings WHERE appid = ? AND eventid = ?", new String[]{appId, eventId})) {
            put(r.get("key"), r.get("value"));
        }
    }

    private static void put(String key, String value) {
        // A row with a null key or value is skipped rather than stored; the map would throw on it.
        if (key != null && value != null) {
            values.put(key, value);
        }
    }
}
