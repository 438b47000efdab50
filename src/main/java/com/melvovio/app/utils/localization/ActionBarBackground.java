package com.melvovio.app.utils.localization;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melvovio.app.utils.appearance.AppearanceImages;

/**
 * The action bar's background: the event's navbarColor, as wide as the screen and as high as the
 * bar (48dp when the theme has no bar size).
 */
public class ActionBarBackground {
    public Bitmap createBitmap(Activity activity) {
        // Built anew by AppearanceImages on each call; this class keeps no bitmap of its own.
        return new AppearanceImages().createNavBarBitmap(activity);
    }
}
