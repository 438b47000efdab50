package com.melvovio.app.modules.notes

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.AppPrefs.UserSession
import com.melvovio.app.utils.AttendeeSync
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DatabaseHelper
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.Logger
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

/**
 * The signed-in registrant's private notes on the current event's items (a contact: itemtype
 * "registrant"), kept in table notes and on the event server. A note is known by its guid, made
 * where it is written; "id" is the server's, once it has it.
 */
object Notes {

    /** The user's note on the item: the one of that guid, else the item's; an empty record when none. */
    fun find(context: Context, itemId: String, guid: String?): DataRecord {
        if (guid != null) {
            // A guid finds its note alone, whatever item or user it belongs to.
            return DatabaseHelper.getRecord("notes", "guid", guid)
        }
        return DatabaseHelper.getRecord("notes", "eventid = ? AND registrantid = ? AND itemid = ?",
            arrayOf(Event.getInstance().id, UserSession.getUserId(context) ?: "", itemId))
    }

    /** Keeps the text as the note of that guid (a new one when there is none) and sends it; its id. */
    fun save(context: Context, itemId: String, text: String, guid: String): String {
        val note = DatabaseHelper.getRecord("notes", "guid", guid)
        // A note the server hasn't answered for yet keeps its guid as its id.
        val id = note.get("id", guid)
        val values = ContentValues()
        values.put("id", id)
        values.put("guid", guid)
        values.put("eventid", Event.getInstance().id)
        values.put("registrantid", UserSession.getUserId(context))
        values.put("itemid", itemId)
        values.put("itemtype", "registrant")
        values.put("text", text)
        // Delete and insert replace the row in full, so columns not set here are lost.
        DatabaseHelper.delete("notes", "guid", guid)
        // Stored before sending, so the note shows offline. When logged out nothing is sent, but
        // the row stays.
        DatabaseHelper.insert("notes", values)
        send(context, "notes/save", listOf(BasicNameValuePair("guid", guid), BasicNameValuePair("itemid", itemId),
            BasicNameValuePair("itemtype", "registrant"), BasicNameValuePair("text", text)))
        return id
    }

    fun delete(context: Context, guid: String) {
        DatabaseHelper.delete("notes", "guid", guid)
        send(context, "notes/delete", listOf(BasicNameValuePair("guid", guid)))
    }

    /** Fetches the user's notes of the current event in place of the stored ones. */
    @JvmStatic
    fun refresh(context: Context) {
        send(context, "notes/get", emptyList())
    }

    /**
     * Calls the server in the background for the signed-in user; the notes that it answers
     * ("data": a note, or all of them) are stored and the user's screens told.
     */
    private fun send(context: Context, endpoint: String, params: List<NameValuePair>) {
        // The application context, so the background task holds no screen.
        val app = context.applicationContext
        if (!UserSession.isLoggedIn(app)) return
        val eventId = Event.getInstance().id
        val all = ArrayList<NameValuePair>(UserSession.getLoginParams(app, Logger.appId, eventId))
        all.add(BasicNameValuePair("eventid", eventId))
        all.addAll(params)
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            try {
                val answer = JSONObject(ApiClient.post(endpoint, all, app))
                if (answer.optString("status") != "200") {
                    Logger.log("Notes", endpoint + ": " + answer.optString("error"))
                    return@execute
                }
                answer.optJSONArray("data")?.let { AttendeeSync.store("notes", it) }
                answer.optJSONObject("data")?.takeIf { it.has("guid") }?.let {
                    // The server's copy replaces the local row of that guid, its id included.
                    DatabaseHelper.delete("notes", "guid", it.getString("guid"))
                    AttendeeSync.save("notes", it)
                }
                // Told after any answer with status 200, from the background thread.
                NotesSync.changed(UserSession.getUserId(app))
            } catch (e: Exception) {
                // Failures are only logged, and the local change stays.
                Logger.log("Notes", endpoint + ": " + e.message)
            }
        }
    }
}
