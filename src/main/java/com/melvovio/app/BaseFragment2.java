/*
 * Inflates R.layout.layout_recyclerview once per fragment instance and hands the same rootView
 * back on every later onCreateView, after first detaching it from its old parent. show then
 * switches between the list and the no-content view, and it always hides the loading bar.
 * Subclasses call showNoContent or hideNoContent once their data is known. Both need onCreateView
 * to have run first, because every lookup goes through rootView.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;

/**
 * Base of the screens that show a RecyclerView (layout R.layout.layout_recyclerview), with a
 * loading bar and a no-content view in its place when there is nothing to show, and an options
 * menu.
 */
public class BaseFragment2 extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused rootView still sits in the container of the earlier view. A View can have only
        // one parent, so the fragment manager would throw on adding it again unless removeView
        // runs first.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recyclerview, container, false);
        } else {
            // Only marks that the view object is being reused; the flag is declared in
            // BaseFragment.
            viewRecreated = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    public RecyclerView getRecyclerView() {
        return rootView.findViewById(R.id.recyclerview);
    }

    /** The view shown when there is no content. */
    public View getNoContentView() {
        return rootView.findViewById(R.id.no_content);
    }

    /** Shows the no-content view in place of the list; loading is over. */
    public void showNoContent() {
        show(true);
    }

    /** Shows the list; loading is over. */
    public void hideNoContent() {
        show(false);
    }

    private void show(boolean noContent) {
        getNoContentView().setVisibility(noContent ? View.VISIBLE : View.GONE);
        getRecyclerView().setVisibility(noContent ? View.GONE : View.VISIBLE);
        // The loading bar ends up hidden in both cases, so a later reload has to make it visible
        // again itself.
        rootView.findViewById(R.id.loading_bar).setVisibility(View.GONE);
    }
}
