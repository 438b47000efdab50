/*
 * onCreate ties a ContactViewModel to this fragment and watches both of its contact streams with
 * one observer. onViewCreated starts a load, and each result is filtered to pending requests and
 * passed to a single ContactAdapter, made on the first result. Row taps and accepts come back
 * through ContactRequestCallbacks and go to the view model.
 */
package com.melvovio.app.modules.contactdetail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.Navigator

/**
 * The contact requests sent to the signed-in registrant, each accepted or removed here; my
 * contacts load again when the user comes back.
 */
class ContactRequestsFragment : BaseContactsFragment(), ContactRequestCallbacks {

    private lateinit var viewModel: ContactViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        viewModel.attach(this, this)
        // Whichever stream delivers last replaces the rows.
        val show = Observer<Map<String, List<DataRecord>>> { showRequests(it) }
        viewModel.contacts.observe(this, show)
        viewModel.refreshableContacts.observe(this, show)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = createLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set as soon as the view exists, so it holds however the user leaves the screen.
        setResult(Activity.RESULT_OK, Intent().putExtra("KEY_RESULT", "RESULT_REFRESH"))
        viewModel.loadContacts(false)
    }

    private fun showRequests(map: Map<String, List<DataRecord>>?) {
        // Results that arrive before the view exists are dropped.
        val list = view as? RecyclerView ?: return
        // Only the map's first list is used; with no map or no lists, the rows already shown stay.
        val requests = map?.values?.firstOrNull()?.filter { it.get("status") == "pending" } ?: return
        // List type 1 shows accept and remove. Even though the list is not sortable, the first
        // request still gets the pending-requests label.
        val adapter = contactAdapter ?: ContactAdapter(false, ArrayList(), 1, false).also {
            contactAdapter = it
            list.adapter = it
        }
        // The sort key is only kept by the adapter; the requests stay in the order received.
        adapter.update(ContactViewModel.SORT_DEFAULT, ArrayList(requests))
    }

    override fun onContactSelected(contactRecord: DataRecord) = viewModel.selectContact(contactRecord)

    override fun onContactDetailRequested(contactRecord: DataRecord) {
        activity?.let {
            Navigator.openScreen(it, Intent().putExtra("id", contactRecord.get("id")), ContactDetailFragment::class.java,
                Localization.Strings.getString("networking_title_detail"))
        }
    }

    override fun onContactAccepted(contactRecord: DataRecord) = viewModel.acceptContact(contactRecord)

    override fun showToast(message: String) {
        // message is a text key, looked up in Localization before it is shown.
        Toast.makeText(context, Localization.Strings.getString(message), Toast.LENGTH_SHORT).show()
    }
}
