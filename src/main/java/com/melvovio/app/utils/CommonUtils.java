package com.melvovio.app.utils;

import android.util.Patterns;

import java.util.UUID;

/**
 * Small helpers of the favourites: ids for new local rows and the check of an e-mail address.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** A new unique id for a row made on this device. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
