/*
 * Puts strings looked up by key in Localization onto views as text, hint or spoken description.
 * The root-and-id forms find the view and pass it to the TextView form, and setText, setLabel and
 * setHint only forward to those.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

/**
 * Sets the event's texts, looked up by key in Localization, on views.
 */
public final class ViewUtils3 {
    private ViewUtils3() {
    }

    public static void setLocalizedText(TextView view, String key) {
        view.setText(Localization.get(key));
    }

    public static void setLocalizedText(View root, int viewId, String key) {
        // The view with this id must be a TextView or a subclass, or the cast throws; if no view
        // has the id, the result is null and setText then throws.
        setLocalizedText((TextView) root.findViewById(viewId), key);
    }

    public static void setText(View root, int viewId, String key) {
        setLocalizedText(root, viewId, key);
    }

    public static void setLabel(View root, int viewId, String key) {
        setLocalizedText(root, viewId, key);
    }

    public static void setLocalizedHint(TextView field, String key) {
        field.setHint(Localization.get(key));
    }

    public static void setLocalizedHint(View root, int viewId, String key) {
        setLocalizedHint((TextView) root.findViewById(viewId), key);
    }

    public static void setHint(View root, int viewId, String key) {
        setLocalizedHint(root, viewId, key);
    }

    /** The labels, already looked up, become what the view reads out. */
    public static void setLabels(View view, String... labels) {
        view.setContentDescription(android.text.TextUtils.join(" ", labels));
    }
}
