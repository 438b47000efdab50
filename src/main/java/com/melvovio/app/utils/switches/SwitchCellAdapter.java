/*
 * Lists one switch row per SwitchItem and passes each toggle to the subclass's onSwitchChanged,
 * along with the row view and the item key. getView builds each row, sets its title and checked
 * state, and then attaches a CheckedChangeListener. The subclass can call showLoading on the row
 * view it receives while it handles the change, and showSwitch to restore the row afterwards.
 */
package com.melvovio.app.utils.switches;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.aventri.solarmediaevents8210.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This ArrayAdapter shows a titled switch for each item
 */
public abstract class SwitchCellAdapter extends ArrayAdapter<SwitchCellAdapter.SwitchItem> {

    /**
     * Rows come from the cell_switchview layout, which must contain loadingIndicator, switchView
     * and a text view.
     */
    public SwitchCellAdapter(Context ctx, List<SwitchItem> dataList) {
        super(ctx, R.layout.cell_switchview, dataList);
        new ArrayList<>();
    }

    /**
     * Undoes showLoading by hiding the indicator, showing the switch and making the row enabled
     * and clickable again.
     */
    public void showSwitch(View v) {
        v.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
        v.findViewById(R.id.switchView).setVisibility(View.VISIBLE);
        v.setEnabled(true);
        v.setClickable(true);
    }

    /**
     * The row view itself is disabled and made unclickable before the switch is swapped for the
     * loading indicator.
     */
    public void showLoading(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        v.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
        v.findViewById(R.id.switchView).setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public View getView(int position, View oldView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call, so each listener is bound to its own view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cell_switchview, null);
        Object item = getItem(position);
        // Any item that is not a SwitchItem gets an empty placeholder view.
        if (item instanceof SwitchItem) {
            SwitchItem switchItem = (SwitchItem) item;
            ((TextView) view.findViewById(com.facebook.stetho.R.id.text)).setText(switchItem.getTitle());
            SwitchCompat switchCompat = view.findViewById(R.id.switchView);
            // The checked state is set before the listener is attached, so this initial value does
            // not trigger onSwitchChanged.
            switchCompat.setChecked(switchItem.checked);
            switchCompat.setOnCheckedChangeListener(new CheckedChangeListener(view, switchItem.getKey()));
            return view;
        } else {
            return new View(getContext());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Forwards switch changes to onSwitchChanged together with the row view and the item key.
     */
    protected class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private String key;
        private View view;

        public CheckedChangeListener(View view,
                                     String key) {
            this.view = view;
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Here view is the whole row, not the switch, so the subclass can pass it to
            // showLoading or showSwitch.
            onSwitchChanged(view, key, isChecked);
        }
    }

    protected abstract void onSwitchChanged(View view, String key, boolean isChecked);


    /**
     * Holds the key, title and checked state of a switch row
     */
    public static class SwitchItem {
        private String key;
        private String title;
        /**
         * This field is only read when a row is bound, and toggling the switch does not update it.
         */
        private boolean checked;

        public SwitchItem(String key, String title, boolean checked) {
            this.key = key;
            this.title = title;
            this.checked = checked;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }
    }
}
