package com.melvovio.app.modules.session;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.FeatureFlags;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.ui.SessionBadgeHost;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.appearance.Localization;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.LabelView;
import java.util.ArrayList;
import java.util.List;

// Session detail screen: keeps the user's agenda entries in sync in the local database and
// on screen, and shows the session's registration state.
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollVoteListener {

    private static final String AGENDA_REQUEST_KEY = "agendaRequestObject";
    private static final int ADD_AGENDA_INT = 100020;
    private static final int REMOVE_AGENDA_INT = 100021;
    private static final int SESSION_CELL_VALUES_INT = 100034;
    private static final int SESSION_REGISTERED_VALUES_INT = 100032;
    private static final String KEY_ID = "id";
    private static final String KEY_ERROR_MESSAGE = "errormessage";

    DataRecord session;
    private volatile String sessionId;
    private String agendaId;
    private volatile String sessionKey;

    private int errorColor = Color.rgb(231, 76, 60), warningColor = Color.rgb(243, 156, 18);


    private String currentType = Constants.DEFAULT_TYPE;

    View rootView;
    private boolean fromAgenda = false;
    private ImageView agendaStar;

    private boolean isMyAgenda;

    private ProgressBar progressBar;
    private String pendingKey;

    private LinearLayout footerLayout;

    private TextView titleView;

    private TextView subtitleView;
    SessionBadgeHost badgeHost;

    private boolean hasSideLayout;

    public void addToAgendaLocally(Object response, boolean addLocally) {

        // The device's ANDROID_ID is stored as the registrant id of the local agenda row.
        String ui_id = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        DataRecord res = (DataRecord) response;
        // Shadows the field: the local holds the response's id, while this.sessionId is the
        // session on screen.
        String sessionId = res.get(KEY_ID);

        ContentValues addRec = new ContentValues();

        addRec.put("sessionid", res.get(KEY_ID));
        addRec.put("eventid", Event.getInstance().getEventId());
        addRec.put("registrantid", ui_id);

        try {
            // One row per session: an existing myagenda row for this session id is updated in
            // place, otherwise a new one is inserted.
            DataRecord sr = DatabaseHelper.Database.getFirstMatch("myagenda", "sessionid", sessionId);
            if (sr.has(KEY_ID)) {
                DatabaseHelper.Database.update("myagenda", addRec, "sessionid=?",
                        new String[]{sessionId});
            } else {
                DatabaseHelper.Database.insert("myagenda", addRec);
            }

            // The response may be for a session other than the one shown (for example the second
            // half of a replacement), so the star or side layout changes only when the ids match,
            // ignoring case.
            if (fromAgenda) {
                if (sessionId.equalsIgnoreCase(this.sessionId)) {
                    if (hasSideLayout)
                        showRegistrationStatus(titleView, subtitleView, footerLayout, false);
                    else {
                        this.agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(),
                                R.drawable.ic_star_filled, Localization.getColor("actionImageOverlayColor")));
                        this.agendaStar.setContentDescription(Localization.getText("general_label_remove_agenda"));
                    }
                    isMyAgenda = true;
                }
            }
        } catch (Exception e) {
            Logger.ErrorLog.log("ADD AGENDA LOCALLY",
                    "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {

            // Runs even when the database call throws, so the spinner never stays up after a
            // failed local add.
            hideProgress();
        }
    }

    public void removeFromAgendaLocally(Object response, Object request) {
        DataRecord res = (DataRecord) response;
        DataRecord req = (DataRecord) request;

        String sessionId = res.get(KEY_ID);

        ContentValues rc = new ContentValues();

        rc.put("sessionid", res.get(KEY_ID));
        rc.put("eventid", Event.getInstance().getEventId());

        try {
            DatabaseHelper.Database.delete("myagenda", "sessionid", sessionId);
        } catch (Exception e) {
            Logger.ErrorLog.log("REMOVE AGENDA LOCALLY",
                    "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }
        if (fromAgenda) {
            if (sessionId.equalsIgnoreCase(this.sessionId)) {
                if (hasSideLayout)
                    showRegistrationRequired(titleView, subtitleView, footerLayout);
                else {
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));
                }

                isMyAgenda = false;
            }
        }

        // A non-null request means this removal is half of a replacement. The old session is
        // deleted first, then the requested one is marked "1" and added, so both rows never
        // coexist.
        if (req != null) {
            req.values.put("ismyagenda", "1");
            addToAgendaLocally(req, true);
        }

        hideProgress();
    }

    private void confirmAgendaReplacement(final List<DataRecord> sessionsToBeRemoved,
                                          final boolean deleteAllAfterAdd, String message,
                                          final DataRecord sessionToBeAddedAfterRemoving) {


        ConfirmDialog.ConfirmListener positiveClick = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v, ConfirmDialog dialog) {


                agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));

                for (DataRecord dr : sessionsToBeRemoved) {

                    // Marked "0" before the removal call so that path sees the record as leaving
                    // the agenda.
                    dr.values.put("ismyagenda", "0");

                    // deleteAllAfterAdd removes rows only from the local database. Otherwise each
                    // removal goes through requestAgendaRemoval. Either way the session to add
                    // follows the removal.
                    if (deleteAllAfterAdd)
                        removeFromAgendaLocally(dr, sessionToBeAddedAfterRemoving);
                    else
                        requestAgendaRemoval(dr, sessionToBeAddedAfterRemoving);

                    dialog.dismiss();
                }
            }
        };

        ConfirmDialog.NegativeListener negativeClick = new ConfirmDialog.NegativeListener() {
            @Override
            public void onNegative(View v, ConfirmDialog dialog) {
                // Cancelling hides the spinner only when a dialog is passed in.
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };

        AlertDialogs.showConfirmDialog(getHostActivity(), false, message, "", Localization.getText("general_alert_button_yes"), Localization.getText("general_alert_button_no"), positiveClick, negativeClick);
    }

    private void confirmAgendaRemoval(final List<DataRecord> sessionsBOSSconNoti, final boolean deleteAllAfterAdd,
                                      String message, final boolean sessionToBeAddedAfterRemoving, final SessionViewHolder holder) {

        ConfirmDialog.ConfirmListener positiveClick = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v, ConfirmDialog dialog) {

                // The side layout falls back to "registration required" only on the agenda screen
                // and only when nothing is being added in place.
                if (fromAgenda && hasSideLayout && !sessionToBeAddedAfterRemoving)
                    showRegistrationRequired(titleView, subtitleView, footerLayout);

                if (!sessionToBeAddedAfterRemoving)
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));

                agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));


                for (DataRecord dr : sessionsBOSSconNoti) {
                    if (deleteAllAfterAdd)
                        removeFromAgendaLocally(dr, null);
                    else
                        requestAgendaRemoval(dr, null);

                    // When a session will be added afterwards, the removed cell is rebound as not
                    // on the agenda instead of waiting for a server round trip.
                    if (sessionToBeAddedAfterRemoving) {
                        dr.values.put("ismyagenda", "0");
                        bindAgendaCell(holder, dr);
                    }
                }
                dialog.dismiss();
            }
        };

        ConfirmDialog.NegativeListener negativeClick = new ConfirmDialog.NegativeListener() {
            @Override
            public void onNegative(View v, ConfirmDialog dialog) {

                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };


        AlertDialogs.showConfirmDialog(getHostActivity(), false, message, "", Localization.getText("general_alert_button_yes"), Localization.getText("general_alert_button_no"), positiveClick, negativeClick);
    }


    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {

        AsyncInputOperations operations = null;
        // Without a bundle the loader gets null operations.
        if (bundle != null) {
            operations = bundle.getParcelable(AGENDA_REQUEST_KEY);
        }

        return new ApiLoader<>(getHostActivity(), new FeatureFlags(getHostActivity()), operations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        switch (loader.getId()) {
            case REMOVE_AGENDA_INT:
            // Add and remove responses share one handler. The loader id matters only for the
            // "sessionIdToAdd" follow-up.
            case ADD_AGENDA_INT:

                DataRecord data_ = (DataRecord) data;
                hideProgress();


                // A response with both "message" and "errormessage" is treated as a server
                // refusal. Only a message containing "maximum capacity" marks the session full.
                // Any such refusal ends in a toast and the break, skipping the success branch
                // below.
                if (data_.get("message") != null && data_.get(KEY_ERROR_MESSAGE) != null) {
                    if (data_.get("message").contains("maximum capacity")) {

                        ContentValues isfull = new ContentValues();
                        isfull.put("isfull", "1");
                        DatabaseHelper.Database.update("sessions", isfull, "id = ? AND eventid = ?",
                                new String[]{String.valueOf(sessionId), String.valueOf(Event.getInstance().getEventId())});
                        
                        // Reload the record so later isfull checks in this fragment see the "1"
                        // just written.
                        session = DatabaseHelper.Database.getFirstMatch("sessions", "id", sessionId);

                        footerLayout.removeAllViews();
                        footerLayout.addView(new LabelView(getHostActivity(),
                                Localization.getText("session_label_full"), errorColor, errorColor, true));
                        titleView.setVisibility(View.GONE);
                        subtitleView.setVisibility(View.GONE);
                    }

                    Toast.makeText(getHostActivity(), data_.get("message"), Toast.LENGTH_SHORT).show();
                    break;
                }


                // An id in the response means success. Only "1" or "0" in ismyagenda changes the
                // UI. Any other value skips both branches but still refreshes session data.
                if (data_.get(KEY_ID) != null) {
                    String myaging = data_.get("ismyagenda");
                    if (myaging.equalsIgnoreCase("1")){
                        if (fromAgenda && hasSideLayout)
                            if (data_.get(KEY_ID).equalsIgnoreCase(sessionId))
                                showRegistrationStatus(titleView, subtitleView, footerLayout, false);

                        if (data_.get(KEY_ID).equalsIgnoreCase(sessionId)) {
                            agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(),
                                    R.drawable.ic_star_filled, Localization.getColor("actionImageOverlayColor")));
                            isMyAgenda = true;
                            agendaStar.setContentDescription(Localization.getText("general_label_remove_agenda"));
                        }
                    }else if (myaging.equalsIgnoreCase("0")) {

                        if (fromAgenda && hasSideLayout)
                            if (data_.get(KEY_ID).equalsIgnoreCase(sessionId)){
                                showRegistrationRequired(titleView, subtitleView, footerLayout);

                                // Leaving a session frees a place, so a locally stored isfull "1"
                                // is cleared and the record reloaded.
                                if (session.get("isfull").equalsIgnoreCase("1")){

                                    ContentValues isfull = new ContentValues();
                                    isfull.put("isfull", "0");
                                    DatabaseHelper.Database.update("sessions", isfull, "id = ? AND eventid = ?",
                                            new String[]{String.valueOf(sessionId), String.valueOf(Event.getInstance().getEventId())});

                                    session = DatabaseHelper.Database.getFirstMatch("sessions", "id", sessionId);
                                }
                            }

                        if (data_.get(KEY_ID).equalsIgnoreCase(sessionId)) {
                            agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));

                            isMyAgenda = false;
                            agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));
                        }

                        // "sessionIdToAdd" is acted on only for the removal loader. A record
                        // holding just that id is passed to loadSessionPoll.
                        if (data_.get("sessionIdToAdd") != null && loader.getId() == REMOVE_AGENDA_INT) {
                            DataRecord dr = new DataRecord();
                            dr.values.put(KEY_ID, data_.get("sessionIdToAdd"));
                            loadSessionPoll(dr);
                        }
                    }

                    // After any successful add or remove, session data is requested again so the
                    // screen matches the server.
                    requestSessionData();
                    break;
                }


                // Reached only when the response has no id and was not a refusal carrying both
                // message fields.
                hideProgress();

                if (data_.has(KEY_ERROR_MESSAGE))
                    Snackbar.make(rootView, data_.get(KEY_ERROR_MESSAGE), Snackbar.LENGTH_LONG)
                            .show();



                break;
            case SESSION_REGISTERED_VALUES_INT:
                // The registered status is redrawn with true only while the session is full and
                // the footer's first child still shows the "registered" label.
                session = DatabaseHelper.Database.getFirstMatch("sessions", "id", this.sessionId);

                if (session.get("isfull").equalsIgnoreCase("1")){
                    TextView tv = ((TextView) footerLayout.getChildAt(0));
                    if (tv != null && tv.getText() != null && tv.getText().toString()
                            .equalsIgnoreCase(Localization.getText("session_label_registered")))
                        showRegistrationStatus(titleView, subtitleView, footerLayout, true);
                }
                break;

            case SESSION_CELL_VALUES_INT:

                //HIDE PROGRESS BAR
                if (progressBar != null)
                    hideProgress();

                //CHECK AGENDA, SET isMyAgenda BOOLEAN
                if (!StringUtils.isEmpty(agendaId)) {
                    
                    List<DataRecord> sessions = DatabaseHelper.Database.getSessions(agendaId);
                    if (sessions.size() > 0) {
                        session = sessions.get(0);
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isMyAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isMyAgenda = true;
                            }
                        }
                    }
                }

                if (fromAgenda) {
                    //GET AGENDA KEY
                    sessionKey = EventUtils.getKey("107", Event.getInstance().getEventId());

                    if (isMyAgenda) {
                        agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_filled, Localization.getColor("actionImageOverlayColor")));
                        agendaStar.setContentDescription(Localization.getText("general_label_remove_agenda"));
                    } else {
                        agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));
                    }
                }

                // Views are rebuilt with an empty list after the agenda state and star are
                // settled.
                setupViews(new ArrayList());

                break;
        }
    }

}
