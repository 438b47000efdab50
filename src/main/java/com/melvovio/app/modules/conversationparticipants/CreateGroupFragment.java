/*
 * Lets the user name a new group chat for a set of participants chosen beforehand, then creates
 * that chat on the server. onCreate copies the participant ids from the fragment arguments.
 * onViewCreated wires the name field and fills the list from the local registrant table.
 * onCreateOptionsMenu adds a save action that starts hidden and appears once a name is typed.
 * Pressing save posts the name, the ids and a new random channel id; on success it subscribes to
 * the returned channel and, when the response has an id, returns that id as the result and goes
 * back.
 */
package com.melvovio.app.modules.conversationparticipants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFragment extends BaseListFragment {

    /**
     * Group name field, bound in onViewCreated; its length decides whether save is visible.
     */
    private EditText nameInput;

    /**
     * Participant ids from the "participants" argument; they go into both the save request and the
     * local list query.
     */
    private List<Integer> participantIds = new ArrayList<>();

    /**
     * Set only in onCreateOptionsMenu, so updateSaveVisibility needs the menu to exist first.
     */
    private MenuItem saveItem;

    /**
     * Shows save only while the name has at least one character; a single space already counts.
     */
    private void updateSaveVisibility() {
        if (nameInput.getText().length() > 0) {
            saveItem.setVisible(true);
        } else {
            saveItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu.FIRST is the id given to the save item in onCreateOptionsMenu.
        if(item.getItemId() == Menu.FIRST) {

            String eventId = Event.getCurrent().getId();

            Context context = getContext();
            if (context != null) {

                // Builds a JSON-style array of the ids, e.g. 12 and 7 become "12,7" and then
                // "[12,7]"; with no ids it becomes "[]".
                String strRegistrants = "";
                for (int id : participantIds) {
                    if (strRegistrants.equals("")) {
                        strRegistrants += "" + id;
                    } else {
                        strRegistrants += "," + id;
                    }
                }
                strRegistrants = "[" + strRegistrants + "]";

                final ApiRequest request = new ApiRequest(context, "conversation/add");
                request.put("eventid", Event.getCurrent().getId());
                request.put("name", nameInput.getText().toString());
                request.put("registrants", strRegistrants);
                // A fresh random UUID is sent as the channel id on every save press.
                request.put("pubnubchannelid", UUID.randomUUID().toString());
                request.put(authParams);
                request.put(new ApiRequest.ResponseHandler() {
                    @Override
                    protected void onResponse(JSONObject response) throws JSONException {
                        super.onResponse(response);
                        // The response goes to AttendeeSync with the current session before its
                        // fields are read.
                        AttendeeSync.sync(response, UserSession.getCurrent(CreateGroupFragment.this.getContext()));

                        // The numeric id becomes a string; if the key is absent it stays null, so
                        // no result is set and the fragment stays open.
                        String conversationId = response.has("id") ? "" + response.getInt("id") : null;
                        String channelId = null;
                        if (response.has("pubnubchannelid")) {
                            channelId = response.getString("pubnubchannelid");
                        }
                        // The channel id read back from the response is the one subscribed to, not
                        // the UUID that was sent.
                        ChatManager.subscribeToChannel((TCActivity) getHostActivity(), channelId);

                        // Only a returned id produces RESULT_OK with a "conversationid" extra and
                        // navigation back.
                        if (conversationId != null) {
                            Intent intent = new Intent();
                            intent.putExtra("conversationid", conversationId);
                            setResult(Activity.RESULT_OK, intent);
                            Navigator.goBack(CreateGroupFragment.this);
                        }
                    }
                });
                request.execute();
            }
        }

        // Every path falls through to super, so the base class still sees the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyLoading(true);

        Bundle args = getFragmentArguments();
        // Without arguments or the "participants" key the id list stays empty, so the participant
        // query returns no rows.
        if(args != null && args.containsKey("participants")) {
            for (int id : args.getIntArray("participants")) {
                participantIds.add(id);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation; it is detached from its old parent so it
        // can be attached again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        // On a white navbar the icon uses navigationColor instead, otherwise navbarColor.
        if (Localization.Strings.getInt("navbarColor") == Color.WHITE) {
            ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_group_chat, Localization.Strings.getInt("navigationColor"));
        } else {
            ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_group_chat, Localization.Strings.getInt("navbarColor"));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = (EditText)view.findViewById(R.id.conversation_name);
        ViewUtils3.setLocalizedHint(nameInput, "inbox_placeholder_groupchat_name");
        // Only onTextChanged acts, so save visibility follows each edit.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveVisibility();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Context context = getContext();
        if (context != null) {
            loadParticipants(context);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        saveItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, Localization.Strings.getString("inbox_action_save"));
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Hidden until the text watcher sees a non-empty name.
        saveItem.setVisible(false);
    }



    /**
     * Reads the participants from the local registrant table for the current event and shows them
     * with the compact cell layout.
     */
    private void loadParticipants(Context context) {

        if (context != null) {

            String eventId = Event.getCurrent().getId();

            DbUtils.QueryOptions options = new DbUtils.QueryOptions(
                    "full_name",
                    null,
                    "imageurl");

            String userId = UserSession.getPrefs(context).get("id", "");

            final String strRegistrants;
            {
                // Quotes each id for the SQL IN list, e.g. 12 and 7 become "'12','7'".
                String value = "";
                for (Integer i : participantIds) {
                    if (value.equals("")) {
                        value += "'" + i + "'";
                    } else {
                        value += ",'" + i + "'";
                    }
                }
                strRegistrants = value;
            }

            // IFNULL keeps full_name from becoming null; a null first name with name "Smith" gives
            // " Smith". Rows whose names are both empty are left out. The id comparison is 1 for
            // the signed-in user's row, so that row sorts first and the rest follow by full_name.
            List<Object> list = DbUtils.query(
                    "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name " +
                    "FROM registrant " +
                    "WHERE registrant.id IN (" + strRegistrants + ") " +
                    "AND (registrant.firstname != '' OR registrant.name != '') " +
                    "AND registrant.eventid = '" + eventId + "' " +
                    "ORDER BY registrant.id = '" + userId + "' DESC, full_name",
                    options,
                    false
            );

            ListItem.Adapter adapter = new ListItem.Adapter(context, list);
            adapter.setLayoutRes(R.layout.cell_tcobject_compact);
            setListAdapter(adapter);

            Separator participantsSeparator = (Separator)rootView.findViewById(R.id.participants_separator);
            if (participantsSeparator != null) {
                // The count is the number of rows found, which can be lower than participantIds
                // when rows are filtered out.
                participantsSeparator.setText(Localization.Strings.getString("inbox_label_invitees") + " (" + list.size() + ")");
            }
        }
    }
}
