package com.melvovio.app.utils;

/**
 * Keys of the event's texts.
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
}
