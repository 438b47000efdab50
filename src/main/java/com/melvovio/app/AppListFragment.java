package com.melvovio.app;

import android.view.View;

import androidx.fragment.app.ListFragment;

/**
 * Base of the list screens built on ListFragment. The root view is kept across view recreation;
 * recreated tells a subclass that it was reused.
 */
public class AppListFragment extends ListFragment {
    protected View rootView;
    /**
     * Starts false; a subclass sets it when it hands back the kept root view.
     */
    protected boolean recreated;
}
