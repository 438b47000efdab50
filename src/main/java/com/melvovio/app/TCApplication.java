package com.melvovio.app;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Logger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

/**
 * The app singleton: sets the app's id from the settings and keeps the current event id, and the
 * chat client.
 */
public class TCApplication extends Application {
    private static TCApplication instance;
    private PubNub pubnub;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that static callers such as getPubNub find the instance.
        instance = this;
        Logger.appId = Logger.APP_ID = getString(R.string.app_id);
    }

    @Override
    public void onTerminate() {
        if (pubnub != null) {
            pubnub.destroy();
        }
        super.onTerminate();
    }

    public static TCApplication getInstance() {
        return instance;
    }

    /**
     * Makes the given event the current one; the launcher opens it on the next start.
     */
    public static void setEventId(Context ctx, String eventId) {
        // apply writes to disk in the background, but a read straight after in this process
        // already sees the new value.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("eventid", eventId).apply();
    }

    /**
     * The chat client (PubNub) of the signed-in registrant, whose id it goes by; null when nobody
     * is signed in. Its keys are the settings', its server the setting "pubnub" (preferences
     * "settings"), by default R.string.pubnub_origin. The messages it receives go to ChatManager.
     */
    public static synchronized PubNub getPubNub() {
        // Checked on every call: once the user signs out this returns null, even when a client was
        // built before.
        if (instance == null || !UserSession.isLoggedIn(instance)) {
            return null;
        }
        // Built on the first call and reused after; synchronized keeps two threads from building
        // two clients.
        if (instance.pubnub == null) {
            PNConfiguration configuration = new PNConfiguration();
            configuration.setSubscribeKey(instance.getString(R.string.pubnub_subscribe_key));
            configuration.setPublishKey(instance.getString(R.string.pubnub_publish_key));
            // The registrant id becomes the client's uuid, the identity it publishes and
            // subscribes as.
            configuration.setUuid(UserSession.getRegistrantId(instance));
            // The setting "pubnub" overrides the resource default.
            configuration.setOrigin(instance.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pubnub", instance.getString(R.string.pubnub_origin)));
            configuration.setSecure(false);
            instance.pubnub = new PubNub(configuration);
            // The listener is added only when the client is built, so each message is handled
            // once.
            instance.pubnub.addListener(new ChatListener());
        }
        return instance.pubnub;
    }

    /** The chat client for the event's channels: the same client. */
    public static PubNub getPubNub(String eventId) {
        // The event id is not used; every event shares the one client.
        return getPubNub();
    }

    /**
     * Stores each message that arrives and counts its conversation's unread messages anew, tells
     * the screens (TC.PUBNUB.message_received), and has ChatManager sync the channels and notify.
     */
    private static class ChatListener extends SubscribeCallback {
        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // Stored first, so the unread count and the screens told below already see the new
            // message.
            ChatManager.insertIncomingMessage(instance, message.getMessage());
            DataRecord conversation = DatabaseHelper.getRecord("conversation", "pubnubchannelid", message.getChannel());
            // A message on a channel with no stored conversation is still stored and broadcast,
            // but no count is updated.
            if (conversation.has("id")) {
                ChatManager.updateLastMessage(instance, conversation.get("id"));
            }
            // The action carries the package name as a prefix.
            BroadcastHelper.sendBroadcast(instance, instance.getPackageName() + ".TC.PUBNUB.message_received", new Bundle());
            new ChatManager().onPubNubMessage(instance, message);
        }

        /**
         * Empty overrides: only messages are handled.
         */
        @Override
        public void status(PubNub pubnub, PNStatus status) {
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult signal) {
        }

        @Override
        public void user(PubNub pubnub, PNUserResult user) {
        }

        @Override
        public void space(PubNub pubnub, PNSpaceResult space) {
        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult membership) {
        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {
        }
    }
}
