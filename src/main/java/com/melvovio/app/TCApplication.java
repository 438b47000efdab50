package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Logger;

/**
 * The app singleton: sets the app's id from the settings and keeps the current event id.
 */
public class TCApplication extends Application {
    private static TCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.appId = Logger.APP_ID = getString(R.string.app_id);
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
