package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;

/**
 * The addresses of the event's web pages, which the event server serves.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /** The address that the event's own web pages start with. */
    public static String getBaseUrl(Context context) {
        return ApiClient.baseUrl();
    }

    /** The event's web app, the link that shared items carry. */
    public static String webappUrl(Activity activity) {
        // The base is prepended as it is, so it must end with "/". Base "B/" and event "7" give
        // "B/pages/index.html?eventid=7". The id is not URL-encoded.
        return getBaseUrl(activity) + "pages/index.html?eventid=" + Event.getInstance().getId();
    }
}
