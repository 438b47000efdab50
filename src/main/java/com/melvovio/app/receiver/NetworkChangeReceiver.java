package com.melvovio.app.receiver;

import android.content.Context;

import com.melvovio.app.utils.NetworkUtils;

/**
 * The network state, as the settings and profile screens ask for it.
 */
public final class NetworkChangeReceiver {
    private NetworkChangeReceiver() {
    }

    public static boolean isOnline(Context context) {
        // Only forwards to NetworkUtils.isOnline with the same context.
        return NetworkUtils.isOnline(context);
    }
}
