/*
 * Shows items supplied by BaseListFragment as a grid of image cells and opens the tapped item
 * through openItem. isListMode returns false so the base class knows it is driving a grid, not a
 * list.
 */
package com.melvovio.app.modules.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.ListItem;

import java.util.List;

public class ImageGridFragment extends BaseListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps one root view across view recreations; it is detached from any old parent first
        // and recreated is set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_gridview, container, false);
        } else {
            recreated = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    void showItems(List<Object> items) {
        // Each cell uses cell_image_list, with placeholder_image as the default drawable.
        final ListItem.Adapter adapter = new ListItem.Adapter(getActivity(), items, R.drawable.placeholder_image, false, false);
        adapter.setLayout(R.layout.cell_image_list);
        setGridAdapter(adapter);
    }

    @Override
    public void onGridItemClick(GridView gv, View v, int position, long id) {
        Object item = gv.getItemAtPosition(position);
        openItem(item);
    }

    @Override
    boolean isListMode() {
        return false;
    }
}
