/*
 * Base for list and grid screens that show image items from the local database. onViewCreated
 * connects item clicks of the ListView or GridView to the click hooks. It then loads the rows,
 * builds one item per row and passes the items to showItems. rows and items stay parallel by
 * index, so openItem can map a shown item back to its row to open the catalog detail.
 */
package com.melvovio.app.modules.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the image list and grid screens: the rows of the opener's SQL (argument "query"), or
 * else the event's catalog, shown by the subclass in a ListView (android.R.id.list, list mode) or
 * a GridView (R.id.gridview); a tap opens the item.
 */
abstract class BaseListFragment extends BaseFragment {
    /**
     * Both lists are cleared and refilled together in load, so index i of items always belongs to
     * row i.
     */
    private final List<DataRecord> rows = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    abstract void showItems(List<Object> items);

    abstract boolean isListMode();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isListMode()) {
            final ListView list = view.findViewById(android.R.id.list);
            list.setOnItemClickListener((parent, v, position, id) -> onListItemClick(list, v, position, id));
        } else {
            final GridView grid = view.findViewById(R.id.gridview);
            grid.setOnItemClickListener((parent, v, position, id) -> onGridItemClick(grid, v, position, id));
        }
        // Loading has to finish before showItems, so the subclass gets the filled list; it is the
        // same list object every time.
        load();
        showItems(items);
    }

    private void load() {
        String query = getArgs().getString("query");
        rows.clear();
        if (query != null) {
            rows.addAll(DatabaseHelper.query(query));
        } else {
            rows.addAll(DatabaseHelper.rawQuery("SELECT id, name, imageurl FROM catalog WHERE eventid = ? ORDER BY name COLLATE NOCASE", new String[]{getArgs().getString("eventid")}));
        }
        items.clear();
        for (DataRecord r : rows) {
            items.add(new ListItem(r.get("id"), r.get("name"), null, null, r.get("imageurl")));
        }
    }

    /** Opens the item's catalog detail; an item without an id opens nothing. */
    void openItem(Object item) {
        int index = items.indexOf(item);
        // indexOf returns -1 for an item that is not in this list, and such an item opens nothing.
        if (index < 0 || !rows.get(index).has("id")) {
            return;
        }
        Intent i = new Intent();
        i.putExtra("id", rows.get(index).get("id"));
        Navigator.open(getActivity(), i, Navigator.CATALOG_DETAIL, rows.get(index).get("name"));
    }

    /**
     * This looks the view up in getView, so it only works after the view is created and in the
     * matching list or grid mode.
     */
    public void setListAdapter(ListAdapter adapter) {
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
    }

    public void setGridAdapter(ListAdapter adapter) {
        ((GridView) getView().findViewById(R.id.gridview)).setAdapter(adapter);
    }

    /**
     * These hooks do nothing by default; a subclass overrides one, typically so that it calls
     * openItem.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void onGridItemClick(GridView g, View v, int position, long id) {
    }
}
