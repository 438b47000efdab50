package com.melvovio.app.modules.checkin

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.melvovio.app.modules.checkin.scancode.CheckinActions

/** The check-in cell of a screen, under the name the session screens use: see CheckinActions. */
class CheckinHelper {
    companion object {
        fun addCheckinCells(container: ViewGroup, eventId: String?, sessionId: String?, activity: FragmentActivity, showDividers: Boolean, showProgress: Boolean, iconOnly: Boolean) =
            CheckinActions.addCheckinView(container, eventId, sessionId, activity, showDividers, showProgress, iconOnly)
    }
}
