package com.melvovio.app.modules.news

import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Dateparser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** A news item or a tweet (table news); time is its age as last shown. */
data class NewsItem(
    val id: String?,
    val title: String?,
    val desc: String?,
    var time: String?,
    val image: String?,
    val date: String?,
    val userName: String?,
    val tweetId: String?
) {
    companion object {
        /** The item of a news row; its time is the age of its GMT date ("" without a date). */
        fun of(r: DataRecord): NewsItem {
            val date = r.get("date", false)
            // A missing date or another format throws, and the age becomes "".
            val time = try {
                // The English locale makes the digits parse whatever the device language. The date
                // is read as GMT.
                Dateparser.getShortTimeAgo(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply {
                    timeZone = TimeZone.getTimeZone("GMT")
                }.parse(date)!!.time)
            } catch (e: Exception) {
                ""
            }
            return NewsItem(r.get("id"), r.get("title"), r.get("description"), time, r.get("image"), date, r.get("username"), r.get("tweetid"))
        }
    }
}

/**
 * Both names refer to the same class.
 */
typealias News = NewsItem
