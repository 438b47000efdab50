package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Screen views, logged on this device only: a screen is "moduleTypeId/kind[/itemId]".
 */
public final class Analytics2 {
    private Analytics2() {
    }

    public static String buildEvent(String moduleTypeId, String kind, String id) {
        return moduleTypeId + "/" + kind + (id == null ? "" : "/" + id);
    }

    public static void logEvent(Fragment fragment, String screen) {
        Log.i("Analytics", fragment.getClass().getSimpleName() + " " + screen);
    }
}
