/*
 * Formats screen names and writes screen views to the device log under the tag "Analytics".
 * buildEvent joins the module type id, kind and optional item id with slashes, and every
 * String-returning method here returns its result unchanged. The void methods that take a Fragment
 * all go to logEvent, which logs the fragment's simple class name followed by the screen.
 * Tracker.send passes its three strings to Analytics.track instead.
 */
package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Screen views, logged on this device only: a screen is "moduleTypeId/kind[/itemId]".
 */
public final class Analytics2 {
    /**
     * Private so the class is used only through its static methods.
     */
    private Analytics2() {
    }

    public static final class Tracker {
        private Tracker() {
        }

        public static void send(String action, String type, String id) {
            // Logged as one line with the three values joined by spaces, e.g. "share session 12".
            Analytics.track(action, type, id);
        }
    }

    public static String buildEvent(String moduleTypeId, String kind, String id) {
        // A null id drops the last segment: ("12", "session", "7") gives "12/session/7", and
        // ("12", "list", null) gives "12/list". A null module type id or kind is written as the
        // text "null".
        return moduleTypeId + "/" + kind + (id == null ? "" : "/" + id);
    }

    /**
     * Same result as buildEvent; each later method with these three String parameters returns it
     * too, so callers may use any of them.
     */
    public static String createEvent(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String create(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String createPage(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String createView(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String screen(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String screenName(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String screenOf(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String screenPath(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String buildPage(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String buildScreen(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String buildScreenName(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String buildUrl(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String getPage(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String getPageId(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String event(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static String CreateSubType(String moduleTypeId, String kind, String id) {
        return buildEvent(moduleTypeId, kind, id);
    }

    public static void logEvent(Fragment fragment, String screen) {
        // The fragment must not be null, since its class is read. For example, a fragment of class
        // SessionFragment with screen "12/session/7" logs "SessionFragment 12/session/7".
        Log.i("Analytics", fragment.getClass().getSimpleName() + " " + screen);
    }

    /**
     * Every void method from here to the end only forwards to logEvent.
     */
    public static void track(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void trackScreen(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void trackPage(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void setPage(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void trackView(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void logScreen(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void log(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void sendScreen(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void setScreen(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void setup(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void register(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }

    public static void init(Fragment fragment, String screen) {
        logEvent(fragment, screen);
    }
}
