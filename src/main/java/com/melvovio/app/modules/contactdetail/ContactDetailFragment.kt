/*
 * Shows one contact's profile (photo, name, role and company, interests, moods) with chat and
 * email buttons and a private note the user can edit and save. onCreateView reads the "id"
 * argument, gets a ContactDetailViewModel, binds the views, and then observes contact and note
 * LiveData, which feed bindContact and bindNote. The fragment is its own TextWatcher: typing
 * updates draftNote and, once per edit run, rebuilds the options menu so a Save item appears.
 * Choosing Save calls saveNote, which deletes, creates or updates the note and then hides the item
 * again. NotesSync callbacks reload the note through onNotesChanged.
 */
package com.melvovio.app.modules.contactdetail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.aventri.solarmediaevents8210.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.conversationparticipants.ChatManager
import com.melvovio.app.modules.networking.view.viewmodel.ContactDetailViewModel
import com.melvovio.app.modules.notes.NotesSync
import com.melvovio.app.utils.AppPrefs
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Analytics2
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.EventUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.IntentUtils
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.show
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdTextView

import java.util.UUID

class ContactDetailFragment : BaseFragment(), NotesSync.NotesListener, TextWatcher {

    /**
     * Item id used both when adding the Save item and when recognising it in
     * onOptionsItemSelected.
     */
    private val saveMenuItemId = 777
    /**
     * True while the Save item should be shown; it also ensures afterTextChanged calls
     * invalidateOptionsMenu only once per run of edits.
     */
    private var menuInvalidated: Boolean = false

    private lateinit var imageViewContact: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var functionTextView: TextView
    private lateinit var notesEditText: EditText
    private lateinit var chatOvalLayout: RelativeLayout
    private lateinit var emailOvalLayout: RelativeLayout
    private lateinit var emailImageView: ImageView
    private lateinit var chatImageView: ImageView
    private lateinit var moodTextView: TextView

    /**
     * noteText holds the last loaded or saved text and is compared with draftNote to decide
     * whether a save changes anything. A null or empty noteId means no stored note exists yet, and
     * guid is the key used to update or delete the note.
     */
    private var noteText: String? = ""
    private var noteId: String? = ""
    private var guid: String? = ""
    private var draftNote = ""

    private lateinit var contactId: String

    private lateinit var viewModel: ContactDetailViewModel

    /**
     * Ensures finishWithRefresh is called only on the first non-empty edit.
     */
    private var hasEdited: Boolean = false

    /**
     * Does nothing once the fragment's view is gone, because it needs that view's window token.
     */
    private fun hideKeyboard() {
        view?.let {
            (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Contact info is loaded only when the current Event has an eventId, but the note is always
     * loaded with the guid fetched in onCreateView. The text watcher is attached last, after both
     * observers are registered.
     */
    private fun setupViewModel() {
        Event.getInstance().eventId?.let { eventId ->
            viewModel.loadContactInfo(eventId, contactId).observe(this, Observer<DataRecord> {
                bindContact(it)
            })
        }
        viewModel.loadNote(contactId, guid).observe(this, Observer<DataRecord> {
            bindNote(it)
        })

        notesEditText.addTextChangedListener(this)
    }

    /**
     * Three cases. An empty draft deletes the note by guid, if there is one, and resets noteId and
     * noteText. An unchanged draft does nothing. Otherwise a note is created when none exists yet,
     * or updated in place; e.g. noteText "hi", draft "hi there" and noteId "5" lead to updateNote.
     */
    private fun saveNote() {

        if (StringUtils.isEmpty(draftNote)) {
            guid?.let {
                viewModel.deleteNote(it)
            }
            noteId = null
            noteText = ""
        } else if (!noteText.equals(draftNote)) {

            if (noteId == null || noteId!!.isEmpty()) {
                // The new guid is stored before createNote so that later updates and deletes of
                // this note use the same key.
                guid = UUID.randomUUID().toString()
                noteId = viewModel.createNote(contactId, draftNote, guid!!)
            } else {
                guid?.let {
                    viewModel.updateNote(contactId, noteId, draftNote, it)
                }

            }
            // Recording the saved text makes a second Save with no further edits a no-op.
            noteText = draftNote
        }
    }

    /**
     * Returns without binding if the fragment is detached or has no view; a null record leaves the
     * screen untouched.
     */
    private fun bindContact(record: DataRecord?) {
        val activity = activity ?: return
        val view = view ?: return

        record?.let {
            if (it.hasKey("imageurl")) {
                view.findViewById<ImageView>(R.id.ivDefaultProfile).hide()
                view.findViewById<ImageView>(R.id.contactImageView).show()
                ImageLoader.load(imageViewContact, it.getString("imageurl"), R.drawable.ic_no_profile_picture)
                imageViewContact.contentDescription = Localization.Strings.getText("general_label_image")
                // The layout listener is registered only when a remote image is shown.
                addGlobalLayoutListener(view)
            } else {

                view.findViewById<ImageView>(R.id.contactImageView).hide()
                view.findViewById<ImageView>(R.id.ivDefaultProfile).show()
            }

            val viewBackground = view.findViewById<View>(R.id.viewBackground)
            viewBackground.setBackgroundColor(Localization.Strings.getColor("buttonBackgroundColor"))

            nameTextView.text = it.getString("firstname") + " " + it.getString("name")
            /**
             * Joins function and company with " at ", e.g. "Engineer" and "Acme" give "Engineer at
             * Acme"; an empty result hides the line.
             */
            val line2 = StringUtils.join(
                    " at ",
                    arrayOf(it.getString("function"), it.getString("company")))
            if (StringUtils.isEmpty(line2)) {
                functionTextView.gone()
            } else {
                functionTextView.show()
                functionTextView.text = line2
            }
            /**
             * This check is in addition to the isEmailEnabled check in bindViews, so the email
             * button shows only when both allow it.
             */
            if (!it.hasKey("email")) {
                emailOvalLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Overwrites noteId, noteText and guid from the record, so a null record clears all three.
     * Null text shows the "my note" hint and stores "", and blank text after trimming returns
     * early; in both cases the EditText is left as it is.
     */
    private fun bindNote(record: DataRecord?) {
        val activity = activity ?: return
        noteId = record?.getString("id")
        noteText = record?.getString("text")
        guid = record?.getString("guid")

        val myNote = Localization.Strings.getText("note_label_my_note")
        val text = noteText ?: run {
            notesEditText.hint = myNote
            noteText = ""
            return
        }
        noteText = text.trim()

        if (noteText!!.isEmpty()) return

        // The watcher is detached while text is set in code, so loading a note does not change
        // draftNote, set the refresh result or show Save.
        notesEditText.apply {
            removeTextChangedListener(this@ContactDetailFragment)
            setText(noteText)
            addTextChangedListener(this@ContactDetailFragment)
        }
    }

    /**
     * Only sets the activity result RESULT_OK with KEY_RESULT = RESULT_REFRESH. Nothing is
     * finished here.
     */
    fun finishWithRefresh() {
        val resultIntent = Intent()
        resultIntent.putExtra("KEY_RESULT", "RESULT_REFRESH")
        setResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Non-empty text becomes the draft, and the first such edit sets the refresh result. Clearing
     * the field sets draftNote to "", so the next save deletes the note.
     */
    override fun afterTextChanged(s: Editable?) {
        if (!s.isNullOrEmpty()) {
            draftNote = s.toString()

            if (!hasEdited) {
                finishWithRefresh()
                hasEdited = true
            }
        } else
            draftNote = ""

        if (!menuInvalidated) {
            menuInvalidated = true
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the Save
        // item never appears.
        setHasOptionsMenu(true)
    }

    private fun addGlobalLayoutListener(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(view))
    }

    /**
     * The order matters: contactId is needed by every view-model call, the view model must exist
     * before bindViews queries the feature flags, and guid must be set before setupViewModel loads
     * the note. The !! throws if the "id" argument is missing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact_detail, container, false)
        contactId = arguments?.get("id")?.toString()!!

        viewModel = ViewModelProviders.of(this).get(ContactDetailViewModel::class.java)
        guid = viewModel.getGuidForContact(contactId)
        bindViews(view)
        setupViewModel()
        // Subscribing makes onNotesChanged run when notes change for the current user.
        NotesSync.subscribe(context, AppPrefs.UserSession.getUserId(context), this)
        Analytics.trackEvent("registrant", contactId)
        return view
    }

    /**
     * Returns before any view is looked up if the fragment has no activity.
     */
    private fun bindViews(rootView: View) {

        val activity = activity ?: return
        imageViewContact = rootView.findViewById(R.id.contactImageView)

        nameTextView = rootView.findViewById(R.id.tv_contact_name)
        functionTextView = rootView.findViewById(R.id.tv_contact_function)
        notesEditText = rootView.findViewById(R.id.editText_note)
        notesEditText.maxLines = Integer.MAX_VALUE

        // Scrolling is posted so it runs after the current touch is handled, and it brings the
        // note field's top into view. Returning false lets the EditText still take focus and place
        // the cursor.
        notesEditText.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                rootView.findViewById<ScrollView>(R.id.scrollView).post(Runnable {
                    rootView.findViewById<ScrollView>(R.id.scrollView).scrollTo(0, notesEditText.top)
                })
                return false
            }
        })

        val tvNote: TextView = rootView.findViewById(R.id.tv_note)
        // When notes are disabled, the whole notes section is hidden.
        if (viewModel.isNotesEnabled()) {
            tvNote.text = EventUtils.formatString("35", Event.getInstance().eventId)
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.constraint_layout_notes).visibility = View.GONE
        }

        chatOvalLayout = rootView.findViewById(R.id.rel_oval_chat)
        emailOvalLayout = rootView.findViewById(R.id.rel_oval_email)
        emailImageView = rootView.findViewById(R.id.image_view_email)
        chatImageView = rootView.findViewById(R.id.image_view_chat)
        moodTextView = rootView.findViewById(R.id.tv_contact_mood)

        // Both colours are looked up through Localization, keyed by string resources, so icons and
        // ovals follow the app's button theme.
        val buttonFontColor = Localization.Strings.getColor(getString(R.string.appearance_button_text_color))
        emailImageView.setImageDrawable(ViewUtils.getTintedDrawable(rootView.context.applicationContext, R.drawable.icon_email_contact_detail, buttonFontColor))
        chatImageView.setImageDrawable(ViewUtils.getTintedDrawable(rootView.context.applicationContext, R.drawable.icon_chat_contact_detail, buttonFontColor))

        val buttonBackgroundColor = Localization.Strings.getColor(getString(R.string.appearance_button_background_color))
        val chatBackground = ShapeDrawable(OvalShape())
        chatBackground.paint.color = buttonBackgroundColor
        chatOvalLayout.background = chatBackground
        emailOvalLayout.background = chatBackground
        val emailBackground = ShapeDrawable(OvalShape())
        emailBackground.paint.color = buttonBackgroundColor
        emailImageView.background = emailBackground
        chatImageView.background = emailBackground

        if (!viewModel.isChatEnabled()) {
            chatOvalLayout.visibility = View.GONE
        }

        // progressDialog is passed through to ChatManager when opening the conversation.
        chatImageView.setOnClickListener {
            Analytics.trackEvent("sendmessage", "registrant", contactId)
            ChatManager.openConversationWithUser(activity, contactId, progressDialog, null)
        }

        if (!viewModel.isEmailEnabled()) {
            emailOvalLayout.visibility = View.GONE
        }

        // The email is read from the view model at click time. A null value is logged to analytics
        // as "" but passed to sendEmail unchanged.
        emailImageView.setOnClickListener {
            val email = viewModel.getContactInfo(contactId).getString("email")
            Analytics.trackEvent("mail", "registrant", contactId, email?: "")
            IntentUtils.sendEmail(activity as Context, email)
        }

        viewModel.let {
            val bundle = it.getContactInfo(contactId)
            if (bundle.hasKey("interests")) {
                // Interests are comma-separated, e.g. "AI,Cloud" gives two chips, "AI" and
                // "Cloud"; spaces after the commas are kept.
                val interests = bundle.getString("interests")?.split(",")
                if (interests != null && interests.isNotEmpty()) {
                    val linearLayout = rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest)
                    linearLayout.show()
                    addInterests(rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest), interests)
                } else {
                    rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest).hide()
                }
            } else {
                rootView.findViewById<LoopdFlowLayout>(R.id.linear_layout_add_interest).hide()
            }

            val moodInfo = it.getContactMoods(contactId)
            if (moodInfo.hasKey("moods")) {
                var moods = moodInfo.getString("moods")
                if (!moods.isNullOrEmpty()) {
                    moodTextView.show()
                    // Wraps the moods in double quotes, e.g. happy is shown as "happy".
                    moods = "\"$moods"
                    moodTextView.setText("$moods\"")
                } else {
                    moodTextView.hide()
                }
            } else {
                moodTextView.hide()
            }
        }
        emailOvalLayout.contentDescription = Localization.Strings.getText("general_action_mail")
        chatOvalLayout.contentDescription = Localization.Strings.getText("general_label_message")
    }

    /**
     * Saving hides the keyboard and clears focus first, then resets menuInvalidated so the rebuilt
     * menu no longer contains Save. Every item, Save included, still goes on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == saveMenuItemId) {
            hideKeyboard()
            notesEditText.clearFocus()

            saveNote()

            menuInvalidated = false
            activity?.invalidateOptionsMenu()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each activity result, whatever its code, is reported to Analytics2.
        Analytics2.track(this, Analytics2.createEvent("19", "list", null))
    }

    /**
     * The guid is re-read because the stored note may have changed. observe is called on the UI
     * thread because LiveData only allows observers to be added on the main thread.
     */
    override fun onNotesChanged() {
        guid = viewModel.getGuidForContact(contactId)
        activity?.runOnUiThread(Runnable {
            viewModel.loadNote(contactId, guid).observe(this@ContactDetailFragment, Observer {
                bindNote(it)
            })
        })
    }

    /**
     * Accessibility focus on the note field is off for the first 1000 ms, then turned back on, and
     * focus is cleared, so the screen does not open on the note field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        notesEditText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        notesEditText.postDelayed({
            notesEditText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }, 1000)
        notesEditText.clearFocus()
    }

    //region bottom

    /**
     * add interest string to layout as text view
     *
     * @param lv  view the will have the interests
     * @param lst the interest to add
     */
    private fun addInterests(lv: LoopdFlowLayout, lst: List<String>) {
        // Clearing first means rebinding does not duplicate chips.
        lv.removeAllViews()

        val linearLayout = lv
        // The colour and label are fetched once and shared by all chips.
        val interestBackgroundColour = Localization.Strings.getColor(getString(R.string.appearance_button_background_color))
        val interestLabel = Localization.Strings.getText("general_label_interest")
        for (interest in lst) {
            linearLayout.addView(createInterestView(linearLayout.context, interest, interestBackgroundColour, interestLabel))
        }
    }

    /**
     * The background is recoloured only if the resource inflates to a GradientDrawable. Chips get
     * 8 dp horizontal and 4 dp vertical padding, one line of white text, and a description made of
     * the label plus the interest.
     */
    private fun createInterestView(context: Context, interest: String, interestBackgroundColour: Int, interestLabel: String): TextView {

        val interestView = LoopdTextView(context)
        interestView.setBackgroundResource(R.drawable.background_interests)

        val drawable = interestView.background
        if (drawable is GradientDrawable) {
            drawable.setColor(interestBackgroundColour)
        }

        interestView.setTextColor(Color.WHITE)
        interestView.setPadding(ViewUtils.dpToPx(8), ViewUtils.dpToPx(4), ViewUtils.dpToPx(8), ViewUtils.dpToPx(4))
        interestView.text = interest
        interestView.gravity = Gravity.CENTER_VERTICAL
        interestView.setLines(1)
        interestView.contentDescription = interestLabel + " " + interest

        return interestView
    }

    /**
     * The Save item is added only while menuInvalidated is true. SHOW_AS_ACTION_ALWAYS keeps it in
     * the app bar instead of the overflow menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (!menuInvalidated) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        val item = menu.add(Menu.NONE, saveMenuItemId, Menu.NONE, Localization.Strings.getText("note_action_save"))
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Left empty, because only afterTextChanged drives the draft.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Left empty for the same reason as onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    //endregion
}
