/*
 * Keeps the adapter and the loading flag in fields so that they outlive the view. setListAdapter
 * and setLoading apply to whatever view exists at that moment, and onViewCreated applies both
 * again when the view is built or reused. rootView is inflated once and detached from its old
 * parent on later calls. Row taps go from the ListView's listener, which is set anew on every
 * getListView call, through onListItemClick to onItemClick. authParams is read once in onCreate
 * for the event current at that time.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * Base of the list screens: a ListView with id android.R.id.list in the screen's layout (by
 * default R.layout.listview); a tap on a row calls onListItemClick. While loading, the view
 * R.id.loading_bar (when the layout has one) shows, until the list gets its adapter. The screen
 * has an options menu.
 */
public abstract class BaseListFragment extends BaseFragment {
    /** The signed-in user's parameters for the event server's requests. */
    protected List<NameValuePair> authParams;

    /**
     * Kept so that onViewCreated can attach it to a freshly built list, for example when
     * setListAdapter ran before the view existed.
     */
    private ListAdapter listAdapter;
    /**
     * The last state given to setLoading, applied again in onViewCreated.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once, for the event that is current when the fragment is created. A later change of
        // event does not reach it until the fragment is created again.
        authParams = UserSession.getLoginParams(getContext(), Logger.appId, Event.getInstance().getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Marks that the view object is being reused; the flag is declared in BaseFragment.
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = getListView();
        // Covers a setListAdapter call made while getListView still returned null.
        if (list != null && listAdapter != null) {
            list.setAdapter(listAdapter);
        }
        setLoading(loading);
    }

    /** The screen's list, its taps going to onListItemClick; null before the view exists. */
    public ListView getListView() {
        // getView is null until onCreateView has returned, so rootView covers that window. When
        // both are null, before the first inflate, the result is a null list.
        View view = getView() != null ? getView() : rootView;
        final ListView list = view == null ? null : (ListView) view.findViewById(android.R.id.list);
        if (list != null) {
            // Replaces the previous listener on each call. The lambda captures this list, so
            // onListItemClick always gets the list the tap came from.
            list.setOnItemClickListener((parent, v, position, id) -> onListItemClick(list, v, position, id));
        }
        return list;
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        ListView list = getListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
        // Setting an adapter always ends the loading state, even when the adapter is null.
        setLoading(false);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        onItemClick(l, v, position, id);
    }

    /**
     * Empty by default; subclasses override this method or onListItemClick to react to taps.
     */
    public void onItemClick(ListView l, View v, int position, long id) {
    }

    /** Shows the loading view while loading. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        View view = getView() != null ? getView() : rootView;
        View bar = view == null ? null : view.findViewById(R.id.loading_bar);
        // With a layout that has no R.id.loading_bar, the flag is only stored.
        if (bar != null) {
            bar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void historyLoading(boolean loading) {
        setLoading(loading);
    }
}
