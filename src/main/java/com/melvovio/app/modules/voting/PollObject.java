/*
 * Wraps a poll's JSON object and reads each field through optString with a default, so a missing
 * key never throws. fromCursor turns each remaining cursor row into such an object by copying
 * every non-null column as a string keyed by its column name, so database rows and server objects
 * are read the same way. The object crosses bundle or process boundaries by writing its whole JSON
 * text to a Parcel, which CREATOR parses back.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll as the server sends it (or a row of the local votingpolls table): texts and "1"/"0" flags,
 * the number of voters and a few of them.
 */
public class PollObject implements Parcelable {
    private final JSONObject json;

    /**
     * An empty poll; every getter then returns its default.
     */
    public PollObject() {
        this(new JSONObject());
    }

    public PollObject(JSONObject json) {
        this.json = json;
    }

    /** The polls of the cursor's rows. */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // moveToNext continues from the cursor's current position, so a cursor already moved past
        // some rows yields only the rest; the cursor is not closed here.
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    // Null columns are left out so their getters fall back to defaults, such as
                    // "1" for active, rather than reading an empty string.
                    if (!cursor.isNull(i)) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                } catch (JSONException e) {
                    // Rethrown unchecked so callers need not handle JSONException.
                    throw new IllegalStateException(e);
                }
            }
            polls.add(new PollObject(row));
        }
        return polls;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    /** "1": the results open once all questions are answered. */
    public String getStatus() {
        return json.optString("status");
    }

    /** Shown after the last answer; may be empty. */
    public String getMessage() {
        return json.optString("message");
    }

    public String getChartType() {
        return json.optString("charttype");
    }

    public String getActive() {
        return json.optString("active", "1");
    }

    public String getVisible() {
        return json.optString("visible", "1");
    }

    /** "yyyy-MM-dd HH:mm:ss", "0000-00-00 00:00:00" when unscheduled. */
    public String getStartDate() {
        return json.optString("startdate", "0000-00-00 00:00:00");
    }

    public String getEndDate() {
        return json.optString("enddate", "0000-00-00 00:00:00");
    }

    public String getTimed() {
        return json.optString("timed", "0");
    }

    public String getShowResults() {
        return json.optString("showresults", "0");
    }

    public String isLocked() {
        return json.optString("locked", "0");
    }

    public String isAnonymous() {
        return json.optString("anonymous", "0");
    }

    public String getParticipantCount() {
        return json.optString("participantcount", "0");
    }

    public String getShowParticipants() {
        return json.optString("showparticipants", "0");
    }

    /**
     * Built anew on each call. With no "participants" array, as in a cursor row where every value
     * is text, the list is empty.
     */
    public List<Participant> getParticipants() {
        List<Participant> participants = new ArrayList<>();
        JSONArray array = json.optJSONArray("participants");
        for (int i = 0; array != null && i < array.length(); i++) {
            participants.add(new Participant(array.optJSONObject(i)));
        }
        return participants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as its JSON text, so keys that no getter reads survive the trip
        // too.
        dest.writeString(json.toString());
    }

    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        @Override
        public PollObject createFromParcel(Parcel in) {
            try {
                return new PollObject(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Parcel text that fails to parse becomes an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public PollObject[] newArray(int size) {
            return new PollObject[size];
        }
    };
}
