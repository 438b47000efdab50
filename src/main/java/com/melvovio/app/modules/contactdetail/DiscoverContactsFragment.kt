/*
 * Shows the signed-in user's contact list with search, sorting, export and a sliding "discover"
 * panel, driven by a ContactViewModel whose LiveData streams are observed from onCreate.
 * onViewCreated wires the refresh and search listeners and asks the view model to load contacts,
 * and each contact delivery lazily builds the ContactAdapter and switches which sections of the
 * layout are visible. Expanding the sliding panel adds a DiscoverPanelFragment and requests
 * discovered contacts. The result comes back through the discoveredContacts stream, is shown after
 * a delay taken from the panel, and then the panel collapses and removes that fragment again. A
 * back-stack listener on the activity reloads the list whenever the fragment becomes the root
 * again, and onDestroyView unregisters that listener and drops pending delayed work.
 */
package com.melvovio.app.modules.contactdetail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aventri.solarmediaevents8210.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.BaseActivity
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Analytics as UtilsAnalytics
import com.melvovio.app.utils.Analytics2
import com.melvovio.app.utils.AppPrefs
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DebouncedClickListener
import com.melvovio.app.utils.DensityUtils
import com.melvovio.app.utils.Analytics.Tracker as EventTracker
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewUtils2
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.ConfirmDialog
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView

import java.io.File

/**
 * Acts as the view model's ContactRequestCallbacks target and as the refresh listener of both
 * swipe layouts, so one onRefresh serves the list and the empty state.
 */
class DiscoverContactsFragment : BaseContactsFragment(), ContactRequestCallbacks,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in showDiscoverResults to post the delayed opening of results; onDestroyView clears
     * its queue so that posted block cannot run after the view is gone.
     */
    private var handler: Handler? = null
    /**
     * Kept only so onDestroyView can unregister the listener from the activity's fragment manager,
     * which outlives this fragment's view and would otherwise keep invoking it.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * Assigned in onCreate before any observer or callback can use it, so no other lifecycle
     * method may run ahead of onCreate.
     */
    private lateinit var viewModel : ContactViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        // The fragment is passed for both parameters of attach.
        viewModel.attach(this, this)
        // Observers use the fragment, not the view, as lifecycle owner, so they survive view
        // recreation; each handler therefore re-checks that a view exists.
        observeViewModel()
        setHasOptionsMenu(true)
        // Analytics run only when arguments exist; a missing launcherid falls back to the default
        // given to getString.
        arguments?.let {
            UtilsAnalytics.setParam("launcher", it.getString("launcherid", ""))
            Analytics.track(Analytics.screenEvent())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // Flags the hosting activity's intent as a child activity before the listener is
            // registered.
            it.intent.putExtra("isChildActivity", true)
            val onBackStackChangedListener = object :FragmentManager.OnBackStackChangedListener{
                override fun onBackStackChanged() {
                    val manager = it.supportFragmentManager
                    val backStackEntryCount = manager.backStackEntryCount
                    // An empty back stack means this fragment is the visible root again, so
                    // accessibility is restored and the list is reloaded through onRefresh.
                    if (backStackEntryCount == 0) {
                        /* back to root view */
                        view?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        onRefresh()
                    }
                }
            }
            // Registered on the activity's manager, not the child manager, so it sees screens
            // pushed on top of this fragment.
            it.supportFragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
            backStackListener = onBackStackChangedListener
            Analytics2.track(this, Analytics2.createEvent("19", "list", null))
        }
    }

    /**
     * Returns true when back was consumed by clearing an active search; with no adapter or no
     * search the base class decides.
     */
    override fun isOnBackPressed(): Boolean {
        adapter?.let {
            if (it.isSearchActive) {
                it.clearSearch()
                return true
            } else {
                return super.isOnBackPressed()
            }
        }
        return super.isOnBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_contact_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a session the method returns before any listener is wired or loadContacts is
        // called, so the contact observers never receive data for this view.
        if (!AppPrefs.UserSession.isLoggedIn()){
            showLoginRequired()
            return
        }
        ViewUtils.setupLayout(view as ViewGroup)
        setupDiscoverButtons(view)
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout).setOnRefreshListener(this)
        // The fragment itself is the text watcher for the search field.
        view.findViewById<LoopdEditText>(R.id.searchView).addTextChangedListener(this)
        // Results arrive asynchronously through the contacts or refreshableContacts observers, not
        // as a return value.
        viewModel.loadContacts(false)
    }

    private fun observeViewModel() {
        viewModel.refreshableContacts.observe(this, Observer { map ->
            val sort = map?.keys?.elementAtOrNull(0)
            val contacts = sort?.let { map?.get(it) }
            sort?.let { showContactListWithRefresh(it, contacts as ArrayList<Any>) }
        })

        // Same unpacking as above, but it calls showContactList, which hands the data to
        // adapter.update instead of updateWithRefresh.
        viewModel.contacts.observe(this, Observer { map ->
            val sort = map?.keys?.elementAtOrNull(0)
            val contacts = sort?.let { map?.get(it) }
            sort?.let { showContactList(it, contacts as ArrayList<Any>) }
        })

        viewModel.contactRequestCount.observe(this, Observer { count ->
            updateContactRequestCount(count)
        })

        viewModel.discoveredContacts.observe(this, Observer { contacts ->
            // Update UI with discovered contacts
            showDiscoverResults(contacts)
        })

    }


    private fun setupDiscoverButtons(view: View) {
        // One rounded drawable instance is shared as background by both discover buttons.
        val createRoundedDrawable = AlertDialogs.createRoundedDrawable(
            1, Localization.Strings.getColor("buttonBackgroundColor"),
            0, 0, 0xFFFFFFFF.toInt()
        )
        val dragedDiscoverButton = view.findViewById<ImageView>(R.id.dragedDiscoverButton)
        dragedDiscoverButton?.background = createRoundedDrawable

        val discoverButton = view.findViewById<ImageView>(R.id.discoverButton)
        discoverButton?.background = createRoundedDrawable

        view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                // Over the first 15% of the slide the discover layout fades in along
                // (offset/0.15)^0.3. Offset 0 gives 0, 0.075 gives 0.5^0.3 ≈ 0.81, and 0.15 gives
                // 1. Beyond that it stays fully opaque.
                if (slideOffset <= 0.15) {
                    panel.findViewById<LinearLayout>(R.id.discoverLayout)?.alpha =
                        Math.pow((slideOffset.div(0.15)), 0.3).toFloat()
                } else {
                    panel.findViewById<LinearLayout>(R.id.discoverLayout)?.alpha = 1F
                }
                // Cross-fades the two buttons. At offset 0.4 the dragged button has alpha 0.4 and
                // the discover button 0.6.
                panel.findViewById<ImageView>(R.id.dragedDiscoverButton)?.alpha = slideOffset
                panel.findViewById<ImageView>(R.id.discoverButton)?.alpha = (1 - slideOffset)
            }

            override fun onPanelStateChanged(
                panel: View,
                previousState: SlidingUpPanelLayout.PanelState,
                newState: SlidingUpPanelLayout.PanelState
            ) {
                when (newState) {
                    // Fully or partly open starts discovery: the keyboard is hidden, dragging is
                    // locked so the panel stays put, the panel fragment is added and discovered
                    // contacts are requested. Their result comes back through the
                    // discoveredContacts observer.
                    SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.ANCHORED -> {
                        DensityUtils.hideKeyboard(view)
                        disableSlidingTouch(view)
                        showDiscoverPanel()

                        viewModel.loadDiscoverContacts()

                    }
                    // Closing undoes the open state. The panel fragment is removed only while this
                    // fragment is added, dragging is unlocked, and the empty-state view is shown
                    // if no list was ever built.
                    SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                        if (isAdded) {
                            removeDiscoverPanel()
                        }
                        enableSlidingTouch(view)
                        showNoContactsState(view)
                    }
                    else -> {
                    }
                }
            }
        })

        view.findViewById<ImageView>(R.id.discoverButton)?.contentDescription = Localization.Strings.getString("networking_action_discover")


    }

    /**
     * Uses the same tag that showDiscoverPanel adds under. If no fragment has that tag, nothing is
     * committed.
     */
    private fun removeDiscoverPanel() {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.findFragmentByTag("DiscoverPanelFragment")?.let {
            fragmentManager.beginTransaction().remove(it).commit()
        }

    }

    fun enableSlidingTouch(view: View) {
        view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.setTouchEnabled(true)
    }

    fun disableSlidingTouch(view: View) {
        view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.setTouchEnabled(false)
    }

    /**
     * Each call adds a new DiscoverPanelFragment into discoverContainer on the activity's manager.
     * The commit is asynchronous, so findDiscoverPanel may not see it at once.
     */
    fun showDiscoverPanel() {
        if (isAdded) {
            activity?.let {
                val fragmentManager = it.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.add(
                    R.id.discoverContainer,
                    DiscoverPanelFragment.newInstance(),
                    "DiscoverPanelFragment"
                )
                fragmentTransaction.commit()
            }
        }
    }
    /**
     * Collapsing first makes the state listener remove the panel fragment before the base class's
     * refreshList runs.
     */
    fun reloadDiscover() {
        DensityUtils.hideKeyboard(view)
        collapsePanel()
        refreshList()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the view model is re-bound to the lifecycle each time the
        // fragment becomes visible.
        viewModel.observeLifecycle(lifecycle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the back-stack listener before clearing view model data, so a back-stack
        // change during teardown cannot trigger onRefresh.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackListener = null
        viewModel.clearData()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Acts only when no adapter exists, which means no contact list has been shown yet. In that
     * case the panel is hidden, the discover info is shown and the menu is rebuilt.
     */
    private fun showNoContactsState(view: View?) {
        if (adapter == null) {
            view?.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.hide(it) }
            view?.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.show(it) }
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Runs before every list update and leaves the panel draggable and the discoverPanel view
     * visible.
     */
    private fun showDiscoverPanelOff(view: View) {
        enableSlidingTouch(view)
        view.findViewById<View>(R.id.discoverPanel)?.let { ViewUtils2.show(it) }
    }

    /**
     * A null list only collapses the panel, and an empty list collapses it and shows a toast. A
     * non-empty list needs the tagged panel fragment to be a DiscoverPanelFragment, otherwise the
     * panel just collapses. The method returns early when there is no view.
     */
    private fun showDiscoverResults(contacts: List<DataRecord>?) {
        val view = view ?: return
        if (contacts != null) {
            if (contacts.size > 0) {
                val fragment = findDiscoverPanel()
                if (fragment == null || fragment !is DiscoverPanelFragment) {
                    collapsePanel()
                    return
                }
                // wait for the panel animation before opening the results
                val delay = fragment.scheduleAvatarLoads(contacts)
                // Handler() binds to the current thread's looper; LiveData observers run on the
                // main thread, so the block is posted there.
                handler = Handler()
                handler?.postDelayed({
                    collapsePanel()
                    openDiscoveredContacts(contacts)
                }, delay)
            } else {
                collapsePanel()
                Toast.makeText(
                    view.context.applicationContext,
                    Localization.Strings.getString(getString(R.string.networking_msg_no_contact_discover)),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        collapsePanel()
    }

    /**
     * Results open only from a BaseActivity host; for any other activity nothing happens.
     */
    private fun openDiscoveredContacts(contacts: List<DataRecord>) {
        val activity = activity ?: return
        if (activity is BaseActivity) {
            val fragment = DiscoveredContactsFragment.newInstance(
                contacts,
                Localization.Strings.getString("networking_title_discovered_contacts"),
                1
            )
            showFragment(activity, fragment)
        }
    }

    private fun showContactList(sortBy: String, it: ArrayList<Any>?) {
        // Locks on the fragment instance, the same monitor as showContactListWithRefresh, so the
        // two never interleave their view and adapter changes.
        synchronized(this@DiscoverContactsFragment) {

            // Needs both a view and an activity, otherwise nothing changes.
            val view = view ?: return
            activity ?: return

            showDiscoverPanelOff(view)
            // A null list leaves everything as it is apart from the panel reset above.
            it?.let {contacts->
                if (contacts.size > 0) {
                    // The list from the view model is changed in place. The header item goes to
                    // index 0, ahead of every contact, before the adapter receives it.
                    contacts.add(0, headerItem())
                    view.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.hide(it) }
                    view.findViewById<RelativeLayout>(R.id.downloadView)?.let { ViewUtils2.hide(it) }
                    view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.show(it) }
                    view.findViewById<LoopdEditText>(R.id.searchView)?.let { ViewUtils2.show(it) }
                    view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.show(it) }
                    view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.show(it) }
                    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
                        // Either swipe layout may have started the reload, so both spinners are
                        // stopped.
                        if (it.isRefreshing) {
                            it.isRefreshing = false
                        }
                    }
                    view.findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.let {
                        if (it.isRefreshing) {
                            it.isRefreshing = false
                        }
                    }

                    // The adapter is built once with an empty list and wired to the RecyclerView
                    // only then. Later deliveries reuse it through update.
                    if (adapter == null) {
                        adapter = ContactAdapter(viewModel.shouldShowInterest(),ArrayList(),1,viewModel.isSortable
                        )

                        view.findViewById<RecyclerView>(R.id.recyclerViewMyContact)
                            .apply {
                                layoutManager = createLayoutManager(view.context.applicationContext)
                                // The qualified this is needed because inside apply a bare adapter
                                // would mean the RecyclerView's own property.
                                adapter = this@DiscoverContactsFragment.adapter
                            }
                    }

                    // The sort key and the list, now led by the header, replace the adapter's
                    // content.
                    adapter?.update(sortBy, contacts)
                    activity?.invalidateOptionsMenu()
                    updateTopViewBackground(view)
                } else {
                    // An empty list hides the contact area only if no list was ever shown.
                    // Otherwise the previous items stay, and only the request bar is re-evaluated.
                    if (adapter == null) {
                        view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.hide(it) }
                    }
                    updateContactRequestBar(view)
                }
            }
        }
    }

    /**
     * Same flow as showContactList; the only difference is that the adapter receives
     * updateWithRefresh. Used by the refreshableContacts observer and by onContactsLoaded.
     */
    private fun showContactListWithRefresh(sortBy: String, it: ArrayList<Any>?) {
        synchronized(this@DiscoverContactsFragment) {

            val view = view ?: return
            activity ?: return

            showDiscoverPanelOff(view)
            it?.let {contacts->

                if (contacts.size > 0) {
                    // As in showContactList, the delivered list gets the header item at index 0 in
                    // place.
                    contacts.add(0, headerItem())
                    view.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.hide(it) }
                    view.findViewById<RelativeLayout>(R.id.downloadView)?.let { ViewUtils2.hide(it) }
                    view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.show(it) }
                    view.findViewById<LoopdEditText>(R.id.searchView)?.let { ViewUtils2.show(it) }
                    view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.show(it) }
                    view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.show(it) }
                    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
                        if (it.isRefreshing) {
                            it.isRefreshing = false
                        }
                    }
                    view.findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.let {
                        if (it.isRefreshing) {
                            it.isRefreshing = false
                        }
                    }

                    if (adapter == null) {
                        adapter = ContactAdapter(viewModel.shouldShowInterest(),ArrayList(),1,viewModel.isSortable
                        )

                        view.findViewById<RecyclerView>(R.id.recyclerViewMyContact)
                            .apply {
                                layoutManager = createLayoutManager(view.context.applicationContext)
                                adapter = this@DiscoverContactsFragment.adapter
                            }
                    }

                    // The one step that differs from showContactList.
                    adapter?.updateWithRefresh(sortBy, contacts)
                    activity?.invalidateOptionsMenu()
                    updateTopViewBackground(view)
                } else {
                    if (adapter == null) {
                        view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.hide(it) }
                    }
                    updateContactRequestBar(view)
                }
            }
        }
    }

    /**
     * The bar is white when there is no adapter or no pending request in it, and light grey
     * otherwise.
     */
    private fun updateTopViewBackground(view: View) {
        if ((adapter?.contactRequestCount() ?: 0) <= 0) {
            view.findViewById<LinearLayout>(R.id.topView).setBackgroundColor(Color.WHITE)
        } else {
            view.findViewById<LinearLayout>(R.id.topView).setBackgroundColor(Color.parseColor("#f4f6f8"))
        }
    }

    /**
     * Reads the latest request count from LiveData, with null treated as 0. The bar hides only
     * when there are no requests and neither contact stream holds a non-empty map.
     */
    private fun updateContactRequestBar(view: View) {
        val requestCount = viewModel.contactRequestCount.value ?: 0
        if (requestCount<= 0 && !hasContacts()) {
            view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.hide(it) }
        } else {
            updateTopViewBackground(view)
            view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.show(it) }
        }
    }

    /**
     * Called after a removal. Once the adapter holds no requests, the top bar hides unless the
     * request row is still visible, and the discover info is redrawn.
     */
    private fun refreshContactRequests() {
        view?.let { view ->
            if ((adapter?.contactRequestCount() ?: 0) <= 0) {
                if (view.findViewById<LoopdLinearLayout>(R.id.viewContactRequest)?.visibility != View.VISIBLE) {
                    view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.hide(it) }
                }
                updateDiscoverInfo(viewModel.isDiscoverable)
            }
        }
    }

    override fun onContactSelected(contactRecord: DataRecord) {
        viewModel.selectContact(contactRecord)

    }



    /**
     * Shared by both swipe layouts, the back-stack listener and a refresh activity result. The
     * list is reset before the reload so the new data does not merge with the old.
     */
    override fun onRefresh() {
        resetList()
        viewModel.reload()
    }

    /**
     * A null count changes nothing. A count above 0 shows the request row, and a count of 0 or
     * less hides the row and lets updateContactRequestBar decide on the bar.
     */
    private fun updateContactRequestCount(count: Int?) {
        val view = view ?: return
        count?.let {
            if (it > 0) {
                view.findViewById<LinearLayout>(R.id.topView)?.let { ViewUtils2.show(it) }
                view.findViewById<LoopdLinearLayout>(R.id.viewContactRequest)?.let { ViewUtils2.show(it) }
                // Each positive count sets a fresh listener, replacing the previous one.
                view.findViewById<LoopdLinearLayout>(R.id.viewContactRequest)?.setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        openContactRequests()
                    }

                })
                view.findViewById<LoopdTextView>(R.id.tvContactRequestCount)?.text = it.toString()
                updateTopViewBackground(view)
                // Spoken text joins the number and the localized label, e.g. 3 becomes "3 "
                // followed by the pending-requests string.
                view.findViewById<LoopdLinearLayout>(R.id.viewContactRequest).contentDescription =
                    "$it ${Localization.Strings.getString("networking_label_pending_requests")}"
            } else {
                view.findViewById<LoopdLinearLayout>(R.id.viewContactRequest)?.let { ViewUtils2.hide(it) }
                updateContactRequestBar(view)
            }
        }
    }

    override fun onContactDetailRequested(contactRecord: DataRecord) {
        activity?.let { context ->
            val intent = Intent()
            // The detail screen receives only the contact's id field.
            intent.putExtra("id", contactRecord.getField("id"))
            Navigator.openScreen(context, intent, ContactDetailFragment::class.java, Localization.Strings.getString("networking_title_detail"))
        }
    }

    override fun onContactChecked(contactRecord: DataRecord) {
        adapter?.selectContact(contactRecord)
    }

    override fun onContactLongPressed(contactRecord: DataRecord) {
    }

    override fun exportToEmail() {
        // The export is recorded in the view model first. Analytics follow only when both
        // arguments and a context exist.
        viewModel.recordExportEmail()
        arguments?.let {
            context?.let { c ->
                val trackId = it.getString("launcherid", "")
                UtilsAnalytics.track("exporttoemail", "launcher",
                    trackId,
                    AppPrefs.UserSession.getUserId(c.applicationContext) ?: ""
                )
            }
        }
    }

    override fun exportToAddressBook() {
        // Same pattern as exportToEmail, with the address-book event name.
        viewModel.recordExportAddressBook()
        arguments?.let {
            context?.let { c ->
                val trackId = it.getString("launcherid", "")
                UtilsAnalytics.track("exporttoaddressbook", "launcher",
                    trackId,
                    AppPrefs.UserSession.getUserId(c.applicationContext) ?: ""
                )
            }
        }
    }

    override fun onContactAccepted(contactRecord: DataRecord) {
        viewModel.acceptContact(contactRecord)
    }

    override fun onContactRemoved(contactRecord: DataRecord) {
        // The adapter is updated directly, then the request bar and empty state are re-checked.
        adapter?.removeContact(contactRecord)
        // check contact requests, so that we can update the view
        refreshContactRequests()
    }

    override fun showToast(message: String) {
        // The message is a localization key and is shown only while a view exists.
        view?.let {
                Toast.makeText(context, Localization.Strings.getString(message), Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun showAlert(message: String, finishActivity: Boolean) {
        view?.let {
            // A single OK button; when finishActivity is set, confirming also navigates home.
            AlertDialogs.showDialog(it.context, false, "", Localization.Strings.getString(message), Localization.Strings.getString("general_alert_button_ok"), object :ConfirmDialog.ConfirmListener{
                override fun onConfirm(view: View?, confirmDialog: ConfirmDialog) {
                    confirmDialog.dismiss()
                    if (finishActivity) { openHome() }
                }
            })

        }
    }

    private fun openHome() {
        Navigator.openHome(this)
    }

    private fun openContactRequests() {
        activity?.let {context->
            val navListItem = Intent()
            Navigator.openScreen(context, navListItem,
                ContactRequestsFragment::class.java, Localization.Strings.getString("networking_title_contact_requests"))
        }
    }

    private fun openSettings() {
        activity?.let {context->
            Navigator.openScreen(
                context,
                Intent(),
                NetworkingSettingFragment::class.java,
                Localization.Strings.getString("networking_label_settings")
            )
        }
    }

    /**
     * Shows the download view and hides both the discover info and the sliding panel, then
     * rebuilds the menu.
     */
    override fun hideDownloadView() {
        view?.let {
            it.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.hide(it) }
            it.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.hide(it) }
            it.findViewById<RelativeLayout>(R.id.downloadView)?.let { ViewUtils2.show(it) }
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Switches to the discover-info state. Only the not-discoverable text is set here; otherwise
     * the current text stays.
     */
    override fun updateDiscoverInfo(discoverable: Boolean) {

        view?.let { view ->

            view.findViewById<RelativeLayout>(R.id.downloadView)?.let { ViewUtils2.hide(it) }
            view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.hide(it) }
            view.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.show(it) }

            val createRoundedDrawable = AlertDialogs.createRoundedDrawable(
                1,
                Localization.Strings.getColor("buttonBackgroundColor"),
                0, 0, -0x1
            )
            view.findViewById<ImageView>(R.id.discoverInfoButton).background = createRoundedDrawable
            if (!discoverable) {
                view.findViewById<LoopdTextView>(R.id.tvDiscoverInfo).setText(Localization.Strings.getString("networking_label_settings_not_discoverable"))
            }


            // Taps within 300 ms of each other count once. A tap swaps the info back for the
            // panel, makes the discover layout opaque and expands the panel, which starts
            // discovery through the state listener.
            view.findViewById<ImageView>(R.id.discoverInfoButton)?.setOnClickListener(object : DebouncedClickListener(300L) {
                override fun onDebouncedClick(v: View) {
                    view.findViewById<View>(R.id.contactsDiscoverInfo)?.let {
                        ViewUtils2.hide(it)
                    }
                    view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let {
                        ViewUtils2.show(it)
                    }

                    view.findViewById<LinearLayout>(R.id.discoverLayout)?.apply {
                        alpha = 1F
                    }
                    expandPanel()

                }
            })
            activity?.invalidateOptionsMenu()

            view.findViewById<ImageView>(R.id.discoverInfoButton).contentDescription = Localization.Strings.getString("networking_action_discover")

        }

    }

    /**
     * When enabled, dragging starts only from the discover button. When disabled, both buttons
     * hide and the drag view is left as it was.
     */
    override fun setDiscoverEnabled(enabled: Boolean) {
        view?.let { view ->
            if (enabled) {
                view.findViewById<ImageView>(R.id.discoverButton)?.let { ViewUtils2.show(it) }
                view.findViewById<ImageView>(R.id.dragedDiscoverButton)?.let { ViewUtils2.show(it) }
                view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
                    .setDragView(view.findViewById<ImageView>(R.id.discoverButton))
            } else {
                view.findViewById<ImageView>(R.id.discoverButton)?.let { ViewUtils2.hide(it) }
                view.findViewById<ImageView>(R.id.dragedDiscoverButton)?.let { ViewUtils2.hide(it) }
            }
        }
    }

    /**
     * Swaps the contact area for the empty-search view; showContactLayout reverses it.
     */
    override fun showEmptySearchView() {
        view?.let { view ->
            view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.hide(it) }
            view.findViewById<LinearLayout>(R.id.emptySearchView)?.let { ViewUtils2.show(it) }
        }
    }

    override fun showContactLayout() {
        view?.let { view ->
            view.findViewById<LinearLayout>(R.id.emptySearchView)?.let { ViewUtils2.hide(it) }
            view.findViewById<FrameLayout>(R.id.contactLayout)?.let { ViewUtils2.show(it) }
        }
    }

    /**
     * Sets EXPANDED only when the panel is not already open, but always locks touch so the user
     * cannot drag it shut during discovery.
     */
    private fun expandPanel() {
        view?.let { view ->
            if (!isPanelExpanded()) {
                view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { panel ->
                    panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED

                }
            }
            disableSlidingTouch(view)
        }
    }

    /**
     * Setting COLLAPSED fires onPanelStateChanged, which removes the panel fragment; touch is
     * re-enabled even when the panel was already closed.
     */
    override fun collapsePanel() {
        view?.let { view ->
            if (isPanelExpanded()) {
                view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState =
                    SlidingUpPanelLayout.PanelState.COLLAPSED
            }
            enableSlidingTouch(view)
        }
    }

    /**
     * ANCHORED counts as open, the same as EXPANDED. With no view the state is null and the result
     * is false.
     */
    private fun isPanelExpanded() : Boolean{
        val view = view
        val panelState = view?.let { view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).panelState }
        return (panelState == SlidingUpPanelLayout.PanelState.EXPANDED
            || panelState == SlidingUpPanelLayout.PanelState.ANCHORED)
    }

    private fun hasContacts() : Boolean{
        // True if either LiveData currently holds a non-empty map.
        return !viewModel.refreshableContacts.value.isNullOrEmpty() || !viewModel.contacts.value.isNullOrEmpty()
    }

    /**
     * Returns null when there is no activity or no fragment under the panel tag.
     */
    private fun findDiscoverPanel(): Fragment? {
        val fragmentManager = activity?.supportFragmentManager
        return fragmentManager?.findFragmentByTag("DiscoverPanelFragment")
    }

    override fun shareFile(file: File) {
        context?.let { context ->
            //set up the uri instance of the cached file, using FileProvider Class for api >= 24
            val fileUri: Uri? = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider", file)
                }
                else -> Uri.fromFile(file)                }
            val subject = "Mobile app contacts export"
            //application data type
            val type = "text/csv"
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            shareIntent.type = type
            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(shareIntent)
        }

    }

    /**
     * Each sort resets the list first; the sorted data returns through the contact observers.
     */
    override fun onSortByName() {
        resetList()
        viewModel.sortByName()
    }

    override fun onSortByCompany() {
        resetList()
        viewModel.sortByCompany()
    }

    override fun onSortByDate() {
        resetList()
        viewModel.sortByDate()
    }

    override fun onSortByDistance() {
        resetList()
        viewModel.sortByDistance()
    }

    override fun buildItems(): java.util.ArrayList<Any> {
        // Order is header, the view model's header items, footer, then its footer items. With two
        // header items and one footer item the result is [header, h1, h2, footer, f1].
        return ArrayList<Any>().also {
            it.add(0, headerItem())
            it.addAll(viewModel.getHeaderItems())
            it.add(footerItem())
            it.addAll(viewModel.getFooterItems())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu ids come from the base class. Home is decided by handleHomeOption, and every other
        // item also falls through to super.
        when (item.itemId) {
            settingsMenuId() -> openSettings()
            orderMenuId() -> openSortOptions()
            exportMenuId() -> reloadDiscover()
            android.R.id.home -> return handleHomeOption(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With no activity, super decides. A non-empty back stack returns false, as does clearing an
     * active search at the root. Otherwise super decides.
     */
    private fun handleHomeOption(item: MenuItem): Boolean {
        val activity = activity ?: return super.onOptionsItemSelected(item)
        val backStackEntryCount = activity.supportFragmentManager.backStackEntryCount
        if (backStackEntryCount <= 0) {
            val adapter = adapter ?: return super.onOptionsItemSelected(item)
            if (adapter.isSearchActive) {
                adapter.clearSearch()
                return false
            }
        } else {
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The cast requires the list to be an ArrayList at runtime, because showContactListWithRefresh
     * inserts the header into it.
     */
    override fun onContactsLoaded(sortBy: String, contacts: List<DataRecord>) {
        view?.let { view ->
            view.findViewById<View>(R.id.contactsDiscoverInfo)?.let { ViewUtils2.hide(it) }
            view.findViewById<RelativeLayout>(R.id.downloadView)?.let { ViewUtils2.hide(it) }
            view.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)?.let { ViewUtils2.show(it) }
            showContactListWithRefresh(sortBy, contacts as ArrayList<Any>)
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds no items without a context or a view.
        if (context == null || context?.applicationContext == null) return
        view?.let {
            // The full menu needs the discover info hidden and at least one item in the adapter;
            // otherwise only the settings item is added, as an icon.
            val menuShowOrder =
                (it.findViewById<View>(R.id.contactsDiscoverInfo)?.visibility != View.VISIBLE && (adapter?.count() ?: 0) > 0)
            if (menuShowOrder) {

                if ((adapter?.count() ?: 0) > 0) {


                    val searchView = it.findViewById<LoopdEditText>(R.id.searchView)
                    // Sorting is offered only while the search text is empty. With five contacts
                    // and "ann" typed, only export and settings appear.
                    if (StringUtils.isEmpty(searchView.text.toString())) {
                        menu.add(
                            Menu.NONE, orderMenuId(), Menu.NONE,
                            Localization.Strings.getString("networking_label_order_by")
                        )?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    }
                    menu.add(
                        Menu.NONE,
                        exportMenuId(),
                        Menu.NONE,
                        Localization.Strings.getString("networking_label_export")
                    )?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    menu.add(
                        Menu.NONE, settingsMenuId(), Menu.NONE,
                        Localization.Strings.getString("networking_action_settings")
                    )?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    // Returns here so the icon-only settings item below is not added a second
                    // time.
                    super.onCreateOptionsMenu(menu, inflater)
                    return
                }
            }
            menu.add(
                Menu.NONE, settingsMenuId(), Menu.NONE,
                Localization.Strings.getString("networking_label_settings")
            )?.setIcon(R.drawable.ic_more)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // For REQUEST_CODE, an OK result refreshes only when KEY_RESULT is "RESULT_REFRESH", and
        // any other OK result does nothing. A non-OK result, or any other request code, re-syncs
        // the discover text and interest state.
        when (requestCode) {
            REQUEST_CODE -> {
                when {
                    Activity.RESULT_OK == resultCode -> {
                        val result = intent?.getStringExtra("KEY_RESULT")
                        if (StringUtils.isEmpty(result)) {
                            return
                        }
                        if ("RESULT_REFRESH" == result) {
                            // The request count is pushed to the bar before the reload, so the bar
                            // updates before the new list arrives.
                            updateContactRequestCount(viewModel.pendingRequestCount())
                            onRefresh()
                        }
                    }
                    else -> {
                        updateDiscoverInfoText()
                    }
                }
            }
            else -> {
                updateDiscoverInfoText()
            }
        }

    }

    /**
     * Without an adapter only the discoverable text is refreshed. With an adapter, the adapter's
     * interest state is aligned to shouldShowInterest, and it is changed only when it differs, so
     * repeated calls just log the "already" events.
     */
    private fun updateDiscoverInfoText() {
        if (adapter == null) {
            view?.let { view ->

                if (viewModel.isDiscoverable) {
                    view.findViewById<LoopdTextView>(R.id.tvDiscoverInfo).setText(Localization.Strings.getString("networking_label_settings_discoverable"))
                } else {
                    view.findViewById<LoopdTextView>(R.id.tvDiscoverInfo).setText(Localization.Strings.getString("networking_label_settings_not_discoverable"))
                }
            }
        } else {
            if (viewModel.shouldShowInterest()) {
                // Showing interest
                if (adapter?.isInterested() ?: return) {
                    // Already showing interest
                    EventTracker.trackEvent("Discover", "Already showing interest")

                } else {
                    // Not yet showing interest
                    EventTracker.trackEvent("Discover", "Showing interest")
                    adapter?.showInterest()
                }
            } else {
                // Hiding interest
                if(adapter != null) {
                    if (adapter!!.isInterested()) {
                        // Already showing interest, hide it
                        EventTracker.trackEvent(
                            "Discover",
                            "Hiding interest"
                        )
                        adapter?.hideInterest()
                    } else {
                        // Already hid the interest
                        EventTracker.trackEvent(
                            "Discover",
                            "Already hide the interest"
                        )
                    }
                }
            }
        }

    }


    companion object {

        /**
         * Matched in onActivityResult to select the refresh handling.
         */
        private const val REQUEST_CODE = 0
    }

}
