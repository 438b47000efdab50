package com.melvovio.app.auth;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.AppPrefs.UserSession;

/**
 * Signing out: the session ends and the app starts anew on the current event.
 */
public final class AuthHelper {
    private AuthHelper() {
    }

    public static void logout(Activity activity) {
        UserSession.logout(activity);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to a screen of
        // the ended session.
        activity.startActivity(new Intent(activity, BaseLauncher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
