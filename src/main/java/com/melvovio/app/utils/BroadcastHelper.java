/*
 * Wraps LocalBroadcastManager so screens pass intents only within this process: sendBroadcast puts
 * an action and its extras in an Intent, and each receiver registered for that action hears it
 * until it is unregistered.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts within the app (chat loading, new messages, launcher badges).
 */
public final class BroadcastHelper {
    private BroadcastHelper() {
    }

    public static void sendBroadcast(Context context, String action, Bundle extras) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtras(extras));
    }

    public static void register(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        // Removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
