/*
 * Shows a list of contacts for an event, either the discovered list (list type 1) or the nearby
 * list (list type 2), and handles pull-to-refresh, sorting and errors for it. A DiscoverViewModel
 * is created per fragment instance and told the list type; this fragment registers itself as its
 * callbacks. LiveData observers set up in onCreate push maps of sort key to contacts into
 * showContacts, which puts a header in front and hands the list to a ContactAdapter that is
 * created on the first non-empty result. In the discovered list, a nearby-count banner opens a
 * second instance of this fragment with list type 2. newInstance must be used to build the
 * fragment, because it is the only place that sets discoveredContacts and listType.
 */
package com.melvovio.app.modules.contactdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.BaseActivity
import com.melvovio.app.TCActivity
import com.melvovio.app.modules.launcher.LauncherDrawer
import com.melvovio.app.modules.networking.helper.ContactListener
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.EventUtils
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.show
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.ConfirmDialog
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView

/**
 * Acts as its own contact, click and swipe-refresh listener, so each of the three refresh layouts
 * and the nearby banner route back into this instance.
 */
class DiscoveredContactsFragment : BaseContactsFragment(), ContactListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Scoped to this fragment, so a nearby instance opened from the discovered list gets a
     * separate view model.
     */
    private lateinit var viewModel: DiscoverViewModel
    /**
     * Set only by newInstance and read once in onViewCreated to fill the list before any LiveData
     * value arrives.
     */
    private lateinit var discoveredContacts: List<DataRecord>
    /**
     * Branches test either == 1 or == 2, so only these two values give consistent header, empty
     * view and menu behaviour.
     */
    private var listType: Int = 1 //1 for Discover list, 2 for Nearby List.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // List type and callbacks are passed to the view model before loadContacts registers
        // observers on its LiveData.
        viewModel = ViewModelProviders.of(this).get(DiscoverViewModel::class.java)
        viewModel.setListType(listType)
        viewModel.setCallbacks(this, this)
        // Observers use the fragment as owner, so LiveData delivers from onStart onwards, after
        // onViewCreated has created the view that showContacts requires.
        loadContacts()
        showLoading(true)
        Analytics.trackEvent("SORT_FIRST_NAME")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is LauncherDrawer) {
            (activity as LauncherDrawer).updateDrawerState()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with release in onDestroyView, so the view model follows the fragment lifecycle
        // only while a view exists.
        viewModel.bindLifecycle(lifecycle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.release()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_discovered_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.applyStyles(view as ViewGroup)

        // Setup refresh listener which triggers new data loading
        val mSwipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        // All three refresh layouts share this fragment's onRefresh, so a pull on the list, the
        // empty-search view or the empty-nearby view has the same effect.
        mSwipeRefreshLayout.setOnRefreshListener(this)

        // Setup refresh listener which triggers new data loading
        val emptySearchRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.emptySearchRefreshLayout) as SwipeRefreshLayout
        emptySearchRefreshLayout.setOnRefreshListener(this)

        // Setup refresh listener which triggers new data loading
        val emptyNearByViewRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.emptyNearByViewRefreshLayout) as SwipeRefreshLayout
        emptyNearByViewRefreshLayout.setOnRefreshListener(this)

        val searchView: LoopdEditText = view.findViewById(R.id.searchView) as LoopdEditText
        searchView.addTextChangedListener(this)
        // Rebuilds the menu now that the view exists; onCreateOptionsMenu does nothing while view
        // is null.
        activity?.invalidateOptionsMenu();

        // showContacts inserts a header at index 0 of the list it gets, so a fresh copy is passed.
        showContacts("SORT_DEFAULT", ArrayList<Any>(discoveredContacts))
    }

    /**
     * In list type 2 the sort item carries discoveredOrderMenuId and otherwise nearByOrderMenuId,
     * matching the item that onCreateOptionsMenu adds; either one opens the sort dialog, and the
     * call always falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (listType) {
            2 -> if (item.itemId == discoveredOrderMenuId) {
                showSortDialog()
            }
            else -> if (item.itemId == nearByOrderMenuId) {
                showSortDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns a header followed by the view model's current items; list type 1 gets
     * discoveredHeader and every other type gets getNearByHeader().
     */
    override fun getListItems(): ArrayList<Any> {
        val items = ArrayList<Any>()
        if (listType == 1) {
            items.add(0, discoveredHeader)
        } else {
            items.add(0, getNearByHeader())
        }
        items.addAll(viewModel.getContactItems())
        return items
    }


    override fun showContent() {
        view?.let { view ->
            view.findViewById<LinearLayout>(R.id.emptySearchView).hide()
            view.findViewById<LinearLayout>(R.id.emptyNearByView).hide()
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).show()
        }
    }

    /**
     * The empty view matches the list type: nearby lists show emptyNearByView, all others show
     * emptySearchView, while the main list is hidden in both cases.
     */
    override fun showEmpty() {
        view?.let { view ->
            if(listType == 2) {
                view.findViewById<LinearLayout>(R.id.emptyNearByView).show()
                view.findViewById<LinearLayout>(R.id.emptySearchView).hide()
            }else{
                view.findViewById<LinearLayout>(R.id.emptySearchView).show()
                view.findViewById<LinearLayout>(R.id.emptyNearByView).hide()
            }

            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).hide()
        }
    }

    /**
     * Only the nearby banner is handled; updateNearByCount attaches this listener when the count
     * is above zero.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.viewNearByContact -> {
                openNearByContacts()
            }
        }
    }

    override fun onContactSelected(contact: DataRecord) {
        viewModel.selectContact(contact)
    }

    override fun onContactLike(contact: DataRecord) {
        // These forwards do nothing until showContacts has created the adapter on its first
        // non-empty list.
        contactAdapter?.onItemLike(contact)
    }

    override fun onContactShare(contact: DataRecord) {
        contactAdapter?.onItemShare(contact)
    }

    override fun onContactClick(contact: DataRecord) {
        contactAdapter?.onItemClick(contact)
    }

    override fun onSearchStarted() {

    }

    override fun onSearchFinished() {

    }

    override fun onContactEdit(contact: DataRecord) {

    }

    override fun onContactDelete(contact: DataRecord) {

    }

    override fun onContactMove(contact: DataRecord) {

    }

    override fun onLoadingChanged(loading: Boolean) {

    }

    override fun showMessage(msgLocalization: String) {
        // Shown only while the view exists; the key is resolved through Localization before
        // display.
        view?.let { view ->
            Toast.makeText(context, Localization.Strings.get(msgLocalization), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a localized alert; confirming closes it, and when finish is true also navigates to the
     * lobby.
     */
    override fun showError(msgLocalization: String, finish: Boolean) {
        view?.let { view ->
            val confirmListener =  object : ConfirmDialog.ConfirmListener{
                override fun onConfirm(confirmView: View?, dialog: ConfirmDialog) {
                    dialog.dismiss()
                    if(finish) {
                        openLobby()
                    }
                }
            }
            AlertDialogs.show(view.context, false, "", Localization.Strings.get(msgLocalization),Localization.Strings.get("general_alert_button_ok"),confirmListener)
            // Which refresh spinners are stopped depends on the message key: a connection error
            // stops all three, a location error leaves the empty-search spinner, and any other key
            // leaves the empty-nearby spinner.
            if("general_alert_message_please_check_your_connection" == msgLocalization) {
                if(view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing = false
                if(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                if(view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing = false
            }else if("networking_error_enable_location" == msgLocalization ) {
                if(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                if(view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing = false
            }else{
                if(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                if(view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing = false
            }
        }
    }

    /**
     * Restores the action bar title before leaving: a nearby list sets the discovered-contacts
     * title, any other list sets the event's localized title for "19".
     */
    override fun onBackPressed(): Boolean {
        val activity = activity ?: return super.onBackPressed()
        val connectedEvent = Event.getInstance()
        val eventName = connectedEvent.eventName
        if (activity is TCActivity) {
            val supportActionBar = activity.supportActionBar ?: return super.onBackPressed()
            if(listType == 2) {
                supportActionBar.title = Localization.Strings.get("networking_title_discovered_contacts")
            }else{
                supportActionBar.title = EventUtils.getLocalizedTitle("19", connectedEvent.eventId)
            }
        }
        return super.onBackPressed()
    }

    /**
     * Nearby lists observe only the nearby contacts; other lists observe both the nearby count for
     * the banner and the discovered contacts.
     */
    private fun loadContacts(){
        if(listType == 2){
                viewModel.getNearByContactsLiveData().observe(this, Observer<Map<String, List<DataRecord>>?> { records ->

                    val sortType = records?.keys?.run {
                        if(isNotEmpty()){
                            elementAt(0)
                        } else {
                            null
                        }
                    }

                    // A null or empty map yields no sort type and leaves the list untouched.
                    sortType?.let {
                        val contacts = records?.get(sortType)
                        showContacts(sortType, contacts as ArrayList<Any>)
                    }
                })

        }else {
            // The count drives the nearby banner shown above the discovered list.
            viewModel.getNearByCountLiveData().observe(this, Observer <Int > { count ->
                updateNearByCount(count)
            })

            viewModel.getDiscoveredContactsLiveData().observe(this, Observer<Map<String, List<DataRecord>>?> { records ->

                val sortType = records?.keys?.run {
                    if(isNotEmpty()){
                        elementAt(0)
                    } else {
                        null
                    }
                }

                sortType?.let {
                    val contacts = records?.get(sortType)
                    showContacts(sortType, contacts as ArrayList<Any>)
                }
            })

        }

    }

    /**
     * A null count changes nothing; 0 or below hides the banner.
     */
    private fun updateNearByCount(count: Int?) {
        view?.let { view ->
            if(count != null){
                if(count > 0){
                    view.findViewById<LoopdLinearLayout>(R.id.viewNearByContact).show()
                    view.findViewById<LoopdTextView>(R.id.tvNearByContactCount).text = "$count"
                    view.findViewById<LoopdLinearLayout>(R.id.viewNearByContact).setOnClickListener(this)
                    // Accessibility text joins the count and a localized label, e.g. a count of 3
                    // gives "3 " followed by the nearby label.
                    view.findViewById<LoopdLinearLayout>(R.id.viewNearByContact).contentDescription = count.toString() + " " + Localization.Strings.get("networking_label_contacts_nearby")
                }else{
                    view.findViewById<LoopdLinearLayout>(R.id.viewNearByContact).hide()
                }
            }
        }
    }

    /**
     * Needs both a view and an activity and ignores a null list; the passed list is modified in
     * place because a header is inserted at index 0.
     */
    private fun showContacts(sortType: String, contacts: ArrayList<Any>?) {
        view?.let { view ->
            activity?.let { activity ->
                if (contacts != null) {
                    if (contacts.isNotEmpty()) {



                        // For 3 contacts in list type 1, the adapter receives 4 items with
                        // discoveredHeader at index 0.
                        if(listType == 1){
                            contacts.add(0,discoveredHeader)
                        }else {
                            contacts.add(0, getNearByHeader())
                        }

                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).show()
                        // Every refresh spinner is stopped once data arrives, whichever layout
                        // started the refresh.
                        if(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        if(view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing = false
                        if(view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing = false

                        // The adapter is built once, starting empty, with the view model's search
                        // and sort flags; later results only call updateContacts.
                        if (contactAdapter == null) {
                            val searchEnabled = viewModel.isSearchEnabled()
                            val sortEnabled = viewModel.isSortEnabled()
                            val streamAdapter = ContactAdapter(searchEnabled, ArrayList<Any>(), 2,sortEnabled)
                            contactAdapter = streamAdapter
                            view.findViewById<RecyclerView>(R.id.recyclerViewDiscoveredContact).layoutManager = createLayoutManager(view.context.applicationContext)
                            view.findViewById<RecyclerView>(R.id.recyclerViewDiscoveredContact).adapter = contactAdapter

                        }
                        contactAdapter?.updateContacts(sortType, contacts)
                        showContent()
                    } else {
                        if(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        if(view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptySearchRefreshLayout).isRefreshing = false
                        if(view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing)view.findViewById<SwipeRefreshLayout>(R.id.emptyNearByViewRefreshLayout).isRefreshing = false

                        // With no adapter yet there is nothing to clear, so the list layout is
                        // just hidden; otherwise the adapter receives the empty list so old rows
                        // vanish.
                        if (contactAdapter == null) {
                            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).hide()
                        } else {
                            contactAdapter?.updateContacts(sortType, contacts)
                        }
                        showEmpty()
                    }
                }
            }
        }
    }

    /**
     * finishWithRefresh runs first; the nearby refresh is asked for only outside the nearby list.
     */
    override fun onRefresh() {
        finishWithRefresh()
        if(listType != 2) {
            viewModel.refreshNearBy()
        }
    }

    /**
     * These base-class refresh hooks each call finishWithRefresh and then ask the view model for
     * one kind of data.
     */
    override fun onNearByRefresh() {
        finishWithRefresh()
        viewModel.requestNearByContacts()
    }

    override fun onDataRefresh(){
        finishWithRefresh()
        viewModel.requestData()
    }

    override fun onDiscoveredRefresh() {
        finishWithRefresh()
        viewModel.requestDiscoveredContacts()
    }



    override fun onSortRefresh() {
        finishWithRefresh()
        viewModel.requestSortOrder()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Requires context, activity and view; if any is missing, neither the changes nor the base
        // call happen, which is why onViewCreated invalidates the menu again.
        context?.applicationContext?.let {
            activity?.let { activity ->
                view?.let { view ->
                    val searchItem = menu.findItem(searchMenuId)
                    // Search, max and refresh items are hidden whenever they are present.
                    searchItem?.isVisible = false
                    val maxItem  = menu.findItem(maxMenuId)
                    maxItem?.isVisible = false
                    val refreshItem  = menu.findItem(refreshMenuId)
                    refreshItem?.isVisible = false

                    val nearByOrder  = menu.findItem(nearByOrderMenuId)
                    val discoveredOrder  = menu.findItem(discoveredOrderMenuId)

                    // Each list type hides the other type's sort item and shows its own.
                    when (listType) {
                        2 -> {
                            nearByOrder?.isVisible = false

                            // findItem returns null only before the item is added, so the sort
                            // item is created once and just updated on later menu rebuilds.
                            if (discoveredOrder == null) {
                                menu.add(Menu.NONE, discoveredOrderMenuId, Menu.NONE, Localization.Strings.get("networking_label_order_by"))?.apply {
                                    icon = ViewUtils.tintDrawable(activity, R.drawable.icon_sessionfilter, Localization.Strings.getColor("navigationColor"))
                                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    // Sorting is enabled only while the search field holds text,
                                    // as checked by StringUtils.hasText.
                                    this.isEnabled  = StringUtils.hasText(view.findViewById<LoopdEditText>(R.id.searchView).text.toString())
                                }
                            }else{
                                discoveredOrder.isEnabled  = StringUtils.hasText(view.findViewById<LoopdEditText>(R.id.searchView).text.toString())

                            }
                        }
                        else -> {
                            discoveredOrder?.isVisible = false

                            if (nearByOrder == null) {
                                menu.add(Menu.NONE, nearByOrderMenuId, Menu.NONE, Localization.Strings.get("networking_label_order_by"))?.apply {
                                    icon = ViewUtils.tintDrawable(activity, R.drawable.icon_sessionfilter, Localization.Strings.getColor("navigationColor"))
                                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                                    this.isEnabled  = StringUtils.hasText(view.findViewById<LoopdEditText>(R.id.searchView).text.toString())
                                }
                            }else{
                                nearByOrder.isEnabled  = StringUtils.hasText(view.findViewById<LoopdEditText>(R.id.searchView).text.toString())

                            }
                        }
                    }

                    super.onCreateOptionsMenu(menu, inflater)
                }
            }
        }
    }

    /**
     * Uses the nearby LiveData's current value; with no value yet or an empty map nothing opens.
     */
    private fun openNearByContacts() {
        activity?.apply {
            if(activity is BaseActivity) {
                val data = viewModel.getNearByContactsLiveData().value ?: return
                val sortKey = data.keys
                if (sortKey.isNotEmpty()) {
                    val contacts = data[sortKey.elementAt(0)]
                    // Opens a new instance with list type 2 and the first sort key's contacts
                    // copied into a new list.
                    val contactsFragment = newInstance(ArrayList(contacts),Localization.Strings.get("networking_label_contacts_nearby"),2)
                    this@DiscoveredContactsFragment.showFragment(activity as BaseActivity,contactsFragment)
                }
            }
        }
    }

    private fun openLobby() {
        Navigator.openLobby(this)
    }

    companion object {
        /**
         * Fields are set directly on the instance and only the title goes into the arguments
         * Bundle, so discoveredContacts and listType exist only on an instance built here.
         */
        fun newInstance(contacts: List<DataRecord>, title:String,listType:Int): DiscoveredContactsFragment {
            val fragment = DiscoveredContactsFragment()
            val args = Bundle()
            args.putString("title", title)
            fragment.discoveredContacts = contacts
            fragment.listType = listType
            fragment.arguments = args
            return fragment
        }
    }
}
