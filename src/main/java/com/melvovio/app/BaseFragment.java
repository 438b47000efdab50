package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the app's screens. The root view is kept across view recreation; the flags tell a
 * subclass that it was reused.
 */
public abstract class BaseFragment extends Fragment {
    /** Intent extra: whether a web screen shows its forward button. */
    public static final String SHOW_FORWARD_BUTTON = "show_forward_button";

    protected View rootView;
    protected View contentView;
    protected View baseView;
    /**
     * These flags start false; a subclass that keeps rootView sets one of them when onCreateView
     * hands back the kept view.
     */
    protected boolean viewReused;
    protected boolean viewRestored;
    protected boolean viewRecreated;
    protected boolean recreated;
    protected boolean restoredView;
    protected boolean viewReattached;
    protected boolean rootViewReused;

    /** A document to open once the permission asked for under the request code is granted. */
    public static class PermissionRequest {
        /**
         * Matched against the code of the permissions answer; several documents may wait under one
         * code.
         */
        final int requestCode;
        final String documentLink;

        public PermissionRequest(int requestCode, String documentLink) {
            this.requestCode = requestCode;
            this.documentLink = documentLink;
        }
    }

    /** The documents waiting for a permission's answer. */
    protected final List<PermissionRequest> pendingPermissionRequests = new ArrayList<>();

    /** Opens the documents that waited for the request's permissions when all are granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int result : grantResults) {
            // Every result must be granted; one denial leaves all of this request's documents
            // unopened.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // Removes through the iterator, since removing from the list inside the loop would throw
        // ConcurrentModificationException. Every waiting document under this code is dropped,
        // whether granted or not.
        for (Iterator<PermissionRequest> it = pendingPermissionRequests.iterator(); it.hasNext(); ) {
            PermissionRequest request = it.next();
            if (request.requestCode == requestCode) {
                it.remove();
                // The screen may have left its activity while the dialog was up; then the document
                // is dropped unopened.
                if (granted && getActivity() != null) {
                    IntentUtils.openDocument(getActivity(), request.documentLink);
                }
            }
        }
    }

    /** A loading dialog of this screen, created with it; not shown until asked. */
    public ProgressDialog progressDialog;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, where the activity is already attached.
        progressDialog = new ProgressDialog(getActivity());
        // Back and outside taps do not dismiss it; the screen must dismiss it itself.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands on to the one-argument hook, so a subclass can override that without the view
        // parameter.
        onViewCreated(savedInstanceState);
    }

    /** Called once the screen's view exists. */
    public void onViewCreated(Bundle savedInstanceState) {
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity getParentActivity() {
        return getActivity();
    }

    public FragmentActivity parentActivity() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public FragmentActivity getActivityOrContext() {
        return getActivity();
    }

    /** The screen's arguments; an empty bundle when it was given none. */
    public Bundle getArgs() {
        prepare();
        return getArguments();
    }

    public Bundle getFragmentArguments() {
        return getArgs();
    }

    /** Gives the screen an empty arguments bundle when it has none, so that it can read them. */
    public void prepare() {
        // setArguments throws once the state is saved, so after that a screen given no arguments
        // keeps null, and getArgs returns null.
        if (getArguments() == null && !isStateSaved()) {
            setArguments(new Bundle());
        }
    }

    public void prepareData() {
        prepare();
    }

    /** The title the screen was opened with. */
    public String getScreenTitle() {
        return getArgs().getString("title");
    }

    /** The result that the host activity returns to its opener. */
    public void setResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    /** Hands a result to the fragment that this one was shown for (its target), if any. */
    public void returnResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The target sees the request code it was set with, as if an activity had answered.
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    public LayoutInflater layoutInflater() {
        return getLayoutInflater();
    }

    /** The id of the container view that the screen is shown in. */
    public int getContainerId() {
        // The id of the container the fragment was added to; 0 when it was added without one.
        return getId();
    }

    /** Shows the fragment in the activity's container, back returning to this screen. */
    public void showFragment(BaseActivity activity, Fragment fragment) {
        activity.showFragment(fragment);
    }

    /** A handler on the main thread. */
    public Handler getHandler() {
        // Created on first use. It runs on the main looper, so posted work runs on the UI thread
        // whichever thread posts it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * The up button of the host's action bar: shown when enabled, unless the screen was opened
     * with "homebutton" false.
     */
    public void setNavigationEnabled(boolean enabled) {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) {
                // Both must hold: an enabled screen still hides the button when opened with
                // homebutton false.
                bar.setDisplayHomeAsUpEnabled(enabled && getArgs().getBoolean("homebutton", true));
            }
        }
    }

    /**
     * Opens the sign-in screen for the screen's event (its "eventid" argument, else the current
     * event of the settings).
     */
    public void showLogin() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        String eventId = getArgs().getString("eventid");
        // Falls back to the event last made current with TCApplication.setEventId; null when none
        // was ever set.
        if (eventId == null) {
            eventId = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("eventid", null);
        }
        Intent i = new Intent(context, Login.class);
        i.putExtra("homebutton", true);
        i.putExtra("eventid", eventId);
        startActivity(i);
    }

    public void promptLogin() {
        showLogin();
    }

    public void onLoginRequired() {
        showLogin();
    }

    public void requireLogin() {
        showLogin();
    }

    public void requestLogin() {
        showLogin();
    }

    public void showLoginRequired() {
        showLogin();
    }

    /**
     * A 415 result (a link or an event to open) is passed on to the caller of the host activity.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        // Other result codes are ignored here.
        if (resultCode == 415 && getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    /**
     * Called on back; true when the screen handled it. The hooks below are called in turn, so a
     * screen overrides the one it names.
     */
    public boolean onBackPressed() {
        return isOnBackPressed();
    }

    public boolean isOnBackPressed() {
        return navigateBack();
    }

    public boolean navigateBack() {
        return onLeaveSession();
    }

    public boolean onLeaveSession() {
        // The last hook; false lets TCActivity go on with the default back.
        return false;
    }
}
