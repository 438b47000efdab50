package com.melvovio.app.utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The rows of a query as list rows: each row's columns named by the options fill a ListItem, whose
 * id is the row's column "id".
 */
public final class DbUtils {
    private DbUtils() {
    }

    /** Which columns fill a row; a null column leaves that part empty. */
    public static class QueryOptions {
        /**
         * A null column name is never looked up: value gives null for it.
         */
        final String titleCol, sub1Col, sub2Col, premiumCol, imageCol, tagCol, extraCol;
        final boolean checkable;

        public QueryOptions(String titleCol, String sub1Col, String sub2Col, String premiumCol, String imageCol, boolean checkable, String tagCol, String extraCol) {
            this.titleCol = titleCol;
            this.sub1Col = sub1Col;
            this.sub2Col = sub2Col;
            this.premiumCol = premiumCol;
            this.imageCol = imageCol;
            this.checkable = checkable;
            this.tagCol = tagCol;
            this.extraCol = extraCol;
        }

        public QueryOptions(String titleCol, String subtitleCol, String imageCol) {
            this(titleCol, subtitleCol, null, null, imageCol, false, null, null);
        }
    }

    /**
     * The rows as ListItems; with headers, a String of the title's first letter (upper case) comes
     * before each run of rows with a new letter.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> query(String sql, QueryOptions options, boolean headers) {
        ArrayList<Object> items = new ArrayList<>();
        String last = null;
        for (DataRecord r : DatabaseHelper.rawQuery(sql, null)) {
            // The id is always read from column "id", so the SQL must select it whatever the
            // options name.
            ListItem item = new ListItem(r.get("id"), value(r, options.titleCol), value(r, options.sub1Col), value(r, options.sub2Col), value(r, options.extraCol), value(r, options.imageCol));
            // Only the exact text "1" marks a row premium. A missing column, "true" or "2" leave
            // it off.
            item.premium = "1".equals(value(r, options.premiumCol));
            item.checkable = options.checkable;
            item.setTag(value(r, options.tagCol));
            if (headers) {
                String title = item.getTitle() == null ? "" : item.getTitle().trim();
                // A blank or missing title goes under a " " header. Locale.ROOT keeps the letter
                // the same on every device language, e.g. "i" gives "I" on a Turkish phone too.
                String letter = title.isEmpty() ? " " : title.substring(0, 1).toUpperCase(Locale.ROOT);
                // Only neighbouring rows share a header, so the SQL has to sort by title for one
                // header per letter.
                if (!letter.equals(last)) {
                    items.add(letter);
                    last = letter;
                }
            }
            items.add(item);
        }
        // With headers on, the list holds both Strings and ListItems, so T must cover both (e.g.
        // Object). Otherwise the cast fails only later, when an element is read.
        return (ArrayList<T>) items;
    }

    public static <T> ArrayList<T> query(String sql, QueryOptions options) {
        // Headers are on unless asked otherwise.
        return query(sql, options, true);
    }

    public static ArrayList<Object> queryItems(String sql, QueryOptions options, boolean headers) {
        return query(sql, options, headers);
    }

    private static String value(DataRecord r, String column) {
        return column == null ? null : r.get(column);
    }
}
