/*
 * Holds string constants that name entries of the event's localized texts; a screen passes one to
 * Localization.get for the shown text, as DeviceUtils.showMessage does with its key. Several
 * fields are aliases set from another constant, so both names resolve to one key and one text.
 */
package com.melvovio.app.utils;

/**
 * Keys of the event's texts for the voting screens.
 */
public final class ErrorMessages {
    /**
     * The private constructor means the class can't be instantiated; only its static constants are
     * used.
     */
    private ErrorMessages() {
    }

    public static final String OK = "general_alert_button_ok";
    public static final String NO_CONNECTION = "general_alert_message_please_check_your_connection";
    /**
     * NO_NETWORK is an alias, so changing NO_CONNECTION's key changes both.
     */
    public static final String NO_NETWORK = NO_CONNECTION;
    public static final String LOADING_FAILED = "general_alert_message_something_wrong";
    /**
     * LOAD_FAILED and errorMessage on the next line both copy LOADING_FAILED, so all three names
     * give the same "something wrong" text.
     */
    public static final String LOAD_FAILED = LOADING_FAILED;
    public static final String errorMessage = LOADING_FAILED;
    public static final String loginRequired = "voting_label_login_required";
    public static final String NO_POLLS = "voting_label_no_polls";
    public static final String noPollsAvailable = NO_POLLS;
    public static final String pollTitle = "voting_title_detail";
    public static final String VOTE = "voting_action_vote";
    public static final String voteLabel = VOTE;
    public static final String voteNowLabel = "voting_action_vote_now";
    public static final String viewResultLabel = "voting_action_view_results";
    public static final String SELECT_OPTION = "voting_error_select_option";
    public static final String OF = "voting_label_of";
    /**
     * questionOfLabel copies OF and gives the same text.
     */
    public static final String questionOfLabel = OF;
    public static final String votesLabel = "voting_label_votes";
    public static final String statusLabel = "voting_label_anonymous";
    public static final String optionLabel = "voting_label_choose_option";
    public static final String notStartedLabel = "voting_label_not_started";
    public static final String closedLabel = "voting_label_closed";
    public static final String livePollingLabel = "voting_label_live_polling";
    public static final String timeLeftLabel = "voting_label_time_left";
    public static final String dayLabel = "voting_label_day";
    public static final String daysLabel = "voting_label_days";
    public static final String nextLabel = "voting_action_next";
    public static final String previousLabel = "voting_action_previous";
    public static final String autoRefreshLabel = "voting_label_auto_refresh";
}
