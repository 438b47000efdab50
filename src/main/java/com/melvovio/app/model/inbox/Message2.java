package com.melvovio.app.model.inbox;

import android.content.ContentValues;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.inbox.MessageStore;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.PushHelper;

/**
 * An inbox item: a stored chat message or notification (a row of conversationmessage, with its
 * conversation's name), known by its conversation, sender and timestamp.
 */
public class Message2 {
    private final DataRecord row;
    private final boolean header;

    public Message2(DataRecord row, boolean header) {
        this.row = row;
        this.header = header;
    }

    /** The first item of the inbox, shown larger and whole. */
    public boolean isHeader() {
        return header;
    }

    public boolean isExpanded() {
        return header;
    }

    public String getBody() {
        return row.get("messagebody", "");
    }

    /** The conversation's name; for a notification, its sender's. */
    public String getTitle() {
        // A notification ignores the conversation name; a message falls back to name when its
        // conversation has none.
        return row.get("isnotification", "0").equals("1") ? row.get("name", "") : row.get("conversationname", row.get("name", ""));
    }

    /** The time sent, in epoch milliseconds. */
    public long getTimestamp() {
        // Stored seconds may be fractional: "12.3456" gives 12345 ms, the fraction of a
        // millisecond cut off. A value that is not a number throws NumberFormatException.
        return (long) (Double.parseDouble(getTimestampString()) * 1000);
    }

    /** The time sent as stored: epoch seconds. */
    public String getTimestampString() {
        return row.get("timestamp", "0");
    }

    public boolean hasImage() {
        return row.hasValue("imageurl");
    }

    public String getImageUrl() {
        return row.get("imageurl");
    }

    public boolean isRead() {
        // Only the exact string "1" counts as read; a missing value is unread.
        return "1".equals(row.get("read"));
    }

    /** Stores the message as read and counts its conversation's unread messages anew. */
    public void markAsRead() {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        // Finds the row by conversation, sender and timestamp; every stored row with that key is
        // marked.
        DatabaseHelper.update("conversationmessage", values, "conversationid = ? AND senderid = ? AND timestamp = ?",
                new String[]{row.get("conversationid"), row.get("senderid"), getTimestampString()});
        // Updates this item too, so isRead is true without a reload.
        row.values.put("read", "1");
        // Comes after the update, so the recount sees this message as read.
        ChatManager.updateLastMessage(TCApplication.getInstance(), row.get("conversationid"));
    }

    public int getConversationId() {
        // A missing id gives 0; a value that is not an integer throws NumberFormatException.
        return Integer.parseInt(row.get("conversationid", "0"));
    }

    public int getSenderId() {
        return Integer.parseInt(row.get("senderid", "0"));
    }

    /** The link to what the message is about ("path:launcherId:&lt;L&gt;/detailId:&lt;D&gt;"); null for none. */
    public String getPath() {
        return row.get("messagepayload");
    }

    public boolean hasDetail() {
        return row.hasValue("messagepayload");
    }

    /** The module type of the link's launcher; "" for none. */
    public String getType() {
        String link = PushHelper.normalizeLink(getPath());
        // The launcher id is what is left of the normalized link once "launcherId:" is removed; an
        // unknown launcher gives "".
        return link == null ? "" : DatabaseHelper.getRecord("launchers", "id", link.replace("launcherId:", "")).get("moduletypeid", "");
    }
}
