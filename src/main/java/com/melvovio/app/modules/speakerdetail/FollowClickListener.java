/*
 * Toggles whether the user follows a speaker. onClick chooses follow or unfollow from the record's
 * Following value, disables the button and posts the request on a new thread. On a 200 status it
 * writes the new value to both the speakers row and the shared DataRecord. Then, back on the
 * button's thread, it re-enables the button and has the fragment redraw it from the record.
 */
package com.melvovio.app.modules.speakerdetail;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * The follow button of a speaker: a tap asks the event server to follow the speaker, or to stop
 * following when the speaker is followed (speakers.Following "1"); the answer updates the speaker's
 * row and the button.
 */
class FollowClickListener implements View.OnClickListener {
    private final SpeakerDetailFragment fragment;
    private final DataRecord speaker;
    private final TextView button;

    FollowClickListener(SpeakerDetailFragment fragment, DataRecord speaker, TextView button) {
        this.fragment = fragment;
        this.speaker = speaker;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Any value other than "1", including a missing one, means the tap follows.
        final boolean follow = !"1".equals(speaker.values.get("Following"));
        final List<NameValuePair> params = UserSession.getLoginParams(fragment.getContext(), Logger.appId, speaker.get("eventid"));
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", speaker.get("eventid")));
        params.add(new BasicNameValuePair("type", "speaker"));
        params.add(new BasicNameValuePair("id", speaker.get("id")));
        // The button stays disabled while the request runs so that a second tap can't send
        // another; it is re-enabled on success and failure alike.
        button.setEnabled(false);
        new Thread(() -> {
            boolean ok = "200".equals(status(ApiClient.post(follow ? "follow" : "unfollow", params, button.getContext())));
            if (ok) {
                ContentValues values = new ContentValues();
                values.put("Following", follow ? "1" : "0");
                // Updating the in-memory record as well keeps the next tap's direction in step
                // with the stored row.
                DatabaseHelper.update("speakers", values, "id = ?", new String[]{speaker.get("id")});
                speaker.values.put("Following", follow ? "1" : "0");
            }
            // View changes must happen on the UI thread, so the result is posted back through the
            // button.
            button.post(() -> {
                button.setEnabled(true);
                fragment.updateFollowButton(button, speaker);
            });
        }).start();
    }

    private static String status(String body) {
        try {
            // A body that isn't JSON yields "", which the caller treats as a failure, so Following
            // stays unchanged.
            return new JSONObject(body).optString("status");
        } catch (Exception e) {
            return "";
        }
    }
}
