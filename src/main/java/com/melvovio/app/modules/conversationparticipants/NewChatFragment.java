/*
 * Runs the screen for starting a chat within the current event, listing contacts in the inherited
 * list and switching it between results and a "start typing" placeholder. On view creation it
 * shows up to 15 suggested registrants read from the local database. A non-empty search sends a
 * "registrant/searchChat" request, and when that finishes it lists rows read from tmp_registrant.
 * Tapping a row hands the registrant id to ChatManager. The group-chat control opens another
 * screen, and a returned conversation id opens that conversation. Every view helper works on
 * rootView, so they need onCreateView to have run first.
 */
package com.melvovio.app.modules.conversationparticipants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.ApiCallbacks.ChannelsLoadListener;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.ApiRequests.ApiCall;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.MenuHelper;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;

/**
 * MenuHelper gets this fragment as its listener in onCreateOptionsMenu, and search input reaches
 * the fragment through onSearch and onTextChanged.
 */
public class NewChatFragment extends BaseListFragment implements MenuHelper.ActionListener {
    private MenuHelper menuHelper;
    private List<String> webServices = new ArrayList<String>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Puts the inherited list into its loading state as soon as the host activity exists.
        setLoading(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated only once per fragment instance, and later calls return the same
        // view tree with its adapter and visibility state intact. A view can have only one parent,
        // so the reused tree is first detached from its old container. Adding it while still
        // attached would throw IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_new_chat, container, false);
        } else {
            // Sets the inherited flag that records the view was reused rather than inflated.
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    /**
     * Both loaders call this first, so a placeholder left by an earlier empty result does not stay
     * over the new list.
     */
    private void hideNoContent() {
        rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
    }

    /**
     * The separator is hidden along with the list, and the no_content block is filled with the
     * localized hint and the search placeholder image before it is shown.
     */
    private void showEmptySearch() {
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
        ViewUtils3.setLocalizedText(rootView, R.id.no_content_text, "inbox_label_start_typing");
        ((ImageView) rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
        rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including when the view was reused.
        Analytics2.trackScreen(this, Analytics2.buildEvent("70", "detail", null));

        // getContext() is null when the fragment is detached. In that case the suggestions and nav
        // icon are skipped, but the label and click listener below are still set.
        Context ctx = getContext();
        if (ctx != null) {
            loadSuggestedContacts(ctx);
            // When navbarColor is white, navigationColor is used instead, so the icon and label
            // are not tinted white. For any other navbarColor, that color is used directly.
            if (Strings.getInt("navbarColor") == Color.WHITE) {
                ViewUtils.setNavIcon(ctx, R.drawable.icon_group_chat, Strings.getInt("navigationColor"));
            } else {
                ViewUtils.setNavIcon(ctx, R.drawable.icon_group_chat, Strings.getInt("navbarColor"));
            }

        }
        ViewUtils3.setLocalizedText(view, R.id.group_chat_control_text, "inbox_action_new_groupchat");
        if (Strings.getInt("navbarColor") == Color.WHITE) {
            ViewUtils.setTextColor(R.id.group_chat_control_text, Strings.getInt("navigationColor"), view);
        } else {
            ViewUtils.setTextColor(R.id.group_chat_control_text, Strings.getInt("navbarColor"), view);
        }

        // The intent carries no extras. Its result comes back through onActivityResult, which acts
        // only on request code 1.
        view.findViewById(R.id.group_chat_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                Intent intent = new Intent();
                if (activity != null) {
                    Navigator.startActivityForResult(activity, intent, Navigator.REQUEST_NEW_CHAT, Strings.get("inbox_title_new_groupchat"), 1);
                }
            }
        });
    }

    // Suggests registrants who share a joined conversation in the current event.
    private void loadSuggestedContacts(Context ctx) {
        if (ctx != null) {
            hideNoContent();
            Separator suggested = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggested = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggested.setText(Strings.get("inbox_label_suggested_contacts"));
            // Event.getCurrent() must return an event here, because its id is used in the query
            // with no null check.
            String eventId = Event.getCurrent().getId();
            String myRegistrantId = UserSession.getInstance(ctx).getString("id", "");
            DbUtils.QueryOptions options = new DbUtils.QueryOptions("full_name", null, "imageurl");
            // IFNULL turns a missing name part into an empty string, so firstname 'Ana' with name
            // NULL gives "Ana ". GROUP BY collapses a registrant in several joined conversations
            // to one row, and LIMIT 15 caps the suggestions.
            List<ListItem> contactList = DbUtils.query(
                    "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name "
                            + "FROM registrant "
                            + "JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id "
                            + "JOIN conversation ON conversationparticipant.conversationid = conversation.id "
                            + "WHERE conversationparticipant.status = 'joined' "
                            + "AND conversation.eventid = '" + eventId + "' "
                            + "AND registrant.id != '" + myRegistrantId + "' "
                            + "GROUP BY registrant.id ORDER BY registrant.name, registrant.firstname LIMIT 15",
                    options, false);

            // With no rows the current adapter is left in place and the search placeholder is
            // shown over it.
            if (contactList.size() == 0) {
                showEmptySearch();
            } else {
                ListItem.Adapter adapter = new ListItem.Adapter(ctx, contactList);
                adapter.setLayout(R.layout.cell_tcobject_compact);
                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new MenuHelper is built each time the menu is created, replacing the previous one.
        menuHelper = new MenuHelper(getContext(), this);
        menuHelper.inflateMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSearch(final String searchText) {
        // Clearing the search restores the local suggestions without a network request.
        if (searchText.equals("")) {
            loadSuggestedContacts(getContext());
        } else {
            // progressDialog is inherited and may be null, so each callback checks it before
            // showing or dismissing. On error the dialog is only dismissed, so the list keeps
            // whatever it already showed.
            new ApiCall(new ChannelsLoadListener() {
                @Override
                public void onStart() {
                    if (progressDialog != null && !progressDialog.isShowing())
                        progressDialog.show();
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // If the fragment was detached before the request finished, getContext() is
                    // null and loadChatableContacts does nothing.
                    loadChatableContacts(getContext());
                }

                @Override
                public void onError(String message) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }, getActivity(), "registrant/searchChat", null).execute(new String[]{searchText});
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 1 with RESULT_OK and a "conversationid" extra. The
        // conversation record is read locally so the new screen gets its display name as a title.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("conversationid")) {
                String newRoomId = data.getStringExtra("conversationid");
                FragmentActivity act = this.getActivity();
                if (act != null) {
                    Intent newIntent = new Intent();
                    newIntent.putExtra("id", newRoomId);
                    Navigator.hideKeyboard(this);
                    DataRecord convo = Database.getRecord("conversation", "id", newRoomId);
                    Navigator.startActivity(act, newIntent, Navigator.REQUEST_CONVERSATION, StringUtils.getDisplayName(convo));
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Uses the ListView's item rather than the adapter directly, and ignores any entry that is
        // not a ListItem.
        Object item = l.getItemAtPosition(position);
        if (item instanceof ListItem) {
            ListItem listItem = (ListItem) item;
            String partnerID = listItem.getId();
            // ChatManager receives the shared progressDialog and this fragment along with the
            // selected registrant id.
            ChatManager.openConversationWithUser(getActivity(), partnerID, progressDialog, this);
        }
    }

    // Shows the registrants stored in tmp_registrant by the chat search.
    private void loadChatableContacts(final Context ctx) {
        if (ctx != null) {
            hideNoContent();
            Separator suggested = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggested = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggested.setText(Strings.get("inbox_label_suggested_contacts"));
            String eventId = Event.getCurrent().getId();
            String myRegistrantId = UserSession.getInstance(ctx).getString("id", "");
            DbUtils.QueryOptions options = new DbUtils.QueryOptions("full_name", null, "imageurl");
            // Rows where both name parts are empty are dropped, as are rows not visible in chat or
            // marked deleted. Unlike the suggestions, this list has no row limit and is sorted by
            // the combined full_name.
            List<ListItem> contactList = DbUtils.query(
                    "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name "
                            + "FROM tmp_registrant as registrant "
                            + "WHERE ("
                            + "registrant.firstname != '' "
                            + "OR registrant.name != ''"
                            + ") "
                            + "AND id != '" + myRegistrantId + "' "
                            + "AND eventid = '" + eventId + "' "
                            + "AND visibleinchat = 1 "
                            + "AND isdeleted = 0 "
                            + "ORDER BY full_name",
                    options, false);
            // An empty result shows an alert with an empty title, then the placeholder.
            if (contactList.size() == 0) {
                AlertDialogs.show(getActivity(), false, "", Strings.get("inbox_error_no_results"));
                showEmptySearch();
            } else {
                ListItem.Adapter adapter = new ListItem.Adapter(ctx, contactList);
                adapter.setLayout(R.layout.cell_tcobject_compact);
                setListAdapter(adapter);
            }
        }
    }

    /**
     * An emptied field only shows the placeholder. Suggestions are reloaded only when onSearch
     * receives an empty string.
     */
    @Override
    public void onTextChanged(CharSequence s, int count) {
        if (s.toString().equals("")) {
            showEmptySearch();
        }
    }
}
