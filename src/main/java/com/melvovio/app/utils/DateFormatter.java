package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows stored dates and times in the device's formats. Stored values: dates "dd/MM/yyyy"
 * ("00/00/0000" = no date), times "HH:mm" or "HH'h'mm", timestamps "yyyy-MM-dd HH:mm:ss" in GMT.
 * A zone argument is a time zone id (null or "" = the device's zone); a Date is shown in it.
 */
public final class DateFormatter {
    private static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    private DateFormatter() {
    }

    /** Now, as the server stores times: "yyyy-MM-dd HH:mm:ss" in GMT. */
    public static String getCurrentTimestamp() {
        // Locale.US keeps ASCII digits whatever the device language.
        return format(new Date(), new SimpleDateFormat(TIMESTAMP, Locale.US), "GMT");
    }

    private static String format(Date date, DateFormat format, String zone) {
        format.setTimeZone(StringUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        return format.format(date);
    }

    /** The value read with the pattern in the zone; null when it is empty, "no date" or unreadable. */
    private static Date parse(String value, String pattern, String zone) {
        // The no-date marker gives null for any pattern, not only dd/MM/yyyy.
        if (StringUtils.isEmpty(value) || "00/00/0000".equals(value)) {
            return null;
        }
        // SimpleDateFormat is lenient and stops at the end of the pattern, so day 32 of January
        // reads as 1 February and trailing text is ignored.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(StringUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        try {
            return f.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A stored time (read with the pattern) in the device's time format; "" when empty, else the value as stored when unreadable. */
    public static String formatTime(Context context, String time, String pattern, String zone) {
        Date d = parse(time, pattern, zone);
        // An unreadable time, e.g. "TBA", is shown as stored.
        return d == null ? (time == null ? "" : time) : format(d, android.text.format.DateFormat.getTimeFormat(context), zone);
    }

    public static String formatTime(Context context, String time, String pattern) {
        return formatTime(context, time, pattern, null);
    }

    public static String format(Context context, String time, String pattern) {
        return formatTime(context, time, pattern, null);
    }

    public static String convertTime(Context context, String time, String pattern, String zone) {
        return formatTime(context, time, pattern, zone);
    }

    /** A stored date (read with the pattern) in the device's date format; "" for no date. */
    public static String formatDate(Context context, String date, String pattern) {
        Date d = parse(date, pattern, null);
        // Read and shown in the device's zone, so the day does not shift.
        return d == null ? ("00/00/0000".equals(date) || date == null ? "" : date) : formatDate(context, d, null);
    }

    public static String formatDate(Context context, Date date, String zone) {
        return format(date, android.text.format.DateFormat.getMediumDateFormat(context), zone);
    }

    public static String formatDate(Context context, Date date) {
        return formatDate(context, date, null);
    }

    /** A date of today: its time only. */
    public static String formatTodayDate(Context context, Date date, String zone) {
        return formatTime(context, date, zone);
    }

    private static String formatTime(Context context, Date date, String zone) {
        return format(date, android.text.format.DateFormat.getTimeFormat(context), zone);
    }

    public static String formatTime(Context context, Date date) {
        return formatTime(context, date, null);
    }

    public static String formatDateTime(Context context, Date date) {
        return formatDate(context, date) + " " + formatTime(context, date);
    }

    /** A stored timestamp in the device's date and time formats and zone. */
    public static String formatDateTime(Context context, String timestamp) {
        // Read in GMT, shown in the device's zone: 23:30 stored shows as 00:30 of the next day on
        // a device at GMT+1.
        Date d = parse(timestamp, TIMESTAMP, "GMT");
        return d == null ? (timestamp == null ? "" : timestamp) : formatDateTime(context, d);
    }

    /** A stored timestamp as a short date and time, e.g. "12/1/26 9:30 AM". */
    public static String formatShortDateTime(Context context, String timestamp) {
        Date d = parse(timestamp, TIMESTAMP, "GMT");
        // The date part gets no zone, so it uses the device's zone, like the time.
        return d == null ? (timestamp == null ? "" : timestamp)
                : format(d, android.text.format.DateFormat.getDateFormat(context), null) + " " + formatTime(context, d);
    }

    /** Epoch milliseconds as a date and time. */
    public static String format(long millis, Context context) {
        return formatDateTime(context, new Date(millis));
    }

    /** Epoch milliseconds: the time when it is today, else the date. */
    public static String formatTime(long millis) {
        // The same calendar day as now gives the short time; any other day gives the short date.
        return DateUtils.formatSameDayTime(millis, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
    }

    public static String formatTime(Context context, long millis) {
        return formatTime(millis);
    }

    /** Epoch milliseconds in words, for screen readers. */
    public static String formatAccessibleTime(long millis, Context context) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
    }
}
