package com.melvovio.app.utils

import android.os.SystemClock
import android.view.View

/** A click listener that takes one click per interval: clicks closer than that to the last are dropped. */
abstract class DebouncedClickListener(private val intervalMs: Long) : View.OnClickListener {
    /**
     * 0 stands for "no click yet", so the first click always passes.
     */
    private var last = 0L

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        // elapsedRealtime doesn't follow changes to the wall clock, so setting the clock can't
        // block or free clicks.
        val now = SystemClock.elapsedRealtime()
        if (last != 0L && now - last < intervalMs) return
        last = now
        onDebouncedClick(v)
    }
}
