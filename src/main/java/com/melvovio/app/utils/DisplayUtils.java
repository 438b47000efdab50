package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Screen sizes (dp to pixels) and text shaping for display.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The dp size in pixels of the context's screen, rounded. */
    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25 and gives 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The dp size in pixels of the device's screen. */
    public static int dpToPx(float dp) {
        // This uses the system's display metrics, without the context's configuration.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int convertDpToPx(int dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int toPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Text from HTML on one line: runs of white space (line breaks too) become one space, image
     * placeholders go, and the ends are trimmed. No text gives "".
     */
    public static String cleanText(String text) {
        return text == null ? "" : text.replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }

    public static String formatText(String text) {
        return cleanText(text);
    }

    /** The first letters of the first and the last word, in capitals: "Ann van Dijk" gives "AD". */
    public static String getInitials(String fullName) {
        // After cleanText the words are split by single spaces. Blank input gives [""], which
        // yields no initials.
        String[] words = cleanText(fullName).split(" ");
        String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
        if (words.length > 1) {
            // One word gives one letter. The last word is never empty, since the text is trimmed.
            initials += words[words.length - 1].substring(0, 1);
        }
        // Upper-cased in the device's default locale.
        return initials.toUpperCase();
    }

    public static String getInitial(String fullName) {
        return getInitials(fullName);
    }

    /** The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so the result is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this isn't expected to happen. The
            // text must not be null.
            throw new IllegalStateException(e);
        }
    }
}
