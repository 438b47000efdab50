package com.melvovio.app.utils;

import android.view.View;

/**
 * Shows and hides views; the Kotlin extensions show(), hide() and gone() of this package do the
 * same.
 */
public final class ViewUtils2 {
    private ViewUtils2() {
    }

    /**
     * Also undoes hide(): a GONE or INVISIBLE view becomes visible and takes room again.
     */
    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** The view goes and leaves no room. */
    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
