/*
 * Shows a Twitter-backed feed as a single-layout list of text rows, each with a relative
 * timestamp. It follows the same sequence as the other news list: it logs analytics when a typeid
 * argument exists, reloads, and builds a new adapter for each list. Tapping either the row or its
 * text marks a shared AppState flag, logs the URL and opens the tweet through an external intent.
 * Unlike the other list, the formatted time is not written back onto the item.
 */
package com.melvovio.app.modules.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.Dateparser
import com.melvovio.app.utils.IntentUtils
import com.melvovio.app.utils.AppState
import com.melvovio.app.utils.Logger
import com.melvovio.app.utils.NetworkUtils
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.Localization.Strings
import com.melvovio.app.views.MelvovioTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TwitterNewsFragment : NewsListFragment() {

    override fun reloadData() {
        if (NetworkUtils.isConnected()) {
            // 3 selects the Twitter feed
            viewModel.loadNews(3)
        } else {
            // When offline no load starts, so this branch shows the message and stops refreshing
            // itself.
            showEmptyMessage(Strings.get("checkin_label_no_internet"))
            stopRefreshing()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tracking happens only when the arguments include a typeid key.
        arguments?.let { args ->
            if (args.containsKey("typeid")) {
                Analytics.track(
                    "twitter",
                    "news",
                    args.getString("typeid")
                )
            }
        }
        reloadData()
    }

    /**
     * Each call replaces the adapter, which keeps the given list by reference.
     */
    override fun showItems(news: ArrayList<News>) {
        newsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        newsRecyclerView.adapter = TwitterNewsAdapter(news)
    }

    /**
     * Overrides no view type, so every row uses the single text layout.
     */
    private inner class TwitterNewsAdapter(private val news: ArrayList<News>) : 
        RecyclerView.Adapter<TwitterNewsViewHolder>() {

        /**
         * Dates are parsed as GMT.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        override fun getItemCount(): Int = news.size

        override fun onBindViewHolder(holder: TwitterNewsViewHolder, position: Int) {
            val item = news[position]

            // Set description
            if (StringUtils.isEmpty(item.desc)) {
                holder.text.visibility = View.GONE
            } else {
                holder.text.visibility = View.VISIBLE
                // The text view gets its own tag and listener because a clickable text view
                // handles its own taps, and both paths lead to openTweet.
                holder.text.tag = item
                // These three mode calls run in this fixed order on every bind, before the text is
                // assigned.
                holder.text.setModeType(2)
                holder.text.setModeType(0)
                holder.text.setModeType(4)
                holder.text.text = StringUtils.normalize(item.desc)
                holder.text.setOnClickListener { openTweet(it.tag as News) }
            }

            // Set time
            if (StringUtils.isEmpty(item.date)) {
                holder.time.visibility = View.GONE
            } else {
                holder.time.visibility = View.VISIBLE
                // An unparseable date falls back to the current time instead of failing the bind.
                val date = try {
                    dateFormat.parse(item.date)
                } catch (e: Exception) {
                    Date()
                }
                // The result is only displayed and never stored on the item.
                holder.time.text = Dateparser.getShortTimeAgo(date.time)
            }

            // Set item click
            holder.itemView.tag = item
            holder.itemView.setOnClickListener { openTweet(it.tag as News) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TwitterNewsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_news_item_text, parent, false)
            return TwitterNewsViewHolder(view)
        }

        private fun openTweet(news: News) {
            // Set before the URL is opened, so it is already true even when no context is
            // available below.
            AppState.externalIntentOpened.set(true)
            // Built from the item's user name followed by its tweet id.
            val url = "https://twitter.com/${news.userName}/status/${news.tweetId}"
            Logger.ErrorLog.log("News : Twitter", "Opening url : $url")
            // When the fragment has no context, nothing opens, but the flag and the log line above
            // have already been applied.
            context?.let { IntentUtils.openUrl(it, url) }
        }
    }

    private inner class TwitterNewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: MelvovioTextView = view.findViewById(R.id.tvText)
        val time: TextView = view.findViewById(R.id.tvTime)
    }
}
