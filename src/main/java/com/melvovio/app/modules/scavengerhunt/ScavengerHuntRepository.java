package com.melvovio.app.modules.scavengerhunt;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The current event's scavenger hunt: its items (table scavengerhuntitems), grouped when items
 * name a group, and which of them the signed-in user has collected, kept with the event server.
 */
public class ScavengerHuntRepository {
    /**
     * The id is fixed when the repository is made. markScanned and syncStatus take theirs as
     * arguments.
     */
    private final String eventId = Event.getInstance().getId();

    /**
     * The items of the group; with no group: the groups when the hunt has them (a group counts as
     * scanned once all its items are), else all items.
     */
    public List<ScavengerHuntItem> getItems(String groupId) {
        List<ScavengerHuntItem> items = new ArrayList<>();
        if (groupId == null && hasGroups()) {
            // This gives one row per group. The LEFT JOIN keeps a group missing from the groups
            // table, with a null title.
            for (DataRecord r : DatabaseHelper.rawQuery("SELECT DISTINCT i.groupid AS id, g.name AS title FROM scavengerhuntitems i LEFT JOIN groups g ON g.id = i.groupid WHERE i.eventid = ? AND i.groupid <> ''", new String[]{eventId})) {
                ScavengerHuntItem group = item(r);
                // "1" or "", the same convention as an item's scanned.
                group.scanned = isCompleted(group.id) ? "1" : "";
                items.add(group);
            }
            return items;
        }
        // A null groupId makes "? IS NULL" true, so every item of the event is listed in insertion
        // order.
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT * FROM scavengerhuntitems WHERE eventid = ? AND (? IS NULL OR groupid = ?) ORDER BY rowid", new String[]{eventId, groupId, groupId})) {
            items.add(item(r));
        }
        return items;
    }

    private static ScavengerHuntItem item(DataRecord r) {
        ScavengerHuntItem item = new ScavengerHuntItem();
        item.id = r.get("id", false);
        item.title = r.get("title");
        item.code = r.get("code");
        item.scanned = r.get("scanned");
        return item;
    }

    /** Marks the item collected, and tells the server. */
    public void markScanned(String eventId, String itemId) {
        // The local mark comes first and the post's answer isn't checked. The item stays marked if
        // the post fails, and syncStatus sends it again.
        DatabaseHelper.execute("UPDATE scavengerhuntitems SET scanned = '1' WHERE eventid = ? AND id = ?", new String[]{eventId, itemId});
        List<NameValuePair> params = params(eventId);
        params.add(new BasicNameValuePair("itemid", itemId));
        ApiClient.post("scavengerhunt/collect", params, TCApplication.getInstance());
    }

    /**
     * Sends the items collected here and marks those the server has for the user: "SUCCESS", or
     * "" when the server gave no answer.
     */
    public String syncStatus(String eventId) {
        List<NameValuePair> params = params(eventId);
        List<String> scanned = new ArrayList<>();
        for (DataRecord r : DatabaseHelper.rawQuery("SELECT id FROM scavengerhuntitems WHERE eventid = ? AND scanned <> ''", new String[]{eventId})) {
            scanned.add(r.get("id"));
        }
        // The ids are comma-joined, e.g. "a,b,c", or "" when nothing is scanned.
        params.add(new BasicNameValuePair("items", StringUtils.join(",", scanned.toArray(new String[0]))));
        try {
            JSONObject answer = new JSONObject(ApiClient.post("scavengerhunt/status", params, TCApplication.getInstance()));
            // A non-200 answer leaves the local marks as they are.
            if (!"200".equals(answer.optString("status"))) {
                return "";
            }
            JSONArray collected = answer.getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < collected.length(); i++) {
                // This only adds marks. Items collected here but missing from the answer keep
                // theirs.
                DatabaseHelper.execute("UPDATE scavengerhuntitems SET scanned = '1' WHERE eventid = ? AND id = ?", new String[]{eventId, collected.getString(i)});
            }
            return "SUCCESS";
        } catch (Exception e) {
            return "";
        }
    }

    private static List<NameValuePair> params(String eventId) {
        List<NameValuePair> params = UserSession.getLoginParams(TCApplication.getInstance(), Logger.appId, eventId);
        params.add(new BasicNameValuePair("eventid", eventId));
        return params;
    }

    public boolean hasGroups() {
        return !DatabaseHelper.rawQuery("SELECT id FROM scavengerhuntitems WHERE eventid = ? AND groupid <> ''", new String[]{eventId}).isEmpty();
    }

    /** True when every item of the group (no group: of the hunt) is collected. */
    public boolean isCompleted(String groupId) {
        List<DataRecord> items = DatabaseHelper.rawQuery("SELECT scanned FROM scavengerhuntitems WHERE eventid = ? AND (? IS NULL OR groupid = ?)",
                new String[]{eventId, groupId, groupId});
        for (DataRecord item : items) {
            // A null or empty scanned value counts as not collected.
            if (StringUtils.isEmpty(item.get("scanned"))) {
                return false;
            }
        }
        // A group or hunt with no items is never complete.
        return !items.isEmpty();
    }

    private static SharedPreferences prefs() {
        return TCApplication.getInstance().getSharedPreferences("scavengerhunt", Context.MODE_PRIVATE);
    }

    public boolean isSplashShown(String eventId) {
        // The flag is kept per event, e.g. "splash_42" for event 42.
        return prefs().getBoolean("splash_" + eventId, false);
    }

    public void setSplashShown(String eventId, boolean shown) {
        prefs().edit().putBoolean("splash_" + eventId, shown).apply();
    }

    /** The item with the code (within the group, when one is given); an item without id if none. */
    public ScavengerHuntItem findByCode(String groupId, String code) {
        List<DataRecord> rows = DatabaseHelper.rawQuery("SELECT * FROM scavengerhuntitems WHERE eventid = ? AND code = ? AND (? IS NULL OR groupid = ?)",
                new String[]{eventId, code, groupId, groupId});
        // When several items share a code, the first row returned is used.
        return rows.isEmpty() ? new ScavengerHuntItem() : item(rows.get(0));
    }
}
