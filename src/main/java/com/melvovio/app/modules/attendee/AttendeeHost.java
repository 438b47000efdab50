package com.melvovio.app.modules.attendee;

/**
 * The activity hosting the lead screens: refresh shows the current screen anew.
 */
public interface AttendeeHost {
    void refresh();
}
