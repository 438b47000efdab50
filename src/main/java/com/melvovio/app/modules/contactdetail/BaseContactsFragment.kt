package com.melvovio.app.modules.contactdetail

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_COMPANY
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DATE
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DEFAULT
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DISTANCE
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_NAME
import com.melvovio.app.utils.Localization

/**
 * Base of the contact list screens (my contacts, discovered and nearby people): the list's
 * adapter, its header items, the search field (the screen is its TextWatcher), the sort dialog,
 * the menu items' ids and the refresh spinners. A new view gets a new adapter.
 */
abstract class BaseContactsFragment : BaseFragment(), TextWatcher {

    /**
     * Set to null in onDestroyView, so each new view builds its own adapter instead of keeping the
     * old view's one.
     */
    var contactAdapter: ContactAdapter? = null

    var adapter: ContactAdapter?
        get() = contactAdapter
        set(value) {
            contactAdapter = value
        }

    /** The sort order chosen in the sort dialog. */
    var sortOrder = SORT_DEFAULT

    /**
     * Kept so that a spinner asked for before the view exists is started in onViewCreated.
     */
    private var loading = false

    val discoveredHeader: Any
        get() = ContactAdapter.Header(Localization.Strings.getString("networking_title_discovered_contacts"))

    fun getNearByHeader(): Any = ContactAdapter.Header(Localization.Strings.getString("networking_label_contacts_nearby"))

    /**
     * A Header with no title binds as a hidden, empty title, which makes it a spacer row.
     */
    fun headerItem(): Any = ContactAdapter.Header(null)

    fun footerItem(): Any = ContactAdapter.Header(null)

    /**
     * Ids run from Menu.FIRST + 1 to Menu.FIRST + 8, one apart, so no two menu items share an id.
     */
    fun settingsMenuId(): Int = Menu.FIRST + 1
    fun orderMenuId(): Int = Menu.FIRST + 2
    fun exportMenuId(): Int = Menu.FIRST + 3
    val nearByOrderMenuId = Menu.FIRST + 4
    val discoveredOrderMenuId = Menu.FIRST + 5
    val searchMenuId = Menu.FIRST + 6
    val maxMenuId = Menu.FIRST + 7
    val refreshMenuId = Menu.FIRST + 8

    fun createLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /** The list's items as the screen builds them. */
    open fun buildItems(): java.util.ArrayList<Any> = getListItems()

    open fun getListItems(): ArrayList<Any> = ArrayList()

    /** The list empties until new data comes. */
    fun resetList() {
        // An empty list rather than null, so the adapter shows no rows and its search still works.
        contactAdapter?.update(sortOrder, ArrayList())
    }

    /** The list shows the screen's items anew. */
    fun refreshList() {
        contactAdapter?.updateWithRefresh(sortOrder, buildItems())
    }

    fun openSortOptions() = showSortDialog()

    /** Name, company, date or distance: the screen's list takes the order. */
    fun showSortDialog() {
        val context = context ?: return
        val orders = arrayOf(SORT_NAME, SORT_COMPANY, SORT_DATE, SORT_DISTANCE)
        val labels = arrayOf("networking_label_sort_name", "networking_label_sort_company", "networking_label_sort_date", "networking_label_sort_distance")
            .map { Localization.Strings.getString(it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(Localization.Strings.getString("networking_label_order_by"))
            .setItems(labels) { _, which -> onSortChosen(orders[which]) }
            .show()
    }

    private fun onSortChosen(order: String) {
        sortOrder = order
        // Screens that implement ContactRequestCallbacks sort through their callbacks. On other
        // screens the adapter reorders the rows it already holds.
        val callbacks = this as? ContactRequestCallbacks
        when (order) {
            SORT_NAME -> callbacks?.onSortByName()
            SORT_COMPANY -> callbacks?.onSortByCompany()
            SORT_DATE -> callbacks?.onSortByDate()
            SORT_DISTANCE -> callbacks?.onSortByDistance()
        }
        if (callbacks == null) contactAdapter?.sort(order)
    }

    /** The refresh spinner turns until the data is shown (set before the view, it turns once there is one). */
    fun showLoading(show: Boolean) {
        loading = show
        view?.let { spin(it, show) }
    }

    /** The refresh has ended: the spinners stop. */
    fun finishWithRefresh() = showLoading(false)

    private fun spin(view: View, on: Boolean) {
        if (view is SwipeRefreshLayout) {
            // A refresh layout that is not visible never spins, even when on is true.
            view.isRefreshing = on && view.visibility == View.VISIBLE
        }
        if (view is ViewGroup) {
            // The whole view tree is searched, so every SwipeRefreshLayout under the view follows
            // the flag.
            for (i in 0 until view.childCount) spin(view.getChildAt(i), on)
        }
    }

    /** The lists have their menu (order, settings...). */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts a spinner that was asked for before the view existed. A new layout does not spin,
        // so nothing is needed to stop one.
        if (loading) spin(view, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contactAdapter = null
    }

    /** The search's people, or the screen's empty view when none. */
    open fun showContent() {
        (this as? ContactRequestCallbacks)?.showContactLayout()
    }

    open fun showEmpty() {
        (this as? ContactRequestCallbacks)?.showEmptySearchView()
    }

    override fun afterTextChanged(s: Editable?) {
        // Without an adapter (no data shown yet, or the view is gone), typing does nothing.
        val adapter = contactAdapter ?: return
        adapter.search(s?.toString() ?: "")
        // The empty view shows only for a search that finds no people. An empty list with no
        // search text shows the content layout.
        if (adapter.count() == 0 && adapter.isSearchActive) showEmpty() else showContent()
        // The menu is rebuilt after every change of the search text.
        activity?.invalidateOptionsMenu()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
