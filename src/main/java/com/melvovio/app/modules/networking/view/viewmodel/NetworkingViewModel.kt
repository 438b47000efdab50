package com.melvovio.app.modules.networking.view.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.melvovio.app.TCApplication
import com.melvovio.app.modules.networking.helper.NetworkResponseListener
import com.melvovio.app.modules.profile.api.Discoverability
import com.melvovio.app.utils.DatabaseHelper
import com.melvovio.app.utils.Event

/** The signed-in registrant's networking settings: discoverable, and interests displayed. */
class NetworkingViewModel : ViewModel() {

    /** The app, for its session, settings and server. */
    private val app: Context
        get() = TCApplication.getInstance()


    /** Whether the event shows attendees' interests. */
    fun isInterestEnabled(): Boolean =
        DatabaseHelper.getRecord("myprofilesettings", "eventid", Event.getInstance().id).get("hideattendeesinterests") != "1"

    /**
     * The user's own choice, unlike isInterestEnabled, which is the event's setting.
     */
    fun isShowInterest(): Boolean = Discoverability.showsInterests(app)

    fun setShowInterest(show: Boolean) = Discoverability.setShowInterests(app, null, show)

    /** Sends the setting; done runs when the server has answered. */
    fun setDiscoverable(discoverable: Boolean, done: () -> Unit) {
        // done runs on either answer, the kept value or an error, so the caller can't tell which
        // came.
        Discoverability.setDiscoverable(app, object : NetworkResponseListener {
            override fun onMessage(key: String) = done()
            override fun onMessageData(key: String, extra: Any) = done()
        }, discoverable)
    }
}
