/*
 * onCreate reads the conversation id and decides once whether there is a menu. Between onResume
 * and onPause, the conversation is marked active in ChatManager and a receiver for received
 * messages redraws the list. Each redraw marks all of the conversation's messages read and
 * refreshes its last message before it queries the messages and sets a new ArrayAdapter. Sending
 * does not redraw the list itself; the list changes on resume or when a broadcast arrives.
 */
package com.melvovio.app.modules.conversation;

import android.content.BroadcastReceiver;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.conversationparticipants.EditGroupFragment;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation (argument "id"): its messages, oldest first, as "sender: text", and a field to
 * send one. While it shows, its messages count as read. A group (a conversation with a name) has
 * an item to edit it.
 */
public class ConversationFragment extends BaseFragment {
    /**
     * From the fragment's "id" argument; every query and every ChatManager call uses it.
     */
    private String conversationId;

    /**
     * Any broadcast it receives redraws the whole list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationId = getArgs().getString("id");
        // A conversation record with a name gets the edit menu; this is checked only when the
        // fragment is created.
        setHasOptionsMenu(DatabaseHelper.getRecord("conversation", "id", conversationId).hasValue("name"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in rootView, which showMessages reads later.
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        final EditText input = rootView.findViewById(R.id.message_input);
        input.setHint(Localization.get("general_label_message"));
        TextView send = rootView.findViewById(R.id.send);
        send.setText(Localization.get("inbox_action_send"));
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Blank input is ignored, and nothing is sent unless the host is a TCActivity; the
            // field is cleared only after a send.
            if (!text.isEmpty() && getActivity() instanceof TCActivity) {
                ChatManager.sendTextMessage((TCActivity) getActivity(), conversationId, text);
                input.setText("");
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This static field is shared across the app, and onPause sets it back to null.
        ChatManager.activeConversationId = conversationId;
        ChatManager.registerActionReceiver(getContext(), "TC.PUBNUB.message_received", receiver);
        // Redrawn here so that messages which came while paused appear.
        showMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatManager.activeConversationId = null;
        BroadcastHelper.unregister(getContext(), receiver);
    }

    private void showMessages() {
        ContentValues read = new ContentValues();
        read.put("read", "1");
        // Runs on every redraw, so messages that arrive while the screen shows are marked read at
        // once.
        DatabaseHelper.update("conversationmessage", read, "conversationid = ?", new String[]{conversationId});
        ChatManager.updateLastMessage(getContext(), conversationId);
        List<String> lines = new ArrayList<>();
        // "timestamp + 0" makes SQLite compare the values as numbers, so "9" comes before "10";
        // deleted messages are left out.
        for (DataRecord m : DatabaseHelper.rawQuery("SELECT * FROM conversationmessage WHERE conversationid = ? AND isdeleted = '0' ORDER BY timestamp + 0", new String[]{conversationId})) {
            // A message with an image gets a camera sign before its text; with no name, the line
            // starts with ": ".
            lines.add(m.get("name", "") + ": " + (m.hasValue("imageurl") ? "📷 " : "") + m.get("messagebody", ""));
        }
        ((ListView) rootView.findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The only item, with id Menu.FIRST, always shown in the action bar.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, Localization.get("inbox_action_edit_group")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            Intent i = new Intent();
            i.putExtra("id", conversationId);
            Navigator.open(getActivity(), i, EditGroupFragment.class, Localization.get("inbox_action_edit_group"));
            return true;
        }
        // Items other than the edit item go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
