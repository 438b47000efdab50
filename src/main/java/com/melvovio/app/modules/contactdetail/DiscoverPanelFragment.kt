/*
 * Shows three rotating ring images and, on request, adds up to four contact avatars at random
 * points on circles around the avatar container's centre. onViewCreated builds and starts the ring
 * animators. scheduleAvatarLoads then posts timed callbacks on a Handler that call placeAvatar,
 * which builds a view with createAvatarView and places it with positionOnOrbit. createAvatarView
 * briefly stores the icon size in the view's x and y so that positionOnOrbit can read half of it
 * as a centring offset. onDestroyView drops pending callbacks and cancels the animators.
 */
package com.melvovio.app.modules.contactdetail

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DensityUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.views.RoundedImageView
import kotlin.math.cos
import kotlin.math.sin

class DiscoverPanelFragment : Fragment() {
    /**
     * Each animator is created in setupAnimators during onViewCreated, so startAnimations and
     * stopAnimations must not run before the view exists.
     */
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator
    /**
     * Created only by scheduleAvatarLoads and null until then, which is why stopAnimations uses a
     * safe call.
     */
    private var handler: Handler? = null

    companion object {
        fun newInstance(): DiscoverPanelFragment {
            return DiscoverPanelFragment()
        }
    }

    private fun setupAnimators(view: View) {
        // The first and third rings turn clockwise, and the second turns the other way, from 0 to
        // -360 degrees.
        progressBarAnimator1 = ObjectAnimator.ofFloat(
            view.findViewById<ImageView>(R.id.progressBar1),
            "rotation",
            0f,
            360f
        )
        progressBarAnimator2 =
            ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.progressBar2), "rotation", 0f, -360f)
        progressBarAnimator3 =
            ObjectAnimator.ofFloat(view.findViewById<ImageView>(R.id.progressBar3), "rotation", 0f, 360f)

        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    fun stopAnimations() {
        // A null token removes every pending callback, so avatars that are scheduled but not yet
        // placed are dropped.
        handler?.removeCallbacksAndMessages(null)
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }

    fun setupView(view: View) {
        setupAnimators(view)
        startAnimations()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
             R.layout.loopd_fragment_discover_panel, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The animators need the ring images from the inflated view, so they are built here rather
        // than in onCreateView.
        setupView(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun configureAnimator(animator: ObjectAnimator) {
        // Infinite repeats with linear timing make each ring spin at a steady one turn per 2000
        // ms, with no easing between cycles.
        animator.repeatCount = Animation.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = 2000
    }


    private fun placeAvatar(position: Int, imageUrl: String) {
        // Delayed callbacks can fire after the fragment is detached, and returning here avoids
        // reading resources or views that no longer belong to an activity.
        if (!isAdded) return
        val avatarBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.ic_no_profile_picture)
        val context = this.context ?: return
        val rootView = view ?: return

        // The position chooses which ring's width sets the orbit radius. 0 and 1 use the first and
        // second rings, and any other value, including the fourth contact's 2, uses the third.
        when (position) {
            0 -> {
                val iconSize = DensityUtils.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(R.id.progressBar1)
                showAvatar(progressBar, imageUrl, avatarBitmap, iconSize, iconSize)
            }

            1 -> {
                val iconSize = DensityUtils.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(R.id.progressBar2)
                showAvatar(progressBar, imageUrl, avatarBitmap, iconSize, iconSize)
            }

            else -> {
                val iconSize = DensityUtils.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(R.id.progressBar3)
                showAvatar(progressBar, imageUrl, avatarBitmap, iconSize, iconSize)
            }
        }
    }

    private fun showAvatar(
        playBar: View,
        imageUrl: String,
        defaultIcon: Bitmap,
        iconWidth: Int,
        iconHeight: Int
    ) {
        val context = this.context ?: return
        val rootView = view ?: return

        // Random angle value in [0, 360), used as radians when placing the avatar
        val angle = Math.random() * 360

        // Calculate base radius based on the progress bar size
        val baseRadius = (playBar.width / 2).toDouble()

        // Create and position the avatar
        val contactImageView =
            createAvatarView(context, iconWidth, iconHeight, imageUrl, defaultIcon)
        val avatarsContainer = rootView.findViewById<RelativeLayout>(R.id.avatarsContainer)
        positionOnOrbit(avatarsContainer, contactImageView, baseRadius, angle)
    }

    private fun createAvatarView(
        context: Context,
        iconWidth: Int,
        iconHeight: Int,
        imageUrl: String,
        defaultIcon: Bitmap
    ): ImageView {
        val contactImageView = RoundedImageView(context)
        if (StringUtils.isEmpty(imageUrl)) {
            contactImageView.setImageBitmap(defaultIcon)
        } else {
            ImageLoader.load(
                contactImageView,
                imageUrl,
                R.drawable.ic_no_profile_picture
            )
        }
        // The icon size is kept in x and y here, and positionOnOrbit halves these values to centre
        // the avatar, so this must happen before positioning.
        contactImageView.x = iconWidth.toFloat()
        contactImageView.y = iconHeight.toFloat()
        contactImageView.layoutParams = ViewGroup.LayoutParams(iconWidth, iconHeight)
        return contactImageView
    }

    private fun positionOnOrbit(
        avatarsContainer: ViewGroup,
        contactImageView: View,
        baseRadius: Double,
        angle: Double
    ) {
        // Worked example: with a 600x800 px container, radius 100, a 70 px icon and angle 0, x =
        // 300 + 100 - 35 = 365 and y = 400 + 0 - 35 = 365. The container must already be measured,
        // or its centre is taken as 0,0.
        val measuredWidth = (avatarsContainer.measuredWidth / 2).toDouble()
        val orbitRadius = cos(angle) * baseRadius
        val avatarXOffset = (contactImageView.x / 2f).toDouble()
        val measuredHeight = (avatarsContainer.measuredHeight / 2).toDouble()
        val avatarYOffset = baseRadius * sin(angle)
        val avatarYRadius = contactImageView.y / 2f
        contactImageView.x = (measuredWidth + orbitRadius - avatarXOffset).toFloat()
        contactImageView.y = (measuredHeight + avatarYOffset - avatarYRadius).toFloat()
        avatarsContainer.addView(contactImageView)
    }

    fun scheduleAvatarLoads(contactList: List<DataRecord>): Long {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        handler = Handler()
        val listSize = contactList.size

        var delay = 0L

        // First avatar
        if (1 <= listSize) {
            // Delays grow by 500 ms per contact, giving 500, 1000, 1500 and 2000 ms. Entries
            // beyond the fourth are never shown.
            delay = 500
            handler?.postDelayed({
                // A missing "imageurl" gives an empty string, and createAvatarView shows the
                // default icon for it.
                val imageUrl = contactList[0].get("imageurl", "")
                placeAvatar(0, imageUrl)
            }, 500)
        }

        // Second avatar
        if (2 <= listSize) {
            delay += 500
            handler?.postDelayed({
                val imageUrl = contactList[1].get("imageurl", "")
                placeAvatar(1, imageUrl)
            }, delay)
        }

        // Third avatar
        if (3 <= listSize) {
            delay += 500
            handler?.postDelayed({
                val imageUrl = contactList[2].get("imageurl", "")
                placeAvatar(2, imageUrl)
            }, delay)
        }

        // Fourth avatar, placed around the third progress bar
        if (4 <= listSize) {
            delay += 500
            handler?.postDelayed({
                val imageUrl = contactList[3].get("imageurl", "")
                placeAvatar(2, imageUrl)
            }, delay)
        }

        // Tells the caller how long the whole sequence lasts, ending 500 ms after the last avatar:
        // 500 for an empty list and 2500 for four or more contacts.
        return delay + 500
    }
}
