package com.melvovio.app.modules.inbox;

import com.melvovio.app.TCApplication;
import com.melvovio.app.model.inbox.Message2;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox: the notifications and the last message of each conversation (table
 * conversationmessage, deleted ones left out), newest first.
 */
public final class MessageStore {
    /**
     * A notification is always listed. A chat message is listed only when its conversation has no
     * newer undeleted chat message. "timestamp + 0" compares numbers, so "10" counts as newer than
     * "9".
     */
    private static final String INBOX = "SELECT m.*, c.name AS conversationname FROM conversationmessage m"
            + " LEFT JOIN conversation c ON c.id = m.conversationid"
            + " WHERE m.isdeleted = '0' AND (m.isnotification = '1' OR NOT EXISTS (SELECT 1 FROM conversationmessage x"
            + " WHERE x.conversationid = m.conversationid AND x.isdeleted = '0' AND x.isnotification = '0' AND x.timestamp + 0 > m.timestamp + 0))";

    private MessageStore() {
    }

    /** Fetches the messages sent since the last load (the chat channels' history). */
    public static void reload() {
        ChatManager.loadChannels(TCApplication.getInstance());
    }

    /** The inbox of every event. */
    public static List<Message2> getMessages() {
        return messages(DatabaseHelper.rawQuery(INBOX + " ORDER BY m.timestamp + 0 DESC", null));
    }

    /** The inbox of the current event. */
    public static List<Message2> getEventMessages() {
        // The event filter is appended to the WHERE clause, so it narrows the inbox rather than
        // replacing it.
        return messages(DatabaseHelper.rawQuery(INBOX + " AND m.eventid = ? ORDER BY m.timestamp + 0 DESC", new String[]{Event.getInstance().getId()}));
    }

    /** The message of the conversation that the sender sent at the time; null when there is none. */
    public static Message2 getMessage(int conversationId, int senderId, String timestamp) {
        // The timestamp must match as exact text here, not as a number.
        List<DataRecord> rows = DatabaseHelper.rawQuery("SELECT * FROM conversationmessage WHERE conversationid = ? AND senderid = ? AND timestamp = ?",
                new String[]{String.valueOf(conversationId), String.valueOf(senderId), timestamp});
        return rows.isEmpty() ? null : new Message2(rows.get(0), false);
    }

    private static List<Message2> messages(List<DataRecord> rows) {
        List<Message2> messages = new ArrayList<>();
        for (DataRecord row : rows) {
            // Only the first row, the newest one, is built with true.
            messages.add(new Message2(row, messages.isEmpty()));
        }
        return messages;
    }
}
