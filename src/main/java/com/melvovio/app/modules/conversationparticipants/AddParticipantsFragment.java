/*
 * Lets the user pick chat participants from the current event's registrants by ticking rows, then
 * hands the chosen registrant ids back to the caller. The selection starts from the "participants"
 * argument and lives in selectedIds, which the click handler toggles, the adapter reads to tick
 * checkboxes, and the save action turns into the result. The list first shows people who joined
 * conversations in this event; typing text runs a remote search and, once it succeeds, shows the
 * matches read from the local database. Clearing the text brings back the first list.
 */
package com.melvovio.app.modules.conversationparticipants;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.ApiCallbacks;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ApiRequests;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.MenuHelper;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsFragment extends BaseListFragment implements MenuHelper.ActionListener {

    /**
     * Ids of the ticked registrants, kept in the order they were picked; changed only by onCreate
     * and onItemClick and read by the adapter on every row draw.
     */
    protected List<Integer> selectedIds = new ArrayList<>();
    private MenuHelper participantMenu;

    /**
     * Hides the empty placeholder and shows the "suggested contacts" separator above the list.
     */
    private void showList() {
        rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the list header for a placeholder with a search image and a "start typing" hint.
     */
    private void showEmptyHint() {
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
        ViewUtils3.setText(rootView, R.id.no_content_text, "inbox_label_start_typing");
        ((ImageView) rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
        rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the save item added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 1:
                // The selection is copied into a primitive array for the intent extra, e.g.
                // selectedIds [12, 7] becomes {12, 7} under "registrant_ids".
                int[] ids = new int[selectedIds.size()];
                for (int idx = 0; idx < ids.length; idx++) {
                    ids[idx] = selectedIds.get(idx);
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("registrant_ids", ids);
                setResult(Activity.RESULT_OK, resultIntent);
                // Closes the screen right after the result is set, so the caller gets the ids once
                // the user saves.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String convId = getArguments().getString("conversationId");
        Bundle b = getArguments();
        // Ids passed in as "participants" are added so those people start out ticked.
        if (b != null && b.containsKey("participants")) {
            int[] ids = b.getIntArray("participants");
            for (int id : ids) {
                selectedIds.add(id);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; a reused view must be detached from
        // its old parent first, because Android will not add a view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_add_participants, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // A new helper is built each time the menu is created, with this fragment as its listener.
        participantMenu = new MenuHelper(getContext(), this);
        participantMenu.onCreateOptionsMenu(menu, inflater);
        // The save item gets id 1 so onOptionsItemSelected can recognise it, and it always shows
        // in the action bar.
        if (getContext() != null)
            menu.add(0, 1, 0, Localization.strings.get("inbox_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows the remote search results, read from tmp_registrant. Rows with both names blank, the
     * logged-in user's own id, other events, people hidden from chat and deleted rows are filtered
     * out. full_name joins the names with IFNULL, so firstname 'Ana' with a null name gives 'Ana
     * '. When nothing matches, an alert is shown and the previous adapter stays in place.
     */
    private void loadEventRegistrants(Context context) {
        if (context == null)
            return;

        showList();
        Separator seperator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
        seperator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
        seperator.setText(Localization.strings.get("inbox_label_suggested_contacts"));

        final String eventId = Event.getInstance().getId();
        DbUtils.QueryOptions options = new DbUtils.QueryOptions("full_name", null, "imageurl");
        List<Object> regs = DbUtils.query("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM tmp_registrant as registrant " +
                "WHERE (registrant.firstname != '' OR registrant.name != '') AND id != '" + AppPrefs.session.get(context).getString("id", "") + "' AND eventid = '" + eventId + "' AND visibleinchat = 1 AND isdeleted = 0 ORDER BY full_name", options, false);
        if (regs.size() == 0) {
            //if no registrants are found then show an alertdialog
            AlertDialogs.show(getActivity(), false, "", Localization.strings.get("inbox_error_no_results"));
        } else {
            ListItem.Adapter adapter = new ParticipantAdapter(context, regs);
            adapter.setItemLayout(R.layout.cell_tcobject_compact);
            setListAdapter(adapter);
        }
    }

    /**
     * Suggests up to 15 registrants who have 'joined' status in any conversation of the current
     * event, leaving out the logged-in user. GROUP BY keeps one row per person even if they are in
     * several conversations, and rows are sorted by name, then firstname. Unlike the search path,
     * an empty result still replaces the adapter.
     */
    private void loadConversationContacts(Context context) {
        if (context == null)
            return;
        showList();
        Separator seperator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
        seperator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
        seperator.setText(Localization.strings.get("inbox_label_suggested_contacts"));

        final String eventId = Event.getInstance().getId();
        DbUtils.QueryOptions options = new DbUtils.QueryOptions("full_name", null, "imageurl");
        List<Object> regs = DbUtils.query("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant " +
                "JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id " +
                "JOIN conversation ON conversationparticipant.conversationid = conversation.id " +
                "WHERE conversationparticipant.status = 'joined' " +
                "AND conversation.eventid = '" + eventId + "' " +
                "AND registrant.id != '" + AppPrefs.session.get(context).getString("id", "") + "' GROUP BY registrant.id " +
                "ORDER BY registrant.name, registrant.firstname LIMIT 15", options, false);

        ListItem.Adapter adapter = new ParticipantAdapter(context, regs);
        adapter.setItemLayout(R.layout.cell_tcobject_compact);
        setListAdapter(adapter);
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The first list shown is the conversation contacts, loaded only once a context is
        // available.
        Context context = getContext();
        if (context != null)
            loadConversationContacts(context);
    }

    @Override
    public void onItemClick(ListView lv, View v, int position, long id) {
        super.onItemClick(lv, v, position, id);
        // The item is taken from the list view, not from a position in the data, and is acted on
        // only when it is a ListItem.
        Object obj = lv.getItemAtPosition(position);

        if (obj instanceof ListItem) {
            ListItem convParticipant = (ListItem) obj;
            try {
                int participantId = Integer.parseInt(convParticipant.getId());
                if (selectedIds.contains(participantId)) {
                    // Integer.valueOf is needed so the id is removed by value; with selectedIds
                    // [5, 42], clicking 42 leaves [5], while remove(42) would be read as an index
                    // and fail.
                    selectedIds.remove(Integer.valueOf(participantId));
                } else {
                    selectedIds.add(participantId);
                }
            } catch (Exception e) {
                // An id that is not a number leaves the selection unchanged, but the list is still
                // refreshed below.
                e.printStackTrace();
            }
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onQueryTextChange(String newText) {
        // Empty text returns to the suggested contacts without a network call.
        if (newText.equals("")) {
            loadConversationContacts(getContext());
        } else {
            // once the remote search has finished, the matches are read from tmp_registrant
            ApiRequests.ApiCall apiCall = new ApiRequests.ApiCall(new ApiCallbacks.ChannelsLoadListener() {
                @Override
                public void onStart() {
                    if (progressDialog != null && !progressDialog.isShowing())
                        progressDialog.show();
                }

                @Override
                public void onSuccess() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    loadEventRegistrants(getContext());
                }

                @Override
                public void onError(String message) {
                    // On failure the dialog is closed and the current list is left as it was.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }, getActivity(), "registrant/searchChat", null);
            // The typed text is the only parameter sent to "registrant/searchChat".
            apiCall.execute(new String[]{newText});
        }
    }

    @Override
    public void onTextChanged(CharSequence c, int start) {
        // Only the cleared-text case is handled here; any other text is left to onQueryTextChange.
        if (c.toString().equals("")) {
            showEmptyHint();
        }
    }


    /**
     * Adapter that draws the shared compact rows and adds a checkbox that reflects selectedIds.
     */
    private class ParticipantAdapter extends ListItem.Adapter {

        public ParticipantAdapter(Context context, List<Object> featuredObjects) {
            super(context, featuredObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            Object obj = getItem(position);
            // Checked state is set on every call because rows are recycled through convertView, so
            // a stale tick from another position must be overwritten.
            if (obj instanceof ListItem) {
                ListItem convParticipant = (ListItem) obj;
                int participantId = Integer.parseInt(convParticipant.getId());
                CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkbox);
                // The checkbox is looked up and shown only when the row layout contains one.
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    if (selectedIds.contains(participantId)) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                }
            }
            return convertView;

        }
    }
}
