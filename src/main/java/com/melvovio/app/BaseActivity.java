package com.melvovio.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Navigator;

/**
 * The generic screen host: extra "clazz" names the fragment, "title" the action-bar title, and the
 * extras become the fragment's arguments.
 */
public class BaseActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        if (savedInstanceState == null) {
            Fragment fragment = Navigator.createFragment(this, getIntent());
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }
}
