/*
 * Keeps the local chat database and PubNub in step for the current event. It publishes outgoing
 * messages, stores incoming ones, syncs which channels the device subscribes to and gets push for,
 * and replays missed channel history. sendMessage builds a message, encrypts chosen fields if
 * enabled and publishes it with push payloads whose alert title carries the sender name;
 * insertIncomingMessage reverses that, decrypting, normalizing the timestamp and upserting a row
 * keyed by timestamp, sender and conversation. A channel sync starts from loadChannels, a received
 * intent or a PubNub message; ChannelsLoadTask runs syncPushChannels and on success starts
 * HistoryLoadTask, which pages each channel's history through insertIncomingMessage and
 * updateLastMessage. Progress is shared through static counters and a loading flag and reported
 * with package-prefixed broadcasts, while the remaining helpers find or create one-on-one
 * conversations and describe items shared in message payloads.
 */
package com.melvovio.app.modules.conversationparticipants;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.builder.SubscribeBuilder;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.ApiCallbacks.ChannelsLoadListener;
import com.melvovio.app.callbacks.TaskListener;
import com.melvovio.app.utils.Analytics.Tracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PushHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.utils.notifications.NotificationSender;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.AlertDialogs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager implements BackgroundTaskUtil.BackgroundTaskCallback {
    /**
     * When an incoming message belongs to this conversation, insertIncomingMessage stores it as
     * already read; null means no conversation counts as open.
     */
    public static String activeConversationId;
    /**
     * Channels whose history pass has reported back in the current HistoryLoadTask run; reset to 0
     * at the start of each run and compared with totalChannelCount to decide when to broadcast
     * completion.
     */
    protected static int loadedChannelCount;
    /**
     * True from HistoryLoadTask.onPreExecute until its onPostExecute; ChannelsLoadTask skips
     * starting history while it is set, and a second HistoryLoadTask cancels itself.
     */
    protected static boolean historyLoading;
    /**
     * Channels in the current history run: every stored conversation plus the registrant's
     * personal channel, so 3 conversations give 4.
     */
    protected static int totalChannelCount;

    /**
     * Keys that sendMessage encrypts and insertIncomingMessage decrypts when the event's messaging
     * settings have encryption on and a key. Only string values are touched, so the integer
     * isVideoCallStatusMsg and the push payload objects are never encrypted.
     */
    public static final List<String> encryptedFieldNames = Arrays.asList("messageBody",
            "messageImageUrl",
            "messagePayload",
            "messageSenderId",
            "messageTimestamp",
            "messageConversationId",
            "messageIsDeleted",
            "isNotification");

    /**
     * Payload-only message: body and image are null, and Android's org.json removes a key that is
     * put with null, so the published JSON has no messageBody or messageImageUrl.
     */
    public static void sendPayloadMessage(TCActivity activity, String conversationId, String payload) {
        sendMessage(activity, null, null, payload, conversationId, false);
    }

    /**
     * Recomputes the conversation row's preview fields (lastmessage, lastmessagedate,
     * lastmessageauthor, unreadcount) from its stored messages; HistoryLoadTask calls it after
     * each stored page and after a failed fetch.
     */
    public static void updateLastMessage(Context context, String conversationId) {
        Logger.ErrorLog.log("PubNub", "Updating last message for conversation : " + conversationId);
        // Newest non-deleted message; '+0' makes SQLite sort timestamp as a number, so "100" comes
        // after "99" even though it sorts before it as text.
        DataRecord lastMessage = Database.getRecord("conversationmessage",
                "isdeleted = '0' AND conversationid",
                conversationId,
                "timestamp +0 DESC");
        // The author needs the sender's registrant row; it stays null when the message has no
        // senderid.
        DataRecord registrant = null;
        if (lastMessage != null) {
            if (lastMessage.has("senderid")) {
                registrant = Database.getRecord("registrant", "id", lastMessage.getString("senderid"));
            }
        }
        ContentValues values = new ContentValues();
        if (lastMessage.has("timestamp")) {
            String lastMessageBody = lastMessage.getString("messagebody");
            // A message that only shares an item has no body, so the preview uses the title
            // SharedItemInfo resolves from the payload.
            if ((lastMessageBody == null || lastMessageBody.equals("")) && lastMessage.has("messagepayload")) {
                SharedItemInfo sharedItemInfo = new SharedItemInfo(context, lastMessageBody, lastMessage.getString("messagepayload"));
                lastMessageBody = sharedItemInfo.title;
            }
            // Image messages get a camera prefix: "Hi" becomes "📷 Hi", and an image with no text
            // shows only "📷".
            if (lastMessage.hasValue("imageurl")) {
                if (lastMessageBody == null) {
                    lastMessageBody = "📷";
                } else {
                    lastMessageBody = "📷 " + lastMessageBody;
                }
            }
            values.put("lastmessage", lastMessageBody);
            values.put("lastmessagedate", lastMessage.getString("timestamp", ""));
        } else {
            // A message row without a timestamp clears the preview text and date instead of
            // leaving the previous values.
            values.put("lastmessage", "");
            values.put("lastmessagedate", "");
        }

        // the author is only shown for conversations that were not started by the organizer
        if (registrant != null && registrant.has("firstname")
                && Database.count("conversation", "id == '" + escapeSqlValue(conversationId) + "' AND fromorganizer", "0") > 0) {
            // Author is first name and name joined by StringUtils.join.
            values.put("lastmessageauthor", StringUtils.join(new String[]{registrant.getString("firstname"), registrant.getString("name")}));
        }
        // Counts non-deleted rows with read '0', which insertIncomingMessage sets for new messages
        // from other registrants outside the open conversation.
        int unreadMessageCount = Database.count("conversationmessage", "isdeleted = '0' AND read = '0' AND conversationid", conversationId);
        Logger.ErrorLog.log("PubNub", "Unread msg count for " + conversationId + " is " + unreadMessageCount);
        values.put("unreadcount", unreadMessageCount);
        // Only an existing conversation row with this id is updated.
        Database.update("conversation", values, "id = ?", new String[]{conversationId});
    }

    /**
     * Subscribes this client to one channel and, when push is on for the current event, registers
     * the device for GCM push on it; a null channel or a missing PubNub client does nothing.
     * CreateConversationTask uses it for a newly created conversation.
     */
    public static void subscribeToChannel(Context context, String channel) {
        if (channel != null) {
            if (TCApplication.getPubNub() != null) {
                List<String> channelList = new ArrayList<>();
                channelList.add(channel);
                SubscribeBuilder subscribeBuilder = TCApplication.getPubNub().subscribe();
                subscribeBuilder.channels(channelList);
                subscribeBuilder.execute();

                String deviceId = PushHelper.getDeviceId(context);
                // Push is decided by the event held in Event, not by the channel's own event.
                if (PushHelper.isPushEnabled(Event.getInstance().getEventId())) {
                    TCApplication.getPubNub().addPushNotificationsOnChannels()
                            .channels(channelList)
                            .pushType(PNPushType.GCM)
                            .deviceId(deviceId)
                            .async(new PNCallback<PNPushAddChannelResult>() {
                                @Override
                                public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                                }
                            });
                }
            }
        }
    }


    /**
     * The only send path that sets videoCallStatus, so receivers see isVideoCallStatusMsg = 1 and
     * turn UNAVAILABLE or MEETINGJOINED bodies into call labels.
     */
    public static void sendVideoCallStatus(TCActivity activity, String message, String conversationId) {
        sendMessage(activity, message, null, null, conversationId, true);
    }

    public static void sendTextMessage(TCActivity activity, String conversationId, String message) {
        sendMessage(activity, message, null, null, conversationId, false);
    }

    /**
     * imageUrl is published as messageImageUrl; the notification body gets the camera prefix when
     * it is non-empty.
     */
    public static void sendImageMessage(TCActivity activity, String conversationId, String imageUrl, String message) {
        sendMessage(activity, message, imageUrl, null, conversationId, false);
    }

    /**
     * Like loadChannels but syncs the given event instead of the current one. A running
     * "Get_Channel_Task" (the background sync started by onPubNubMessage) is cancelled before this
     * sync starts.
     */
    public static void loadChannelsForEvent(Context context, String eventId) {
        if (context != null) {
            if (TCApplication.getPubNub() != null) {
                if (context.getApplicationContext() != null) {
                    if (BackgroundTaskUtil.isRunning("Get_Channel_Task")) {
                        BackgroundTaskUtil.cancel("Get_Channel_Task");
                    }
                    // The task keeps the application context, which outlives the calling screen.
                    new ChannelsLoadTask(context.getApplicationContext(), null, eventId).execute();
                }
            }
        }

    }


    /** Brings the chat up to date for the current event: channels, then their missed messages. */
    public static void connect(TCActivity activity) {
        loadChannels(activity);
    }

    /**
     * Syncs channels for the event held in Event, since ChannelsLoadTask falls back to it when no
     * eventId is given, and starts history loading if the sync succeeds.
     */
    public static void loadChannels(Context context) {
        if (context != null) {
            if (TCApplication.getPubNub() != null) {
                if (context.getApplicationContext() != null) {
                    if (BackgroundTaskUtil.isRunning("Get_Channel_Task")) {
                        BackgroundTaskUtil.cancel("Get_Channel_Task");
                    }
                    new ChannelsLoadTask(context.getApplicationContext(), null).execute();
                }
            }
        }
    }

    /**
     * Broadcast names are the package name, a dot and the action:
     * "TC.PUBNUB.loading_channels_started" in package p becomes
     * "p.TC.PUBNUB.loading_channels_started".
     */
    private static void broadcastAction(Context context, String action) {
        if (context != null) {
            BroadcastHelper.sendBroadcast(context, context.getPackageName() + "." + action, new Bundle());
        }
    }

    /**
     * Adds the same package prefix as broadcastAction, so callers pass the bare action name to
     * receive ChatManager's broadcasts.
     */
    public static void registerActionReceiver(Context context, String action, BroadcastReceiver broadcastReceiver) {
        if (context != null) {
            BroadcastHelper.register(context, context.getPackageName() + "." + action, broadcastReceiver);
        }
    }

    /**
     * Parses one live or history message and upserts it into conversationmessage. It is static
     * synchronized, so the existence check and the insert for concurrent live messages and history
     * callbacks run one at a time. Any exception, such as a missing messageConversationId or
     * pn_apns.aps.alert, is caught at the end and the message is not stored.
     */
    public static synchronized void insertIncomingMessage(Context context, JsonElement element) {
        try {
            if (element != null) {
                if (element.isJsonObject()) {
                    // Converted from the Gson element to an org.json object so fields can be read
                    // and replaced in place.
                    JSONObject messageJsonObject = new JSONObject(element.toString());
                    Logger.ErrorLog.log("PubNub", "Insert new msg " + messageJsonObject);

                    // Decryption follows the settings of the event held in Event, not the event of
                    // the message's conversation.
                    DataRecord messageSettings = Database.getRecord("messagingsettings", "eventid", Event.getInstance().getEventId());
                    try {
                        if (messageSettings.getString("encryptionenabled", "0").equals("1")) {
                            if (messageSettings.has("encryptionkey")) {
                                String cipherKey = messageSettings.getString("encryptionkey");

                                Iterator keysIterator = messageJsonObject.keys();
                                while (keysIterator.hasNext()) {
                                    String key = (String) keysIterator.next();
                                    if (encryptedFieldNames.contains(key)) {
                                        if (messageJsonObject.get(key) instanceof String) {
                                            // Decrypts with the event key and strips the double
                                            // quotes sendMessage wrapped around each value before
                                            // encrypting. An exception stops decryption of the
                                            // remaining fields, but the message is still
                                            // processed.
                                            messageJsonObject.put(key, StringUtils.stripQuotes(TCApplication.getPubNub().decrypt(messageJsonObject.getString(key), cipherKey)));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String conversationId = messageJsonObject.getString("messageConversationId");
                    String isDeletedStr = "0";
                    String isNotificationStr = "0";
                    String isVideoCallStatusStr = "0";

                    // These lookups throw when a key is missing, and the outer catch then drops
                    // the message.
                    JSONObject pn_apns = messageJsonObject.getJSONObject("pn_apns");
                    JSONObject aps = pn_apns.getJSONObject("aps");
                    JSONObject alert = aps.getJSONObject("alert");
                    String conversationTitleStr = alert.optString("title");
                    if (!TextUtils.isEmpty(conversationTitleStr)) {
                        // sendMessage titles group messages "first last @ Team"; keeping the part
                        // before '@' stores "first last" as the message name.
                        conversationTitleStr = conversationTitleStr.split("@")[0].trim();
                    }

                    // A value equal to the two-character string "" (a pair of double quotes)
                    // counts as absent: sender, body and payload become null, and the flags keep
                    // "0".
                    String senderIdStr = messageJsonObject.has("messageSenderId") && !"\"\"".equals(messageJsonObject.getString("messageSenderId")) ? messageJsonObject.getString("messageSenderId") : null;
                    String bodyStr = (messageJsonObject.has("messageBody")) && !"\"\"".equals(messageJsonObject.getString("messageBody")) ? messageJsonObject.getString("messageBody") : null;
                    String payLoadStr = messageJsonObject.has("messagePayload") && !"\"\"".equals(messageJsonObject.getString("messagePayload")) ? messageJsonObject.getString("messagePayload") : null;
                    if (messageJsonObject.has("messageIsDeleted") && !"\"\"".equals(messageJsonObject.getString("messageIsDeleted"))) {
                        isDeletedStr = messageJsonObject.getString("messageIsDeleted");
                    }

                    if (messageJsonObject.has("isNotification") && !"\"\"".equals(messageJsonObject.getString("isNotification"))) {
                        isNotificationStr = messageJsonObject.getString("isNotification");
                    }

                    if (messageJsonObject.has("isVideoCallStatusMsg") && !"\"\"".equals(messageJsonObject.getString("isVideoCallStatusMsg"))) {
                        isVideoCallStatusStr = messageJsonObject.getString("isVideoCallStatusMsg");
                    }

                    // Call status bodies become localized labels: UNAVAILABLE is a missed call for
                    // either side, and MEETINGJOINED is incoming when another registrant sent it
                    // and outgoing when this registrant did; any other body is kept.
                    if (isVideoCallStatusStr.equals("1")) {
                        String myRegistrantId = UserSession.getRegistrantId(context);
                        if (senderIdStr != null) {
                            if (!senderIdStr.equals(myRegistrantId)) {
                                if (bodyStr.equals("UNAVAILABLE")) {
                                    bodyStr = Strings.get("video_chat_label_missed_call");
                                } else if (bodyStr.equals("MEETINGJOINED")) {
                                    bodyStr = Strings.get("video_chat_label_incoming");
                                }
                            } else {
                                if (bodyStr.equals("UNAVAILABLE")) {
                                    bodyStr = Strings.get("video_chat_label_missed_call");
                                } else if (bodyStr.equals("MEETINGJOINED")) {
                                    bodyStr = Strings.get("video_chat_label_outgoing");
                                }
                            }
                        }
                    }

                    ContentValues newMessage = new ContentValues();
                    newMessage.put("messagebody", bodyStr);
                    newMessage.put("messagepayload", payLoadStr);
                    newMessage.put("senderid", senderIdStr);
                    newMessage.put("isdeleted", isDeletedStr);
                    newMessage.put("isnotification", isNotificationStr);
                    newMessage.put("isvideocallstatusmsg", isVideoCallStatusStr);
                    newMessage.put("name", conversationTitleStr);
                    // A missing image URL, or one equal to the quoted empty string, is stored as
                    // an empty string.
                    if (messageJsonObject.has("messageImageUrl") && !messageJsonObject.get("messageImageUrl").equals("\"\"")) {
                        newMessage.put("imageurl", messageJsonObject.getString("messageImageUrl"));
                    } else {
                        newMessage.put("imageurl", "");
                    }

                    // The message inherits eventid from its conversation row when that row has
                    // one.
                    DataRecord conversation = Database.getRecord("conversation", "id", conversationId);
                    if (conversation.has("eventid")) {
                        newMessage.put("eventid", conversation.getString("eventid"));
                    }

                    DataRecord myUser = UserSession.getRegistrant(context);
                    String timeStampStr = "0";
                    // The timestamp may arrive as a number or as text; each form goes through a
                    // double and BigDecimal so the same value gives the same string: "1234" from
                    // sendMessage and 1234 both become "1234", 12.50 becomes "12.5", and a double
                    // printed as 2.0E7 becomes "20000000".
                    if (messageJsonObject.has("messageTimestamp")) {
                        double timestampTemp = 0;
                        Object messageTimestamp = messageJsonObject.get("messageTimestamp");
                        if (messageTimestamp instanceof Double) {
                            timestampTemp = (double) messageTimestamp;
                        } else if (messageTimestamp instanceof String) {
                            timestampTemp = Double.parseDouble((String) messageTimestamp);
                        } else if (messageTimestamp instanceof Integer) {
                            timestampTemp = (int) messageTimestamp;
                        }

                        // The exact string matters because messageExists and the update below
                        // match on it as text.
                        timeStampStr = new BigDecimal(String.valueOf(timestampTemp)).stripTrailingZeros().toPlainString();
                    }
                    newMessage.put("timestamp", timeStampStr);
                    newMessage.put("conversationid", conversationId);

                    // Upsert key is timestamp, sender and conversation: a repeat, such as a
                    // history replay of a message already received live, updates the row instead
                    // of adding one, and keeps its read flag because read is set only on insert.
                    if (!ChatManager.messageExists(timeStampStr, senderIdStr, conversationId)) {
                        // A new message is unread only when another registrant sent it and its
                        // conversation is not the open one.
                        if (!myUser.getString("id", "").equals(senderIdStr) && !(activeConversationId != null && activeConversationId.equals(conversationId))) {
                            newMessage.put("read", "0");
                        } else {
                            newMessage.put("read", "1");
                        }
                        Database.insert("conversationmessage", newMessage);
                    } else {
                        Database.update("conversationmessage", newMessage, "timestamp = '" + escapeSqlValue(timeStampStr) + "' AND senderid = '" + escapeSqlValue(senderIdStr) + "' AND conversationid = '" + escapeSqlValue(conversationId) + "'");
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlValue(String value) {
        // For example it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * fetches the registrant's conversations for eventId and brings PubNub subscriptions and push
     * registrations in line with them. Channels of conversations no longer returned are dropped;
     * all stored conversations plus the registrant's personal channel are subscribed. Returns
     * false for an empty eventId, an unparsable response or a non-200 status, and true
     * otherwise.
     */
    private static boolean syncPushChannels(Context context, PubNub pubnub, String eventId) {

        if (StringUtils.isEmpty(eventId)) {
            Logger.ErrorLog.log("Pubnub", "Get Channel Failed : Event Id not found");
            return false;
        }
        // Side effect: the global Event switches to eventId before the registrant and session are
        // read, so later code using Event sees this event.
        Event.getInstance().setEventId(context, eventId);
        DataRecord registrant = UserSession.getRegistrant(context, Event.getInstance());
        String myUserId = registrant.getString("id");
        List<NameValuePair> allpairs = new ArrayList<>();
        allpairs.add(new BasicNameValuePair("eventid", eventId));
        allpairs.add(new BasicNameValuePair("registrantid", myUserId));
        // Server list of the registrant's conversations for the event.
        String result = ApiClient.get("conversation/get", allpairs, context, true);
        DataRecord settings = Database.getRecord("messagingsettings", "eventid", eventId);
        // The messaging settings name one conversation; its stored channel is kept so a
        // server-side channel change can be detected in the loop.
        String currentConversationId = settings.getString("conversationid");
        String currentChannel = null;
        if (currentConversationId != null) {
            DataRecord currentConversation = Database.getRecord("conversation", "id", currentConversationId);
            currentChannel = currentConversation.getString("pubnubchannelid");
        }

        try {
            // Snapshot of local conversations taken before the server list is applied; it drives
            // the removal pass after the loop.
            List<DataRecord> channels = Database.getRecords("conversation", "eventid", eventId);
            List<String> cidList = new ArrayList<>();
            JSONObject resultObj = new JSONObject(result);
            String deviceId = PushHelper.getDeviceId(context);
            if (resultObj.has("status") && resultObj.getString("status").equals("200")) {
                JSONArray conversations = resultObj.getJSONArray("data");
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject conversation = conversations.getJSONObject(i);

                    // When the server reports a different channel id for the settings'
                    // conversation, push and subscription on the old channel are dropped and its
                    // stored messages are deleted.
                    if (currentChannel != null && currentConversationId.equals(conversation.getString("id"))) {
                        if (!currentChannel.equals(conversation.getString("pubnubchannelid"))) {
                            List<String> channelsToRemove = new ArrayList<>();
                            channelsToRemove.add(currentChannel);
                            pubnub.removePushNotificationsFromChannels()
                                    .deviceId(deviceId)
                                    .channels(channelsToRemove)
                                    .pushType(PNPushType.GCM)
                                    .async(new PNCallback<PNPushRemoveChannelResult>() {
                                        @Override
                                        public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                                        }
                                    });
                            pubnub.unsubscribe().channels(channelsToRemove).execute();
                            Database.delete("conversationmessage", "conversationid", currentConversationId);
                        }
                    }
                    // Ids the server returned; local conversations missing from this list are
                    // removed after the loop.
                    cidList.add(conversation.getString("id"));
                    if (currentChannel != null && currentConversationId.equals(conversation.getString("id"))) {
                        if (!currentChannel.equals(conversation.getString("pubnubchannelid"))) {
                            Database.delete("conversationmessage", "conversationid", currentConversationId);
                        }
                    }
                    // Each returned conversation is handed to AttendeeSync together with the
                    // session token.
                    AttendeeSync.sync(conversation, UserSession.getSessionToken(context, Event.getInstance()));
                }
            } else {
                Logger.ErrorLog.log("Pubnub", "Get Channel Failed : unexpected response status");
                return false;
            }
            // local conversations of this event whose id the server did not return lose push, are
            // unsubscribed and are deleted. This is reached only after a 200 response.
            List<String> removingChannels = new ArrayList<>();
            for (DataRecord channel : channels) {
                // Rows without an id or a channel id are kept.
                if (channel.has("id") && channel.has("pubnubchannelid")) {
                    if (!cidList.contains(channel.getString("id"))) {
                        removingChannels.add(channel.getString("pubnubchannelid"));
                        Database.delete("conversation", "id", channel.getString("id"));
                    }
                }
            }
            pubnub.removePushNotificationsFromChannels()
                    .deviceId(deviceId)
                    .channels(removingChannels)
                    .pushType(PNPushType.GCM)
                    .async(new PNCallback<PNPushRemoveChannelResult>() {
                        @Override
                        public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                        }
                    });
            pubnub.unsubscribe().channels(removingChannels).execute();

            // Re-read after the deletions so only the remaining conversations are subscribed.
            channels = Database.getRecords("conversation", "eventid", eventId);

            List<String> channelList = new ArrayList<>();
            for (DataRecord channel : channels) {
                channelList.add(channel.getString("pubnubchannelid"));
            }

            // The registrant's personal channel is subscribed along with the conversations.
            if (registrant.has("pubnubchannelid")) {
                channelList.add(registrant.getString("pubnubchannelid"));
            }
            SubscribeBuilder subscribeBuilder = pubnub.subscribe();
            subscribeBuilder.channels(channelList);
            subscribeBuilder.execute();

            // With push off for the event, GCM push is removed from every channel in the list
            // while the subscriptions stay.
            if (PushHelper.isPushEnabled(Event.getInstance().getEventId())) {
                pubnub.addPushNotificationsOnChannels()
                        .channels(channelList)
                        .pushType(PNPushType.GCM)
                        .deviceId(deviceId)
                        .async(new PNCallback<PNPushAddChannelResult>() {
                            @Override
                            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                            }
                        });
            } else {
                pubnub.removePushNotificationsFromChannels()
                        .deviceId(deviceId)
                        .channels(channelList)
                        .pushType(PNPushType.GCM)
                        .async(new PNCallback<PNPushRemoveChannelResult>() {
                            @Override
                            public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                            }
                        });
            }

            return true;

        } catch (JSONException e) {
            Logger.ErrorLog.log("Pubnub", "Error while getting channels : " + e.getMessage());
            return false;
        }
    }

    /**
     * True when a row with the same timestamp, sender and conversation exists; the values are
     * escaped and compared as text, so the timestamp must be in the form insertIncomingMessage
     * stores.
     */
    public static boolean messageExists(String timeStampStr, String senderIdStr, String conversationId) {
        return Database.rawQuery("SELECT * FROM conversationmessage WHERE timestamp = '" + escapeSqlValue(timeStampStr) + "' AND senderid = '" + escapeSqlValue(senderIdStr) + "' AND conversationid = '" + escapeSqlValue(conversationId) + "'").size() > 0;
    }

    /**
     * Builds and publishes one message to the conversation's PubNub channel; nothing is written to
     * the database here.
     */
    private static void sendMessage(Context context, String message,
                                    String imageUrl,
                                    String payload,
                                    String conversationId,
                                    boolean videoCallStatus) {
        DataRecord conversation = Database.getRecord("conversation", "id", conversationId);
        DataRecord myUser = UserSession.getRegistrant(context);
        String myUserId = myUser.getString("id");
        // Whole seconds as text: 12345678 ms gives "12345".
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

        // Prepare the name to display
        String nameToDisplay;
        // One-on-one and unnamed conversations show only the sender's name; named ones append " @
        // " and the conversation name, which insertIncomingMessage strips from the alert title.
        if (conversation.has("one_on_one_registrant_id")) {
            nameToDisplay = myUser.getString("firstname", "") + " " +
                    myUser.getString("name", "");
        } else if (conversation.has("name")) {
            nameToDisplay = myUser.getString("firstname", "")
                    + " " + myUser.getString("name", "")
                    + " @ " + conversation.getString("name", "");
        } else {
            nameToDisplay = myUser.getString("firstname", "") + " " +
                    myUser.getString("name", "");
        }


        // Notification body; an image puts "📷" directly before the text with no space, unlike the
        // preview built in updateLastMessage.
        String lastMsg = message;
        if (imageUrl != null) {
            if (!imageUrl.isEmpty()) {
                lastMsg = "📷" + message;
            }
        }

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("messageBody", message);
            jsonMessage.put("messageImageUrl", imageUrl);
            jsonMessage.put("messagePayload", payload);
            jsonMessage.put("messageSenderId", myUserId);
            jsonMessage.put("messageTimestamp", timestamp);
            jsonMessage.put("messageConversationId", conversationId);
            if (videoCallStatus) {
                jsonMessage.put("isVideoCallStatusMsg", 1);
            }

            // Each string field in encryptedFieldNames is wrapped in double quotes and encrypted
            // with the event key, matching the quote stripping on receipt. Only keys already
            // present are touched, so fields dropped for being null stay absent.
            DataRecord messageSettings = Database.getRecord("messagingsettings", "eventid", Event.getInstance().getEventId());
            if (messageSettings.getString("encryptionenabled", "0").equals("1")) {
                if (messageSettings.has("encryptionkey")) {
                    String cipherKey = messageSettings.getString("encryptionkey");

                    Iterator keysIterator = jsonMessage.keys();
                    while (keysIterator.hasNext()) {
                        String key = (String) keysIterator.next();
                        if (encryptedFieldNames.contains(key)) {
                            if (jsonMessage.get(key) instanceof String) {
                                jsonMessage.put(key, TCApplication.getPubNub().encrypt("\"" + jsonMessage.getString(key) + "\"", cipherKey));
                            }
                        }
                    }
                }
            }

            // PubNub uses pn_apns and pn_gcm as the payloads for its mobile push gateways; they
            // carry the display name, body, conversation id and event id, and runTask reads the
            // event id from aps.payload.
            JSONObject pn_apns = new JSONObject();
            JSONObject aps = new JSONObject();
            JSONObject alert = new JSONObject();
            alert.put("title", nameToDisplay);
            alert.put("body", lastMsg);
            alert.put("eventid", Event.getInstance().getEventId());
            aps.put("alert", alert);
            aps.put("sound", "default");
            JSONObject payloadInApns = new JSONObject();
            payloadInApns.put("conversationid", conversationId);
            payloadInApns.put("eventid", Event.getInstance().getEventId());
            aps.put("payload", payloadInApns);
            pn_apns.put("aps", aps);

            jsonMessage.put("pn_apns", pn_apns);

            JSONObject pn_gcm = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject alert2 = new JSONObject();
            alert2.put("title", nameToDisplay);
            alert2.put("body", lastMsg);
            alert2.put("conversationid", conversationId);
            alert2.put("messageSenderId", myUserId);
            alert2.put("eventid", Event.getInstance().getEventId());
            data.put("alert", alert2);
            data.put("payload", payload);

            pn_gcm.put("data", data);
            jsonMessage.put("pn_gcm", pn_gcm);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // PubNub's publish takes a Gson element, so the org.json text is parsed into one.
        JsonElement jsonElement = new JsonParser().parse(jsonMessage.toString());


        if (TCApplication.getPubNub() != null) {
            // Publishing is asynchronous; errors are logged with the message text and successes
            // are tracked as publishmessage events.
            TCApplication.getPubNub().publish().channel(conversation.getString("pubnubchannelid")).message(jsonElement).async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            if (status != null) {
                                if (status.isError()) {
                                    Logger.ErrorLog.log("Pubnub", "Error while sending message : " + message + " : " + status.getErrorData().toString());
                                } else {
                                    Tracker.track("publishmessage", "conversation", conversationId, myUserId);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public Context getContext() {
        // BackgroundTaskUtil gets the application context, independent of any screen.
        return TCApplication.getInstance().getApplicationContext();
    }

    @Override
    public Object runTask(String task, Object data) {
        switch (task) {
            case "Get_Channel_Task":
                String eventId = "";
                if (data != null) {
                    PNMessageResult message = (PNMessageResult) data;
                    JsonElement jsonElement = message.getMessage();

                    if (jsonElement != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonElement.toString());
                            // Walks pn_apns.aps; once aps has an alert, the event id is read from
                            // aps.payload.eventid. A missing payload throws and is caught, leaving
                            // eventId empty.
                            if (jsonObject.has("pn_apns")) {
                                JSONObject apsObject = jsonObject.getJSONObject("pn_apns");
                                if (apsObject.has("aps")) {
                                    JSONObject apsDataObject = apsObject.getJSONObject("aps");
                                    if (apsDataObject.has("alert")) {
                                        JSONObject alertObject = apsDataObject.getJSONObject("payload");
                                        if (alertObject.has("eventid")) {
                                            if (!alertObject.isNull("eventid")) {
                                                eventId = alertObject.getString("eventid");
                                            }
                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
                // Falls back to the current event when the message carries no event id or no
                // message was passed.
                if (StringUtils.isEmpty(eventId)) {
                    eventId = Event.getInstance().getEventId();
                }
                // Uses the PubNub client for that event.
                if (syncPushChannels(getContext(), TCApplication.getPubNub(eventId), eventId)) {
                    NotificationSender.send(getContext(), (PNMessageResult) data);
                }
                break;
        }
        return null;
    }

    @Override
    public void onTaskComplete(String task, Object data) {

    }

    @Override
    public void onTaskCancelled(String task) {

    }

    @Override
    public void onTaskProgress(String task, Object data) {

    }

    /**
     * Runs the channel sync through BackgroundTaskUtil under the task name runTask switches on;
     * nothing happens without a context or a PubNub client.
     */
    public void onPubNubMessage(Context context, PNMessageResult message) {
        if (context != null) {
            if (TCApplication.getPubNub() != null) {
                BackgroundTaskUtil.start(this, "Get_Channel_Task", message);
            }
        }
    }

    /**
     * Syncs on the calling thread, then lets PushHelper handle the intent only when the sync
     * succeeded.
     */
    public void onIntentReceived(Context context, String eventId, Intent intent) {

        if (TCApplication.getPubNub(eventId) != null) {
            boolean status = syncPushChannels(context, TCApplication.getPubNub(eventId), eventId);
            if (status) {
                PushHelper.handleIntent(TCApplication.getInstance().getApplicationContext(), intent);
            }
        }
    }

    /**
     * AsyncTask around syncPushChannels that reports start, success and failure through broadcasts
     * and the optional listener, and starts history loading after a successful sync.
     */
    public static class ChannelsLoadTask extends AsyncTask<Void, String, Boolean> {
        Context context;
        ChannelsLoadListener listener;
        /**
         * Null or empty means the event held in Event.
         */
        private String eventId;

        public ChannelsLoadTask(Context context, ChannelsLoadListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public ChannelsLoadTask(Context context, ChannelsLoadListener listener, String eventId) {
            this.context = context;
            this.listener = listener;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context != null) {
                if (context != null) {
                    // Announced on the main thread before doInBackground starts.
                    ChatManager.broadcastAction(context, "TC.PUBNUB.loading_channels_started");
                    Logger.ErrorLog.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");
                }
                if (listener != null) {
                    listener.onStart();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context != null) {
                if (TCApplication.getPubNub() != null) {
                    if (StringUtils.isEmpty(eventId)) {
                        // Returns false without a context or PubNub client.
                        return syncPushChannels(context, TCApplication.getPubNub(), Event.getInstance().getEventId());
                    } else {
                        return syncPushChannels(context, TCApplication.getPubNub(), eventId);
                    }
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // On success the completed broadcast goes out before history loading starts, and the
            // listener is told after both.
            if (status) {
                if (context != null) {
                    if (context != null) {
                        ChatManager.broadcastAction(context, "TC.PUBNUB.loading_channels_completed");
                        Logger.ErrorLog.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");
                        // historyLoading is read here on the main thread, where HistoryLoadTask
                        // also sets and clears it.
                        if (!historyLoading) {
                            new HistoryLoadTask(context).execute();
                        }
                    }
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }
            } else {
                if (context != null) {
                    if (context != null) {
                        ChatManager.broadcastAction(context, "TC.PUBNUB.loading_channels_error");
                        Logger.ErrorLog.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");
                    }
                    if (listener != null) {
                        // The listener always gets the same fixed error text.
                        listener.onError("Something went wrong");
                    }
                }
            }
        }


    }

    /**
     * Fetches missed messages for every stored conversation and the personal channel, starting
     * after each one's last stored message date.
     */
    public static class HistoryLoadTask extends AsyncTask<Void, String, Boolean> {
        Context context;

        public HistoryLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A second run started while one is active cancels itself and leaves the flag to the
            // running one.
            if (historyLoading) {
                cancel(true);
            } else {
                historyLoading = true;
            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context != null) {
                if (TCApplication.getPubNub() != null) {
                    // All conversation rows in the table, not only the current event's.
                    List<DataRecord> conversations = Database.getAllRecords("conversation");
                    // the registrant's own channel is fetched like a conversation
                    DataRecord dummyRegistrantConversation = new DataRecord();
                    DataRecord myregistrant = UserSession.getRegistrant(context);
                    // The name "personal channel" marks this entry in the loop; it has no id, and
                    // its start point is the registrant's pubnubchannellastmessagedate.
                    dummyRegistrantConversation.values.put("name", "personal channel");
                    dummyRegistrantConversation.values.put("lastmessagedate", myregistrant.getString("pubnubchannellastmessagedate"));
                    dummyRegistrantConversation.values.put("pubnubchannelid", myregistrant.getString("pubnubchannelid"));
                    conversations.add(dummyRegistrantConversation);
                    Logger.ErrorLog.log("FRD_REF", "history counter = 0");
                    // Counters reset before any request is issued, so callbacks from this run
                    // compare against the new total.
                    ChatManager.totalChannelCount = conversations.size();
                    ChatManager.loadedChannelCount = 0;
                    for (final DataRecord conversation : conversations) {
                        Logger.ErrorLog.log("PubNub", "Fetching history for msg : " + conversation.getString("name") + " : " + conversation.getString("lastmessagedate") + " : " + conversation.getString("pubnubchannelid"));
                        try {
                            String lastMessageDate = conversation.getString("lastmessagedate");
                            // Stored dates are seconds and PubNub timetokens count 10,000,000 per
                            // second, so "12.5" becomes 125000000; a missing date starts at 0, the
                            // whole history.
                            long startTimeToken = lastMessageDate == null ? 0 : new Double(Double.valueOf(lastMessageDate) * 10000000).longValue();
                            fetchChannelHistory(conversation.getString("id"), conversation.getString("pubnubchannelid"), startTimeToken, "personal channel".equals(conversation.getString("name")));

                        } catch (Exception e) {
                            Logger.ErrorLog.log("FRD_PUB_LIFE", "Async loop iteration: " + ChatManager.loadedChannelCount + " / " + ChatManager.totalChannelCount + " THREW ERROR : " + e.getMessage());
                            e.printStackTrace();
                            ChatManager.updateLastMessage(context, conversation.getString("id"));
                            ++ChatManager.loadedChannelCount;
                            if (ChatManager.loadedChannelCount >= ChatManager.totalChannelCount) {
                                ChatManager.broadcastAction(context, "TC.PUBNUB.loading_channels_completed");
                                Logger.ErrorLog.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                            }
                        }
                    }
                }
            }

            // Returns as soon as all requests are issued; their callbacks finish later.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Cleared once the requests are issued, before their callbacks finish.
            ChatManager.historyLoading = false;
        }

        /**
         * Saves the messageTimestamp of the newest personal-channel message on the registrant row,
         * which becomes the next run's start point. It reads the raw history entry and needs a
         * numeric value there; any exception is logged and nothing is saved.
         */
        private void updateLastMessageTime(JsonElement messageElement) {
            Logger.ErrorLog.log("PubNub", "Updating last message time : " + messageElement.toString());
            if (messageElement.isJsonObject()) {
                try {
                    JSONObject jsonObject = new JSONObject(messageElement.toString());
                    double lastMessageDate = jsonObject.getDouble("messageTimestamp");
                    String[] args = new String[1];
                    DataRecord registrant = UserSession.getRegistrant(context);
                    args[0] = registrant.getString("id");

                    ContentValues values = new ContentValues();
                    values.put("pubnubchannellastmessagedate", lastMessageDate);
                    Database.update("registrant", values, "id =?", args);
                } catch (Exception e) {
                    Logger.ErrorLog.log("PubNub", "Error while storing registrant last message time stamp : " + e.getMessage());
                }
            }
        }

        /**
         * Requests one history page after startTimeToken and handles it in the PubNub callback:
         * stores the page in one transaction, advances the counter, and asks for the next page
         * while pages keep returning messages.
         */
        private void fetchChannelHistory(final String conversationId, String pubnubChannelId, long startTimeToken, final boolean isMyRegistrantChannel) {
            Logger.ErrorLog.log("Pubnub", "Fetching history for : " + pubnubChannelId + " : " + startTimeToken + " : " + isMyRegistrantChannel);
            // The request starts at the token plus one, and reverse(true) pages forward in time
            // from there.
            TCApplication.getPubNub().history().channel(pubnubChannelId).start(startTimeToken + 1).reverse(true).async(new PNCallback<PNHistoryResult>() {
                @Override
                public void onResponse(PNHistoryResult result, PNStatus status) {
                    if (result != null) {
                        Logger.ErrorLog.log("Pubnub", "History Result : " + result.getStartTimetoken() + " : " + result.getEndTimetoken());
                        boolean hasNewMessages = false;
                        try {
                            Logger.ErrorLog.log("FRD_PUB_LIFE", "Async loop iteration: " + ChatManager.loadedChannelCount + " / " + ChatManager.totalChannelCount);
                            List<PNHistoryItemResult> messages = result.getMessages();
                            int messageCount = messages == null ? 0 : messages.size();
                            if (messageCount > 0) {
                                Logger.ErrorLog.log("PubNub", "History message count : " + messages.size());
                                // Inserts, the personal-channel timestamp and the preview update
                                // of one page are committed together; an exception skips
                                // setTransactionSuccessful, so none of them is kept.
                                Database.beginTransaction();
                                try {
                                    for (PNHistoryItemResult messageResult : messages) {
                                        ChatManager.insertIncomingMessage(context, messageResult.getEntry());
                                    }

                                    if (isMyRegistrantChannel) {
                                        // The last entry of the page is taken as the newest
                                        // message.
                                        JsonElement lastMessageData = messages.get(messageCount - 1).getEntry();
                                        Logger.ErrorLog.log("PubNub", "History last message time : " + lastMessageData.toString());
                                        updateLastMessageTime(lastMessageData);
                                    }

                                    updateLastMessage(context, conversationId);
                                    Database.setTransactionSuccessful();
                                } finally {
                                    Database.endTransaction();
                                }
                                hasNewMessages = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Incremented for every response with a result, later pages of the same
                        // channel included.
                        ++ChatManager.loadedChannelCount;
                        if (ChatManager.loadedChannelCount >= ChatManager.totalChannelCount) {
                            ChatManager.broadcastAction(context, "TC.PUBNUB.loading_channels_completed");
                            Logger.ErrorLog.log("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history");
                        }

                        if (hasNewMessages) {
                            Bundle updateBundle = new Bundle();
                            // Launcher update with MODULE_TYPE_ID "101"; its action is the package
                            // name followed directly by ACTION_UPDATE_LAUNCHER, with no dot.
                            updateBundle.putString("MODULE_TYPE_ID", "101");
                            BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", updateBundle);
                        }

                        // keep paging while the previous page returned messages
                        if (hasNewMessages && (result.getEndTimetoken() > 0)) {
                            fetchChannelHistory(conversationId, pubnubChannelId, result.getEndTimetoken(), isMyRegistrantChannel);
                        }
                    }
                    // Sent after every response, including one with a null result.
                    BroadcastHelper.sendBroadcast(context, context.getPackageName() + ".TC.PUBNUB.message_received", new Bundle());
                }
            });
        }

    }

    /**
     * Creates a conversation on the server with one other registrant, syncs it locally and
     * subscribes to its channel; the listener gets the new id or an error.
     */
    public static class CreateConversationTask extends AsyncTask<Void, String, String> {
        TCActivity activity;
        TaskListener listener;
        String conversationId = null;
        String registrantId;
        boolean exhibitorFlag;

        public CreateConversationTask(TCActivity activity, String registrantId, TaskListener listener, boolean exhibitorFlag) {
            this.activity = activity;
            this.registrantId = registrantId;
            this.listener = listener;
            this.exhibitorFlag = exhibitorFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (activity != null) {
                UserSession.getRegistrant(activity);
                // Registrants are sent as a bracketed list, e.g. "[42]".
                String registrants = "[" + registrantId + "]";

                List<NameValuePair> allpairs = new ArrayList<>();

                allpairs.add(new BasicNameValuePair("eventid", Event.getInstance().getEventId()));
                allpairs.add(new BasicNameValuePair("registrantid", UserSession.getRegistrantId(activity)));
                // exid "1" is sent only when the exhibitor flag is set.
                if (exhibitorFlag) {
                    allpairs.add(new BasicNameValuePair("exid", "1"));
                }
                // The channel id is a fresh random UUID chosen on the client.
                allpairs.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
                allpairs.add(new BasicNameValuePair("registrants", registrants));
                String s = ApiClient.post("conversation/add", allpairs, activity);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("status")) {
                        if (jsonObject.getString("status").equals("200")) {
                            jsonObject = jsonObject.getJSONObject("data");
                            AttendeeSync.sync(jsonObject, UserSession.getRegistrantId(activity));
                            if (jsonObject.has("id")) {
                                // The server returns the id as an int, which is kept as text.
                                conversationId = jsonObject.getInt("id") + "";
                            }
                            String pubnubChannelId = null;
                            if (jsonObject.has("pubnubchannelid")) {
                                pubnubChannelId = jsonObject.getString("pubnubchannelid");
                            }

                            // subscribeToChannel does nothing for a null channel id.
                            ChatManager.subscribeToChannel(activity, pubnubChannelId);
                        }
                    }
                } catch (JSONException e) {
                    // The returned text is not passed to the listener; onPostExecute decides only
                    // from conversationId.
                    return "Something went wrong";
                }
                if (conversationId != null) {
                    return null;
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (listener != null) {
                // Success means an id was parsed from a 200 response.
                if (conversationId != null) {
                    listener.onSuccess(conversationId);
                } else {
                    listener.onError("Something went wrong, this should not happen");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Opens the existing unnamed conversation with registrantId, or creates one and opens it once
     * the server answers; the given fragment is removed first. A creation error only dismisses the
     * progress dialog.
     */
    public static void openConversationWithUser(FragmentActivity act, String registrantId, ProgressDialog progressDialog, Fragment fragmentToRemoveAfterOpeningConversation) {

        String conversationId = null;
        // Finds at most one conversation with no name in which registrantId is a joined
        // participant other than the current user; both ids are escaped.
        List<DataRecord> commonConversations = Database.rawQuery("SELECT Conversation.* FROM Conversation INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid WHERE Registrant.id != '" + escapeSqlValue(UserSession.getRegistrantId(act.getApplicationContext())) + "' AND (Conversation.name IS NULL OR Conversation.name = '') AND ConversationParticipant.status = 'joined' AND ConversationParticipant.registrantid = '" + escapeSqlValue(registrantId) + "' LIMIT 1");
        for (DataRecord conversation : commonConversations) {
            String cid = conversation.getString("id");
            // The row is used only if it has an id and no name key.
            if (conversation.has("id")) {
                if (!conversation.has("name")) {
                    conversationId = cid;
                }
            }
        }
        if (act != null) {
            if (conversationId == null) {
                if (act instanceof TCActivity) {
                    // Creation needs a TCActivity; other activities open nothing when no
                    // conversation exists.
                    new CreateConversationTask((TCActivity) act, registrantId, new TaskListener() {
                        @Override
                        public void onStart() {
                            if (progressDialog != null) {
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String conversationId) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            DataRecord dataRecord = Database.getRecord("conversation", "id", conversationId);

                            Intent intent = new Intent();
                            intent.putExtra("id", conversationId);

                            if (fragmentToRemoveAfterOpeningConversation != null) {
                                Navigator.remove(fragmentToRemoveAfterOpeningConversation);
                            }
                            // The title comes from the newly stored conversation record.
                            Navigator.open(act, intent, Navigator.TARGET_CONVERSATION, StringUtils.getConversationName(dataRecord));
                        }

                        @Override
                        public void onError(String error) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }, false).execute();
                }
            } else {
                DataRecord dataRecord = Database.getRecord("registrant", "id", registrantId);
                // An existing conversation is titled with the registrant's first name and name.
                String nameOfRegistrant = dataRecord.getString("firstname", "") + " " + dataRecord.getString("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);
                if (fragmentToRemoveAfterOpeningConversation != null) {
                    Navigator.remove(fragmentToRemoveAfterOpeningConversation);
                }
                Navigator.open(act, intent, Navigator.TARGET_CONVERSATION, nameOfRegistrant);
            }
        }
    }

    /**
     * Same as openConversationWithUser, but it forwards exhibitorFlag to the server call and shows
     * an alert when creation fails.
     */
    public static void openConversationWithUserOrWarn(FragmentActivity act, String registrantId, ProgressDialog progressDialog, Fragment fragmentToRemoveAfterOpeningConversation, boolean exhibitorFlag) {

        String conversationId = null;
        List<DataRecord> commonConversations = Database.rawQuery("SELECT Conversation.* FROM Conversation INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid WHERE Registrant.id != '" + escapeSqlValue(UserSession.getRegistrantId(act.getApplicationContext())) + "' AND (Conversation.name IS NULL OR Conversation.name = '') AND ConversationParticipant.status = 'joined' AND ConversationParticipant.registrantid = '" + escapeSqlValue(registrantId) + "' LIMIT 1");
        for (DataRecord conversation : commonConversations) {
            String cid = conversation.getString("id");
            if (conversation.has("id")) {
                if (!conversation.has("name")) {
                    conversationId = cid;
                }
            }
        }
        if (act != null) {
            if (conversationId == null) {
                if (act instanceof TCActivity) {
                    new CreateConversationTask((TCActivity) act, registrantId, new TaskListener() {
                        @Override
                        public void onStart() {
                            if (progressDialog != null) {
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String conversationId) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            DataRecord dataRecord = Database.getRecord("conversation", "id", conversationId);

                            Intent intent = new Intent();
                            intent.putExtra("id", conversationId);

                            if (fragmentToRemoveAfterOpeningConversation != null) {
                                Navigator.remove(fragmentToRemoveAfterOpeningConversation);
                            }
                            Navigator.open(act, intent, Navigator.TARGET_CONVERSATION, StringUtils.getConversationName(dataRecord));
                        }

                        @Override
                        public void onError(String error) {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            // Failure is shown as the not-discoverable message, whatever the
                            // cause.
                            AlertDialogs.show(act,
                                    false,
                                    Strings.get("empty_label_oops"),
                                    Strings.get("general_user_not_discoverable"));
                        }
                    }, exhibitorFlag).execute();
                }
            } else {
                DataRecord dataRecord = Database.getRecord("registrant", "id", registrantId);
                String nameOfRegistrant = dataRecord.getString("firstname", "") + " " + dataRecord.getString("name", "");
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);
                if (fragmentToRemoveAfterOpeningConversation != null) {
                    Navigator.remove(fragmentToRemoveAfterOpeningConversation);
                }
                Navigator.open(act, intent, Navigator.TARGET_CONVERSATION, nameOfRegistrant);
            }
        }
    }

    /**
     * Describes an item shared in a message payload: title, subtitle, image and icon chosen by
     * module type, plus notFound when the item's row is missing.
     */
    public static class SharedItemInfo {
        public String title, imageUrl, subtitle, moduleTypeId;
        public int iconResId;
        /**
         * Stays false when the type has no record lookup or the payload has another shape.
         */
        public boolean notFound = false;


        public SharedItemInfo(Context context, String interpolatedText, String messagePayload) {

            // "path:launcherId:7/detailId:31" becomes "7/31", giving launcher 7 and item 31; any
            // other number of parts leaves every field unset.
            String idfromPayload = messagePayload.replace("path:launcherId:", "").replace("detailId:", "");
            String[] parts = idfromPayload.split("/");
            if (parts.length == 2) {
                String launcherId = parts[0];
                String id = parts[1];

                // The launcher's module type picks the table; a launcher without one defaults to
                // "70".
                moduleTypeId = Database.getRecord("launchers", "id", launcherId).getString("moduletypeid", "70");

                if (moduleTypeId == null) {
                    return;
                }

                DataRecord record;
                boolean success = true;

                // Exhibitor: name as title, booth as subtitle.
                if (moduleTypeId.equals(EventUtils.moduleTypeIds.get(EventUtils.EXHIBITOR))) {
                    record = Database.getRecord(EventUtils.EXHIBITOR, "id", id);
                    title = record.getString("name");
                    subtitle = record.getString("booth");
                    imageUrl = record.getString("imageurl");
                    iconResId = R.drawable.icon_share_exhibitor;
                } else {
                    HashMap<String, String> moduleTypeIds = EventUtils.moduleTypeIds;
                    // fillModuleTypeIds runs on the shared EventUtils map itself, since
                    // moduleTypeIds is the same object, before the other types are compared.
                    EventUtils.fillModuleTypeIds(moduleTypeIds);
                    if (moduleTypeId.equals(moduleTypeIds.get("sessions"))) {
                        record = Database.getRecord("sessions", "id", id);
                        title = record.getString("name");
                        subtitle = "";
                        // Subtitle joins date, start time, "-", end time and the event timezone
                        // label, and stays empty for the all-zero placeholder "00/00/0000"; with
                        // HH'h'mm, 14:05 reads "14h05".
                        if (!"00/00/0000".equalsIgnoreCase(record.getString("date"))) {
                            subtitle = StringUtils.join(
                                    new String[]{
                                            DateFormatter.formatDate(context, record.getString("date"), "dd/MM/yyyy"),
                                            DateFormatter.formatTime(context, record.getString("starttime", ""), "HH'h'mm"),
                                            "-",
                                            DateFormatter.formatTime(context, record.getString("endtime", ""), "HH'h'mm"),
                                            DateUtils2.getTimezoneLabel(Event.getInstance().getEventId())
                                    });
                        }
                        imageUrl = record.getString("imageurl");
                        iconResId = R.drawable.icon_share_session;
                    } else if (moduleTypeId.equals(EventUtils.moduleTypeIds.get(EventUtils.SPEAKER))) {
                        record = Database.getRecord(EventUtils.SPEAKER, "id", id);
                        title = StringUtils.join(new String[]{record.getString("firstname"), record.getString("name")});
                        subtitle = record.getString("company");
                        imageUrl = record.getString("imageurl");
                        iconResId = R.drawable.icon_share_speaker;
                    } else if (moduleTypeId.equals(EventUtils.moduleTypeIds.get(EventUtils.SPONSOR))) {
                        record = Database.getRecord(EventUtils.SPONSOR, "id", id);
                        title = record.getString("name");
                        imageUrl = record.getString("imageurl");
                        iconResId = R.drawable.icon_share_sponsor;
                    } else if (moduleTypeId.equals(EventUtils.moduleTypeIds.get(EventUtils.CONTACT))) {
                        record = Database.getRecord(EventUtils.CONTACT, "id", id);
                        title = record.getString("firstname") + " " + record.getString("name");
                        subtitle = record.getString("company");
                        imageUrl = record.getString("imageurl");
                        iconResId = R.drawable.icon_share_contact;
                    } else if (moduleTypeId.equals(EventUtils.moduleTypeIds.get(EventUtils.PLACE))) {
                        record = Database.getRecord(EventUtils.PLACE, "id", id);
                        title = record.getString("title");
                        imageUrl = record.getString("imageurl");
                        iconResId = R.drawable.icon_share_places;
                    } else {
                        // "102" gets no title, the access-denied icon and the message text as
                        // subtitle; "70" also gets a permission title and success false.
                        if (moduleTypeId.equals("102")) {
                            iconResId = R.drawable.icon_acces_denied;
                            subtitle = interpolatedText;
                        } else if (moduleTypeId.equals("70")) {
                            title = Strings.get("inbox_error_no_permission");
                            iconResId = R.drawable.icon_acces_denied;
                            subtitle = interpolatedText;
                            success = false;
                        }
                        // No record for these types, so notFound stays false.
                        record = null;
                    }
                }

                // The title is logged only for a successful, non-empty lookup.
                if (success && !StringUtils.isEmpty(title)) {
                    StringUtils.logValues(new String[]{title});
                }

                // An empty values map means the lookup found no row, which marks notFound; type
                // "102" never does.
                if (!moduleTypeId.equals("102") && record != null) {
                    HashMap<String, String> recordValues = record.values;
                    if (recordValues != null && recordValues.size() == 0) {
                        notFound = true;
                    }
                }
            }
        }
    }
}
