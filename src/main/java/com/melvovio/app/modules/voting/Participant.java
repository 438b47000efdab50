/*
 * Reads a voter's picture URL and names from a server JSON object, with an empty string for any
 * missing key.
 */
package com.melvovio.app.modules.voting;

import org.json.JSONObject;

/**
 * A registrant who voted in a poll.
 */
public class Participant {
    private final JSONObject json;

    public Participant(JSONObject json) {
        this.json = json;
    }

    public String getImageUrl() {
        return json.optString("imageurl");
    }

    public String getFirstName() {
        return json.optString("firstname");
    }

    public String getLastName() {
        // The surname is read from the "name" key.
        return json.optString("name");
    }
}
