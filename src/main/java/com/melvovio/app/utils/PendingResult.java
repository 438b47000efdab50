package com.melvovio.app.utils;

import android.content.Context;

/**
 * Whether the app waits for another app's result (a picture taken or picked), kept in the
 * preferences "settings".
 */
public final class PendingResult {
    private PendingResult() {
    }

    public static final class Flag {
        private Flag() {
        }

        public static void set(Context context, boolean pending) {
            // apply() writes to disk in the background, but the value can be read at once in this
            // process.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pendingresult", pending).apply();
        }
    }
}
