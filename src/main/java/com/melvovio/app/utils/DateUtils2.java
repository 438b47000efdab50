package com.melvovio.app.utils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The label shown after an event's times: its time zone's short name now, e.g. "GMT" or "CEST".
 */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /** The short name of the time zone id; "" without one. */
    public static String getTimeZoneLabel(String timeZone) {
        if (StringUtils.isEmpty(timeZone)) {
            return "";
        }
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        // The daylight flag is for the current moment, not the event's date, so the label changes
        // with the season, e.g. "CET" in winter and "CEST" in summer. An id that TimeZone doesn't
        // know gives GMT's label.
        return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.getDefault());
    }

    /**
     * These three take a zone id, as getTimeZoneLabel does, and not a date.
     */
    public static String getTimezoneName(String timeZone) {
        return getTimeZoneLabel(timeZone);
    }

    public static String formatWithEventZone(String timeZone) {
        return getTimeZoneLabel(timeZone);
    }

    public static String parseTimeZone(String timeZone) {
        return getTimeZoneLabel(timeZone);
    }

    /** The label of the time zone of the stored event. */
    public static String getTimezoneLabel(String eventId) {
        return getTimeZoneLabel(DatabaseHelper.getRow("events", "id", eventId).get("timezone"));
    }

    public static String formatDate(String eventId) {
        return getTimezoneLabel(eventId);
    }
}
