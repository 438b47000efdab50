/*
 * Holds the keys read from the event's texts, in title and description pairs for the question
 * actions plus a few labels and the connection alert, and the role strings that are compared with
 * one entry of registrant.reg_roles.
 */
package com.melvovio.app.utils;

/**
 * Keys of the event's texts, and the registrant role values (registrant.reg_roles holds a
 * comma-separated list of them).
 */
public final class Constants {
    private Constants() {
    }

    public static final String LIKE_TITLE = "help_label_like_title";
    public static final String LIKE_DESCRIPTION = "help_label_like_description";
    public static final String DISLIKE_TITLE = "help_label_dislike_title";
    public static final String DISLIKE_DESCRIPTION = "help_label_dislike_description";
    public static final String APPROVE_QUESTION_TITLE = "help_label_approve_question_title";
    public static final String APPROVE_QUESTION_DESCRIPTION = "help_label_approve_question_description";
    public static final String DENY_QUESTION_TITLE = "help_label_deny_question_title";
    public static final String DENY_QUESTION_DESCRIPTION = "help_label_deny_question_description";
    public static final String SEND_TO_SPEAKER_TITLE = "help_label_send_to_speaker_title";
    public static final String SEND_TO_SPEAKER_DESCRIPTION = "help_label_send_to_speaker_description";
    public static final String SENT_TO_SCREEN_TITLE = "help_label_sent_to_screen_title";
    public static final String SENT_TO_SCREEN_DESCRIPTION = "help_label_sent_to_screen_description";
    public static final String MARK_AS_ANSWERED_TITLE = "help_label_mark_as_answered_title";
    public static final String MARK_AS_ANSWERED_DESCRIPTION = "help_label_mark_as_answered_description";

    /**
     * The same key that ApiRequests.ApiCall looks up when the server's answer does not parse as
     * JSON.
     */
    public static final String NO_CONNECTION_MESSAGE = "general_alert_message_please_check_your_connection";
    public static final String ASK_ACTION_KEY = "general_action_ask_question";
    /**
     * An alias: both names read the one ask-question text.
     */
    public static final String ACTION_LABEL_KEY_ASK = ASK_ACTION_KEY;
    public static final String QUESTION_TITLE_KEY = "askaquestion_title_detail";
    public static final String SPEAKERS_LABEL_KEY = "session_label_speakers";

    /**
     * DEFAULT_TYPE, TYPE_DEFAULT and DEFAULT_PAGE_TYPE are this same string, so changing it
     * changes all four.
     */
    public static final String DEFAULT_ROLE = "attendee";
    public static final String DEFAULT_TYPE = DEFAULT_ROLE;
    public static final String TYPE_DEFAULT = DEFAULT_ROLE;
    public static final String DEFAULT_PAGE_TYPE = DEFAULT_ROLE;
    public static final String SPEAKER_ROLE = "speaker";
    /**
     * ROLE_PRIMARY is the speaker string itself, so comparing either name with a reg_roles entry,
     * such as speaker in "attendee,speaker", gives the same answer.
     */
    public static final String ROLE_PRIMARY = SPEAKER_ROLE;
    public static final String ROLE_SECONDARY = "moderator";
    public static final String EMPTY = "";
    public static final String FACEBOOK = "facebook";
}
