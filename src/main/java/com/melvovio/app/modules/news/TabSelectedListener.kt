package com.melvovio.app.modules.news

import com.google.android.material.tabs.TabLayout

/** The selected tab shows at full strength, the others dimmed. */
class TabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // A tab without a custom view is left as it is.
        tab.customView?.alpha = 1f
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.customView?.alpha = 0.6f
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
