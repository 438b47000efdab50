/*
 * Adds a collapsible SearchView item to a fragment's options menu. Each change of its text goes
 * either to an ActionListener or, when there is none, to the Filterable adapter of the fragment's
 * android.R.id.list. The Fragment constructor uses the fragment itself as the listener when it
 * implements ActionListener. inflateMenu must run before getMailItem, which adds its item to the
 * menu saved there.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Localization;

/**
 * The options menu of the list screens: a search item (id R.id.search) and, when asked for, a
 * mail item (id 649). Each change of the search text goes to the listener; a screen without one
 * has its list (android.R.id.list) filtered by the text, where its adapter can filter.
 */
public class MenuHelper {

    public interface ActionListener {
        /** The search text changed; by default it is passed on as onQueryTextChange. */
        default void onSearch(String text) {
            onQueryTextChange(text);
        }

        default void onQueryTextChange(String text) {
        }

        /** Called before the search, with the text and its length. */
        void onTextChanged(CharSequence text, int length);
    }

    private final Context context;
    private final ActionListener listener;
    private final Fragment fragment;
    private Menu menu;
    private MenuItem mailItem;

    public MenuHelper(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        // With no fragment, search has only the listener to use, and with a null listener the text
        // goes nowhere.
        this.fragment = null;
    }

    public MenuHelper(Fragment fragment) {
        this.context = fragment.getActivity();
        // A fragment that does not implement ActionListener gets the adapter filtering instead.
        this.listener = fragment instanceof ActionListener ? (ActionListener) fragment : null;
        this.fragment = fragment;
    }

    /** Adds the search item to the menu. */
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Kept for getMailItem, which adds its item to this menu later.
        this.menu = menu;
        MenuItem item = menu.add(Menu.NONE, R.id.search, Menu.NONE, Localization.get("general_action_search"));
        // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the search field.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(context);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false leaves the submit to the SearchView's default handling; the filtering has
                // already happened while the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                search(text);
                return true;
            }
        });
        item.setActionView(searchView);
    }

    private void search(String text) {
        if (listener != null) {
            // The listener hears onTextChanged before onSearch, on every change, including an
            // empty text when the field is cleared.
            listener.onTextChanged(text, text.length());
            listener.onSearch(text);
        } else if (fragment != null && fragment.getView() != null) {
            View list = fragment.getView().findViewById(android.R.id.list);
            Adapter adapter = list instanceof AbsListView ? ((AbsListView) list).getAdapter() : null;
            // Adapters that are not Filterable ignore the search. Filter.filter runs
            // asynchronously and updates the adapter when it finishes.
            if (adapter instanceof Filterable) {
                ((Filterable) adapter).getFilter().filter(text);
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(menu, inflater);
    }

    public void inflate(Menu menu, MenuInflater inflater) {
        inflateMenu(menu, inflater);
    }

    public void addMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(menu, inflater);
    }

    /** The mail item (id 649, "general_action_mail"), added to the menu on first use. */
    public MenuItem getMailItem() {
        // A menu from a later inflateMenu no longer holds the old item, so findItem stops
        // returning it and the item is added to the new menu.
        if (mailItem == null || menu.findItem(649) != mailItem) {
            mailItem = menu.add(Menu.NONE, 649, Menu.NONE, Localization.get("general_action_mail"));
            mailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return mailItem;
    }
}
