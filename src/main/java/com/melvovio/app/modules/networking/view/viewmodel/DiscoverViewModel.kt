/*
 * Holds two lists of people from the event server, the discovered ones and the nearby ones, and
 * listType picks which one the item and sort steps use. Each list is a map of one entry whose key
 * is the sort order its people are in. Server answers reach the main thread through callServer and
 * go straight into the LiveData. The host fragment supplies the chosen order and the activity for
 * opening a detail.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.content.Intent
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.contactdetail.BaseContactsFragment
import com.melvovio.app.modules.contactdetail.ContactDetailFragment
import com.melvovio.app.modules.networking.helper.ContactListener
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DEFAULT
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DISTANCE
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.sorted
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.Navigator

/**
 * A list of discovered people (list type 1) or of the people nearby (2), from the event server,
 * each list under its sort order (a map of one key), and how many people are nearby.
 */
class DiscoverViewModel : ViewModel() {

    /** The app, for its session, settings and server. */
    private val app: Context
        get() = TCApplication.getInstance()


    /**
     * Only 2 selects the nearby list in list(); 1 or any other value selects the discovered list.
     */
    private var listType = 1
    private var listener: ContactListener? = null
    private var host: BaseContactsFragment? = null
    private var lifecycle: Lifecycle? = null
    private val discovered = MutableLiveData<Map<String, List<DataRecord>>?>()
    private val nearBy = MutableLiveData<Map<String, List<DataRecord>>?>()
    private val nearByCount = MutableLiveData<Int>()

    /** A list of discovered people counts the people nearby again whenever it shows. */
    private val startObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START && listType == 1) listener?.onNearByRefresh()
    }

    fun setListType(type: Int) {
        listType = type
    }

    fun setCallbacks(listener: ContactListener, host: BaseContactsFragment) {
        this.listener = listener
        this.host = host
    }

    fun getDiscoveredContactsLiveData(): LiveData<Map<String, List<DataRecord>>?> = discovered

    fun getNearByContactsLiveData(): LiveData<Map<String, List<DataRecord>>?> = nearBy

    fun getNearByCountLiveData(): LiveData<Int> = nearByCount

    /**
     * Only the last lifecycle bound is kept, so release removes the observer from that one alone.
     */
    fun bindLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
        lifecycle.addObserver(startObserver)
    }

    fun release() {
        lifecycle?.removeObserver(startObserver)
    }

    private fun list(): MutableLiveData<Map<String, List<DataRecord>>?> = if (listType == 2) nearBy else discovered

    /**
     * The people of the current list, whatever order they are in, or empty before its first load.
     */
    fun getContactItems(): Collection<Any> = list().value?.values?.firstOrNull() ?: emptyList()

    /** The person's detail opens. */
    fun selectContact(r: DataRecord) {
        // Nothing opens when no host is set or its fragment has no activity.
        val activity = host?.activity ?: return
        Navigator.openScreen(activity, Intent().putExtra("id", r.get("id")), ContactDetailFragment::class.java,
            Localization.Strings.getString("networking_title_detail"))
    }

    /** A list of people can always be searched and sorted. */
    fun isSearchEnabled(): Boolean = true

    fun isSortEnabled(): Boolean = true

    fun refreshNearBy() {
        listener?.onLoadingChanged(true)
        // Loading turns off before the answer is checked, so the indicator also clears on failure.
        callServer(app, "contacts/nearby", emptyList()) { data, error ->
            listener?.onLoadingChanged(false)
            if (data == null) {
                listener?.showError(error, false)
                return@callServer
            }
            // Nearby people come nearest first, unknown distances last, with ties broken by first
            // name and then name.
            val people = sorted(rows(data.optJSONArray("contacts")), SORT_DISTANCE)
            nearBy.value = mapOf(SORT_DISTANCE to ArrayList(people))
            nearByCount.value = people.size
        }
    }

    fun requestNearByContacts() = refreshNearBy()

    fun requestDiscoveredContacts() {
        // Discovered people keep the server's order under SORT_DEFAULT, which sorted leaves as
        // given; on failure the old list stays.
        callServer(app, "contacts/discover", emptyList()) { data, error ->
            if (data == null) listener?.showError(error, false)
            else discovered.value = mapOf(SORT_DEFAULT to ArrayList(rows(data.optJSONArray("contacts"))))
        }
    }

    fun requestData() {
        // Both calls run at once and may answer in either order; each fills only its own LiveData.
        requestDiscoveredContacts()
        refreshNearBy()
    }

    /** The list again, in the order chosen on the screen. */
    fun requestSortOrder() {
        // Without a host or a chosen order the list stays as it is.
        val sortBy = host?.sortOrder ?: return
        // For example, nearby people under SORT_DISTANCE, re-sorted with SORT_NAME, become one
        // entry keyed SORT_NAME in first-name order.
        list().value = mapOf(sortBy to ArrayList(sorted(getContactItems().filterIsInstance<DataRecord>(), sortBy)))
    }
}
