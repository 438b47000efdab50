package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * An external event is one whose content lives on the web (events.externalurl): it opens in the
 * browser instead of in the app.
 */
public final class EventValidator {
    private EventValidator() {
    }

    public static boolean isExternal(String eventId) {
        return !StringUtils.isEmpty(DatabaseHelper.getRow("events", "id", eventId).get("externalurl"));
    }

    /** Opens an external event in the browser; false, and nothing opened, for any other. */
    public static boolean openExternal(Activity activity, String eventId) {
        // Checked first, so an event that isn't external never starts an activity.
        if (!isExternal(eventId)) {
            return false;
        }
        // With no app that can view the URL, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DatabaseHelper.getRow("events", "id", eventId).get("externalurl"))));
        return true;
    }
}
