package com.melvovio.app.utils.appearance;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;

import java.util.List;

/**
 * The splash images' URLs by control name: the stored event's, else the app's.
 */
public final class SplashImages {
    private SplashImages() {
    }

    public static String getImageUrl(String controlName) {
        // No event id, so the stored event's image is used without checking which event it belongs
        // to.
        return getImageUrl(controlName, Logger.appId, null);
    }

    /** The event's image when the event with this id is the one stored, else the app's; "" for none. */
    public static String getImageUrl(String controlName, String appId, String eventId) {
        // The event row is found by control name alone; a missing row or value gives "".
        String url = DatabaseHelper.getRow("eventappearance", "type = 'image' AND controlname", controlName).get("value", "");
        // An event id not found in events drops the event's image, so the app's is used.
        if (eventId != null && DatabaseHelper.count("events", "id", eventId) == 0) {
            url = "";
        }
        if (StringUtils.isEmpty(url)) {
            List<DataRecord> app = DatabaseHelper.rawQuery("SELECT value FROM appearance WHERE type = 'image' AND appid = ? AND controlname = ?", new String[]{appId, controlName});
            // Only the first app row counts.
            url = app.isEmpty() ? "" : app.get(0).get("value", "");
        }
        return url;
    }
}
