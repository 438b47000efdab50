package com.melvovio.app.utils;

import android.content.Context;

import com.aventri.solarmediaevents8210.R;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.tablet);
    }
}
