package com.melvovio.app.modules.notes;

import android.content.Context;
import android.os.Bundle;

import com.melvovio.app.utils.BroadcastHelper;

/**
 * The user's notes (module type 35).
 */
public final class Notes {
    private Notes() {
    }

    /**
     * Tells the home screen that the notes module's content changed (the notes belong to the
     * e-mail address, which has just changed), as the other modules do with ACTION_UPDATE_LAUNCHER.
     */
    public static void refresh(Context context) {
        Bundle extras = new Bundle();
        extras.putString("MODULE_TYPE_ID", "35");
        BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
    }
}
