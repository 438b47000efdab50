package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.notifications.NotificationSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications: this device's push token and whether push is on, kept per event in table
 * pushtoken (token, enabled); the links that notifications carry.
 */
public final class PushHelper {
    private PushHelper() {
    }

    /** This device's push token for the current event; "" when it has none. */
    public static String getDeviceId(Context context) {
        // Yields "" both when the event has no pushtoken row and when the row has no token.
        return DatabaseHelper.getRecord("pushtoken", "eventid", Event.getInstance().getId()).get("token", "");
    }

    public static boolean isPushEnabled(String eventId) {
        // Only the text "1" counts as enabled. A missing row gives null, which is false.
        return "1".equals(DatabaseHelper.getRecord("pushtoken", "eventid", eventId).get("enabled"));
    }

    public static boolean isEnabled(String eventId) {
        // Same answer as isPushEnabled.
        return isPushEnabled(eventId);
    }

    /**
     * Gives the device a push token for the event (row of pushtoken, push on). This host has no
     * push service, so the device's id stands for the token that the service would give.
     */
    public static void register(Context context, String appId, String eventId) {
        // The device id is the same for every event. The row id adds the event, e.g. token "d" and
        // event "7" give "d-7", so each event gets its own row.
        String token = DeviceUtils.getDeviceId(context);
        ContentValues row = new ContentValues();
        row.put("id", token + "-" + eventId);
        row.put("eventid", eventId);
        row.put("token", token);
        row.put("enabled", "1");
        DatabaseHelper.insert("pushtoken", row);
    }

    /** Shows a received push (its extra "alert": the JSON title and body) as a notification. */
    public static void handleIntent(Context context, Intent intent) {
        try {
            // String.valueOf turns a missing extra into the text "null". JSONObject rejects that,
            // so a push without "alert" ends up in the catch.
            JSONObject alert = new JSONObject(String.valueOf(intent.getStringExtra("alert")));
            // optString gives "" for a missing title or body, so the notification still shows.
            NotificationSender.show(context, alert.optString("title"), alert.optString("body"));
        } catch (JSONException e) {
            Logger.log("PushHelper", "push without text: " + intent.getExtras());
        }
    }

    /**
     * The module part of a notification's link: "path:launcherId:12/detailId:34" gives
     * "launcherId:12"; null for none.
     */
    public static String normalizeLink(String path) {
        if (path == null) {
            return null;
        }
        // Both characters of each "\/" are removed before the split, so only plain "/" separates
        // the parts.
        String link = path.replace("\\/", "");
        // 5 is the length of "path:". A link without that prefix is used as it stands.
        link = link.startsWith("path:") ? link.substring(5) : link;
        int slash = link.indexOf('/');
        // With no slash the whole rest is returned, e.g. "path:launcherId:12" gives
        // "launcherId:12", and "" gives "".
        return slash < 0 ? link : link.substring(0, slash);
    }
}
