package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device's settings: its id, the chosen language and other values in the preferences
 * "settings".
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The languages the app can be shown in, by the server's code, with their locale. */
    public static final Map<String, Locale> supportedLanguages = new HashMap<>();

    static {
        for (String code : new String[]{"en", "fr", "de", "nl", "es", "it", "pt"}) {
            supportedLanguages.put(code, new Locale(code));
        }
        // These locales are zh_CN and zh_TW, so their toString differs from the map key.
        supportedLanguages.put("zh-Hans", Locale.SIMPLIFIED_CHINESE);
        supportedLanguages.put("zh-Hant", Locale.TRADITIONAL_CHINESE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** An id made once per installation. */
    public static String getDeviceId(Context context) {
        String id = prefs(context).getString("deviceid", null);
        // The id is made on the first call and saved with apply. Once the app's data is cleared, a
        // new one is made.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("deviceid", id).apply();
        }
        return id;
    }

    public static String getUdid(Context context) {
        return getDeviceId(context);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The distance unit chosen in the settings, kilometers by default. */
    public static MetricUnit getMetricUnit(Context context) {
        // valueOf throws IllegalArgumentException for stored text that isn't a constant's name, so
        // setMetricUnit must be given MetricUnit.name() values.
        return MetricUnit.valueOf(prefs(context).getString("metricunit", MetricUnit.KILOMETERS.name()));
    }

    public static void setMetricUnit(Context context, String unit) {
        putString(context, "metricunit", unit);
    }

    /**
     * The time zone id the event's dates and times are shown in (for DateFormatter): the event's
     * zone, else the device's.
     */
    public static String getTimeZoneName(Context context, String timeZone) {
        // A null or empty zone gives the device's current zone id, e.g. "Europe/Paris".
        return StringUtils.isEmpty(timeZone) ? TimeZone.getDefault().getID() : timeZone;
    }

    public static String getDateFormat(Context context, String timeZone) {
        return getTimeZoneName(context, timeZone);
    }

    public static String getDatePattern(Context context, String eventId) {
        return getTimeZoneName(context, DatabaseHelper.getRow("events", "id", eventId).get("timezone"));
    }

    /** Shows the event's text for the key briefly. */
    public static void showMessage(Fragment fragment, String key) {
        // A fragment that is no longer attached has no context, and then nothing is shown.
        if (fragment.getContext() != null) {
            Toast.makeText(fragment.getContext(), Localization.get(key), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The language to show the event in: the one chosen in the settings, else the device's, when
     * the event offers it (or its languages aren't known yet), else the event's first language. It is kept as "lang" for the requests
     * that send it.
     */
    public static String getLanguage(Context context, String eventId) {
        List<String> offered = new ArrayList<>();
        for (DataRecord r : DatabaseHelper.query("eventlanguages", "eventid", eventId)) {
            offered.add(r.get("language"));
        }
        // An event with no languages of its own offers the app's languages (those stored for
        // Logger.appId).
        if (offered.isEmpty()) {
            for (DataRecord r : DatabaseHelper.query("languages", "appid", Logger.appId)) {
                offered.add(r.get("language"));
            }
        }
        Locale device = Locale.getDefault();
        // With a null context the setting isn't read and "lang" isn't saved.
        String lang = context == null ? null : prefs(context).getString("language", null);
        // A chosen language stays when the event offers it or nothing is offered. Otherwise the
        // device's full locale (e.g. "pt_BR") comes first, then its bare language ("pt"), then the
        // first language offered. With nothing offered at all, the device's bare language is used.
        if (lang == null || !offered.isEmpty() && !offered.contains(lang)) {
            lang = offered.contains(device.toString()) ? device.toString()
                    : offered.contains(device.getLanguage()) || offered.isEmpty() ? device.getLanguage() : offered.get(0);
        }
        if (context != null) {
            // Written on every call, so the last event asked about decides what is sent.
            prefs(context).edit().putString("lang", lang).apply();
        }
        return lang;
    }
}
