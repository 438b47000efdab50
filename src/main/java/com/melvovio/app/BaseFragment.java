package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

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

    public Bundle getArgs() {
        return getArguments();
    }

    /**
     * A 415 result (a link or an event to open) is passed on to the caller of the host activity.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == 415 && getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    /**
     * Called on back; true when the screen handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
