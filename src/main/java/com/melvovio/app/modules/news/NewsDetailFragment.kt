/*
 * Shows one news item (title, time, HTML description and picture) and lets the user share it. The
 * item comes either straight from the fragment arguments or, when the showDataFromDB flag is set,
 * from NewsDetailViewModel. populateDetail fills the views and stores the title, description and
 * image URL in the views' tags, and shareNews reads those tags back, so sharing uses whatever was
 * last displayed. On Android 6.0 and later the share item first checks storage permissions and
 * requests them if missing; onRequestPermissionsResult starts the share once they are granted. The
 * CompositeDisposable lives from onViewCreated to onDestroyView and reaches the photo viewer
 * through photoHost.
 */
package com.melvovio.app.modules.news

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.aventri.solarmediaevents8210.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.common.Photo
import com.melvovio.app.modules.news.NewsDetailViewModel
import com.melvovio.app.modules.photos.PhotoHost
import com.melvovio.app.modules.photos.PhotoViewer
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Analytics2
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.EventUtils
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.ShareHelper
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.UrlUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.Localization

import io.reactivex.disposables.CompositeDisposable
import share.image.callback.ShareCallback

class NewsDetailFragment : BaseFragment() {
    /**
     * Set from the "id" argument in onViewCreated, then used for analytics and, on the database
     * path, to load the item.
     */
    private var newsId: String? = null
    /**
     * Handed to ShareHelper.shareImage and released in onDestroyView.
     */
    private val shareCallback = ShareCallback()
    // The screen's pending work (the photo viewer's shares), disposed with its view.
    private var disposable: CompositeDisposable? = null

    // The news item's picture, opened in the photo viewer.
    private val photoHost = object : PhotoHost {
        override val activity get() = this@NewsDetailFragment.activity
        override val disposable get() = this@NewsDetailFragment.disposable
        // Ignores position and always returns the single picture view, which matches the one-photo
        // list the viewer opens at index 0; it returns null once the view is gone.
        override fun imageViewAt(position: Int): ImageView? = view?.findViewById(R.id.ivPicture)
    }

    /**
     * Reads the tags set by populateDetail rather than the arguments, so a field that was hidden
     * or never shown adds nothing to the share.
     */
    private fun shareNews() {
        view?.let {
            val ivPicture = it.findViewById<ImageView>(R.id.ivPicture)
            val tvTitle = it.findViewById<TextView>(R.id.tvTitle)
            val tvDesc = it.findViewById<TextView>(R.id.tvDesc)

            val title = tvTitle.tag as String?
            val desc = tvDesc.tag as String?
            val imageUrl = ivPicture.tag as String?

            var text = ""
            var url = ""

            // With no title, text and url both stay empty. With title "A" and description "B",
            // text becomes "A \nB".
            if (title != null) {
                url = UrlUtil.webappUrl(activity)

                text = if (desc == null) {
                    title
                } else {
                    "$title \n$desc"
                }
            }

            // A stored image URL switches to image sharing with the title as its own argument;
            // otherwise plain text is shared under the localized label.
            if (imageUrl == null) {
                ShareHelper.shareText(activity, Localization.get("session_action_share"), text, url)
            } else {
                ShareHelper.shareImage(0, activity, title, text, imageUrl, shareCallback)
            }

            // Tracked as soon as the share is started, on either path.
            newsId?.let {
                Analytics.Tracker.track("share", "newsitem", newsId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // share menu item; sharing needs storage access on Android 6.0 and later
            434 -> if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                when {
                    ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 717)
                    else -> shareNews()
                }
            } else {
                shareNews()
            }
        }

        // The super result is returned even when the share item was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback is released before the disposables are cleared. Setting disposable to null
        // makes photoHost report null from then on.
        shareCallback.release()
        disposable?.dispose()
        disposable = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is not invoked and the share item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_news_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new container is made each time the view is created, because onDestroyView disposes
        // and clears the previous one.
        disposable = CompositeDisposable()

        // A missing or empty id leaves nothing to show, so the screen navigates back without
        // filling any view.
        if (arguments == null || arguments!!.getString("id").isNullOrEmpty()) {
            Navigator.back(this)
            return
        }

        newsId = arguments!!.getString("id")
        val showDataFromDb = arguments!!.getBoolean("showDataFromDB", false)

        Analytics2.track(this, Analytics2.event("1", "detail", newsId))

        // On the database path the ViewModel supplies the item; otherwise every field is read
        // directly from the arguments.
        if (showDataFromDb) {
            val newsDetailViewModel = ViewModelProviders.of(this).get(NewsDetailViewModel::class.java)

            // The observer is tied to the view's lifecycle, so updates stop when the view is
            // destroyed. Each emitted item fills the views again.
            newsDetailViewModel.newsItem.observe(viewLifecycleOwner, Observer<NewsItem> { newsItem ->
                populateDetail(
                        view,
                        newsItem.title,
                        newsItem.time,
                        newsItem.desc,
                        newsItem.image)
            })

            newsId?.let {
                newsDetailViewModel.loadNews(it)
            }
        } else {
            val newsTitle = arguments!!.getString("newsTitle")
            val newsTime = arguments!!.getString("time")
            val newsDescription = arguments!!.getString("desc")
            val newsImage = arguments!!.getString("image")

            populateDetail(
                    view,
                    newsTitle,
                    newsTime,
                    newsDescription,
                    newsImage
            )
        }
    }

    /**
     * A null field leaves its view as the layout defines it, and an empty field hides it. Only the
     * title, description and image store a tag, and those tags are what shareNews reads.
     */
    private fun populateDetail(view: View, newsTitle: String?, newsTime: String?, newsDescription: String?, newsImage: String?) {
        newsTitle?.let {
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)

            if (StringUtils.isEmpty(it)) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.typeface = Typeface.create(tvTitle.typeface, Typeface.BOLD)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = it
                tvTitle.tag = it
            }
        }

        newsTime?.let {
            val tvTime = view.findViewById<TextView>(R.id.tvTime)

            if (StringUtils.isEmpty(it)) {
                tvTime.visibility = View.GONE
            } else {
                tvTime.visibility = View.VISIBLE
                tvTime.text = it
            }
        }

        newsDescription?.let {
            val tvDesc = view.findViewById<TextView>(R.id.tvDesc)

            if (StringUtils.isEmpty(it)) {
                tvDesc.visibility = View.GONE
            } else {
                tvDesc.visibility = View.VISIBLE
                // The view renders the description as HTML, while the tag keeps the raw string for
                // sharing.
                ViewUtils.setHtml(tvDesc, it)
                tvDesc.tag = it
            }
        }

        newsImage?.let {
            val imageView = view.findViewById<ImageView>(R.id.ivPicture)

            if (it.isEmpty()) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                imageView.tag = it
                // The caption is the title if it is non-empty, otherwise the description,
                // otherwise an empty string.
                imageView.setOnClickListener { _ -> PhotoViewer(photoHost, true).showPhotos(arrayListOf(Photo(it, newsTitle?.takeIf { t -> t.isNotEmpty() } ?: newsDescription.orEmpty())), 0) }

                ImageLoader.load(
                        imageView,
                        it,
                        0,
                        resources.displayMetrics.widthPixels,
                        R.drawable.form_picture
                )
            }
        }

        val viewBackground = view.findViewById<View>(R.id.viewBackground)
        // The background colour is applied on every call, whichever fields were present.
        viewBackground.setBackgroundColor(Localization.getColor("buttonBackgroundColor"))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The share item is added only when EventUtils reports it enabled for the current event.
        // Its id 434 is the value onOptionsItemSelected matches.
        if (EventUtils.isEnabled("1", Event.getInstance().id)) {
            val searchItem = menu.add(0, 434, 0, Localization.get("news_action_share"))

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            searchItem.icon = ViewUtils.getTintedDrawable(
                    activity!!,
                    R.drawable.icon_share,
                    Localization.getColor("navigationColor")
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 717 is the storage permission request made before sharing
        if (requestCode != 717 || grantResults.isEmpty()) {
            return
        }

        // Only the first result, the write permission as listed in the request, decides whether
        // sharing resumes; a denial does nothing.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareNews()
        }
    }

}
