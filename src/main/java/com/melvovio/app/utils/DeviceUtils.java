package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's settings: its id, the chosen language and other values in the preferences
 * "settings".
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** An id made once per installation. */
    public static String getDeviceId(Context context) {
        String id = prefs(context).getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("deviceid", id).apply();
        }
        return id;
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
        if (offered.isEmpty()) {
            for (DataRecord r : DatabaseHelper.query("languages", "appid", Logger.appId)) {
                offered.add(r.get("language"));
            }
        }
        Locale device = Locale.getDefault();
        String lang = context == null ? null : prefs(context).getString("language", null);
        if (lang == null || !offered.isEmpty() && !offered.contains(lang)) {
            lang = offered.contains(device.toString()) ? device.toString()
                    : offered.contains(device.getLanguage()) || offered.isEmpty() ? device.getLanguage() : offered.get(0);
        }
        if (context != null) {
            prefs(context).edit().putString("lang", lang).apply();
        }
        return lang;
    }
}
