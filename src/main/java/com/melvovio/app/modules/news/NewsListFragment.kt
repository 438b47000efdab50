/*
 * Shows a swipe-to-refresh list of news items that a view model supplies as observable data.
 * onViewCreated finds the views, connects the pull-to-refresh gesture to the subclass's
 * reloadData, and observes the item list. A non-empty list reveals the recycler and is handed to
 * showItems; an empty one shows a localized message instead. The refresh spinner is stopped after
 * every update.
 */
package com.melvovio.app.modules.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aventri.solarmediaevents8210.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.Analytics2
import com.melvovio.app.utils.Localization
import com.melvovio.app.modules.news.NewsViewModels.NewsViewModel

/**
 * The lateinit views are assigned only in onViewCreated, so calling these helpers before then
 * throws UninitializedPropertyAccessException.
 */
abstract class NewsListFragment : BaseFragment() {
    protected lateinit var newsRecyclerView: RecyclerView
    private lateinit var progressBarView : ProgressBar
    private lateinit var swipeToRefreshView : SwipeRefreshLayout
    private lateinit var emptyView : View
    protected lateinit var viewModel: NewsViewModel

    abstract fun reloadData()
    abstract fun showItems(items: ArrayList<NewsItem>)

    protected fun stopRefreshing() {
        swipeToRefreshView.isRefreshing = false
    }

    /**
     * Hides both the list and the progress bar so that only the message is visible; the observer
     * calls this for empty lists.
     */
    protected fun showEmptyMessage(msg: String) {
        newsRecyclerView.visibility = View.GONE
        progressBarView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        val textView : TextView = emptyView.findViewById(R.id.tv_message)
        textView.text = msg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_list_with_swipe_refresh, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        newsRecyclerView = view.findViewById(R.id.rv_data)
        progressBarView = view.findViewById(R.id.pb_loading)
        swipeToRefreshView = view.findViewById(R.id.swipeRefreshLayout)
        emptyView = view.findViewById(R.id.ll_empty_view)

        // The spinner keeps turning until the observer calls stopRefreshing on the next emission.
        swipeToRefreshView.setOnRefreshListener { reloadData() }

        // Scoping to this fragment lets the view model and its data survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(NewsViewModel::class.java)
        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed, so
        // the views are never touched afterwards.
        viewModel.getNewsItems().observe(viewLifecycleOwner, Observer { items ->
            if (items.size > 0) {
                newsRecyclerView.visibility = View.VISIBLE
                progressBarView.visibility = View.GONE
                emptyView.visibility = View.GONE

                showItems(items)
            } else {
                showEmptyMessage(Localization.get("ask_a_question_label_content_unavailable"))
            }

            // Runs in both branches, so a refresh ends whether or not any items arrived.
            stopRefreshing()
        })
        
        Analytics2.log(this, Analytics2.CreateSubType("1", "list", null))
    }

}
