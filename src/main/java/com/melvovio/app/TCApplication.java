package com.melvovio.app;

import android.app.Application;
import android.content.Context;

/**
 * The app singleton: holds the current event id.
 */
public class TCApplication extends Application {
    private static TCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TCApplication getInstance() {
        return instance;
    }

    /**
     * Makes the given event the current one; the launcher opens it on the next start.
     */
    public static void setEventId(Context ctx, String eventId) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("eventid", eventId).apply();
    }
}
