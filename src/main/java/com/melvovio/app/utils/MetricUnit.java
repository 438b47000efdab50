package com.melvovio.app.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The unit of distances the user chose in the settings; stored by its name.
 */
public enum MetricUnit {
    /**
     * Stored by name, so renaming a constant makes a stored choice unreadable.
     */
    KILOMETERS("settings_label_kilometers"), MILES("settings_label_miles");

    private final String labelKey;

    MetricUnit(String labelKey) {
        this.labelKey = labelKey;
    }

    public static ArrayList<MetricUnit> getAll() {
        // A new list on each call, so a caller may change it freely.
        return new ArrayList<>(Arrays.asList(values()));
    }

    /** The unit's name in the event's language. */
    public String getLabel(Context context) {
        // The context is not used. The label comes from the loaded texts and is "" before they are
        // loaded.
        return Localization.get(labelKey);
    }
}
