package com.melvovio.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * String helpers. isEmpty treats null as empty, but not a string of spaces.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // True only for null or "". " " is not empty here.
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean hasText(String s) {
        return !isEmpty(s);
    }

    /**
     * The parts that have text, joined by sep. Blank parts are left out, so a leading " " (as in
     * join(" ", first, name)) joins the rest with spaces like join(first, name).
     */
    public static String join(String sep, String[] parts) {
        List<String> kept = new ArrayList<>();
        for (String p : parts) {
            // Null and whitespace-only parts are dropped, so no separator is doubled: ("Ann", " ",
            // "Archer") gives "Ann Archer".
            if (p != null && !p.trim().isEmpty()) {
                kept.add(p);
            }
        }
        // When no part is left the result is "".
        return TextUtils.join(sep, kept);
    }

    /** The parts that have text, joined by spaces, e.g. a first name and a name. */
    public static String join(String... parts) {
        // Here parts is a String[], so this call resolves to join(String, String[]) and does not
        // recurse. A call with two plain Strings, e.g. join(first, name), comes here instead and
        // joins both with spaces.
        return join(" ", parts);
    }

    public static String joinNames(String[] parts) {
        return join(parts);
    }

    /** The upper-case first letters of the two names, e.g. "AA" for Ann Archer. */
    public static String getInitials(String first, String last) {
        // E.g. "ann" and "archer" give "AA". Null or blank names add nothing.
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String s) {
        // The text is trimmed first, so "  ann" gives "a". A blank name gives "" because min(1, 0)
        // is 0.
        return isEmpty(s) ? "" : s.trim().substring(0, Math.min(1, s.trim().length()));
    }

    public static String initials(String first, String last) {
        return getInitials(first, last);
    }

    /**
     * A conversation's title: the other person's name for a one-on-one conversation, else its
     * name.
     */
    public static String getConversationName(DataRecord conversation) {
        // When the registrant row is not found (no "id"), the conversation's own name is used.
        if (conversation.has("one_on_one_registrant_id")) {
            DataRecord r = DatabaseHelper.getRow("registrant", "id", conversation.get("one_on_one_registrant_id"));
            if (r.has("id")) {
                // Blank first names or names are left out by join.
                return join(r.get("firstname"), r.get("name"));
            }
        }
        // "" when the conversation has no name.
        return conversation.get("name", "");
    }

    public static String getDisplayName(DataRecord conversation) {
        return getConversationName(conversation);
    }

    /** A stored value's form: URL-encoded; decode reads it back. */
    public static String encode(String s) {
        try {
            // Null becomes "", so decode(encode(null)) is "", not null. E.g. "a b&c" becomes
            // "a+b%26c".
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        try {
            // "+" becomes a space.
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException.
            // Then the text is returned unchanged.
            return s;
        }
    }

    public static String capitalize(String s) {
        // Only the first character changes. Null and "" are returned as they are.
        return isEmpty(s) ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** Text with HTML entities (as in tweets, e.g. "&amp;") made plain, line breaks kept. */
    public static String normalize(String s) {
        // Line breaks become <br> first, because fromHtml would otherwise turn them into spaces.
        // E.g. "Tom &amp; Jerry" gives "Tom & Jerry".
        return isEmpty(s) ? "" : HtmlCompat.fromHtml(s.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** The value without the double quotes around it, e.g. "\"Hi\"" gives "Hi". */
    public static String stripQuotes(String s) {
        // The length check keeps a lone "\"" unchanged; substring(1, 0) would throw.
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** The text made safe to put in HTML shown in a list cell. */
    public static String getLabel(Context context, String text) {
        // htmlEncode escapes <, >, &, and quotes. Null gives "".
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public static void logValues(String[] values) {
        Log.d("StringUtils", Arrays.toString(values));
    }
}
