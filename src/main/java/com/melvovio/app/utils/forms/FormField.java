package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

/**
 * Base of the field views of this package: one view per field definition (a formfields row),
 * built in the fragment's context. A field tells whether it is valid, gives its entry as JSON and
 * marks itself in errorColor when it is not valid; a field whose options lead to other screens
 * names the next one.
 */
public abstract class FormField extends LinearLayout {

    /** The background of a field that needs the user's attention. */
    protected int errorColor = Color.parseColor("#33D0021B");

    public FormField(Fragment fragment, DataRecord definition, Bundle arguments) {
        // getContext() is null for a fragment that is not attached, so fields are built only while
        // it is.
        super(fragment.getContext());
        setOrientation(VERTICAL);
    }

    public abstract boolean isValid();

    /** The entry {"formfieldid", "value"}; null for a field that has no value. */
    public abstract String getJSONString();

    public void highlightError() {
        // Only calls updateBackground, which does nothing here; a subclass overriding it decides
        // how errorColor shows.
        updateBackground();
    }

    public void updateBackground() {
    }

    /** The screen that the chosen option leads to; "0" for none. */
    public String getNextPageId() {
        return "0";
    }

    /**
     * False, matching the default "0" page; a subclass that changes one of the two keeps them in
     * step.
     */
    public boolean hasNextScreen() {
        return false;
    }
}
