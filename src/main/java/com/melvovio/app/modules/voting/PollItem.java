package com.melvovio.app.modules.voting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll question with its options, whether this user answered it and its number of votes.
 * The options come as an array, or as its text in a row of the local store.
 */
public class PollItem {
    private final JSONObject json;
    /**
     * The list is built once and returned as is, so checked flags set on its options stay with
     * this item.
     */
    private final List<Option> options = new ArrayList<>();

    public PollItem(JSONObject json) {
        this.json = json;
        JSONArray array = json.optJSONArray("options");
        try {
            // The options come as a JSON array, or as that array's text in a store row. Text is
            // parsed only when it starts with "[".
            if (array == null && json.optString("options").startsWith("[")) {
                array = new JSONArray(json.optString("options"));
            }
        } catch (JSONException e) {
            // Text that doesn't parse leaves the question with no options instead of failing.
            array = null;
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            options.add(new Option(array.optJSONObject(i)));
        }
    }

    public String getId() {
        return json.optString("id");
    }

    public String getQuestion() {
        return json.optString("question");
    }

    public List<Option> getOptions() {
        return options;
    }

    /** "1" when this user answered the question. */
    public String getAnswered() {
        // A missing "answered" counts as "0".
        return json.optString("answered", "0");
    }

    public String getVotes() {
        return json.optString("votes", "0");
    }
}
