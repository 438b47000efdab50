package com.melvovio.app.modules.voting;

import org.json.JSONObject;

/**
 * A poll question, as the voting screen names it.
 */
public class PollQuestionObject extends PollItem {
    /**
     * Adds nothing to PollItem. The loader builds every question, whether from the server or the
     * store, as this type.
     */
    public PollQuestionObject(JSONObject json) {
        super(json);
    }
}
