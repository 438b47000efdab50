/*
 * Adds a self-service check-in/check-out control for an event or a session, either as a cell in a
 * view container or as an options-menu item, and flips the logged-in user's check-in state when it
 * is tapped. Both entry points first require the check-in module to be enabled for the event, a
 * logged-in user whose record has "id" and "scancode", and the matching self-service flag in the
 * event's "checkinsettings" row. Each action builds its own CheckinManager scoped to ("event",
 * eventId) or ("session", sessionId), asks it whether the scancode is checked in, then calls
 * checkOut or checkIn. The callbacks relabel the control and record an analytics event. The menu
 * item id 68434 links addCheckinMenuItem to handleMenuItemClick.
 */
package com.melvovio.app.modules.checkin.scancode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;

public class CheckinActions {

    /**
     * Only the item with the id that addCheckinMenuItem assigns is handled, so callers can pass
     * every menu click through. If the user is no longer logged in at tap time, the login screen
     * opens instead of a toggle.
     */
    public static void handleMenuItemClick(final MenuItem item, final String eventId, final String sessionId, final FragmentActivity activity) {
        if (item.getItemId() == 68434) {
            if (!UserSession.isLoggedIn(activity)) {
                redirectToLogin(activity);
            } else {
                toggleCheckin(item, eventId, sessionId, activity);
            }
        }
    }

    /**
     * A null sessionId means event-level check-in for eventId; otherwise the session is the scope.
     * Logged-out users get nothing. The container is made visible only after every gate passes, so
     * on an early return it keeps its existing visibility. showDividers with iconOnly gives a
     * tinted generic check-in icon. showDividers alone picks ic_checkin or ic_checkout by state.
     * No dividers gives an icon cell. showProgress and iconOnly are handed on to the click
     * listener.
     */
    public static void addCheckinView(final ViewGroup container, final String eventId, final String sessionId, final FragmentActivity activity, final boolean showDividers, final boolean showProgress, final boolean iconOnly) {
        if (!EventUtils.isModuleEnabled(EventUtils.CHECKIN, eventId)) {
            // Module is not turned on.
            return;
        } else if (UserSession.isLoggedIn(activity)) {
            final DataRecord user = UserSession.getUserRecord(activity);
            // Both keys are required because the scancode is what CheckinManager checks in. The id
            // has to be present for the control to appear at all.
            if (!user.hasKey("id") || !user.hasKey("scancode")) {
                return;
            }

            final DataRecord checkinSettings = DatabaseHelper.selectRow("checkinsettings", "eventid", eventId);
            // A missing setting defaults to "0", which counts as off; any other value enables
            // self-service. Event scope reads selfserviceeventcheckin, and session scope reads
            // selfservicesessioncheckin.
            final String selfServiceCheckin = sessionId == null ? checkinSettings.getString("selfserviceeventcheckin", "0") : checkinSettings.getString("selfservicesessioncheckin", "0");
            if (selfServiceCheckin.equals("0")) {
                // Self service is not turned on in the event.
                return;
            }

            container.setVisibility(View.VISIBLE);

            // Scope and target follow from sessionId. For example, sessionId "s7" gives
            // ("session", "s7"), while null gives ("event", eventId).
            final CheckinManager checkinManager = new CheckinManager(activity, sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
            // State is read once here only to choose the initial label and icon; the listener
            // reads it again at tap time.
            final boolean checkedin = checkinManager.isCheckedIn(user.getString("scancode", null));

            Cell button;

            if (showDividers) {
                if (iconOnly) {
                    button = ViewUtils.addCell(
                            container,
                            checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"),
                            null,
                            ViewUtils.getIcon(container.getContext(), R.drawable.icon_checkin, Localization.getColor("actionImageOverlayColor")));
                } else {
                    button = ViewUtils.addCell(
                            container,
                            checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"),
                            null,
                            checkedin ? container.getResources().getDrawable(R.drawable.ic_checkout) : container.getResources().getDrawable(R.drawable.ic_checkin));
                }
            } else {
                button = ViewUtils.addIconCell(
                        container,
                        checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"),
                        null,
                        ViewUtils.getIcon(container.getContext(), R.drawable.icon_checkin, Localization.getColor("actionImageOverlayColor")));
                button.showIcon();
            }

            // The listener keeps this cell so it can relabel it and swap its icon when the request
            // reports back.
            button.setOnClickListener(new CheckinClickListener(button, eventId, sessionId, activity, showProgress, iconOnly));
            button.setBackgroundDrawable(ViewUtils.getCellBackground());
        }
    }

    /**
     * Opens the login screen with the "homebutton" and "restart" extras set to true, under request
     * code 0. Any result is left to the activity.
     */
    private static void redirectToLogin(Activity activity) {
        Intent i = Login.getLoginIntent(activity);
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        activity.startActivityForResult(i, 0);
    }

    /**
     * One instance per cell. It holds the cell's scope and flags, plus one ProgressDialog that is
     * created lazily and reused across taps.
     */
    private static class CheckinClickListener implements View.OnClickListener {

        private Cell cell;
        private String eventId;
        private String sessionId;
        private FragmentActivity activity;
        private boolean showProgress;
        private boolean iconOnly;
        /**
         * Stays null unless showProgress is true and a tap has happened, so dismissProgress does
         * nothing in that case.
         */
        private ProgressDialog progressDialog;

        public CheckinClickListener(Cell cell, String eventId, String sessionId, FragmentActivity activity, boolean showProgress, boolean iconOnly) {
            this.cell = cell;
            this.eventId = eventId;
            this.sessionId = sessionId;
            this.activity = activity;
            this.showProgress = showProgress;
            this.iconOnly = iconOnly;
        }

        @Override
        public void onClick(final View v) {
            // Disabling the view first stops repeated taps from starting a second request while
            // one is running. Each exit path below enables it again.
            v.setEnabled(false);

            if (!UserSession.isLoggedIn(activity)) {
                redirectToLogin(activity);
                // Re-enabled at once because no request is started on this path.
                v.setEnabled(true);
                return;
            }

            showProgress();

            final DataRecord user = UserSession.getUserRecord(activity);
            // A fresh manager per tap means the current state decides the action. It does not
            // reuse the state captured when the cell was built.
            final CheckinManager checkinManager = new CheckinManager(activity, sessionId == null ? "event" : "session", sessionId ==null ? eventId : sessionId);
            if (checkinManager.isCheckedIn(user.getString("scancode"))) {
                checkinManager.checkOut(user.getString("scancode"), new CheckinManager.Callback() {
                    @Override
                    public void onSuccess(String scancode, boolean success) {
                        DataRecord r = DatabaseHelper.selectRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? eventId : sessionId);
                        r.getString("name");

                        // The analytics event follows the state after the call, not the action
                        // requested. For example, after a checkOut, if isCheckedIn now returns
                        // false, "checkout" is tracked. Here an empty sessionId also counts as
                        // event scope, while the manager's scope only tests for null.
                        boolean checkedin = checkinManager.isCheckedIn(user.getString("scancode"));
                        if (checkedin) {
                            Analytics.tracker.track("checkin", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                        } else {
                            Analytics.tracker.track("checkout", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                        }

                        checkedin = checkinManager.isCheckedIn(user.getString("scancode"));
                        // The label names the next action: "check out" while checked in, "check
                        // in" otherwise.
                        cell.setText(checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"));

                        // In iconOnly mode the generic check-in icon is kept whatever the state.
                        // Otherwise the icon is chosen by state, matching the choice made in
                        // addCheckinView.
                        if (iconOnly) {
                            cell.setIcon(cell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            cell.setIcon(checkedin ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }

                        // onSuccess, onError and onComplete each dismiss the dialog and re-enable
                        // the view. dismissProgress checks isShowing, so running it more than once
                        // does no harm.
                        dismissProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onError(String scancode, String securityCode, String error) {
                        // The error code must not be null, since a switch on a null String throws
                        // NullPointerException. Two codes share the access-denied text, one maps
                        // to invalid-code text, and any other code is shown as received.
                        String message = null;
                        switch (error) {
                            case "RESULT_INVALID_REGISTRANT":
                                message = Localization.get("checkin_label_invalid_code");
                                break;
                            case "RESULT_ACCESS_DENIED":
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                                message = Localization.get("checkin_label_access_denied");
                                break;
                            default:
                                message = error;
                                break;
                        }
                        AlertDialogs.showMessage(activity, false, "", message);
                        dismissProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        dismissProgress();
                        v.setEnabled(true);
                    }
                });
            } else {
                checkinManager.checkIn(user.getString("scancode"), new CheckinManager.Callback() {
                    @Override
                    public void onSuccess(String scancode, boolean success) {
                        DataRecord r = DatabaseHelper.selectRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? eventId : sessionId);
                        r.getString("name");

                        // The same state-driven tracking and relabelling as the checkout branch,
                        // so a checkIn that leaves the user checked out still tracks "checkout".
                        boolean checkedin = checkinManager.isCheckedIn(user.getString("scancode"));
                        if (checkedin) {
                            Analytics.tracker.track("checkin", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                        } else {
                            Analytics.tracker.track("checkout", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                        }

                        checkedin = checkinManager.isCheckedIn(user.getString("scancode"));
                        cell.setText(checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"));

                        if (iconOnly) {
                            cell.setIcon(cell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            cell.setIcon(checkedin ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }

                        dismissProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onError(String scancode, String securityCode, String error) {
                        String message = null;
                        // The same mapping as the checkout branch; a change to the error texts has
                        // to be made in both.
                        switch (error) {
                            case "RESULT_INVALID_REGISTRANT":
                                message = Localization.get("checkin_label_invalid_code");
                                break;
                            case "RESULT_ACCESS_DENIED":
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                                message = Localization.get("checkin_label_access_denied");
                                break;
                            default:
                                message = error;
                                break;
                        }
                        AlertDialogs.showMessage(activity, false, "", message);
                        dismissProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        dismissProgress();
                        v.setEnabled(true);
                    }
                });
            }
        }

        /**
         * Guards on showProgress, null and isShowing, so it is a no-op when no dialog was ever
         * shown or the dialog is already gone.
         */
        private void dismissProgress() {
            if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * No dialog appears when showProgress is false. The dialog is created once, with its
         * loading message, and made non-cancelable so the user cannot dismiss it while the request
         * runs.
         */
        private void showProgress() {
            if (!showProgress) {
                return;
            }

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(Localization.get("general_alert_message_loading"));
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }
    }

    /**
     * Adds nothing when the module is off, when EventUtils.isRestricted(EventUtils.RESTRICTED) is
     * true, when the user is logged out or lacks id/scancode, when self-service is off for the
     * scope, or when the session is a meeting. The user record is read through the application
     * context.
     */
    public static void addCheckinMenuItem(Menu menu, MenuInflater inflater, final String eventId, final String sessionId, final FragmentActivity activity) {
        if (!EventUtils.isModuleEnabled(EventUtils.CHECKIN, eventId)) {
            // Module is not turned on.
            return;
        } else if (EventUtils.isRestricted(EventUtils.RESTRICTED)) {
            return;
        }

        DataRecord user = null;
        if (UserSession.isLoggedIn(activity)) {
            user = UserSession.getUserRecord(activity.getApplicationContext());
        }

        if (user != null && user.hasKey("id") && user.hasKey("scancode")) {
            final DataRecord checkinSettings = DatabaseHelper.selectRow("checkinsettings", "eventid", eventId);
            // Same flag selection and "0" default as in addCheckinView.
            String selfserviceCheckin = sessionId == null ? checkinSettings.getString("selfserviceeventcheckin", "0") : checkinSettings.getString("selfservicesessioncheckin", "0");
            if (selfserviceCheckin.equals("0")) {
                // Self service is not turned on in the event.
                return;
            }

            // The count is taken before adding. If check-in is the first item, it asks for an
            // action-bar slot with a navigation-coloured icon. Otherwise it gets only
            // SHOW_AS_ACTION_WITH_TEXT, with neither IF_ROOM nor ALWAYS set.
            int menuItems = menu.size();

            if (sessionId != null) {
                DataRecord r = DatabaseHelper.selectRow("sessions", "id", sessionId);
                // A session whose "meeting" value is "1" gets no item; a missing value defaults to
                // "" and is treated as not a meeting.
                boolean isMeeting = r.getString("meeting", "").equals("1");
                if (isMeeting) {
                    return;
                }
            }

            final CheckinManager checkinManager = new CheckinManager(activity, sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);
            boolean checkedin = checkinManager.isCheckedIn(user.getString("scancode"));
            // The title reflects the state when the menu is built; toggleCheckin updates it after
            // each successful call.
            MenuItem menuItem = menu.add(0, 68434, 0, checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"));
            if (menuItems == 0) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menuItem.setIcon(ViewUtils.getIcon(activity, R.drawable.ic_checkin, Localization.getColor("navigationColor")));
            } else {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
    }

    /**
     * Toggling from the menu shows no progress dialog and disables nothing, and the empty onError
     * and onComplete produce no UI. The user record is used without checking for "scancode";
     * addCheckinMenuItem only adds the item when that key exists.
     */
    private static void toggleCheckin(final MenuItem item, final String eventId, final String sessionId, final FragmentActivity activity) {
        final DataRecord user = UserSession.getUserRecord(activity);

        final CheckinManager checkinManager = new CheckinManager(activity, sessionId == null ? "event" : "session", sessionId == null ? eventId : sessionId);

        CheckinManager.Callback callback = new CheckinManager.Callback() {
            @Override
            public void onSuccess(String scancode, boolean success) {
                DataRecord r = DatabaseHelper.selectRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? eventId : sessionId);
                r.getString("name");

                // The state is read with the scancode the callback passes back, not the one from
                // the user record, and it drives both the analytics event and the title.
                boolean checkedin = checkinManager.isCheckedIn(scancode);
                if (checkedin) {
                    Analytics.tracker.track("checkin", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                } else {
                    Analytics.tracker.track("checkout", StringUtils.isEmpty(sessionId) ? "event" : "session", StringUtils.isEmpty(sessionId) ? eventId : sessionId);
                }

                // Only the title changes. The icon set in addCheckinMenuItem stays as it was.
                item.setTitle(checkedin ? Localization.get("checkin_label_check_out") : Localization.get("checkin_label_check_in"));
            }

            @Override
            public void onError(String scancode, String securityCode, String error) {
            }

            @Override
            public void onComplete() {
            }
        };

        // Same rule as the cell listener: checked in leads to checkOut, otherwise checkIn, with
        // one shared callback for both.
        if (checkinManager.isCheckedIn(user.getString("scancode"))) {
            checkinManager.checkOut(user.getString("scancode"), callback);
        } else {
            checkinManager.checkIn(user.getString("scancode"), callback);
        }
    }
}
