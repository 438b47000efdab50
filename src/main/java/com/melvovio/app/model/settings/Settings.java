package com.melvovio.app.model.settings;

/**
 * The profile settings of an event.
 */
public class Settings {
    /**
     * Fixed at creation; a changed setting needs a new Settings from SettingsFactory.
     */
    private final boolean readOnly;

    public Settings(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** True when the registrant may not edit the profile. */
    public boolean isReadOnly() {
        return readOnly;
    }
}
