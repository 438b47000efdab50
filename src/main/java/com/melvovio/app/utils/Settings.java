package com.melvovio.app.utils;

import android.content.Context;

/**
 * Device settings kept in the preferences "settings".
 */
public class Settings {
    /**
     * One shared instance. Navigation keeps no state, so every caller can use it.
     */
    public static final Navigation navigation = new Navigation();

    public static class Navigation {
        /** Keeps whether the user was last sent to a navigation app. */
        public void setOpened(Context context, boolean opened) {
            // apply() writes in the background. The value can be read at once in this process.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("navigationopened", opened).apply();
        }
    }
}
