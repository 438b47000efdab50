package com.melvovio.app.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

/**
 * The user's actions ("share session 12", "launcher 7"...), logged on this device only. Screens
 * are logged through Analytics2. Reached as Analytics, its instances tracker and instance, and the
 * nested names Tracker and Companion.
 */
public class Analytics {
    /**
     * tracker and instance are the same object. Tracker and Companion add no behaviour.
     */
    public static final Analytics instance = new Analytics();
    public static final Analytics tracker = instance;

    private Analytics() {
    }

    public static class Tracker extends Analytics {
        private Tracker() {
        }
    }

    public static final class Companion extends Analytics {
        private Companion() {
        }
    }

    /** Logs an action with its parts: action, item type, item id, extras. */
    public static void track(Object... parts) {
        // One info line with the tag "Analytics": the parts joined by single spaces.
        Log.i("Analytics", TextUtils.join(" ", Arrays.asList(parts)));
    }

    /**
     * This and the methods below differ only in their parameters; they all log through track.
     */
    public static void trackEvent(Object... parts) {
        track(parts);
    }

    public static void trackAction(Object... parts) {
        track(parts);
    }

    public static void trackView(String type, String id) {
        track(type, id);
    }

    public static void trackParam(String name, String value) {
        track(name, value);
    }

    public static void setParam(String name, String value) {
        track(name, value);
    }

    public static void setProperty(String name, String value) {
        track(name, value);
    }

    public static void sendScreen(String type, String id, String screen) {
        track(type, id, screen);
    }

    /**
     * Screens are logged through Analytics2, which adds the fragment's class name.
     */
    public static void trackScreen(Fragment fragment, String screen) {
        Analytics2.logEvent(fragment, screen);
    }

    public static String createEvent(String moduleTypeId, String kind, String id) {
        return Analytics2.buildEvent(moduleTypeId, kind, id);
    }

    /** The screen of createEvent, as parameters for track(Fragment, Bundle). */
    public static Bundle createParams(String moduleTypeId, String kind, String id) {
        Bundle b = new Bundle();
        b.putString("screen", createEvent(moduleTypeId, kind, id));
        return b;
    }

    public static void track(Fragment fragment, Bundle params) {
        // A bundle without "screen" logs "null" as the screen.
        trackScreen(fragment, params.getString("screen"));
    }

    /** The action of a screen's view, logged with the parameters set before it. */
    public static String screenEvent() {
        // Always the constant "screen".
        return "screen";
    }
}
