package com.melvovio.app.modules.messages;

import android.content.Context;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Localization;

/**
 * Meeting requests among the inbox messages.
 */
public final class MeetingHelper {
    /**
     * Holds only MeetingState and is never instantiated.
     */
    private MeetingHelper() {
    }

    /**
     * A message's meeting state, from its column meetingconfirmed: empty for a message that is no
     * meeting request, else "0" pending, "1" accepted, "2" declined.
     */
    public static class MeetingState {
        private final String confirmed;

        public MeetingState(Context context, String meetingconfirmed) {
            // A null column reads as empty, so it counts as no meeting request.
            confirmed = meetingconfirmed == null ? "" : meetingconfirmed;
        }

        public boolean isMeeting() {
            return !confirmed.isEmpty();
        }

        public String getStatusText() {
            switch (confirmed) {
                case "1":
                    return Localization.get("meeting_label_accepted");
                case "2":
                    return Localization.get("meeting_label_declined");
                // Any value but "1" or "2", "0" included, reads as pending. A message that is no
                // meeting request gets this text too.
                default:
                    return Localization.get("meeting_label_pending");
            }
        }

        public int getIcon() {
            return isMeeting() ? R.drawable.icon_meeting : 0;
        }
    }
}
