/*
 * Opens one SQLite file, event.db, built from the raw schema resource, and runs the event data's
 * reads and writes through it. Reads go through rawQuery, which binds the arguments, turns each
 * row into a DataRecord of text values and sends statements that are not queries to execSQL. Most
 * lookup methods only assemble SELECT or COUNT text around a column equal to one bound value. The
 * single connection is held in static fields behind the synchronized getDatabase, which each call
 * reaches first.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * The local SQLite store of the event data. Queries take a table, a where expression and a value:
 * the expression is a column, or SQL ending in a column, compared with the value as a parameter.
 * Every value is read back as text.
 */
public class DatabaseHelper {
    /**
     * Both names hold one object with no state; every method is static, so the Database subclass
     * only gives the store a second name.
     */
    public static final Database database = new Database();
    public static final Database Instance = database;

    /** The same store under the name most of the app uses. */
    public static class Database extends DatabaseHelper {
    }

    /** Logs of the data layer. */
    public static class ErrorLog {
        public static void log(String tag, String message) {
            Log.e(tag, message);
        }
    }

    /**
     * Shared by all callers; getDatabase sets both under the class lock, with owner the
     * application object that db was opened for.
     */
    private static SQLiteDatabase db;
    private static Context owner;

    /** The database of the running app, created from res/raw/schema.sql on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        // Reopens when the application object differs from the one that opened db, closing the old
        // connection first; otherwise every call shares the one connection.
        Context app = TCApplication.getInstance();
        if (db == null || owner != app) {
            if (db != null) {
                db.close();
            }
            owner = app;
            // With the version fixed at 1 and onUpgrade empty, schema.sql runs only when event.db
            // does not yet exist; an installed database keeps the tables it was first made with.
            db = new SQLiteOpenHelper(app, "event.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase d) {
                    // Statements are cut at every semicolon, so schema.sql may hold none inside a
                    // statement, such as in a string literal or trigger body; the blank piece
                    // after the last semicolon is skipped.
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
        // The \A delimiter makes the whole file one token; an empty resource has no token and
        // gives "", so onCreate creates nothing.
        try (InputStream in = context.getResources().openRawResource(R.raw.schema);
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the SQL and gives its rows. A statement that is not a query (UPDATE...) is executed and
     * gives none. A null argument binds as NULL.
     */
    public static List<DataRecord> rawQuery(String sql, String[] args) {
        // Only the leading keyword picks the path: "  select ..." trims and upper-cases to SELECT
        // and is queried, while "UPDATE ..." or "DELETE ..." goes to execute and the caller gets
        // an empty list.
        String head = sql.trim().toUpperCase(Locale.ROOT);
        if (!head.startsWith("SELECT") && !head.startsWith("WITH") && !head.startsWith("PRAGMA")) {
            execute(sql, args);
            return new ArrayList<>();
        }
        // The factory binds the arguments itself because bindString rejects null; SQLite
        // parameters count from 1, so args[0] fills the first ?.
        try (Cursor c = getDatabase().rawQueryWithFactory((d, driver, table, q) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] == null) {
                    q.bindNull(i + 1);
                } else {
                    q.bindString(i + 1, args[i]);
                }
            }
            return new SQLiteCursor(driver, table, q);
        }, sql, null, null)) {
            List<DataRecord> rows = new ArrayList<>();
            while (c.moveToNext()) {
                DataRecord r = new DataRecord();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read with getString, so an integer 5 comes back as "5" and
                    // NULL as null; when two result columns share a name, as id in a join, the
                    // later one's value is kept.
                    r.values.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(r);
            }
            return rows;
        }
    }

    public static List<DataRecord> rawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public static List<DataRecord> query(String sql) {
        return rawQuery(sql, null);
    }

    public static List<DataRecord> getRecords(String sql) {
        return rawQuery(sql, null);
    }

    public static List<DataRecord> queryList(String sql) {
        return rawQuery(sql, null);
    }

    public static List<DataRecord> select(String sql) {
        return rawQuery(sql, null);
    }

    /** The sessions that the agenda query gives. */
    public static List<DataRecord> getSessions(String agendaQuery) {
        return rawQuery(agendaQuery, null);
    }

    /** The first column of each row. */
    public static List<String> querySingleColumn(String sql) {
        List<String> values = new ArrayList<>();
        for (DataRecord r : rawQuery(sql, null)) {
            // The row is a HashMap with no column order, so this gives the first column only for a
            // query that selects a single column.
            values.add(r.values.values().iterator().next());
        }
        return values;
    }

    /** The rows where the expression equals the value, in the given order (none: stored order). */
    public static List<DataRecord> query(String table, String where, String value, String orderBy) {
        // Only value is bound; table, where and orderBy go into the SQL as written.
        // query("registrant", "id", "42", null) runs SELECT * FROM registrant WHERE id = ? with
        // "42", and a null value matches no row, since = NULL is never true in SQL.
        return rawQuery("SELECT * FROM " + table + " WHERE " + where + " = ?" + (orderBy == null ? "" : " ORDER BY " + orderBy), new String[]{value});
    }

    public static List<DataRecord> query(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> getRecords(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> getList(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> queryList(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> queryRecords(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> getListFromDb(String table, String where, String value) {
        return query(table, where, value, null);
    }

    public static List<DataRecord> getListOrdered(String table, String where, String value, String orderBy) {
        return query(table, where, value, orderBy);
    }

    public static List<DataRecord> queryList(String table, String where, String value, String orderBy) {
        return query(table, where, value, orderBy);
    }

    public static List<DataRecord> queryRecords(String table, String where, String value, String orderBy) {
        return query(table, where, value, orderBy);
    }

    /** The rows of a query in the shape of SQLiteDatabase.query. */
    public static List<DataRecord> query(boolean distinct, String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
        // args fill the ? marks of selection and then of having, in that order.
        return rawQuery(SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having, orderBy, limit), args);
    }

    public static List<DataRecord> getAllRecords(String table) {
        return rawQuery("SELECT * FROM " + table, null);
    }

    private static DataRecord first(List<DataRecord> rows) {
        // An empty record rather than null, so callers test has("id") to tell a missing row.
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    /** The first row where the expression equals the value, in the given order, or an empty record. */
    public static DataRecord getRecord(String table, String where, String value, String orderBy) {
        return first(query(table, where, value, orderBy));
    }

    public static DataRecord getRecord(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord getRow(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord find(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord findRecord(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord get(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord getObject(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord getFirst(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord findOne(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord getFirstMatch(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord queryRecord(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    public static DataRecord selectRow(String table, String where, String value) {
        return getRecord(table, where, value, null);
    }

    /** The first row where the SQL condition, with ? for each argument, holds, or an empty record. */
    public static DataRecord getRecord(String table, String where, String[] args) {
        // Here where is a whole condition: "eventid = ? AND id = ?" with {"e1", "7"} gives the
        // first row matching both.
        return first(rawQuery("SELECT * FROM " + table + " WHERE " + where, args));
    }

    public static DataRecord find(String table, String where, String[] args) {
        return getRecord(table, where, args);
    }

    public static DataRecord getWhere(String table, String where, String[] args) {
        return getRecord(table, where, args);
    }

    public static DataRecord queryFirst(String table, String where, String[] args) {
        return getRecord(table, where, args);
    }

    public static DataRecord query(String table, String where, String[] args) {
        return getRecord(table, where, args);
    }

    /** The table's first row, or an empty record. */
    public static DataRecord getFirst(String table) {
        // Without ORDER BY, which row comes first rests on SQLite's storage order.
        return first(rawQuery("SELECT * FROM " + table + " LIMIT 1", null));
    }

    private static int number(String sql, String[] args) {
        // COUNT(*) always yields one row, so get(0) exists, and its column n is parsed from text;
        // an empty table gives 0.
        return Integer.parseInt(rawQuery(sql, args).get(0).get("n"));
    }

    public static int count(String table) {
        return number("SELECT COUNT(*) AS n FROM " + table, null);
    }

    public static int countRows(String table) {
        return count(table);
    }

    public static int count(String table, String where, String value) {
        return number("SELECT COUNT(*) AS n FROM " + table + " WHERE " + where + " = ?", new String[]{value});
    }

    public static int countRows(String table, String where, String value) {
        return count(table, where, value);
    }

    public static int getCount(String table, String where, String value) {
        return count(table, where, value);
    }

    public static int countWhere(String table, String where, String value) {
        return count(table, where, value);
    }

    public static long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert gives the new row id, or -1 when the insert fails, such as on a
        // constraint.
        return getDatabase().insert(table, null, values);
    }

    /** Updates the rows where the SQL condition, with ? for each argument, holds. */
    public static int update(String table, ContentValues values, String where, String[] args) {
        // A null where updates every row of the table; the count of changed rows is returned.
        return getDatabase().update(table, values, where, args);
    }

    public static int update(String table, ContentValues values, String where) {
        return update(table, values, where, null);
    }

    public static int delete(String table, String where, String value) {
        // Same column = ? rule as query: delete("registrant", "id", "42") removes the rows with id
        // 42, and a null value removes none.
        return getDatabase().delete(table, where + " = ?", new String[]{value});
    }

    /** Runs a statement that gives no rows. */
    public static void execute(String sql, String[] args) {
        // execSQL rejects a null argument array, so a missing one becomes an empty array.
        getDatabase().execSQL(sql, args == null ? new Object[0] : args);
    }

    public static void beginTransaction() {
        // Call setTransactionSuccessful before endTransaction; ending without it rolls back every
        // write since beginTransaction.
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** Keeps the event as the app's current one. */
    public static void saveEventId(String appId, String eventId) {
        TCApplication.setEventId(TCApplication.getInstance(), eventId);
    }

    /** The table's columns; none when there is no such table. */
    public static List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        // table_info gives one row per column with its name in field name; an unknown table gives
        // no rows, which AttendeeSync.save counts on to pass over arrays that name no table.
        for (DataRecord r : rawQuery("PRAGMA table_info(" + table + ")", null)) {
            names.add(r.get("name"));
        }
        return names;
    }

    /** Removes the stored data of one event, from every table that has an eventid. */
    public static void deleteEventData(String eventId) {
        // Each table listed in sqlite_master is cleared only when it has an eventid column; then
        // the event's own row, keyed by id, is removed from events.
        for (DataRecord t : rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            if (columns(t.get("name")).contains("eventid")) {
                delete(t.get("name"), "eventid", eventId);
            }
        }
        delete("events", "id", eventId);
    }
}
