package com.melvovio.app.utils;

/**
 * Names of the extras that screens hand back in their results.
 */
public final class Extras {
    /**
     * The constants are Intent extra keys, so the screen sending a result and the one reading it
     * must use the same constant.
     */
    private Extras() {
    }

    /** Result extra: the language of the app was changed, so the event loads anew. */
    public static final String languageChanged = "languageChanged";
}
