/*
 * Shows items supplied by BaseListFragment as a ListView of image rows and opens the tapped item
 * through openItem. isListMode returns true so the base class treats it as a list.
 */
package com.melvovio.app.modules.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.ListItem;

import java.util.List;

public class ImageListFragment extends BaseListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached root view after detaching it from its previous parent, since a View
        // may have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            recreated = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    void showItems(List<Object> items) {
        // Rows use cell_image_list, with placeholder_image as the default drawable.
        final ListItem.Adapter adapter = new ListItem.Adapter(getActivity(), items, R.drawable.placeholder_image, false);
        adapter.setLayout(R.layout.cell_image_list);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        Object o = lv.getItemAtPosition(position);
        openItem(o);
    }

    @Override
    boolean isListMode() {
        return true;
    }
}
