package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.solarmediaevents8210.R;

/**
 * The conference-bag button of an item's screen (its layout's view confbag): it puts the item in
 * the favourites or takes it out, its text telling which.
 */
public class ConfbagHelper {
    public enum Type {
        session
    }

    private final TextView button;
    private final String[] key;
    private final String eventId;

    public ConfbagHelper(Fragment fragment, View root, Type type, String id, String eventId, String extra) {
        // The root must hold a view with id confbag; otherwise button is null and bindButton
        // fails.
        this.button = root.findViewById(R.id.confbag);
        // The favourites key is the type's name plus "s", then the id, e.g. {"sessions", "42"}.
        this.key = new String[]{type.name() + "s", id};
        this.eventId = eventId;
    }

    /** Shows the button; the module's title names the item's list for the bag. */
    public void bindButton(String title) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.toggleFavorite(key, eventId);
                // Read back after the toggle so the text follows what was stored.
                refresh();
            }
        });
        refresh();
    }

    public void bindAgendaButton(String title) {
        bindButton(title);
    }

    /** The button's text from the stored bag: add, or remove when the item is in it. */
    public void refresh() {
        button.setText(Localization.getString(ViewUtils.isFavorite(key) ? "general_label_remove_confbag" : "general_label_add_confbag"));
    }
}
