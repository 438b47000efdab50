package com.melvovio.app.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of the running app.
 */
public final class AppState {
    /** Set when a screen hands a download to another app. */
    public static final AtomicBoolean externalIntentOpened = new AtomicBoolean(false);

    /**
     * Holds only static state; no instance is made.
     */
    private AppState() {
    }
}
