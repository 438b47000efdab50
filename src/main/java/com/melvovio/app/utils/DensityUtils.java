package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;

/**
 * The screen helpers under the name the networking screens use; DisplayUtils and ViewUtils do
 * the work.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    /**
     * These only forward, so DisplayUtils and ViewUtils decide the rounding and the keyboard
     * behaviour.
     */
    public static int dpToPx(float dp, Context context) {
        return DisplayUtils.dpToPx(dp, context);
    }

    public static void hideKeyboard(View view) {
        ViewUtils.hideKeyboard(view);
    }
}
