package com.melvovio.app.modules.networking.view.viewmodel

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.profile.api.Discoverability
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.AppPrefs.UserSession
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.Logger
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONObject

/**
 * My contacts (networking, module 19): the signed-in registrant's contacts and the contact requests
 * sent to them, from the event server, the requests first and the contacts in the chosen order
 * (each list under its sort order, as a map of one key); the answers to requests; the people that
 * discovery finds. The screen hears through its ContactRequestCallbacks.
 */
class ContactViewModel : ViewModel() {

    /** The app, for its session, settings and server. */
    private val app: Context
        get() = TCApplication.getInstance()


    /** The first load's list; later loads go to refreshableContacts. */
    val contacts = MutableLiveData<Map<String, List<DataRecord>>>()
    /**
     * Reloads and re-sorts post here, never to contacts.
     */
    val refreshableContacts = MutableLiveData<Map<String, List<DataRecord>>>()
    val contactRequestCount = MutableLiveData<Int>()
    /** The people found by discovery; null when discovery failed. */
    val discoveredContacts = MutableLiveData<List<DataRecord>?>()

    private var callbacks: ContactRequestCallbacks? = null
    private var requests: List<DataRecord> = emptyList()
    private var accepted: List<DataRecord> = emptyList()
    /**
     * The chosen order outlives reloads, and clearData leaves it as is.
     */
    private var sortBy = SORT_NAME

    /** Whether discovery is on may change in the settings while the screen is away. */
    private val resumeObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) callbacks?.setDiscoverEnabled(isDiscoverable)
    }

    val isDiscoverable: Boolean
        get() = Discoverability.isDiscoverable(app)

    /** Contacts are grouped by the sort order once there are several. */
    val isSortable: Boolean
        get() = accepted.size > 1

    fun shouldShowInterest(): Boolean = Discoverability.showsInterests(app)

    /** The callbacks hear of this model until the owner is destroyed. */
    fun attach(owner: LifecycleOwner, callbacks: ContactRequestCallbacks) {
        this.callbacks = callbacks
        // One observer per attach. It clears the callbacks only if no other callbacks were
        // attached since, so a newer screen keeps hearing.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.callbacks === callbacks) this.callbacks = null
        })
    }

    fun observeLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(resumeObserver)
    }

    /** Forgets the lists, which the next view loads anew. */
    fun clearData() {
        requests = emptyList()
        accepted = emptyList()
        contacts.value = null
        refreshableContacts.value = null
    }

    fun loadContacts(refresh: Boolean) {
        // Only while nothing is loaded, on the first load or after clearData.
        if (requests.isEmpty() && accepted.isEmpty()) callbacks?.hideDownloadView()
        callServer(app, "contacts/get", emptyList()) { data, error ->
            if (data == null) {
                callbacks?.showAlert(error, false)
                callbacks?.updateDiscoverInfo(isDiscoverable)
                return@callServer
            }
            requests = rows(data.optJSONArray("requests"))
            accepted = rows(data.optJSONArray("contacts"))
            contactRequestCount.value = requests.size
            callbacks?.setDiscoverEnabled(isDiscoverable)
            // The discovery info shows only when the user has neither requests nor contacts.
            if (requests.isEmpty() && accepted.isEmpty()) callbacks?.updateDiscoverInfo(isDiscoverable)
            post(refresh)
        }
    }

    fun reload() = loadContacts(true)

    /**
     * Requests keep the server's order ahead of the sorted contacts, all under one key: e.g.
     * {"SORT_NAME": [request, request, contact]}.
     */
    private fun post(refresh: Boolean) {
        (if (refresh) refreshableContacts else contacts).value = mapOf(sortBy to ArrayList(requests + sorted(accepted, sortBy)))
    }

    fun loadDiscoverContacts() {
        callServer(app, "contacts/discover", emptyList()) { data, error ->
            if (data == null) callbacks?.showAlert(error, false)
            // A failed discovery posts null. A missing array gives an empty list.
            discoveredContacts.value = data?.let { rows(it.optJSONArray("contacts")) }
        }
    }

    fun selectContact(r: DataRecord) {
        Analytics.track("select", "registrant", r.get("id"))
        callbacks?.onContactDetailRequested(r)
    }

    /** The request's sender becomes a contact. */
    fun acceptContact(r: DataRecord) = answer("contacts/accept", r)

    /** The request, or the contact, goes. */
    fun removeContact(r: DataRecord) = answer("contacts/remove", r)

    /**
     * On success both lists reload through refreshableContacts. On failure the error key is
     * toasted and the lists stay.
     */
    private fun answer(endpoint: String, r: DataRecord) {
        callServer(app, endpoint, listOf(BasicNameValuePair("id", r.get("id")))) { data, error ->
            if (data == null) callbacks?.showToast(error) else reload()
        }
    }

    fun recordExportEmail() = Analytics.track("export", "email", Event.getInstance().id)

    fun recordExportAddressBook() = Analytics.track("export", "addressbook", Event.getInstance().id)

    fun sortByName() = sort(SORT_NAME)
    fun sortByCompany() = sort(SORT_COMPANY)
    fun sortByDate() = sort(SORT_DATE)
    fun sortByDistance() = sort(SORT_DISTANCE)

    private fun sort(key: String) {
        sortBy = key
        // A new order re-sorts the lists already held, with no server call, and always posts to
        // refreshableContacts.
        post(true)
    }

    /** What the list shows above and below its section heads: the requests, then the contacts. */
    fun getHeaderItems(): Collection<Any> = requests

    fun getFooterItems(): Collection<Any> = sorted(accepted, sortBy)

    /**
     * Null until the first successful load.
     */
    fun pendingRequestCount(): Int? = contactRequestCount.value

    companion object {
        /**
         * sorted has no case for this key, so it keeps the given order.
         */
        const val SORT_DEFAULT = "SORT_DEFAULT"
        const val SORT_NAME = "SORT_NAME"
        const val SORT_COMPANY = "SORT_COMPANY"
        const val SORT_DATE = "SORT_DATE"
        const val SORT_DISTANCE = "SORT_DISTANCE"

        /**
         * The people in the order: by first name and name, by company, newest contact first
         * (date), nearest first (distance in metres, unknown last); as given otherwise.
         */
        fun sorted(list: List<DataRecord>, sortBy: String): List<DataRecord> {
            // Kotlin's lowercase() is locale-independent, so the order doesn't change with the
            // device language.
            val name = compareBy<DataRecord>({ it.get("firstname", "").lowercase() }, { it.get("name", "").lowercase() })
            return when (sortBy) {
                SORT_NAME -> list.sortedWith(name)
                SORT_COMPANY -> list.sortedWith(compareBy<DataRecord> { it.get("company", "").lowercase() }.then(name))
                // Dates compare as text, not as times, and equal dates fall back to the name.
                SORT_DATE -> list.sortedWith(compareByDescending<DataRecord> { it.get("date", "") }.then(name))
                // Missing or unparsable distances sort last: "12.5", "", "3" give 3, 12.5, then
                // the empty one.
                SORT_DISTANCE -> list.sortedWith(compareBy<DataRecord> { it.get("distance", "").toDoubleOrNull() ?: Double.MAX_VALUE }.then(name))
                else -> list
            }
        }
    }
}

/** The records of a JSON array of rows. */
internal fun rows(array: JSONArray?): List<DataRecord> {
    val out = ArrayList<DataRecord>()
    for (i in 0 until (array?.length() ?: 0)) {
        val row = array!!.getJSONObject(i)
        // Every value is read as text, so numbers arrive in their string form.
        out.add(DataRecord().also { r -> row.keys().forEach { r.values[it] = row.optString(it) } })
    }
    return out
}

/**
 * Calls the event server in the background for the signed-in registrant of the current event, and
 * hands the answer's data to done on the main thread: null when the call failed, with the text key
 * of its error.
 */
internal fun callServer(context: Context, endpoint: String, params: List<NameValuePair>, done: (JSONObject?, String) -> Unit) {
    val eventId = Event.getInstance().id
    val all = ArrayList<NameValuePair>(UserSession.getLoginParams(context, Logger.appId, eventId))
    all.add(BasicNameValuePair("eventid", eventId))
    all.addAll(params)
    val main = Handler(Looper.getMainLooper())
    AsyncTask.THREAD_POOL_EXECUTOR.execute {
        var data: JSONObject? = null
        // Kept when the server can't be reached or its answer isn't JSON.
        var error = "general_alert_message_please_check_your_connection"
        try {
            val answer = JSONObject(ApiClient.post(endpoint, all, context))
            // A success with no data object still gives an empty object, since null tells done the
            // call failed.
            if (answer.optString("status") == "200") data = answer.optJSONObject("data") ?: JSONObject()
            else error = answer.optString("error", error)
        } catch (e: Exception) {
            Logger.log("Networking", endpoint + ": " + e.message)
        }
        // done runs on the main thread, so it may set LiveData values directly.
        main.post { done(data, error) }
    }
}
