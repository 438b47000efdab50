package com.melvovio.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.form.FormFragment;

import java.util.List;

/** The form cells of an item's screen: each opens its form, as the linked object's form. */
public final class FormsHelper {
    private FormsHelper() {
    }

    /** The forms linked to every item of the type (linked objects whose origin is the type). */
    public static void addForms(Fragment fragment, View root, String type, String id) {
        // Only active, undeleted forms are joined, so links to any other form add no cell.
        // forms.title is selected for the cell text.
        addLinkedForms(fragment, root, DatabaseHelper.rawQuery("SELECT linkedobject.*, forms.title FROM linkedobject JOIN forms ON linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0' WHERE linkedobject.originitemid = ?", new String[]{type}), false);
    }

    /** A cell per linked object (with its form's title) that opens the form. */
    public static void addLinkedForms(final Fragment fragment, View root, List<DataRecord> linkedObjects, boolean fromAgenda) {
        for (final DataRecord linked : linkedObjects) {
            // Each listener holds its own row, so a tap opens the form of the cell tapped.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    // The form screen is given the link's id, not the form's id.
                    i.putExtra("linkedObjectId", linked.get("id"));
                    Navigator.open(fragment.getActivity(), i, FormFragment.class, linked.get("title"));
                }
            };
            // Agenda screens get their own cell layout. An empty list adds no cells.
            if (fromAgenda) {
                ViewUtils.addAgendaCell(root, linked.get("title"), open, null);
            } else {
                ViewUtils.addCell(root, linked.get("title"), open, null);
            }
        }
    }
}
