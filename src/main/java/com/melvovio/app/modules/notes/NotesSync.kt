package com.melvovio.app.modules.notes

import android.content.Context
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tells the screens that show the signed-in registrant's notes when the notes change: after a
 * refresh from the event server or a change that the server has taken.
 */
object NotesSync {

    /** Hears that the notes changed; may be called off the main thread. */
    interface NotesListener {
        fun onNotesChanged()
    }

    /** The listeners, each with its user; a screen that is gone drops out. */
    private val listeners = Collections.synchronizedMap(WeakHashMap<NotesListener, String>())

    /** The listener hears of the user's notes from now on; they are fetched anew. */
    fun subscribe(context: Context?, userId: String?, listener: NotesListener) {
        // Without a context or a user id nothing is registered or fetched, so the listener never
        // hears anything.
        if (context == null || userId == null) return
        listeners[listener] = userId
        Notes.refresh(context)
    }

    /** Tells the user's listeners. */
    fun changed(userId: String?) {
        // Iterating a synchronized map needs its lock. The matches are copied under the lock and
        // called outside it. A null user id matches no one, since subscribe never stores one.
        val heard = synchronized(listeners) { listeners.filterValues { it == userId }.keys.toList() }
        // Listeners run on the caller's thread.
        heard.forEach { it.onNotesChanged() }
    }
}
