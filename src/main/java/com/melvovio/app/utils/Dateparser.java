package com.melvovio.app.utils;

import android.text.format.DateUtils;

/**
 * Relative times for news items.
 */
public final class Dateparser {
    private Dateparser() {
    }

    /** How long ago the epoch milliseconds were, abbreviated, e.g. "5 min. ago". */
    public static String getShortTimeAgo(long millis) {
        // Minutes are the finest unit, so seconds never show. A time after now reads as "in 5
        // min.".
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
    }
}
