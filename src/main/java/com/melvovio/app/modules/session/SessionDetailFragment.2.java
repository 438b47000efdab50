package com.melvovio.app.modules.session;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.badge.SessionBadgeHost;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.FeatureFlags;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.modules.voting.PollsLoadTask;
import com.melvovio.app.modules.voting.VotingPollAdapter;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.ConfbagCell;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextLocalizer;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.appearance.Strings;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.prefs.UserSession;
import com.melvovio.app.views.Cell;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollVoteListener {

    private ProgressBar progressBar; LinearLayout container; private Cell attendeeCell;

    private ConfbagCell confbagCell;

    View rootView; private RecyclerView pollList; private VotingPollAdapter pollAdapter; private List<PollObject> polls = new ArrayList<>();
    private String currentType = Constants.EMPTY; private boolean displayQuestions; SessionBadgeHost badgeHost; DataRecord session; private String pendingKey; private String searchText = ""; private String pendingTitle = ""; private ProgressDialog progressDialog; private volatile String sessionId; private boolean allowRating; private SessionLoadTask loadTask; private boolean fromAgenda;

    public void requestSessionData() {
        // The request goes out only when connected, the agenda is not locked, the flag is on and
        // the manager is ready. Otherwise nothing happens. An existing loader 100032 is restarted
        // so the new bundle replaces its old arguments, and forceLoad makes it fetch again even if
        // it already holds data.
        if (NetworkUtils.isConnected(parentActivity()) && !AgendaManager.getInstance().isLocked() && FeatureFlags.isEnabled() && AgendaManager.getInstance().isReady()) { List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(); params.add(new ParcelableNameValuePair("eventid", Event.getInstance().getId())); params.add(new ParcelableNameValuePair("appid", Logger.APP_ID)); AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false); AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100032, agendaRequestObject); Bundle bundle = new Bundle(); bundle.putParcelable("agendaRequestObject", asyncInputOperations); Loader<Object> loader = parentActivity() .loaderManager().getLoader(100032); if (loader != null) { parentActivity().loaderManager().restartLoader( 100032, bundle, this).forceLoad();
            } else {
                // On the first request no loader exists yet, so one is created with this bundle.
                parentActivity().loaderManager().initLoader(100032, bundle, this) .forceLoad();
            }
        }
    } public void shareSession() {
        // The session name is the shared text. Tracking falls back to an empty id when the session
        // has none.
        String message = session.get("name"); Intent shareIntent = new Intent(Intent.ACTION_SEND); shareIntent.setType("text/plain"); shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                Event.getInstance().getName(parentActivity())); shareIntent.putExtra(Intent.EXTRA_TEXT, message); ShareHelper.share(parentActivity(), message, null, Strings.get("session_action_share")); Analytics.Tracker.track("share", "session",
                session.get("id", ""));
    }

    public void refreshPolls() {
        // Polls are reloaded only while an adapter exists, that is before onDestroy has run.
        if (pollAdapter != null) {
            polls = loadPolls();
            pollAdapter.setItems(polls);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a load still running, and dropping the reference stops later
        // use.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The adapter is emptied and detached before the reference is dropped, so refreshPolls
        // does nothing afterwards.
        if (pollAdapter != null) {
            pollAdapter.clearItems();
            pollAdapter.detach();
        }
        pollAdapter = null;
        BroadcastHelper.unregister(getContext(), unreadReceiver);
    }

    @Override
    public void onDestroyView() {
        // View references are dropped here because the views are recreated with the next view,
        // while the fragment itself can outlive them.
        super.onDestroyView();
        pollList = null;
        rootView = null;
        container = null;
        confbagCell = null;
        progressDialog = null;
        attendeeCell = null;
        speakerCell = null;
    } @Override
    public void onClick(View v) {
        switch (v.getId()) { case R.id.accept:
                respondToMeeting(v.getId()); break;
            case R.id.decline:
                // The decline screen gets the session id and is started for a result, so the
                // caller can react once it closes.
                Intent intent = new Intent(); intent.putExtra("id", session.get("id")); Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_DECLINE, session.get("name")); break;
            case R.id.iv_agenda:
                toggleAgendaSession(); break; case R.id.view_review:
            case R.id.view_review_agenda:
            case R.id.view_rating:
                // Each of these views must carry its DataRecord as its tag, or the cast throws.
                openRatingScreen((DataRecord) v.getTag()); break;

            default:
                break;
        }
    } @Override
    public void onResume() {
        super.onResume(); showAttendeeStatus();
        DataRecord meeting = Database.find("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                UserSession.getUserId(parentActivity()));
        // A persprog row awaiting response for this session and the current user means an
        // invitation is pending, so accept and decline are offered.
        if (meeting.has("sessionid")) {

            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE); TextView btn = (TextView) rootView.findViewById(R.id.accept); TextLocalizer.setLocalizedText(btn, "inbox_action_accept"); btn.setOnClickListener(this); btn = (TextView) rootView.findViewById(R.id.decline); TextLocalizer.setLocalizedText(btn, "inbox_action_decline"); btn.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        } List<DataRecord> sessions = new ArrayList<DataRecord>(); String query = FeatureFlags.getSessionQuery() + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE"; if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) { query = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid=" + sqlLiteral(sessionId));
        } if (fromAgenda) { sessions = Database.query(query); } else { sessions = Database
                .query("Select sessions.*,premium.tableId AS premium from sessions "
                        + "LEFT OUTER JOIN premium ON premium.tableId == sessions.id "
                        + "AND premium.tablename == 'session'  where meeting == '0' "
                        + " AND sessions.parentid=" + sqlLiteral(sessionId) + " ORDER BY  starttime, name COLLATE NOCASE");
        } if (container != null) {
            // The list is rebuilt on every resume, so old rows are cleared first to avoid
            // duplicates.
            container.removeAllViews(); for (DataRecord session : sessions) {
                // The agenda path lists child sessions from the flag-driven query, whose top-level
                // parentid filter was swapped for this session's id. The other path queries
                // children directly, skipping meetings.
                if (fromAgenda) {

                    View v = layoutInflater().inflate(R.layout.agenda_recycle_view, null); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); v.setLayoutParams(p); v.findViewById(R.id.side_line).setVisibility(View.GONE); container.addView(v); AgendaItemHolder viewHolder = new AgendaItemHolder(v); bindAgendaCell(viewHolder, session);
                } else {
                    container.addView(buildSessionCell(session));
                }
            }
        } if (confbagCell != null) {
            confbagCell.refresh();
        } if (allowRating && NetworkUtils.isConnected(parentActivity())) { new PollsLoadTask(this).load(); }
    }

    private boolean isLoading;

    /**
     * The argument is used as a single quoted id, not a list. Rows are ordered by first name, then
     * name.
     */
    private List<DataRecord> loadAttendees(String ids) { return Database .query(String .format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == %1$s ORDER BY firstname, name", sqlLiteral(ids)));
    }

    /**
     * Quotes the value and doubles any single quote, so O'Brien becomes 'O''Brien'. A null value
     * becomes the quoted text 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // Blocks touches on the window while the progress bar is shown.
    private void showProgress() {
        // Passing the flag as both value and mask sets only that bit. Without a progress bar the
        // flag is cleared instead, so the window is not left untouchable.
        if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); parentActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); } else {
            parentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private int errorColor = Color.rgb(231, 76, 60); private int warningColor = Color.rgb(243, 156, 18); private int accentColor = Color.rgb(46, 204, 113);

    private boolean isMyAgenda; private String chatConversationId;

    /**
     * Result code 6989 goes both to the activity and through returnResult, each carrying the
     * refresh choice and the my-agenda status.
     */
    private void finishWithResult(boolean refreshData) { Intent data = new Intent(); data.putExtra("AGENDA_KEY_REFRESH_DATA", refreshData); data.putExtra("AGENDA_KEY_STATUS", isMyAgenda); parentActivity().setResult(6989, data);
        returnResult(6989, data); }

    /**
     * && binds tighter than ||, so the request runs when rating is allowed and searchText is "1",
     * or when review is allowed and pendingTitle is "1". Either pair alone is enough.
     */
    private void promptRating(String note) { boolean showRating = false; boolean showReview = false; if (session.has("allowSessionRating") && session.get("allowSessionRating").equals("1")) showRating = true; if (session.has("allowsessionreview") && session.get("allowsessionreview").equals("1")) showReview = true; if (showRating && searchText.equals("1") || showReview && pendingTitle.equals("1")) { runAsyncRequest(pendingKey, note); } }

    private void setupQuestionButton(boolean isMyAgenda) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {

            // Only the first comma-separated role counts, so "a,b" gives "a". An empty or missing
            // reg_roles gives Constants.EMPTY.
            DataRecord user = Database.find("registrant", "id", UserSession.getUser(parentActivity()).get("id")); if (StringUtils.isEmpty(currentType = user.get("reg_roles", ""))) { currentType = Constants.EMPTY; } else {
                String[] storedCS = currentType.split(","); if (storedCS != null) { currentType = storedCS[0]; }
            } if (currentType.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                // Only speakers assigned to this session keep the speaker role here.
                String registrantID = UserSession.getRegistrantId(parentActivity());
                List<DataRecord> list = Database .query("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id " + "WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " AND speakers.registrantid= " + sqlLiteral(registrantID));
                // A speaker who is not linked to this session is treated like a user with no role.
                if (list == null || list.isEmpty()) { currentType = Constants.EMPTY; }
            } DataRecord settings = Database.find("questionsettings", "eventid", session.get("eventid")); final boolean allowAnonymous = settings.get("allowanonymous", "0", false).equalsIgnoreCase("1"); boolean isAnonymousType = false; if (Constants.EMPTY.equals(currentType)) { isAnonymousType = true; if (settings.has("displayquestions")) { displayQuestions = settings.get("displayquestions").equalsIgnoreCase("1"); } } if (!displayQuestions && isAnonymousType) {
                View.OnClickListener questionClickListenerAnonymous = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Analytics.Tracker.track("askaquestion", "session", sessionId); Intent intent = new Intent(); intent.putExtra("sessionid", sessionId); intent.putExtra("eventid", session.get("eventid")); intent.putExtra("anonymous", allowAnonymous); Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_ASK_ANONYMOUS, session.get("name"));
                    }
                }; DataRecord askAnonymous = Database .find("launchers", "moduletypeid", "102"); (isMyAgenda ? ViewUtils .agendaActionCard( rootView, askAnonymous .get("title"), questionClickListenerAnonymous, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question_agenda, Strings .getColor("actionImageOverlayColor"))) : ViewUtils .actionCard( rootView, askAnonymous .get("title"), questionClickListenerAnonymous, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question, Strings .getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils.actionBackground());
            } else {
                View.OnClickListener questionClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Analytics.Tracker.track("askaquestion", "session", sessionId); Intent intent = new Intent(); intent.putExtra("sessionid", sessionId); intent.putExtra("eventid", session.get("eventid")); intent.putExtra("sessionname", session.get("name"));
                        Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_ASK, session.get("name"));
                    }
                }; (isMyAgenda ? ViewUtils .agendaActionCard( rootView, Strings .get(Constants.ASK_ACTION_KEY), questionClickListener, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question_agenda, Strings .getColor("actionImageOverlayColor"))) : ViewUtils .actionCard( rootView, Strings .get(Constants.ASK_ACTION_KEY), questionClickListener, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question, Strings .getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils.actionBackground());

            }

        }
    }

    public void loadSessionPoll(Object poll) {
        // The "sessionid" parameter carries the id of the passed poll record, not this session's
        // id. The argument must be a DataRecord or the cast throws.
        final DataRecord pollRecord = (DataRecord) poll; List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(); params.add(new ParcelableNameValuePair("eventid", session.get("eventid"))); params.add(new ParcelableNameValuePair("sessionid", pollRecord.get("id"))); AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false); AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100020, agendaRequestObject); Bundle bundle = new Bundle(); bundle.putParcelable("agendaRequestObject", asyncInputOperations); Loader<Object> loader = parentActivity() .loaderManager().getLoader(100020); if (loader != null) { parentActivity().loaderManager() .restartLoader(100020, bundle, this).forceLoad();
        } else {
            // Loader 100020 follows the same pattern: restart it when present so the new bundle
            // applies, otherwise create it.
            parentActivity().loaderManager() .initLoader(100020, bundle, this) .forceLoad();
        }
    } }
