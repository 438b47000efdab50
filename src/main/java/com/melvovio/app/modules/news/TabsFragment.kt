/*
 * Shows a row of swipeable tabs, each backed by a child page fragment, built from a tab list that
 * a view model supplies. onViewCreated reads the launcherid and typeid arguments, links the
 * TabLayout to the ViewPager, then observes the view model's list. Each emitted list goes to
 * populateTabs, which installs a new pager adapter and replaces every tab's label with a tinted
 * TextView. The adapter turns each triple into a page fragment according to its first value. The
 * lateinit views must be assigned before the observer fires, which the order of steps in
 * onViewCreated ensures.
 */
package com.melvovio.app.modules.news

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.aventri.solarmediaevents8210.R
import com.google.android.material.tabs.TabLayout
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.Localization

import java.util.ArrayList

class TabsFragment : BaseFragment() {

    /**
     * Filled from arguments in onViewCreated. The adapter forwards both ids only when launcherId
     * is non-null, so typeId can travel as null beside a present launcherId.
     */
    private var launcherId: String? = null
    private var typeId: String? = null

        /**
         * Assigned in onViewCreated before the observer is registered; reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var viewPager: ViewPager
        private lateinit var tabLayout: TabLayout

        // Each tab is (type, title, url)
        private fun populateTabs(list: ArrayList<Triple<Int, String, String>>) {
                // childFragmentManager ties the page fragments to this fragment. A fresh adapter
                // replaces the old one on every emission of the list.
                val adapter = TabsPagerAdapter(
                    childFragmentManager,
                    list
                )
                viewPager.adapter = adapter

                tabLayout.addOnTabSelectedListener(TabSelectedListener())

                // This one color tints the selected-tab indicator, the label text and the label
                // icons.
                val navigationColor = Localization.Strings.getColor("navigationColor")
                tabLayout.setSelectedTabIndicatorColor(navigationColor)

            val context = this.context

                // Because setupWithViewPager already linked the views, assigning the adapter makes
                // TabLayout create one tab per entry, titled through getPageTitle. This loop then
                // swaps each tab's view by matching index.
                if (list.isNotEmpty()) {
                    list.forEachIndexed { index, tabItem ->
                        if(context!=null)
                        {
                            val textView: TextView = TextView(context?.applicationContext)
                            textView.gravity = Gravity.CENTER_VERTICAL
                            textView.setTypeface(textView.typeface, Typeface.BOLD)
                            textView.isAllCaps = true
                            textView.setTextColor(navigationColor)
                            textView.text = tabItem.second
                            // 2: Facebook, 3: Twitter, 4: Instagram
                            when (tabItem.first) {
                                2 -> {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_facebook, 0, 0, 0)
                                    textView.compoundDrawablePadding = 24
                                }
                                3 -> {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_twitter, 0, 0, 0)
                                    textView.compoundDrawablePadding = 24
                                }
                                4 -> {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_instagram, 0, 0, 0)
                                    textView.compoundDrawablePadding = 24
                                }
                            }
                            // Slot 0 is the start drawable. For any type other than 2, 3 or 4 it
                            // is null and the safe call skips tinting. MULTIPLY scales the icon's
                            // pixels by navigationColor.
                            textView.compoundDrawables[0]?.apply {
                                setColorFilter(
                                    PorterDuffColorFilter(
                                        navigationColor,
                                        PorterDuff.Mode.MULTIPLY
                                    )
                                )
                            }
                            // getTabAt returns null for an index past the tab count, and the safe
                            // call then skips that entry.
                            val tab = tabLayout.getTabAt(index)
                            tab?.apply {
                                customView = textView
                                // Tabs other than the first start dimmed
                                if (index != 0) {
                                    // For example, with three tabs, index 0 keeps full opacity and
                                    // indices 1 and 2 drop to 0.6.
                                    this.customView?.alpha = 0.6f
                                }
                            }
                        }

                    }
                }
        }

    private inner class TabsPagerAdapter(fm: FragmentManager, private val tabs: ArrayList<Triple<Int, String, String>>) :
        FragmentPagerAdapter(fm) {
        /**
         * The page count equals the list size, so pages and tabs line up by position.
         */
        override fun getCount() = tabs.size

        /**
         * Types 2 and 4 both give a WebFragment carrying type, url and showCloseMenu=false. Type 3
         * gives a TwitterNewsFragment with only the url. Any other value, for example 0, falls to
         * NewsFragment, which receives no url, so that tab's third element is unused.
         */
        override fun getItem(position: Int): Fragment {
            return when (tabs[position].first) {
                2 -> {
                    WebFragment().apply {
                        arguments = Bundle().apply {
                            if (launcherId != null) {
                                putString("launcherid", launcherId)
                                putString("typeid", typeId)
                            }
                            // The type is passed because cases 2 and 4 create the same fragment
                            // class and this value is what differs between them.
                            putInt("type", tabs[position].first)
                            putString("url", tabs[position].third)
                            putBoolean("showCloseMenu", false)
                        }
                        prepare()
                    }
                }
                3 -> {
                    TwitterNewsFragment().apply {
                        arguments = Bundle().apply {
                            if (launcherId != null) {
                                putString("launcherid", launcherId)
                                putString("typeid", typeId)
                            }
                            putString("url", tabs[position].third)
                        }
                        prepare()
                    }
                }
                4 -> {
                    WebFragment().apply {
                        arguments = Bundle().apply {
                            if (launcherId != null) {
                                putString("launcherid", launcherId)
                                putString("typeid", typeId)
                            }
                            putString("url", tabs[position].third)
                            putInt("type", tabs[position].first)
                            putBoolean("showCloseMenu", false)
                        }
                        prepare()
                    }
                }
                else -> {
                    NewsFragment().apply {
                        arguments = Bundle().apply {
                            if (launcherId != null) {
                                putString("launcherid", launcherId)
                                putString("typeid", typeId)
                            }
                        }
                        prepare()
                    }
                }
            }
        }

        /**
         * Supplies the default tab text, which populateTabs then covers with its custom view.
         */
        override fun getPageTitle(position: Int): CharSequence? = tabs[position].second
    }

                override fun onCreateView(
                    inflater: LayoutInflater,
                    container: ViewGroup?,
                    savedInstanceState: Bundle?
                ): View? {
                    return inflater.inflate(R.layout.layout_tab, container, false)
                }

                override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                    super.onViewCreated(view, savedInstanceState)

                    // Yields null when the bundle is missing or has no such key.
                    launcherId = arguments?.getString("launcherid", null)
                    typeId = this.arguments?.getString("typeid", null)

                    viewPager = view.findViewById(R.id.viewPager)
                    tabLayout = view.findViewById(R.id.viewTab)
                    // Linked before any adapter exists, so no tabs appear until populateTabs sets
                    // one.
                    tabLayout.setupWithViewPager(viewPager)


                    // The view model is scoped to this fragment and survives configuration
                    // changes. A recreated view observes it again and receives the latest list.
                    val viewModel = ViewModelProviders.of(this).get(NewsViewModels.TabViewModel::class.java)
                    // Observing with viewLifecycleOwner stops delivery once the view is destroyed,
                    // so populateTabs never runs against views that are gone.
                    viewModel.tabs.observe(viewLifecycleOwner, Observer {
                        populateTabs(it)
                    })
                    viewModel.loadTabs()

                    // The background uses navbarColor, a key separate from the navigationColor
                    // used for text and icons.
                    tabLayout.setBackgroundColor(Localization.Strings.getColor("navbarColor"))
                }

                override fun onDestroyView() {
                    super.onDestroyView()
                }
}
