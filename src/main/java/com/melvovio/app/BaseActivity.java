package com.melvovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.attendee.AttendeeHost;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.inbox.ConversationListFragment;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.Navigator;

/**
 * The generic screen host: extra "clazz" names the fragment, "title" the action-bar title, and the
 * extras become the fragment's arguments. The up button shows unless "homebutton" is false.
 */
public class BaseActivity extends TCActivity implements AttendeeHost {

    /** A chat message that arrives shows in the inbox while it is open. */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
            // Only the inbox reacts; any other screen shown ignores the message.
            if (shown instanceof ConversationListFragment) {
                ((ConversationListFragment) shown).allowReload();
                ((ConversationListFragment) shown).refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so an opener that sets no extra still gets the up button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", true));
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        // On restore the fragment manager brings the fragment back itself; adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = Navigator.createFragment(this, getIntent());
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so a paused screen never
        // reloads the inbox.
        ChatManager.registerActionReceiver(this, "TC.PUBNUB.message_received", messageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BroadcastHelper.unregister(this, messageReceiver);
    }

    /**
     * Shows the current screen anew, so that it loads its data again: the same fragment pauses and
     * resumes with its view in place (a screen loads its data as it resumes, and its one-time
     * setup, such as a sync that calls this again, does not run again).
     */
    @Override
    public void refresh() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown != null) {
            // Capping the fragment at STARTED pauses it, and raising the cap to RESUMED resumes
            // it. Both commit now, so the screen has resumed again by the time refresh returns.
            // Allowing state loss lets this run after the state is saved.
            getSupportFragmentManager().beginTransaction().setMaxLifecycle(shown, Lifecycle.State.STARTED).commitNowAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().setMaxLifecycle(shown, Lifecycle.State.RESUMED).commitNowAllowingStateLoss();
        }
    }

    /**
     * The results of activities that a screen started on this activity go on to the shown screen
     * (those it started itself, with request codes above 16 bits, reach it on their own).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        // Requests a screen started itself carry a marker in the upper 16 bits and already reach
        // it, so passing them on would deliver them twice. For example, 0x00010005 is skipped and
        // 5 goes on.
        if (shown != null && (requestCode & 0xffff0000) == 0) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The results of permissions asked for on this activity go on to the shown screen. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
