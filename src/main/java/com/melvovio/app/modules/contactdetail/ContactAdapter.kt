/*
 * Keeps two lists: all, which holds every header and person given, and shown, which is all itself
 * or, while a search runs, only the people that match it. update, sort, removeContact and search
 * each change all or the query, then rebuild shown and redraw every row. Selection and likes are
 * kept as sets of ids, so they outlive new lists. Taps are passed to the fragment that holds the
 * row's view, found when the tap happens. clearSearch and onItemShare need the RecyclerView kept
 * in onAttachedToRecyclerView, and do nothing with it before then.
 */
package com.melvovio.app.modules.contactdetail

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.modules.networking.helper.ContactListener
import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_COMPANY
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DATE
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_DISTANCE
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel.Companion.SORT_NAME
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.StringUtils

/**
 * The rows of a contact list: headers (a title, or a spacer when it has none) and people. People
 * are shown in the order given, under a section label where their group of the sort order changes
 * (when the list is sortable); a pending contact request (status "pending") has accept and remove.
 * A search shows the people whose name, company or function holds the text. A row tells the screen
 * that shows it (its ContactRequestCallbacks or ContactListener).
 */
class ContactAdapter(private var interests: Boolean, items: ArrayList<Any>, private val listType: Int, private val sortable: Boolean) :
    RecyclerView.Adapter<ContactAdapter.Row>() {

    /** A title row; without a title, a spacer. */
    class Header(val title: String?)

    /**
     * Holds no views of its own; each bind looks its views up by id.
     */
    class Row(view: View) : RecyclerView.ViewHolder(view)

    /**
     * At first this is the caller's own list object, not a copy; update and removeContact replace
     * it later.
     */
    private var all: ArrayList<Any> = items
    private var shown: List<Any> = items
    private var sortBy = ""
    private var query = ""
    /**
     * Ids of selected and of liked people; each is toggled in and out, and stays across update and
     * sort because it is matched by id.
     */
    private val selected = HashSet<String>()
    private val liked = HashSet<String>()
    private var recyclerView: RecyclerView? = null

    val isSearchActive: Boolean
        get() = query.isNotEmpty()

    /** The search ends: its text goes from the screen's search field. */
    fun clearSearch() {
        // Nothing is cleared on screen before the adapter is attached or when no searchView is in
        // the window, but the search itself ends all the same.
        recyclerView?.rootView?.findViewById<EditText>(R.id.searchView)?.setText("")
        search("")
    }

    fun search(text: String) {
        // Lowercased here and in words, so matching ignores case: "  Acme " matches a company
        // "ACME Ltd".
        query = text.trim().lowercase()
        refilter()
    }

    fun update(sortBy: String, items: ArrayList<Any>) {
        this.sortBy = sortBy
        all = items
        refilter()
    }

    /**
     * Same as update; kept with updateContacts as other names for it.
     */
    fun updateWithRefresh(sortBy: String, items: ArrayList<Any>) = update(sortBy, items)

    fun updateContacts(sortBy: String, items: ArrayList<Any>) = update(sortBy, items)

    /** The people again in that order, the headers staying on top. */
    fun sort(sortBy: String) {
        // Headers are moved before all people and keep their order among themselves, wherever they
        // stood before.
        val people = ContactViewModel.sorted(all.filterIsInstance<DataRecord>(), sortBy)
        update(sortBy, ArrayList(all.filter { it !is DataRecord } + people))
    }

    private fun refilter() {
        // While searching, headers are dropped. The four fields are joined with spaces, so "ann
        // lee" matches first name "Ann" with name "Lee".
        shown = if (query.isEmpty()) all else all.filter { it is DataRecord && words(it).contains(query) }
        notifyDataSetChanged()
    }

    private fun words(r: DataRecord) =
        listOf("firstname", "name", "company", "function").joinToString(" ") { r.get(it, "") }.lowercase()

    /**
     * Counts only shown rows, so a search lowers it.
     */
    fun contactRequestCount(): Int = shown.count { it is DataRecord && isRequest(it) }

    /** The people shown. */
    fun count(): Int = shown.count { it is DataRecord }

    fun selectContact(r: DataRecord) {
        // remove returns false when the id was not in the set; then it is added, making this a
        // toggle.
        if (!selected.remove(r.get("id"))) selected.add(r.get("id"))
        notifyDataSetChanged()
    }

    fun removeContact(r: DataRecord) {
        // Drops every person with that id, keeping all headers, then applies the search again.
        all = ArrayList(all.filter { it !is DataRecord || it.get("id") != r.get("id") })
        refilter()
    }

    fun isInterested(): Boolean = interests

    fun showInterest() {
        interests = true
        notifyDataSetChanged()
    }

    fun hideInterest() {
        interests = false
        notifyDataSetChanged()
    }

    fun onItemClick(r: DataRecord) = selectContact(r)

    fun onItemLike(r: DataRecord) {
        if (!liked.remove(r.get("id"))) liked.add(r.get("id"))
        notifyDataSetChanged()
    }

    /** The person's name, function and company go to the app that the user picks. */
    fun onItemShare(r: DataRecord) {
        val context = recyclerView?.context ?: return
        val text = listOf(name(r), info(r), r.get("email", "")).filter { it.isNotEmpty() }.joinToString("\n")
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int = shown.size

    /**
     * Type 1 is a person; Header and any other item get type 0 and the header layout.
     */
    override fun getItemViewType(position: Int): Int = if (shown[position] is DataRecord) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(LayoutInflater.from(parent.context).inflate(if (viewType == 1) R.layout.cell_contact else R.layout.cell_contact_header, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val view = holder.itemView
        val item = shown[position]
        if (item !is DataRecord) {
            // An item that is not a Header has no title and shows as a spacer.
            val title = (item as? Header)?.title
            view.findViewById<TextView>(R.id.contactHeader).text = title ?: ""
            view.findViewById<TextView>(R.id.contactHeader).visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
            return
        }
        val section = section(position)
        view.findViewById<TextView>(R.id.contactSection).apply {
            text = section ?: ""
            visibility = if (section == null) View.GONE else View.VISIBLE
        }
        val image = view.findViewById<ImageView>(R.id.contactImage)
        // With no image URL, the placeholder is set directly, so a recycled row does not keep the
        // last person's photo.
        if (item.hasValue("imageurl")) ImageLoader.load(image, item.get("imageurl"), R.drawable.ic_no_profile_picture)
        else image.setImageResource(R.drawable.ic_no_profile_picture)
        view.findViewById<TextView>(R.id.contactName).text = name(item) + if (liked.contains(item.get("id"))) " \u2665" else ""
        text(view, R.id.contactInfo, info(item))
        text(view, R.id.contactInterests, if (interests) item.get("interests", "").replace(",", ", ") else "")
        // A distance wins over a date; with neither, the line is hidden.
        text(view, R.id.contactDetail, if (item.hasValue("distance")) item.get("distance") + " m" else item.get("date", ""))
        // The activated state marks selected rows, for the layout to style.
        view.isActivated = selected.contains(item.get("id"))
        // A host may implement both interfaces; each one found is told.
        view.setOnClickListener { v ->
            (host(v) as? ContactRequestCallbacks)?.onContactSelected(item)
            (host(v) as? ContactListener)?.onContactSelected(item)
        }
        view.setOnLongClickListener { v ->
            (host(v) as? ContactRequestCallbacks)?.onContactLongPressed(item)
            // The long press counts as handled even when the host does not implement
            // ContactRequestCallbacks.
            true
        }
        // Accept and remove show only in list type 1 and only on pending requests.
        val request = listType == 1 && isRequest(item)
        view.findViewById<Button>(R.id.acceptButton).apply {
            visibility = if (request) View.VISIBLE else View.GONE
            text = Localization.Strings.getString("networking_action_accept")
            setOnClickListener { v -> (host(v) as? ContactRequestCallbacks)?.onContactAccepted(item) }
        }
        view.findViewById<Button>(R.id.removeButton).apply {
            visibility = if (request) View.VISIBLE else View.GONE
            text = Localization.Strings.getString("networking_action_remove")
            // Removal goes through the ContactViewModel scoped to the host fragment, not through a
            // callback; with no host fragment nothing happens.
            setOnClickListener { v -> host(v)?.let { ViewModelProviders.of(it).get(ContactViewModel::class.java).removeContact(item) } }
        }
    }

    private fun text(view: View, id: Int, value: String) {
        view.findViewById<TextView>(id).apply {
            text = value
            visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * findFragment throws IllegalStateException for a view that is not inside a fragment; null is
     * returned then.
     */
    private fun host(view: View): Fragment? = try {
        FragmentManager.findFragment(view)
    } catch (e: IllegalStateException) {
        null
    }

    private fun isRequest(r: DataRecord) = r.get("status") == "pending"

    /**
     * trim drops the joining space when either part is empty.
     */
    private fun name(r: DataRecord) = (r.get("firstname", "") + " " + r.get("name", "")).trim()

    private fun info(r: DataRecord) = StringUtils.join(" at ", arrayOf(r.get("function", ""), r.get("company", "")))

    /** The person's group in the sort order, where it differs from the person before; null otherwise. */
    private fun section(position: Int): String? {
        // The cast holds because only rows of people are bound with a section.
        val label = group(shown[position] as DataRecord) ?: return null
        // Looks back past headers to the nearest person; each bind scans all rows before it.
        val before = shown.subList(0, position).lastOrNull { it is DataRecord } as DataRecord?
        return if (before != null && group(before) == label) null else label
    }

    /**
     * Pending requests get one label of their own, even in a list that is not sortable.
     */
    private fun group(r: DataRecord): String? = when {
        isRequest(r) -> Localization.Strings.getString("networking_label_pending_requests")
        !sortable -> null
        // Name order groups by the first letter of the first name; with no first name the label is
        // "".
        sortBy == SORT_NAME -> r.get("firstname", "").take(1).uppercase()
        sortBy == SORT_COMPANY -> r.get("company", "")
        sortBy == SORT_DATE -> r.get("date", "")
        // Rounds up to tens: "23.4" gives 23, then (23+9)/10*10 = 30, so "≤ 30 m"; "40" stays "≤
        // 40 m". A distance that is not a number gets "".
        sortBy == SORT_DISTANCE -> r.get("distance", "").toDoubleOrNull()?.let { "\u2264 " + ((it.toInt() + 9) / 10 * 10) + " m" } ?: ""
        else -> null
    }
}
