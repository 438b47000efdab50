package com.melvovio.app.modules.networking.helper

import com.melvovio.app.utils.DataRecord
import java.io.File

/**
 * What the contact list screens hear from their rows and their view model: row actions, the
 * list's states, messages, sorting and export. A screen overrides what it shows.
 */
interface ContactRequestCallbacks {
    /**
     * Every member has an empty default, so a callback that a screen doesn't override is silently
     * dropped.
     */
    fun onContactSelected(contactRecord: DataRecord) {}
    fun onContactDetailRequested(contactRecord: DataRecord) {}
    fun onContactChecked(contactRecord: DataRecord) {}
    fun onContactLongPressed(contactRecord: DataRecord) {}
    fun onContactAccepted(contactRecord: DataRecord) {}
    fun onContactRemoved(contactRecord: DataRecord) {}
    fun exportToEmail() {}
    fun exportToAddressBook() {}
    fun showToast(message: String) {}
    fun showAlert(message: String, finishActivity: Boolean) {}
    fun hideDownloadView() {}
    fun updateDiscoverInfo(discoverable: Boolean) {}
    fun setDiscoverEnabled(enabled: Boolean) {}
    fun showEmptySearchView() {}
    fun showContactLayout() {}
    fun collapsePanel() {}
    fun shareFile(file: File) {}
    fun onSortByName() {}
    fun onSortByCompany() {}
    fun onSortByDate() {}
    fun onSortByDistance() {}
    fun onContactsLoaded(sortBy: String, contacts: List<DataRecord>) {}
}
