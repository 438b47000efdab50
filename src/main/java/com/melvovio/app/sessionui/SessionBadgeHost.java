package com.melvovio.app.sessionui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The unread count of a session's chat, which the session screen's chat cell shows as its badge.
 */
public class SessionBadgeHost extends ViewModel {
    /**
     * There is no initial value: getValue() is null until a count is set or posted.
     */
    private final MutableLiveData<Integer> badgeCount = new MutableLiveData<>();

    public MutableLiveData<Integer> getBadgeCount() {
        return badgeCount;
    }
}
