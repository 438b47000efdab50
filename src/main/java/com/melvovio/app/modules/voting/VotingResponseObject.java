package com.melvovio.app.modules.voting;

import java.util.List;

/**
 * An answer of the voting API: its status ("200", or "dbsuccess" when read from the local store),
 * its error (null when none) and its items: polls, or questions with their results.
 */
public class VotingResponseObject {
    private final String status;
    private final String error;
    /**
     * A raw list that holds either polls or questions, depending on the call.
     */
    private final List items;

    public VotingResponseObject(String status, String error, List items) {
        this.status = status;
        this.error = error;
        this.items = items;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public List getItems() {
        return items;
    }

    /**
     * getData and getPolls return the same list unchecked. The caller must pick the one matching
     * the call, or reading an element throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public List<PollQuestionObject> getData() {
        return items;
    }

    @SuppressWarnings("unchecked")
    public List<PollObject> getPolls() {
        return items;
    }
}
