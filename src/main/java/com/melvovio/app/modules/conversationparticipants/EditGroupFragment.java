/*
 * Edits an existing group chat's name and participant list. onCreate loads the conversation row
 * named by the "id" argument and collects its participant ids without duplicates. onViewCreated
 * fills the name field and wires an add-participant control that hands the current ids to a picker
 * started for result. onActivityResult replaces the ids with the picker's choice, and both that
 * method and onResume reload the list. Saving checks the name, posts it with the ids and the
 * existing channel id, and on response rewrites the local conversation name and participant rows
 * before going back.
 */
package com.melvovio.app.modules.conversationparticipants;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DbUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupFragment extends BaseListFragment {

    private EditText nameInput;

    /**
     * Local conversation row loaded in onCreate; its "id" and "pubnubchannelid" feed the save
     * request and the picker intent.
     */
    private DataRecord conversation;

    /**
     * Seeded from the stored participant rows and replaced whole by the picker result; changes
     * stay local until save.
     */
    private List<Integer> participantIds = new ArrayList<>();

    /**
     * Reloads the list on every resume, so it always reflects participantIds, including after
     * returning from the picker.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            loadParticipants(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused across recreation and detached from its old parent before being
        // returned again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        // Inflate the layout for this fragment
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == Menu.FIRST) {

            // Validation
            {
                // If StringUtils.isEmpty reports the name as empty, a toast is shown and no
                // request is sent.
                if (StringUtils.isEmpty(nameInput.getText().toString())) {

                    Toast.makeText(
                            getContext(),
                            Localization.Strings.getString("inbox_alert_fill_in_name"),
                            Toast.LENGTH_SHORT
                    ).show();

                    // Returns through super so the base class still handles the item.
                    return super.onOptionsItemSelected(item);
                }
            }

            String eventId = Event.getCurrent().getId();

            Context context = getContext();
            if (context != null) {

                // Same array format as on create, e.g. 5 and 9 become "[5,9]".
                String strRegistrants = "";
                for (int id : participantIds) {
                    if (strRegistrants.equals("")) {
                        strRegistrants += "" + id;
                    } else {
                        strRegistrants += "," + id;
                    }
                }
                strRegistrants = "[" + strRegistrants + "]";

                final ApiRequest request = new ApiRequest(context, "conversation/edit");
                // The existing id and channel id are sent, so the server edits this conversation
                // instead of creating one.
                request.put("id", conversation.get("id"));
                request.put("eventid", eventId);
                request.put("name", nameInput.getText().toString());
                request.put("registrants", strRegistrants);
                request.put("pubnubchannelid", conversation.get("pubnubchannelid"));
                request.put(authParams);
                request.put(new ApiRequest.ResponseHandler() {
                    @Override
                    protected void onResponse(JSONObject response) throws JSONException {
                        super.onResponse(response);

                        // Update conversation
                        ContentValues event = new ContentValues();
                        // Only the name column is updated locally; the id is quoted into the WHERE
                        // clause.
                        event.put("name", nameInput.getText().toString());
                        DatabaseHelper.Database.update("conversation", event, "id = '" + conversation.get("id") + "'");

                        // All participant rows for the conversation are deleted before the current
                        // ids are inserted, so removed participants disappear; inserting first
                        // would let this delete wipe the new rows.
                        DatabaseHelper.Database.delete("conversationparticipant", "conversationid", conversation.get("id"));
                        for (Integer id : participantIds) {

                            // Add participant
                            {
                                ContentValues participant = new ContentValues();
                                // Each row stores the current event, the conversation id, the
                                // registrant id as text and the status "joined".
                                participant.put("eventid", Event.getCurrent().getId());
                                participant.put("conversationid", conversation.get("id"));
                                participant.put("registrantid", "" + id);
                                participant.put("status", "joined");
                                DatabaseHelper.Database.insert("conversationparticipant", participant);
                            }
                        }

                        // Goes back without setting a result.
                        Navigator.goBack(EditGroupFragment.this);
                    }
                });
                request.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyLoading(true);

        // Participants
        {
            // The arguments must be present with an "id" of a stored conversation, because
            // conversation.get is called straight after with no null check.
            Bundle args = getFragmentArguments();

            // Get conversation
            {
                conversation = DatabaseHelper.Database.findOne("conversation", "id", args.getString("id"));
            }

            List<DataRecord> conversationParticipants = DatabaseHelper.Database.query("conversationparticipant", "conversationid", conversation.get("id"));

            for (DataRecord participant : conversationParticipants) {
                try {
                    // Ids that do not parse are logged and skipped, and the contains check drops
                    // repeats, e.g. stored 5, 5, 9 gives [5, 9].
                    int id = Integer.parseInt(participant.get("registrantid"));
                    if (!participantIds.contains(id)) {
                        participantIds.add(id);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = (EditText)view.findViewById(R.id.conversation_name);
        // The field starts with the name given by StringUtils.getConversationName.
        nameInput.setText(StringUtils.getConversationName(conversation));

        ViewUtils3.setLocalizedText(view, R.id.add_participant_control_text, "inbox_action_add_participant");
        ImageView img = (ImageView)view.findViewById(R.id.add_participant_control_img);
        // The icon and the label are both tinted with navbarColor.
        img.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_add_attendee_to_conversation, Localization.Strings.getInt("navbarColor")));
        TextView txt = (TextView)view.findViewById(R.id.add_participant_control_text);
        txt.setTextColor(Localization.Strings.getInt("navbarColor"));
        view.findViewById(R.id.add_participant_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getHostActivity();
                if (activity != null) {

                    Intent intent = new Intent();
                    // The picker receives the conversation id and the current ids as an int array,
                    // e.g. [5, 9].
                    intent.putExtra("conversationId", conversation.get("id"));
                    int[] participants = new int[participantIds.size()];
                    for (int i = 0; i < participantIds.size(); i++) {
                        participants[i] = participantIds.get(i);
                    }
                    intent.putExtra("participants", participants);

                    // onActivityResult only acts on request code 64, the last argument here.
                    Navigator.startForResult(activity, intent, Navigator.PARTICIPANTS_REQUEST, Localization.Strings.getString("inbox_title_add_participants"), 64);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Always visible, unlike on create; the empty-name check runs when save is pressed.
        MenuItem saveItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, Localization.Strings.getString("inbox_action_save"));
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results with request code 64 are handled; the data must carry "registrant_ids".
        if (resultCode == Activity.RESULT_OK && requestCode == 64) {
            int[] ids = data.getIntArrayExtra("registrant_ids");
            // The new ids replace the old list outright; nothing is merged with it.
            participantIds = new ArrayList<>();
            for (int id : ids) {
                participantIds.add(id);
            }
            loadParticipants(getContext());
        }
    }

    /**
     * Same participant query and ordering as on create, but without the count separator.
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
        }
    }
}
