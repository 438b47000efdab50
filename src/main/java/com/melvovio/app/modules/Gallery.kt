/*
 * Shows photos full screen in a ViewPager on a black background, built in code without a layout
 * file. Each page is an ImageView created when the pager needs it and removed when the pager drops
 * it. A caption at the bottom shows the message for the current page and is refreshed on every
 * page change. Optional buttons sit in the top corners. The share button passes the current photo
 * and caption to PhotoSharer with this activity's CompositeDisposable, which is disposed in
 * onDestroy.
 */
package com.melvovio.app.modules

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.modules.photos.PhotoSharer
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.ViewUtils
import io.reactivex.disposables.CompositeDisposable

/**
 * Photos full screen, swiped through. Extras: urls (comma-separated), messages (";;"-separated,
 * one per url), index (the photo shown first), share (a share button), showClose (a close button).
 */
class Gallery : AppCompatActivity() {
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A trailing comma leaves an empty last entry, which is dropped: "a,b," becomes [a, b]. A
        // missing extra becomes [""] and then an empty list, so the pager has no pages.
        val urls = intent.getStringExtra("urls").orEmpty().split(",").dropLastWhile { it.isEmpty() }
        // There can be fewer captions than photos; every read uses getOrElse, so a photo without a
        // caption gets "".
        val messages = intent.getStringExtra("messages").orEmpty().split(";;")
        val pager = ViewPager(this)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = urls.size

            // The key that instantiateItem returns is the ImageView itself, so a page matches its
            // key only by identity.
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(container.context)
                ImageLoader.load(image, urls[position], R.drawable.placeholder_image)
                container.addView(image)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        val message = TextView(this).apply {
            setTextColor(Color.WHITE)
            setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
        }
        // An empty caption is set to GONE, so its 16dp padding leaves no strip over the photo.
        val showMessage = { position: Int ->
            message.text = messages.getOrElse(position) { "" }
            message.visibility = if (message.text.isEmpty()) View.GONE else View.VISIBLE
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showMessage(position)
        })
        pager.currentItem = intent.getIntExtra("index", 0)
        // Setting the page to 0 changes nothing and fires no onPageSelected, so the first caption
        // is set here, using the index after the pager has clamped it.
        showMessage(pager.currentItem)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.addView(pager)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, only as tall as the text.
        root.addView(message, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        if (intent.getBooleanExtra("share", false)) {
            button(root, R.drawable.icon_share, Gravity.TOP or Gravity.START) {
                PhotoSharer().share(this, urls[pager.currentItem], messages.getOrElse(pager.currentItem) { "" }, disposable)
            }
        }
        if (intent.getBooleanExtra("showClose", false)) {
            button(root, R.drawable.ad_close_x, Gravity.TOP or Gravity.END) { finish() }
        }
        setContentView(root)
    }

    /**
     * The button is 48dp square with a quarter of its size as padding on each side, so the icon
     * fills the middle 24dp.
     */
    private fun button(root: FrameLayout, icon: Int, gravity: Int, onClick: () -> Unit) {
        val size = ViewUtils.dpToPx(48)
        root.addView(ImageView(this).apply {
            setImageResource(icon)
            setPadding(size / 4, size / 4, size / 4, size / 4)
            setOnClickListener { onClick() }
        }, FrameLayout.LayoutParams(size, size, gravity))
    }

    override fun onDestroy() {
        // Disposing cancels any share work that is still running once the screen is gone.
        disposable.dispose()
        super.onDestroy()
    }
}
