package com.melvovio.app.modules.networking.view.viewmodel

import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.notes.Notes
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DatabaseHelper
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.EventUtils

/**
 * A contact's detail: their registrant row of the event, interests and mood (as the event shows
 * them), and the signed-in registrant's private note on them.
 */
class ContactDetailViewModel : ViewModel() {

    /** The app, for its session, settings and server. */
    private val app: Context
        get() = TCApplication.getInstance()


    /**
     * The query runs at once on the calling thread, and the LiveData already holds the row when
     * returned.
     */
    fun loadContactInfo(eventId: String, contactId: String): LiveData<DataRecord> =
        MutableLiveData(DatabaseHelper.getRecord("registrant", "eventid = ? AND id = ?", arrayOf(eventId, contactId)))

    /** The note (none: null). */
    fun loadNote(contactId: String, guid: String?): LiveData<DataRecord> {
        val note = Notes.find(app, contactId, guid)
        // Notes.find gives an empty record when there is no note, and a record without a guid
        // counts as none.
        return MutableLiveData<DataRecord>().apply { value = if (note.has("guid")) note else null }
    }

    fun getGuidForContact(contactId: String): String? = Notes.find(app, contactId, null).get("guid")

    /**
     * The id is the server's when the stored note has one, else the guid itself.
     */
    fun createNote(contactId: String, text: String, guid: String): String? = Notes.save(app, contactId, text, guid)

    fun updateNote(contactId: String, noteId: String?, text: String, guid: String) {
        Notes.save(app, contactId, text, guid)
    }

    fun deleteNote(guid: String) = Notes.delete(app, guid)

    fun isNotesEnabled(): Boolean = EventUtils.isModuleEnabled("35")

    fun isChatEnabled(): Boolean = EventUtils.isModuleEnabled("70")

    /** Whether the device has an app to write mail with. */
    fun isEmailEnabled(): Boolean =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).resolveActivity(app.packageManager) != null

    /** The contact's row, with "interests" (their names, comma-separated) unless the event hides them. */
    fun getContactInfo(contactId: String): DataRecord {
        val info = DatabaseHelper.getRecord("registrant", "eventid = ? AND id = ?", arrayOf(Event.getInstance().id, contactId))
        // A missing setting isn't "1", so interests show unless the event hides them.
        if (setting("hideattendeesinterests") != "1") {
            // With no interest rows, names gives null and the row keeps its own "interests", if
            // any.
            names("interests", contactId)?.let { info.values["interests"] = it }
        }
        return info
    }

    /** "moods": the contact's mood, unless the event hides it. */
    fun getContactMoods(contactId: String): DataRecord {
        // Ids are ordered as numbers, so "10" follows "9". Names join without spaces, e.g.
        // "Calm,Busy".
        val moods = DataRecord()
        if (setting("hideattendeestatus") != "1") {
            names("mood", contactId)?.let { moods.values["moods"] = it }
        }
        return moods
    }

    /**
     * The event's profile settings row, read anew on every call.
     */
    private fun setting(name: String): String? =
        DatabaseHelper.getRecord("myprofilesettings", "eventid", Event.getInstance().id).get(name)

    /** The names in the table of the contact's rows that are not deleted, comma-separated; null when none. */
    private fun names(table: String, contactId: String): String? =
        DatabaseHelper.rawQuery("SELECT name FROM $table WHERE eventid = ? AND registrantid = ? AND (isdeleted IS NULL OR isdeleted != '1') ORDER BY CAST(id AS INTEGER)",
            arrayOf(Event.getInstance().id, contactId)).map { it.get("name") }.takeIf { it.isNotEmpty() }?.joinToString(",")
}
