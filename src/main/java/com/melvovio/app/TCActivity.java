package com.melvovio.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;

/**
 * Base of the app's activities: a toolbar as action bar above a fragment container.
 */
public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Must follow setContentView, or the toolbar view is not found.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * Shows the fragment in the container, where back returns to the one before.
     */
    public void showFragment(Fragment fragment) {
        // Replaces the shown fragment; the null name puts an unnamed entry on the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * The fragment in the container may handle back itself.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only a BaseFragment is asked; it returns true to keep the activity from going back
        // itself.
        if (!(f instanceof BaseFragment) || !((BaseFragment) f).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as back, so a screen that handles back handles up too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
