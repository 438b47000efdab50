package com.melvovio.app.modules.launcher

/** A host activity with a drawer of the event's modules, which shows the module that is open. */
interface LauncherDrawer {
    /**
     * Refreshes the drawer to mark the module now shown.
     */
    fun updateDrawerState()
}
