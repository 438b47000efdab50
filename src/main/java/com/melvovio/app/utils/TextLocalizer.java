package com.melvovio.app.utils;

import android.widget.TextView;

/**
 * Puts the event's text for a key on a view.
 */
public final class TextLocalizer {
    private TextLocalizer() {
    }

    public static void setLocalizedText(TextView view, String key) {
        // The key is looked up by Localization, and the view shows whatever text it returns for
        // it.
        view.setText(Localization.get(key));
    }
}
