package com.melvovio.app.utils.localization;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.melvovio.app.utils.Localization;

/**
 * The action bar's background: the event's navbarColor, as wide as the screen and as high as the
 * bar (48dp when the theme has no bar size).
 */
public class ActionBarBackground {
    public Bitmap createBitmap(Activity activity) {
        TypedValue tv = new TypedValue();
        int height = 0;
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        if (height == 0) {
            height = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        }
        Bitmap bitmap = Bitmap.createBitmap(activity.getResources().getDisplayMetrics().widthPixels, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Localization.getColor("navbarColor"));
        return bitmap;
    }
}
