/*
 * Shows a list of photos full screen, starting at a given position. Above API level 18 it builds a
 * StfalconImageViewer that animates from the host's image view and carries an overlay with the
 * current photo's message and an optional share button. It re-binds that overlay and the
 * transition image on each page change. On older levels it packs the URLs and messages into
 * delimited strings and starts the Gallery activity instead. The share flag from the constructor
 * controls sharing in both paths.
 */
package com.melvovio.app.modules.photos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.aventri.solarmediaevents8210.R
import com.melvovio.app.modules.Gallery
import com.melvovio.app.modules.common.Photo
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ImageLoader
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import io.reactivex.disposables.CompositeDisposable

class PhotoViewer(val host: PhotoHost, private val share: Boolean) {
    /**
     * Holds the viewer returned by show() so page changes can retarget its transition image; it
     * stays null until the viewer is shown.
     */
    private var loadRequest: StfalconImageViewer<Photo>? = null
    private var overlay: PhotoOverlay? = null

    fun showPhotos(photos: ArrayList<Photo>, position: Int) {
        val activity = host.activity ?: return
        if (Build.VERSION.SDK_INT > 18) {
            // The viewer calls this for each page it displays, loading the photo's URL with the
            // placeholder drawable.
            val loadFn: (ImageView, Photo) -> Unit = ::loadPhotoImage
            val builder: StfalconImageViewer.Builder<Photo> = StfalconImageViewer.Builder(activity, photos, loadFn)
            builder.withStartPosition(position)
            builder.withImageChangeListener(object : OnImageChangeListener {
                override fun onImageChange(currentPosition: Int) {
                    // When the host has no disposable, neither the transition image nor the
                    // overlay is updated for the new page.
                    host.disposable?.let { disposable ->
                        host.imageViewAt(currentPosition)?.let {
                            loadRequest?.updateTransitionImage(it)
                        }
                        overlay?.bind(photos[currentPosition], disposable)
                    }
                }
            })
            builder.withTransitionFrom(host.imageViewAt(position))
            builder.withImageMarginPixels(ViewUtils.dpToPx(1))
            builder.withContainerPaddingPixels(0)
            builder.withHiddenStatusBar(true)
            builder.allowZooming(true)
            // Must run before withOverlayView, which reads the overlay field; if host.activity is
            // null the field keeps its previous value.
            createOverlay(host, photos, position)
            builder.withOverlayView(overlay)
            loadRequest = builder.show()
        } else {
            // Older devices fall back to the Gallery activity
            val intent = Intent(host.activity, Gallery::class.java)
            val bundle = Bundle()
            var urls = ""
            var messages = ""
            for (photo in photos) {
                // For photos with urls a and b and messages m1 and m2, urls becomes "a,b," and
                // messages "m1;;m2;;", each ending with a separator.
                urls = "${urls}${photo.url},"
                messages = "${messages}${photo.message};;"
            }
            bundle.putString("urls", urls)
            bundle.putString("messages", messages)
            bundle.putInt("index", position)
            bundle.putBoolean("share", share)
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }

    private fun createOverlay(host: PhotoHost, photos: ArrayList<Photo>, position: Int) {
        val activity = host.activity ?: return
        val overlay = PhotoOverlay(activity, null, 0)
        host.disposable?.let { disposable ->
            overlay.bind(photos[position], disposable)
        }
        this.overlay = overlay
    }

    private fun loadPhotoImage(imageView: ImageView, photo: Photo) {
        ImageLoader.loadImage(imageView, photo.url, R.drawable.placeholder_image)
    }

    private inner class PhotoOverlay(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        ConstraintLayout(context, attrs, defStyle) {

        init {
            // Inflating with this as root adds the layout's views as children, so the findViewById
            // calls in bind can find them.
            inflate(context, R.layout.view_photo_overlay, this)
            setBackgroundColor(Color.TRANSPARENT)
        }

        fun bind(photo: Photo, disposable: CompositeDisposable) {
            findViewById<TextView>(R.id.photoOverlayMessageText).text = photo.message
            findViewById<ImageView>(R.id.photoOverlayShareButton).visibility = if (share) View.VISIBLE else View.GONE
            // Each bind replaces the click listener, so a tap shares the most recently bound photo
            // using the host's disposable.
            findViewById<ImageView>(R.id.photoOverlayShareButton).setOnClickListener {
                val sharer = PhotoSharer()
                sharer.share(context, photo.url, photo.message, disposable)
            }
        }
    }
}
