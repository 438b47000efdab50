package com.melvovio.app.utils;

import java.text.Normalizer;

/** Letters without their accents, so that "É" and "E" head the same section of a list. */
public final class AccentUtils {
    private AccentUtils() {
    }

    /** The text with its diacritical marks taken off: "Élodie" gives "Elodie". */
    public static String getBase(String text) {
        // NFD splits letters from their combining marks, and \p{M} then strips the marks. Null
        // text throws.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
