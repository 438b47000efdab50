package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The local SQLite store of the event data. Queries take a table, a where expression and a value:
 * the expression is a column, or SQL ending in a column, compared with the value as a parameter.
 * Every value is read back as text.
 */
public class DatabaseHelper {
    public static final Database database = new Database();

    /** The same store under the name most of the app uses. */
    public static class Database extends DatabaseHelper {
    }

    private static SQLiteDatabase db;
    private static Context owner;

    /** The database of the running app, created from res/raw/schema.sql on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        Context app = TCApplication.getInstance();
        if (db == null || owner != app) {
            if (db != null) {
                db.close();
            }
            owner = app;
            db = new SQLiteOpenHelper(app, "event.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase d) {
                    for (String statement : readSchema(app).split(";")) {
                        if (!statement.trim().isEmpty()) {
                            d.execSQL(statement);
                        }
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return db;
    }

    private static String readSchema(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.schema);
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<DataRecord> query(String sql) {
        return rawQuery(sql, null);
    }

    public static List<DataRecord> rawQuery(String sql, String[] args) {
        try (Cursor c = getDatabase().rawQuery(sql, args)) {
            List<DataRecord> rows = new ArrayList<>();
            while (c.moveToNext()) {
                DataRecord r = new DataRecord();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    r.values.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(r);
            }
            return rows;
        }
    }

    public static List<DataRecord> query(String table, String where, String value, String orderBy) {
        return rawQuery("SELECT * FROM " + table + " WHERE " + where + " = ?" + (orderBy == null ? "" : " ORDER BY " + orderBy), new String[]{value});
    }

    public static List<DataRecord> query(String table, String where, String value) {
        return query(table, where, value, null);
    }

    /** The first matching row, or an empty record. */
    public static DataRecord getRow(String table, String where, String value) {
        List<DataRecord> rows = query(table, where, value);
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    public static int count(String table, String where, String value) {
        try (Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where + " = ?", new String[]{value})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static long insert(String table, ContentValues values) {
        return getDatabase().insert(table, null, values);
    }

    public static int delete(String table, String where, String value) {
        return getDatabase().delete(table, where + " = ?", new String[]{value});
    }

    /** The table's columns; none when there is no such table. */
    public static List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        for (DataRecord r : rawQuery("PRAGMA table_info(" + table + ")", null)) {
            names.add(r.get("name"));
        }
        return names;
    }

    /** Removes the stored data of one event, from every table that has an eventid. */
    public static void deleteEventData(String eventId) {
        for (DataRecord t : rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            if (columns(t.get("name")).contains("eventid")) {
                delete(t.get("name"), "eventid", eventId);
            }
        }
        delete("events", "id", eventId);
    }
}
