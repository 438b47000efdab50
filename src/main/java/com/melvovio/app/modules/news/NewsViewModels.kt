/*
 * Holds two view models for the news screens. One fetches a feed, stores it in table news, then
 * reads it back. The other reads the event's tabs from table newstabs.
 */
package com.melvovio.app.modules.news

import android.content.ContentValues
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.DatabaseHelper
import com.melvovio.app.utils.Event
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

/** The news screens' data: the event's news tabs and the items of a feed. */
class NewsViewModels {

    /** A feed's items (1: news, 3: Twitter): fetched from the server and kept, the kept ones offline. */
    class NewsViewModel : ViewModel() {
        private val newsItems = MutableLiveData<ArrayList<NewsItem>>()

        fun getNewsItems(): LiveData<ArrayList<NewsItem>> = newsItems

        fun loadNews(type: Int) {
            val eventId = Event.getInstance().id
            // The fetch and the database work run on a new thread, so the result goes out through
            // postValue.
            Thread {
                val answer = ApiClient.get("news/get", listOf(BasicNameValuePair("eventid", eventId), BasicNameValuePair("type", type.toString())), null)
                // An answer that is not JSON or lacks status 200 leaves the stored rows untouched,
                // and those are shown.
                try {
                    val json = JSONObject(answer)
                    if (json.optString("status") == "200") {
                        store(eventId, type.toString(), json)
                    }
                } catch (e: Exception) {
                    // no answer: the items kept from before
                }
                // Reading back from the table after storing gives one path for fresh and kept
                // items alike.
                val items = DatabaseHelper.rawQuery("SELECT * FROM news WHERE eventid = ? AND type = ? ORDER BY date DESC", arrayOf(eventId, type.toString()))
                newsItems.postValue(ArrayList(items.map { NewsItem.of(it) }))
            }.start()
        }

        private fun store(eventId: String, type: String, json: JSONObject) {
            val rows = json.getJSONArray("data")
            val db = DatabaseHelper.getDatabase()
            // If any insert throws, the transaction ends unmarked and rolls back, so the old rows
            // stay; the caller's catch swallows the error.
            db.beginTransaction()
            try {
                db.delete("news", "eventid = ? AND type = ?", arrayOf(eventId, type))
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val values = ContentValues()
                    for (column in DatabaseHelper.columns("news")) {
                        // Only the columns of table news are copied; a column the row lacks is
                        // stored as null.
                        values.put(column, row.optString(column, null))
                    }
                    // eventid and type come from the request, so the next store's delete finds
                    // these rows.
                    values.put("eventid", eventId)
                    values.put("type", type)
                    db.insert("news", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** The event's news tabs (table newstabs) as (type, title, url), in their order. */
    class TabViewModel : ViewModel() {
        val tabs = MutableLiveData<ArrayList<Triple<Int, String, String>>>()

        fun loadTabs() {
            // Adding 0 makes SQLite order order_value as a number, so 10 comes after 9.
            val rows = DatabaseHelper.query("newstabs", "eventid", Event.getInstance().id, "order_value +0")
            tabs.value = ArrayList(rows.map { Triple(it.get("type", "1").toInt(), it.get("title", ""), it.get("url", "")) })
        }
    }
}
