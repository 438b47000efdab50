/*
 * Loads one stored news row by id into newsItem, with its age worked out by NewsItem.of; setting
 * value needs the main thread.
 */
package com.melvovio.app.modules.news

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvovio.app.utils.DatabaseHelper

/** One kept news item, by id. */
class NewsDetailViewModel : ViewModel() {
    val newsItem = MutableLiveData<NewsItem>()

    fun loadNews(id: String) {
        newsItem.value = NewsItem.of(DatabaseHelper.getRecord("news", "id", id))
    }
}
