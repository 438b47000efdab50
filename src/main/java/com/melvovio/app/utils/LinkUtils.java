package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-app links: the part after "path:", "launcherId:&lt;L&gt;/detailId:&lt;D&gt;", names item D of
 * the module of launcher L.
 */
public final class LinkUtils {
    /**
     * E.g. "/launcherId:12/detailId:34?x=1" gives launcher "12" and detail "34". The id runs to
     * the next slash, the detail id to a slash or '?'.
     */
    private static final Pattern LINK = Pattern.compile("/?launcherId:([^/]+)(?:/detailId:([^/?]+))?");

    /** The detail screen of each module type whose items links open. */
    private static final Map<String, String> DETAILS = new HashMap<>();

    static {
        DETAILS.put("1", "com.melvovio.app.modules.news.NewsDetailFragment");
        DETAILS.put("10", Navigator.SESSION_DETAIL);
        DETAILS.put("14", Navigator.TYPE_ATTENDEE);
        DETAILS.put("40", Navigator.SPEAKER_DETAIL);
        DETAILS.put("54", Navigator.PLACE_DETAIL);
    }

    private LinkUtils() {
    }

    /** The screen that the link opens, with the item's id; null for an unknown launcher or module. */
    public static Navigator.PathTarget findTarget(Activity activity, String pathLink) {
        Matcher m = LINK.matcher(pathLink);
        // lookingAt matches from the start and allows trailing text. A link without a detailId
        // names no item, so it has no target.
        if (!m.lookingAt() || m.group(2) == null) {
            return null;
        }
        DataRecord launcher = DatabaseHelper.getRecord("launchers", "id", m.group(1));
        // Keyed by the launcher's module type. "" stands for none, and no entry matches it.
        String screen = DETAILS.get(launcher.get("moduletypeid", ""));
        if (screen == null) {
            return null;
        }
        Intent i = new Intent();
        i.putExtra("id", m.group(2));
        i.putExtra("launcherid", m.group(1));
        i.putExtra("eventid", launcher.get("eventid"));
        i.putExtra("showDataFromDB", true);
        return new Navigator.PathTarget(screen, i, -1);
    }

    /** Whether the link names a module of the event (a launcher). */
    public static boolean isPathLink(String pathLink) {
        return LINK.matcher(pathLink).lookingAt();
    }

    /** The launcher that the link names. */
    public static String getPathName(String pathLink) {
        Matcher m = LINK.matcher(pathLink);
        return m.lookingAt() ? m.group(1) : "";
    }
}
