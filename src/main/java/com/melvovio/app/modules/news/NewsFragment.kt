/*
 * Shows a news feed as a vertical list whose rows follow a repeating five-slot pattern of small
 * and big layouts. On view creation it logs an analytics event when a launcherid argument is
 * present and then calls reloadData. reloadData either asks the view model for the feed or shows
 * an offline message. Each list passed to showItems gets a fresh adapter that fills the title,
 * image and relative time. A tap sends the item's fields as intent extras to the detail screen,
 * and the time extra is the one bound earlier.
 */
package com.melvovio.app.modules.news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Dateparser
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.Localization.Strings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsFragment : NewsListFragment() {

    override fun reloadData() {
        if (NetworkUtils.isConnected()) {
            // 1 selects the regular news feed
            viewModel.loadNews(1)
        } else {
            // When offline no load starts, so this branch shows the message and stops refreshing
            // itself.
            showEmptyMessage(Strings.get("checkin_label_no_internet"))
            stopRefreshing()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fragments created without arguments, or without a launcherid key, log nothing.
        arguments?.let { args ->
            if (args.containsKey("launcherid")) {
                Analytics.track(
                    "launcher", 
                    args.getString("launcherid", null)
                )
            }
        }
        // Runs every time the view is created, not only on the first creation.
        reloadData()
    }

    override fun showItems(news: ArrayList<News>) {
        // Each call replaces the layout manager and adapter, and the adapter keeps the given list
        // by reference.
        newsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        newsRecyclerView.adapter = NewsAdapter(news)
    }

    private inner class NewsAdapter(private val news: ArrayList<News>) : RecyclerView.Adapter<NewsViewHolder>() {
        private val smallViewType = 0
        private val bigViewType = 1
        /**
         * Dates are read as GMT wall-clock strings, and one formatter is shared by all binds of
         * this adapter.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
        /**
         * Entries are view types, not span counts, and the pattern repeats every five rows; for
         * example, position 7 gives 7 % 5 = 2, which is small, and position 9 gives 4, which is
         * big.
         */
        private val spanSizes = intArrayOf(smallViewType, bigViewType, smallViewType, smallViewType, bigViewType)
        /**
         * Read once when the adapter is built.
         */
        private val screenWidth = resources.displayMetrics.widthPixels

        override fun getItemViewType(position: Int): Int {
            return spanSizes[position % spanSizes.size]
        }

        override fun getItemCount(): Int = news.size

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val item = news[position]

            // Set title
            if (StringUtils.isEmpty(item.title)) {
                // Each field sets visibility in both branches because recycled holders may still
                // carry the previous item's state.
                holder.title.visibility = View.GONE
            } else {
                holder.title.visibility = View.VISIBLE
                holder.title.text = item.title
            }

            // Set image
            if (StringUtils.isEmpty(item.image)) {
                holder.image.visibility = View.GONE
            } else {
                holder.image.visibility = View.VISIBLE
                // Uses the same lookup as getItemViewType so that big rows get the loader call
                // with the screen width, while small rows use the shorter overload; both use
                // form_picture as the placeholder.
                if (bigViewType == spanSizes[position % spanSizes.size]) {
                    ImageLoader.loadImage(
                        holder.image, 
                        item.image, 
                        0, 
                        screenWidth, 
                        R.drawable.form_picture
                    )
                } else {
                    ImageLoader.loadImage(
                        holder.image, 
                        item.image, 
                        R.drawable.form_picture
                    )
                }
            }

            // Set time
            if (StringUtils.isEmpty(item.date)) {
                holder.time.visibility = View.GONE
            } else {
                holder.time.visibility = View.VISIBLE
                // An unparseable date falls back to the current time, so the row shows the
                // smallest elapsed time instead of failing the bind.
                val date = try {
                    dateFormat.parse(item.date)
                } catch (e: Exception) {
                    Date()
                }
                val timeAgo: String = Dateparser.getShortTimeAgo(date.time)
                holder.time.text = timeAgo
                // Saved on the item so that openDetail can pass it on; an item with an empty date
                // keeps whatever time it had.
                item.time = timeAgo
            }

            // Set item click
            holder.itemView.tag = item
            // The listener reads the item back from the view's tag instead of capturing the
            // position.
            holder.itemView.setOnClickListener { openDetail(it.tag as News) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any view type other than small inflates the big layout.
            return if (smallViewType == viewType) {
                val view = inflater.inflate(R.layout.layout_news_item_small, parent, false)
                NewsViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.layout_news_item_big, parent, false)
                NewsViewHolder(view)
            }
        }

        /**
         * Only plain fields travel as extras; Navigator receives the detail fragment class and the
         * localized title.
         */
        private fun openDetail(news: News) {
            val intent = Intent().apply {
                putExtra("id", news.id)
                putExtra("newsTitle", news.title)
                putExtra("desc", news.desc)
                putExtra("time", news.time)
                putExtra("image", news.image)
            }
            Navigator.navigate(activity, intent, NewsDetailFragment::class.java, Strings.get("news_title_detail"))
        }
    }

    private inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvTitle)
        val time: TextView = view.findViewById(R.id.tvTime)
        val image: ImageView = view.findViewById(R.id.ivNews)
    }
}
