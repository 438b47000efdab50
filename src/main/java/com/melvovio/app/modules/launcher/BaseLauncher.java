package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;

/**
 * The launcher: loads the configured event, whose launcher then shows the home screen. Extra
 * "forwardIntent" is a screen to open after it.
 */
public class BaseLauncher extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After recreation the fragment manager restores the fragment, so
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            Intent load = new Intent();
            load.putExtra("clazz", "com.melvovio.app.modules.eventload.LoadEventFragment");
            // A stored event id in the settings takes precedence over the built-in
            // R.string.event_id.
            load.putExtra("eventid", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("eventid", getString(R.string.event_id)));
            // May be null when the launcher was started without one.
            load.putExtra("forwardIntent", (Intent) getIntent().getParcelableExtra("forwardIntent"));
            Fragment fragment = Navigator.createFragment(this, load);
            // Without a fragment, nothing is added to the container.
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }

    public void restart() {
        restart(null);
    }

    /**
     * Starts the launcher anew, loading the current event again, then opening forwardIntent.
     */
    public void restart(Intent forwardIntent) {
        // Finishes this instance so that only the new one, which loads the event again, stays.
        finish();
        startActivity(new Intent(this, BaseLauncher.class).putExtra("forwardIntent", forwardIntent));
    }
}
