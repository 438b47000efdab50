package com.melvovio.app;

import androidx.fragment.app.Fragment;

import android.view.View;

/**
 * Base of the app's screens. The root view is kept across view recreation; the flags tell a
 * subclass that it was reused.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected boolean viewReused;
    protected boolean viewRestored;
    protected boolean viewRecreated;
    protected boolean recreated;
    protected boolean restoredView;
    protected boolean viewReattached;
    protected boolean rootViewReused;

    /**
     * Called on back; true when the screen handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
