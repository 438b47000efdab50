package com.melvovio.app.config;

import com.melvovio.app.model.settings.Settings;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;

/**
 * Builds the settings of the current event from its stored rows.
 */
public final class SettingsFactory {
    private SettingsFactory() {
    }

    /** The profile is read-only when the event's myprofilesettings.readonly is "1". */
    public static Settings create(Object errorLog) {
        // A missing row or readonly value reads as "0", so the profile is editable unless it is
        // set to "1".
        return new Settings(DatabaseHelper.getRecord("myprofilesettings", "eventid", Event.getInstance().getId()).get("readonly", "0").equals("1"));
    }
}
