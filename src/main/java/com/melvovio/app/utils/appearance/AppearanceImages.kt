/*
 * Queues image URLs from the "appearance" rows for the current app ID and from the
 * "eventappearance" image rows into ImageLoader, then sets the splash and header images for an
 * event and preloads them. On phones, tablet-only splash and header images are skipped.
 * createNavBarBitmap separately builds a solid bitmap in the navbar colour, as wide as the screen
 * and as tall as the action bar.
 */
package com.melvovio.app.utils.appearance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DisplayUtils
import com.melvovio.app.utils.Localization
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Logger
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.DatabaseHelper

class AppearanceImages {
    fun cacheAppearanceImages(event_id: String?) {
        val appearance = DatabaseHelper.getListFromDb("appearance", "type = 'image' AND appid", Logger.appId)

        var tapp = TCApplication.getInstance()
        var context  = tapp.applicationContext
        val isTablet = context.resources.getBoolean(R.bool.tablet)
        var bValue = true

        // Loop through the appearance images and add them to the ImageLoader.
        for (a in appearance) {
            // Reset for every row, because on tablets no filter assigns bValue and a previous
            // row's false would otherwise carry over.
            bValue = true
            if (!isTablet) {
                // Names are compared ignoring case, and a missing controlname reads as "", so such
                // rows are kept.
                bValue = !a.getString("controlname", "", false).equals("splashscreenipadportrait", true)
                if (a.getString("controlname", "", false).equals("splashscreenipadlandscape", true)) {
                    bValue = false
                }
                if (a.getString("controlname", "", false).equals("tabletHeaderImage", true)) {
                    bValue = false
                }
            }

            // This check runs after the phone filter, so a row with this controlname is queued on
            // any device if it has a value.
            if (a.getString("controlname", "", false).equals("splashscreeniPhone5", true))
                bValue = true

            if (bValue && a.has("value")) {
                ImageLoader.addImage(a.getString("value", false))
            }
        }


        // These rows are filtered only by type, not by app ID, and they get no splashscreeniPhone5
        // exception.
        val eventappearance = DatabaseHelper.getListFromDb("eventappearance", "type", "image")
        for (a in eventappearance) {
            bValue = true
            if (!isTablet) {
                bValue = !a.getString("controlname", "", false).equals("splashscreenipadportrait", true)
                if (a.getString("controlname", "", false).equals("splashscreenipadlandscape", true)) {
                    bValue = false
                }
                if (a.getString("controlname", "", false).equals("tabletHeaderImage", true)) {
                    bValue = false
                }
            }

            if (bValue && a.has("value")) {
                ImageLoader.addImage(a.getString("value", false))
            }
        }

        // A null or empty event_id falls back to the current Event's ID, so both the splash and
        // header calls get the same ID.
        val eventIdStr : String?
        if (StringUtils.isNullOrEmpty( event_id))
            eventIdStr = Event.getInstance().getId()
        else
            eventIdStr = event_id
        ImageLoader.setSplashImage(eventIdStr)
        val event_id_str : String?
        if (StringUtils.isNullOrEmpty(event_id))
            event_id_str = Event.getInstance().getId()
        else
            event_id_str = event_id
        ImageLoader.setHeaderImage(event_id_str)

        /*
        * When all images are set
        * */
        ImageLoader.preload()
        // Runs only after every addImage call and preload.
        ImageLoader.release()
    }

    fun createNavBarBitmap(context: Context): Bitmap {
        val width = context.getResources().getDisplayMetrics().widthPixels

        val tv = TypedValue()
        var actionBarHeight = 0
        // When the theme defines actionBarSize, its dimension is converted to pixels with the
        // screen metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics())
        // Used when the theme does not define it or it resolves to 0 pixels, giving a 48 dp bar.
        if (actionBarHeight == 0) {
            actionBarHeight = DisplayUtils.dpToPx(48f, context)
        }
        val bgRect = Rect(0, 0, width, actionBarHeight)
        val lBitmap = Bitmap.createBitmap(bgRect.width(), bgRect.height(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(lBitmap)
        val color1 = Localization.getColor("navbarColor")
        val p = Paint()
        p.setColor(color1)

        // The rectangle equals the bitmap's bounds, and a default Paint fills, so every pixel is
        // painted navbarColor.
        canvas.drawRect(bgRect, p)
        return lBitmap

    }
}
