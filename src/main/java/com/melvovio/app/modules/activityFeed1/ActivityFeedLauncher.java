package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Starts the activity feed of the signed-in user: what the user follows is read from the event
 * server, and the event's speakers are marked (speakers.Following "1" or "0"). Runs on a
 * background thread.
 */
public class ActivityFeedLauncher {

    public void launch(Context context) {
        String eventId = Event.getInstance().getId();
        List<NameValuePair> params = UserSession.getLoginParams(context, Logger.appId, eventId);
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("eventid", eventId));
        try {
            JSONObject answer = new JSONObject(ApiClient.get("getFollowings", params, context));
            JSONArray speakers = answer.getJSONObject("data").getJSONArray("speakers");
            ContentValues none = new ContentValues();
            none.put("Following", "0");
            DatabaseHelper.update("speakers", none, "eventid = ?", new String[]{eventId});
            ContentValues following = new ContentValues();
            following.put("Following", "1");
            for (int i = 0; i < speakers.length(); i++) {
                DatabaseHelper.update("speakers", following, "eventid = ? AND id = ?", new String[]{eventId, speakers.getString(i)});
            }
        } catch (Exception e) {
            // Without an answer the marks stay as they were.
        }
    }
}
