package com.melvovio.app.modules.session;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.meetings.MeetingRequest;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.sessionui.SessionBadgeHost;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.EventValidator;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.appearance.Strings;
import com.melvovio.app.utils.user.UserSession;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.LabelView;
import external.adapter.callback.callback.Callback;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, Callback<Object>, PollVoteListener {


    SessionBadgeHost badgeHost;
    View rootView;
    volatile private String sessionId;
    private int accentColor = Color.rgb(46, 204, 113);
    private String currentType = Constants.DEFAULT_TYPE;
    private boolean isMyAgenda;
    private boolean isLoading;
    private String pendingKey;
    private boolean allowRating;
    private boolean fromAgenda;
    private boolean checkinDisabled;
    private ProgressDialog progressDialog;
    private String chatConversationId;
    private boolean displayQuestions;
    private DataRecord chatConversation;
    DataRecord session;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the session id across recreation under the key "id".
        outState.putString("id", sessionId);
    }

    /**
     * Builds one agenda row for the given session record. It shows the name, the time range, the
     * speakers and, when registration applies, status labels. Tapping the row opens that session's
     * detail screen.
     */
    public View buildSessionCell(final DataRecord record) {
        LayoutInflater inflater = LayoutInflater.from(getParentActivity());
        View cell = inflater.inflate(R.layout.cell_session, null);
        int textcolor = Strings.getColor("textcolor");

        cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView title = (TextView) cell.findViewById(com.facebook.stetho.R.id.text);
        TextView sub1 = (TextView) cell.findViewById(R.id.sub1);
        TextView sub2 = (TextView) cell.findViewById(R.id.sub2);
        title.setTextColor(textcolor);
        sub1.setTextColor(textcolor);
        sub2.setTextColor(textcolor);

        // Single quotes in the id are doubled before it is placed in the query.
        List<DataRecord> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + record.getString("id").replace("'", "''") + "' ORDER BY name;");

        String speaker = speakers.size() > 0 ? "" : "";
        int c = speakers.size();
        // Speakers are joined with ", " and there is no trailing separator, for example "Ann Lee,
        // Bob Ray".
        for (int i = 0; i < c; i++) {
            speaker += StringUtils.join(speakers.get(i).getString("firstname"), speakers.get(i).getString("name"));
            if (i != c-1) speaker += ", ";
        }

        if (speaker.equals("")) speaker = "";

        // Stored times may use "h" as the separator, so "09h30" is rewritten to "09:30" before it
        // is formatted as HH:mm.
        String t = StringUtils.join(
                DateFormatter.format(getParentActivity(), record.getString("starttime", "").replace("h", ":"), "HH:mm"),
                "-",
                DateFormatter.format(getParentActivity(), record.getString("endtime", "").replace("h", ":"), "HH:mm"),
                DateUtils2.formatDate(Event.getInstance().getEventId()));

        title.setText(record.getString("name"));
        sub1.setText(t);
        sub2.setText(speaker);
        // The speaker line is hidden when the session has no speakers.
        sub2.setVisibility(speaker.length() == 0 ? View.GONE : View.VISIBLE);

        // Registration labels are only shown when feature "43" is enabled for the event
        if (EventValidator.isEnabled(Event.getInstance().getEventId(), "43")) {
            String labelFull = Strings.getString("session_label_full");
            int labelFullColor = Color.rgb(0xe7, 0x4c, 0x3c);

            String labelClosed = Strings.getString("session_label_closed");
            int labelClosedColor = Color.rgb(0xe7, 0x4c, 0x3c);


            String labelUnregistereable = Strings.getString("session_label_registrationrequired");
            int labelUnregisteredColor = Color.rgb(0xf3, 0x9c, 0x12);

            String labelRegistereable = Strings.getString("session_label_registered");
            int labelRegisterColor = Color.rgb(0x2e, 0xcc, 0x71);


            // Per-session labels apply only when this session requires registration and agenda
            // registration is turned on.
            boolean isRegistereable = record.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isRegistrationEnabled();
            LinearLayout tagContainer = (LinearLayout) cell.findViewById(R.id.tag_container);
            Context context = getContext();

            if (isRegistereable) {
                tagContainer.setVisibility(View.VISIBLE);
                // The user counts as registered when any persprog row exists for this session id.
                int count = Database.count("persprog", "sessionid", record.getString("id", ""));
                boolean isUserRegistered = count > 0;
                boolean isClosed = record.getString("isclosed").equals("1");
                boolean isFull = record.getString("isfull").equals("1");

                if (isFull) {
                    tagContainer.addView(new LabelView(context, labelFull, Color.WHITE, labelFullColor));
                }

                if (isClosed) {
                    tagContainer.addView(new LabelView(context, labelClosed, Color.WHITE, labelClosedColor));
                }

                // The registered label is always added when the user is registered, even on a full
                // or closed session. The registration-required label is offered only when the
                // session is neither full nor closed.
                if (isUserRegistered) {
                    tagContainer.addView(new LabelView(context, labelRegistereable, Color.WHITE, labelRegisterColor));
                } else if (!isFull && !isClosed) {
                    tagContainer.addView(new LabelView(context, labelUnregistereable, Color.WHITE, labelUnregisteredColor));
                }
            } else {
                // This counts child sessions under this parent that require registration. If there
                // are any, and the user is not registered for the agenda, the parent row gets the
                // registration-required label.
                int count = Database.count("sessions", "registrationrequired = 1 AND parentid", record.getString("id", ""));
                if (count > 0 && AgendaManager.getInstance().isRegistrationEnabled() && !AgendaManager.getInstance().isUserRegistered()) {
                    tagContainer.setVisibility(View.VISIBLE);
                    tagContainer.addView(new LabelView(context, labelUnregistereable, Color.WHITE, labelUnregisteredColor));
                }
            }
        }


        cell.setBackgroundDrawable(ViewUtils.getCellBackground());

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("id", record.getString("id"));
                Navigator.openForResult(getParentActivity(), i, Navigator.REQUEST_SESSION, Strings.getString("session_title_detail"));
            }
        });

        // This runs after the cell background is set, so any non-null premium value replaces that
        // background with a plain color.
        if (record.getString("premium") != null) {
            cell.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
        }

        return cell;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rating is allowed when either feature is enabled.
        allowRating = EventUtils.hasFeature("105") || EventUtils.hasFeature("110");
        Bundle args = getArguments();

        // Each flag keeps its default of false when its argument key is absent.
        if (args.containsKey("isFromAgenda")) {
            fromAgenda = args.getBoolean("isFromAgenda");
        }

        if (args.containsKey("isFromAgendaMeeting")) {
            checkinDisabled = args.getBoolean("isFromAgendaMeeting");
        }

        if (args.containsKey("isModuleAgenda"))
            isLoading = args.getBoolean("isModuleAgenda");

        if (args != null) {
            if(args.containsKey("myagenda")){
                String myAgenda = getArguments().getString("myagenda");
                if(myAgenda != null){
                    // Any value other than "1" or "0" leaves isMyAgenda unchanged.
                    if(myAgenda.equalsIgnoreCase("1")){
                        isMyAgenda = true;
                    }else if(myAgenda.equalsIgnoreCase("0")){
                        isMyAgenda = false;
                    }
                }
            }
            if(args.containsKey("isChildAgenda")) {
                getArguments().getBoolean("isChildAgenda");
            }
        }

        loadSessionData(true);

        BroadcastHelper.register(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);

    }

    /**
     * Turns a value into an SQL literal by wrapping it in single quotes and doubling any quote
     * inside, so O'Brien becomes 'O''Brien'. A null value becomes the bare keyword NULL, without
     * quotes.
     */
    private static String sqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * id is the clicked button's view id. R.id.accept accepts the meeting and any other id
     * declines it, both in the request and in the locally stored status.
     */
    private void respondToMeeting(final int id) {
        progressDialog = new ProgressDialog(getParentActivity());
        progressDialog.setMessage(Strings.getString("general_alert_message_loading"));
        // Not cancelable, so the user cannot act again until onSuccess or onError dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        MeetingRequest.Responder.respond(getParentActivity(),
                new MeetingRequest.Responder.Callback() {
                    @Override
                    public void onSuccess() {

                        String status;
                        if (id == R.id.accept){
                            status = "confirmed";
                        }else {
                            status = "declined";
                        }

                        ContentValues values = new ContentValues();
                        values.put("meetingstatus", status);

                        // Only the current user's persprog row for this session gets the new
                        // status.
                        Database.update("persprog", values, "sessionid = " + sqlLiteral(sessionId) + " AND attendeeid = " + sqlLiteral(UserSession.getUserId(getContext())));
                        showAttendeeStatus();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (status.equalsIgnoreCase("confirmed")){
                            Analytics.tracker.trackEvent("acceptmeeting", "session", sessionId);
                        }else{
                            Analytics.tracker.trackEvent("declinemeeting", "session", sessionId);
                        }

                        // The buttons are hidden only after success. After an error they stay
                        // visible so the user can respond again.
                        rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AlertDialogs.show(getParentActivity(), false, "", message);
                    }
                }, sessionId, id == R.id.accept);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 498:
                shareSession();
                break;
            case 5344:
                // Notes require a logged-in user; otherwise the login prompt is shown.
                if (UserSession.isLoggedIn()) {
                    Intent i = new Intent();
                    i.putExtra("type", "sessions");
                    i.putExtra("typeid", sessionId);
                    i.putExtra("eventid", session.getString("eventid"));
                    i.putExtra("displayTitle", session.getString("name"));
                    Navigator.openForResult(getParentActivity(), i, Navigator.REQUEST_NOTES, session.getString("name", ""));
                    Analytics.tracker.trackEvent("notes", "session", sessionId);
                } else {
                    promptLogin();
                }
                break;
        }
        // The superclass is still called after the item is handled, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void openRatingScreen(final DataRecord ratingRecord) {

        Analytics.tracker.trackEvent("sessionrating", "session", session.getString("id"));

        DataRecord settings = Database.getRecord("ratingsnreviewssettings", "eventid", Event.getInstance().getEventId());
        String showRating = settings.getString("showratings", "0");
        String allowOtherRatings = settings.getString("allowsessionratings", "0");
        String allowOtherReview = settings.getString("allowsessionreviews", "0");
        String showReview = settings.getString("showreviews", "0");


        String anonymous = settings.getString("anonymous", "0");
        String sessionModeration = settings.getString("sessionmoderation", "0");
        String key = EventUtils.getFeatureValue("106", Event.getInstance().getEventId());
        boolean isSessionRatingAllowed = session.getString("allowSessionRating", "0").equals("1");
        boolean isSessionReviewAllowed = session.getString("allowsessionreview", "0").equals("1");


        // True when either reviews or ratings are set to be shown. Missing settings default to
        // "0", which makes this false.
        boolean canRate = showReview.equals("1") || showRating.equals("1");


        // pendingKey "1" opens the submit screen only when the user has no rating yet. That means
        // the record is null, or its deviceid and ratingstatus are empty and ownrating is empty,
        // "0" or "0.0". If any of these is set, control falls through to the read-only branch
        // below.
        if ("1".equals(pendingKey) && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("deviceid", "")))
                && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("ratingstatus", "")))
                && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("ownrating", "")) || "0.0".equals(ratingRecord.getString("ownrating", "")) || "0".equals(ratingRecord.getString("ownrating", ""))


        )) {
            new RatingRequest().submit(getParentActivity(),
                    key, "2", sessionId, "", session.getString("name"),
                    "",
                    "",
                    isSessionRatingAllowed && allowOtherRatings.equals("1"),
                    isSessionReviewAllowed && allowOtherReview.equals("1"),
                    allowOtherReview.equals("1") && isSessionReviewAllowed && anonymous.equals("1"),
                    sessionModeration.equals("1"), canRate,
                    showReview.equals("1"), showRating.equals("1")
            );
            return;
        } else if ("2".equals(pendingKey) && !(ratingRecord != null && ratingRecord.has("reviewid"))) {
            new RatingRequest().submit(getParentActivity(),
                    key, "2", sessionId, "", session.getString("name"),
                    "",
                    "",
                    isSessionRatingAllowed && allowOtherRatings.equals("1"),
                    isSessionReviewAllowed && allowOtherReview.equals("1"),
                    allowOtherReview.equals("1") && isSessionReviewAllowed && anonymous.equals("1"),
                    sessionModeration.equals("1"), canRate,
                    showReview.equals("1"), showRating.equals("1")
            );
            return;
        }

        // Reached when no submit screen was opened. Existing ratings are listed only if reviews or
        // ratings are shown; otherwise the user is told the session was already rated.
        if (canRate) {
            new RatingRequest().showRatings(getParentActivity(), "2", sessionId, session.getString("name"), showRating.equals("1"), showReview.equals("1"),
                    "", "", "", isSessionRatingAllowed && allowOtherRatings.equals("1"), isSessionReviewAllowed && allowOtherReview.equals("1"));
            return;
        } else {
            Toast.makeText(getParentActivity(), Strings.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    public void setBadgeCount(Integer count) {
        // Null and negative counts are ignored, so a value of -1 leaves the badge unchanged. Zero
        // still passes through, which hides the badge.
        if (count == null || count <= -1) {
            return;
        }
        badgeHost.getBadgeCount().begkelgelgbkewg(count);
    }

    public void bindBadge(final Cell cell) {
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. Call
        // this only after the view has been created.
        badgeHost.getBadgeCount().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Count changes are ignored until chatConversation is set. Counts above 9 are
                // capped in the text, so 12 shows as "9+".
                if (chatConversation != null) {
                    if (integer > 0) {
                        cell.badgeView.setVisibility(View.VISIBLE);
                        if (integer <= 9) {
                            cell.badgeView.setText(integer.toString());
                        } else {
                            cell.badgeView.setText("9+");
                        }
                    } else {
                        cell.badgeView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A session without an id cannot be shown, so the screen is closed right away.
        if(!session.has("id")){
            Navigator.goBack(SessionDetailFragment.this);
        }
    }

}
