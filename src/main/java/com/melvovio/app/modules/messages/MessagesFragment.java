package com.melvovio.app.modules.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * The messages module: the message list of the signed-in user's inbox messages (table messages)
 * of the current event, newest first.
 */
public class MessagesFragment extends Fragment {
    /** Binds the user's keychain id, the event's id and the app's id. */
    static final String QUERY = "SELECT * FROM messages WHERE (keychainid IS NULL OR keychainid = ?) AND eventid = ?"
            + " AND (appid IS NULL OR appid = ?) ORDER BY timestampcreated DESC";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The child transaction below places the list by this id, so the frame needs one.
        // Generated ids don't collide with resource ids.
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After recreation the child fragment manager restores the list itself. Adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(view.getId(), MessageListFragment.newInstance(QUERY)).commit();
        }
    }
}
