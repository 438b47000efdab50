package com.melvovio.app.modules.networking.helper

import com.melvovio.app.utils.DataRecord

/** What a list of discovered or nearby people hears from its rows and its view model. */
interface ContactListener {
    /**
     * Every member is abstract, so an implementer must define all sixteen, if only as empty
     * bodies.
     */
    fun onContactSelected(contact: DataRecord)
    fun onContactLike(contact: DataRecord)
    fun onContactShare(contact: DataRecord)
    fun onContactClick(contact: DataRecord)
    fun onSearchStarted()
    fun onSearchFinished()
    fun onContactEdit(contact: DataRecord)
    fun onContactDelete(contact: DataRecord)
    fun onContactMove(contact: DataRecord)
    fun onLoadingChanged(loading: Boolean)
    fun showMessage(msgLocalization: String)
    fun showError(msgLocalization: String, finish: Boolean)
    fun onNearByRefresh()
    fun onDataRefresh()
    fun onDiscoveredRefresh()
    fun onSortRefresh()
}
