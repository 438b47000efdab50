/*
 * Adds a check box to the non-header rows whose layout has one, and keeps the ticked row keys in a
 * list that setSelection replaces; after each tick or untick, the listener gets a copy of that
 * list.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.aventri.solarmediaevents8210.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListItem.Adapter whose rows carry a check box: ticking one adds the row's key to the
 * selection, and the listener is told the selected keys after each change.
 */
public class MultiChoiceAdapter extends ListItem.Adapter {

    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedItems);
    }

    private final SelectionListener listener;
    /**
     * Ticked keys in tick order; keys from setSelection come first, in the order given.
     */
    private final List<String> selection = new ArrayList<>();

    public MultiChoiceAdapter(Context context, List<Object> items, SelectionListener listener, boolean roundImages) {
        super(context, items, 0, roundImages);
        this.listener = listener;
        setLayout(R.layout.cell_tcobject_compact);
    }

    /** Ticks the rows with these keys. */
    public void setSelection(List<String> keys) {
        selection.clear();
        selection.addAll(keys);
        // Redraws the rows so the visible boxes match; the listener is not told.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Object o = getItem(position);
        CheckBox box = row.findViewById(R.id.checkbox);
        if (box != null && o instanceof ListItem && !((ListItem) o).isHeader()) {
            final String key = ((ListItem) o).getKey();
            box.setVisibility(View.VISIBLE);
            // A recycled row still holds the previous key's listener, which setChecked would
            // otherwise fire, changing that key's selection.
            box.setOnCheckedChangeListener(null);
            box.setChecked(selection.contains(key));
            box.setOnCheckedChangeListener((b, checked) -> {
                if (checked) {
                    selection.add(key);
                } else {
                    selection.remove(key);
                }
                // A copy, so the listener cannot change the adapter's list.
                listener.onSelectionChanged(new ArrayList<>(selection));
            });
        }
        return row;
    }
}
