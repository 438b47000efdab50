package com.melvovio.app.modules.photos

import android.app.Activity
import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable

/** A screen that shows photos as thumbnails and opens them in the PhotoViewer. */
interface PhotoHost {
    /**
     * Nullable. Code using the host must handle a screen without an activity.
     */
    val activity: Activity?
    /** Holds the screen's pending work (shares), disposed with the screen; null once it is gone. */
    val disposable: CompositeDisposable?

    /** The thumbnail of the photo at the position, when it is on screen. */
    fun imageViewAt(position: Int): ImageView?
}
