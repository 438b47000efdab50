package com.melvovio.app.modules.voting;

import org.json.JSONObject;

/**
 * An answer of a poll question: a text or an image, with its share of the question's votes (such
 * as "40%" or "12.5%") and its colour in the results.
 */
public class Option {
    private final JSONObject json;
    /**
     * Only view state: never read from or written to the JSON. A new Option starts unchecked.
     */
    private boolean checked;

    public Option(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    /** "text", or an image. */
    public String getType() {
        // A missing type counts as "text".
        return json.optString("type", "text");
    }

    public String getText() {
        return json.optString("text");
    }

    public String getImageUrl() {
        return json.optString("imageurl");
    }

    /** "0%" while no votes are known. */
    public String getPercentage() {
        // The percentage is kept as the server's text, sign included, not as a number.
        return json.optString("percentage", "0%");
    }

    public String getColor() {
        // A missing colour falls back to this fixed value.
        return json.optString("color", "#9E9E9E");
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
