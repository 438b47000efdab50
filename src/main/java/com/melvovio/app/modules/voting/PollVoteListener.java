package com.melvovio.app.modules.voting;

/**
 * A screen that shows poll cards: told when a vote needs the user to sign in first.
 */
public interface PollVoteListener {
    /**
     * Called when a vote can't go on without a signed-in user.
     */
    void onLoginRequired();
}
