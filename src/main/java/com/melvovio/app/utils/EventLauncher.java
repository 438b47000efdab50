package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.settings.LauncherPermissionsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's home screen: its modules (table launchers), each opening its screen. Opening it
 * brings the signed-in user's chat up to date, and shows the device settings that its modules
 * need and that are off.
 */
public final class EventLauncher {
    private EventLauncher() {
    }

    /**
     * Shows the event's home in place of the given fragment. noForward is false when another
     * screen is opened over it at once.
     */
    public static void launch(Fragment from, String eventId, boolean noForward) {
        Bundle args = new Bundle();
        args.putString("eventid", eventId);
        Fragment home = new HomeFragment();
        home.setArguments(args);
        // Replaces the container of the fragment being left, so home takes its place. commit runs
        // later, not at once.
        from.getParentFragmentManager().beginTransaction().replace(from.getId(), home).commit();
        // Run right after commit, while from still has its context and activity, since the replace
        // hasn't happened yet.
        ChatManager.loadChannelsForEvent(from.getContext(), eventId);
        LauncherPermissionsFragment.launchSettingsIfNeeded(from.getActivity(), eventId);
    }

    /**
     * The title of the categories chosen for the floor plan: the names of the groups in the
     * "multiplechoice" preferences' "selecteditems" (like ",group:12,group:15"), joined by ", ";
     * "" when none is chosen.
     */
    public static String getTitle(Activity activity) {
        List<String> names = new ArrayList<>();
        // The leading comma gives an empty first item, which the "group:" check skips. An empty
        // preference gives no names and so "".
        for (String item : activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "").split(",")) {
            if (item.startsWith("group:")) {
                names.add(DatabaseHelper.getRow("groups", "id", item.substring("group:".length())).get("name", ""));
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * The modules of the event, in the event's order; a tap opens the module. A module that
     * answers 415 (a language chosen, a sign-out) has the app start anew on the current event.
     */
    public static class HomeFragment extends Fragment {
        private final List<DataRecord> launchers = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            String eventId = getArguments().getString("eventid");
            // onCreateView runs again when the view is recreated (e.g. on return from the back
            // stack). Without the clear, the rows would double.
            launchers.clear();
            // "+0" makes SQLite compare order_value as a number, so 10 sorts above 9. Highest
            // comes first, and ties go by id.
            launchers.addAll(DatabaseHelper.rawQuery("SELECT * FROM launchers WHERE eventid = ? ORDER BY order_value +0 DESC, id", new String[]{eventId}));
            List<String> titles = new ArrayList<>();
            for (DataRecord l : launchers) {
                titles.add(l.get("title", ""));
            }
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
            // position indexes launchers, which holds the rows in the same order as titles.
            list.setOnItemClickListener((parent, view, position, id) -> Navigator.openModule(getActivity(), launchers.get(position)));
            return list;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 415 is a result code between screens, not an HTTP status. Only a BaseLauncher host
            // can restart; under any other activity the code is ignored.
            if (resultCode == 415 && getActivity() instanceof BaseLauncher) {
                ((BaseLauncher) getActivity()).restart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // The host must be an AppCompatActivity with a view R.id.toolbar and an action bar;
            // otherwise this throws.
            activity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            activity.getSupportActionBar().setTitle(DatabaseHelper.getRow("events", "id", getArguments().getString("eventid")).get("name", ""));
        }
    }
}
