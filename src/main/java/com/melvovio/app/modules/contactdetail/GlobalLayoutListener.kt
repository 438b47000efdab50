package com.melvovio.app.modules.contactdetail

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.aventri.solarmediaevents8210.R

/** Once the contact's screen is laid out, its photo is made square (as high as it is wide). */
class GlobalLayoutListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val image = view.findViewById<ImageView>(R.id.contactImageView) ?: return
        // A width of 0 means not yet measured; the listener stays for the next layout pass.
        if (image.width == 0) return
        // Removed before the height is set, because that change triggers another layout that would
        // call this again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        image.layoutParams = image.layoutParams.apply { height = image.width }
    }
}
