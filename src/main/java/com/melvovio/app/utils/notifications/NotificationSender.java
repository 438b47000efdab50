package com.melvovio.app.utils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvovio.app.utils.AppPrefs.UserSession;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows chat messages as system notifications.
 */
public final class NotificationSender {
    private static final String CHANNEL = "chat";
    /**
     * Each notification gets a new id from this, so none replaces another; it starts again at 1
     * with the process.
     */
    private static int count;

    private NotificationSender() {
    }

    /**
     * Shows the push text that the sender put in a PubNub message (pn_gcm.data.alert: title and
     * body), unless the signed-in registrant sent it.
     */
    public static void send(Context context, PNMessageResult message) {
        try {
            // Any missing level throws JSONException, caught below.
            JSONObject alert = new JSONObject(message.getMessage().toString()).getJSONObject("pn_gcm").getJSONObject("data").getJSONObject("alert");
            // optString gives "" for a missing sender id, so such a message is shown.
            if (!alert.optString("messageSenderId").equals(UserSession.getRegistrantId(context))) {
                show(context, alert.optString("title"), alert.optString("body"));
            }
        } catch (JSONException e) {
            // a message without push text shows nothing
        }
    }

    /** Posts a notification with the title and text. */
    public static void show(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification shows only on a channel; creating it again with the same
            // id does not add a second one.
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat.from(context).notify(++count, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
