package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * One row: column name to its text (null for SQL NULL). A missing row is an empty record.
 */
public class DataRecord {
    /**
     * Keys are column names as the cursor gives them. A HashMap keeps no column order, and a
     * repeated name keeps only the last value.
     */
    public HashMap<String, String> values = new HashMap<>();

    public DataRecord() {
    }

    /** The column's value, or null when the row has no such column or it is NULL. */
    public String get(String key) {
        return values.get(key);
    }

    /** The column's value, or def when it is absent, NULL or empty. */
    public String get(String key, String def) {
        String v = values.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    /** With allowNull false, an absent or NULL value reads as "". */
    public String get(String key, boolean allowNull) {
        String v = values.get(key);
        return v == null && !allowNull ? "" : v;
    }

    /**
     * Behaves as get(key, def): absent, NULL and empty all give def.
     */
    public String get(String key, String def, boolean allowNull) {
        return get(key, def);
    }

    /** The values of the given columns, in order ("" for absent ones): the lines of a header. */
    public String[] get(String key1, String key2, String key3, String key4) {
        // E.g. with key2 NULL: {"Title", "", "Room 1", "Hall"}, always four slots and none null.
        return new String[]{get(key1, false), get(key2, false), get(key3, false), get(key4, false)};
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String def) {
        return get(key, def);
    }

    public String getString(String key, String def, boolean allowNull) {
        return get(key, def);
    }

    public String getString(String key, boolean allowNull) {
        return get(key, allowNull);
    }

    public String getOrDefault(String key, String def) {
        return get(key, def);
    }

    public String getValue(String key, boolean allowNull) {
        return get(key, allowNull);
    }

    public String getText(String key) {
        return get(key, false);
    }

    public String getField(String key) {
        return get(key);
    }

    /** True when the column is there with a value that is not NULL. */
    public boolean has(String key) {
        return values.get(key) != null;
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean hasField(String key) {
        return has(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public boolean exists(String key) {
        return has(key);
    }

    /** True when the column holds a non-empty value. */
    public boolean hasValue(String key) {
        // Unlike has, an empty string gives false here.
        return !get(key, false).isEmpty();
    }
}
