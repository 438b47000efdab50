package com.melvovio.app.sessionui;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRecord;

/**
 * The user that the screens of one activity show (a leaderboard user's detail and its report
 * dialog).
 */
public class UserViewModel extends ViewModel {
    /**
     * Null until setUser is called, so readers must handle a missing user.
     */
    private DataRecord user;

    public void setUser(DataRecord user) {
        this.user = user;
    }

    public DataRecord getUser() {
        return user;
    }
}
