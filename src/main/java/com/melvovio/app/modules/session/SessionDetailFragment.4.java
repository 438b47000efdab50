package com.melvovio.app.modules.session;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.FeatureFlags;
import com.melvovio.app.modules.chat.ChatChannelManager;
import com.melvovio.app.modules.checkin.CheckinHelper;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.FormsHelper;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.EventValidator;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.utils.FileUtils;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.ConfbagHelper;
import com.melvovio.app.utils.db.Database;
import com.melvovio.app.utils.appearance.Strings;
import com.melvovio.app.utils.user.UserSession;
import com.melvovio.app.viewmodels.SessionBadgeHost;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.HtmlDescriptionView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SessionDetailFragment extends BaseFragment implements OnClickListener,
        kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2<Object>, PollVoteListener {
    private String agendaId;
    /**
     * Marked volatile so a new value written on one thread is seen by reads on another.
     */
    private volatile String sessionKey;
    private boolean allowRating;
    private boolean fromAgenda;
    private boolean checkinDisabled;
    private volatile String sessionId;
    private boolean isMyAgenda;
    DataRecord session;
    View rootView;
    private List<PollObject> polls = new ArrayList<>();
    LinearLayout container;
    private ImageView agendaStar;
    private LinearLayout actionContainer;
    private ProgressBar progressBar;
    private boolean isLoading;
    private DataRecord chatConversation;
    private String chatConversationId;
    private String pubnubChannelId;
    SessionBadgeHost badgeHost;
    private ConfbagHelper confbagCell;
    private String pendingKey;
    private String currentType = Constants.DEFAULT_ROLE;
    /**
     * These stay "" until the rating settings are read, then hold the event-wide flags "0" or "1".
     */
    private String ratingSession = "";
    private String reviewSession = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and kept across view recreation. On later calls only the
        // else branch runs, detaching rootView from its old parent, because Android refuses to add
        // a view that already has a parent to the new ScrollView.
        if (rootView == null) {
            sessionId = getArguments().getString("id");

            // Enable Meeting
            if (session == null) {
                session = Database.get("sessions", "id", sessionId);
                // Meetings are forced out of agenda mode here, before the layout is chosen below.
                // The agenda layout and the agenda-only views are therefore never used for a
                // meeting.
                if (session.getOrDefault("meeting", "0").equals("1"))
                    fromAgenda = false;
            }

            badgeHost = ViewModelProviders.of(this).get(SessionBadgeHost.class);
            if (fromAgenda) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                agendaStar = rootView.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(Strings.get("general_label_add_agenda"));
                actionContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                if (NetworkUtils.isOnline()) {
                    // isLoading keeps a second agenda request from starting while one is still
                    // running; offline, no request is made.
                    if (!isLoading)
                        requestAgendaData(true, 100034);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }
            agendaId = FeatureFlags.getSessionsQuery();
            // Swaps the top-level-only filter for an exact id match, so the agenda query returns
            // just this session with its ismyagenda column. For example, "... WHERE
            // (sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes "... WHERE
            // sessions.id='42'". If that clause is absent, the query runs as returned and the
            // first row is taken.
            if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
            if (fromAgenda) {
                if (!StringUtils.isNullOrEmpty(sessionId) && !StringUtils.isNullOrEmpty(agendaId)) {
                    List<DataRecord> list = Database.query(agendaId);
                    if (list.size() > 0) {
                        session = list.get(0);
                        // Only the exact values "0" and "1" change isMyAgenda. Any other value, or
                        // a missing column, leaves the field at its current value, false by
                        // default.
                        if (session.get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isMyAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isMyAgenda = true;
                            }
                        }
                    }
                }
                // When adding to the agenda is turned off, both the star and its action container
                // are hidden. The star's icon is still set below but stays invisible.
                if (AgendaManager.getInstance().isAddDisabled()) {
                    agendaStar.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.GONE);
                }
            } else {
                session = Database.get("sessions", "id", sessionId);
            }
            //  favorite
            if (fromAgenda) {
                // sessionKey is later passed to the confbag button. Agenda mode takes the title of
                // module "107"; otherwise the title of the sessions module for the session's event
                // is used.
                sessionKey = EventUtils.getTitle("107", Event.getInstance().getId());
                if (isMyAgenda) {
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_filled, Strings.getColor("actionImageOverlayColor")));
                    agendaStar.setContentDescription(Strings.get("general_label_remove_agenda"));
                } else {
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(Strings.get("general_label_add_agenda"));
                }
            } else {
                sessionKey = EventUtils.getModuleTitle(EventUtils.MODULE_SESSIONS, session.get("eventid"));
            }
            // Analytics
            Analytics2.trackScreen(this, Analytics2.buildScreen("10", "detail", sessionId));

            // This only applies when the arguments carried no id. The id saved in state then
            // replaces the session loaded above, using the same agenda query or plain lookup.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");
                if (fromAgenda) {
                    if (!StringUtils.isNullOrEmpty(sessionId)) {
                        agendaId = FeatureFlags.getSessionsQuery();
                        if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                            agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
                        List<DataRecord> list = Database.query(agendaId);
                        if (list.size() > 0) {
                            session = list.get(0);
                            if (session.get("ismyagenda") != null) {
                                if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                    isMyAgenda = false;
                                } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                    isMyAgenda = true;
                                }
                            }
                        }
                    }
                } else
                    session = Database.get("sessions", "id", sessionId);
            }
            DatabaseHelper.ErrorLog errorLog = null;
            // A record without an id means no session row matched. A bare View is returned in
            // place of the detail screen and is not wrapped in a ScrollView.
            if (!session.has("id")) {
                errorLog.log("Session", "Session not found : " + sessionId);

                return new View(getContext());
            }

            String currentRegistrantId = UserSession.getCurrentUser(getHostActivity()).get("id");
            DataRecord currentRegistrant = Database.get("registrant", "id", currentRegistrantId);
            String regRoleIds;
            regRoleIds = currentRegistrant.get("reg_roles");
            if (regRoleIds == null) {
                currentType = Constants.DEFAULT_ROLE;
            } else {
                // Only the first role of a comma-separated list is used. For example, "3,7" gives
                // the type "3"; a registrant without reg_roles gets the default role.
                String[] parts = regRoleIds.split(",");
                if (parts != null)
                    currentType = parts[0];
            }

            ViewUtils.setText(R.id.name, session.getOrDefault("name", ""), rootView);

            SessionRegistrationHelper checkin = new SessionRegistrationHelper(getHostActivity(), rootView, SessionRegistrationHelper.Type.session, sessionId, session.get("eventid"));

            final List<String> imageUrls = new ArrayList<>();

            // imageUrls is passed here and later gets the session image appended for the agenda
            // gallery.
            setupViews(imageUrls);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Description
            if (session.has("description")) {
                ViewGroup parent = rootView.findViewById(R.id.container);
                HtmlDescriptionView descriptionView = new HtmlDescriptionView(getContext(), session.getString("description"));
                parent.addView(descriptionView);
            }

            // Rating settings
            if (EventValidator.hasModule(Event.getInstance().getId(), "106")) {
                // Ratings and reviews are never offered on meetings.
                if (session.getOrDefault("meeting", "0").equals("0")) {
                    DataRecord ratingEvent = Database.get("ratingsnreviewssettings", "eventid", Event.getInstance().getId());
                    ratingSession = ratingEvent.getOrDefault("allowsessionratings", "0");
                    String anonymousReviewRating = ratingEvent.getOrDefault("anonymous", "0");
                    reviewSession = ratingEvent.getOrDefault("allowsessionreviews", "0");

                    boolean allowSesssionRating = false;
                    boolean allowSessionReview = false;

                    if (session.has("allowSessionRating")) {
                        allowSesssionRating = session.get("allowSessionRating").equals("1");
                    }
                    if (session.has("allowsessionreview")) {
                        allowSessionReview = session.get("allowsessionreview").equals("1");
                    }

                    // Rating wins over review, so at most one rating cell is added. Each needs the
                    // per-session flag and the event-wide setting to be "1", plus either a
                    // signed-in user or anonymous posting allowed. pendingKey records which
                    // request type, "1" or "2", was started.
                    if (allowSesssionRating && ratingSession.equals("1") && (UserSession.isAuthenticated(getContext()) || anonymousReviewRating.equals("1"))) {
                        View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView, ratingView);
                        ViewUtils.setupRatingCell((ViewGroup) ratingView);
                        runAsyncRequest("1", sessionId);
                        pendingKey = "1";
                    } else if (allowSessionReview && reviewSession.equals("1") && (UserSession.isAuthenticated(getContext()) || anonymousReviewRating.equals("1"))) {
                        View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView, ratingView);

                        ViewUtils.setupRatingCell((ViewGroup) ratingView);
                        runAsyncRequest("2", sessionId);
                        pendingKey = "2";
                    }
                }
            }

            if (allowRating) {
                setupPollList();
            }

            // Speakers
            final List<DataRecord> speakers = Database.query("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            if (speakers.size() > 0) {
                final int count = speakers.size();
                String names = "";
                // The names are joined with ", " and no separator after the last one. The text
                // serves both as the cell label and as its content description.
                for (int j = 0; j < count; j++) {
                    names += StringUtils.joinNames(new String[]{speakers.get(j).get("firstname"),
                            speakers.get(j).get("name")});
                    if (j != count - 1)
                        names += ", ";
                }
                OnClickListener onSpeakerClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A single speaker opens the speaker detail directly. The id comes from
                        // the join column speakerid, which equals speakers.id by the join
                        // condition. With several speakers, the list filtered by this session
                        // opens instead, titled from the launcher of module type 40.
                        if (speakers.size() == 1) {
                            DataRecord speaker = speakers.get(0);

                            Intent i = new Intent();
                            i.putExtra("id", speaker.get("speakerid"));
                            if (fromAgenda) {
                                i.putExtra("isFromAgenda", true);
                            }
                            Navigator.open(getHostActivity(), i, Navigator.SPEAKER_DETAIL, Strings.get("speaker_title_detail"));

                        } else {
                            String title = Database.getWhere("launchers", "moduletypeid =? AND eventid =?", new String[]{"40", Event.getInstance().getId()}).get("title");

                            Intent i = new Intent();
                            i.putExtra("sessionid", sessionId);
                            i.putExtra("eventid", session.get("eventid"));
                            if (fromAgenda) {
                                i.putExtra("isFromAgenda", true);
                            }
                            Navigator.open(getHostActivity(), i, Navigator.SPEAKER_LIST, title);
                        }

                        Analytics.Companion.track("speakersfromsession", "session", sessionId);
                    }
                };

                View speakerView;
                if (fromAgenda) {
                    speakerView = ViewUtils.addAgendaCell(rootView, names, onSpeakerClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_speaker_agenda_detail, Strings.getColor("actionImageOverlayColor")));
                } else {
                    speakerView = ViewUtils.addCell(rootView, names, onSpeakerClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_contact, Strings.getColor("actionImageOverlayColor")));
                }
                speakerView.setBackgroundDrawable(ViewUtils.getCellBackground());
                speakerView.setLayoutParams(linearLayoutParams);

                speakerView.setContentDescription(Strings.get(Constants.SPEAKERS_LABEL_KEY) + " " + names);
            }

            // Website
            if (session.has("url")) {
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("url", session.get("url"));
                        Navigator.open(getHostActivity(), i, Navigator.WEB, session.get("name"));

                        Analytics.Companion.track("website", "session", sessionId, session.get("url"));
                    }
                };


                View websiteView;
                if (fromAgenda) {
                    websiteView = ViewUtils.addAgendaCell(rootView, Strings.get("session_action_website"), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_website, Strings.getColor("actionImageOverlayColor")));
                } else {
                    websiteView = ViewUtils.addCell(rootView, Strings.get("session_action_website"), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_website, Strings.getColor("actionImageOverlayColor")));
                }
                websiteView.setBackgroundDrawable(ViewUtils.getCellBackground());
                websiteView.setLayoutParams(linearLayoutParams);
            }

            // Location
            String locationName = session.get(session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
            // Outside the agenda, fall back to the plain location
            final String mapLoc = locationName == null && !fromAgenda ? session.get("location") : locationName;
            if (mapLoc != null) {
                OnClickListener onClickListener = null;
                // The floorplan link appears only for a non-zero xpos. Otherwise the cell is added
                // with a null listener and just shows the place name.
                if (session.has("xpos") && Float.parseFloat(session.get("xpos")) != 0) {
                    onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("eventid", session.get("eventid"));
                            i.putExtra("mapid", session.get("mapid"));
                            i.putExtra("sessionid", session.get("id"));
                            Navigator.open(getHostActivity(), i, Navigator.FLOORPLAN, mapLoc);

                            Analytics.Companion.track("showonfloorplan", "session", sessionId);
                        }
                    };

                }
                View mapView;
                if (fromAgenda) {
                    mapView = ViewUtils.addAgendaCell(rootView, mapLoc, onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_floorplan, Strings.getColor("actionImageOverlayColor")));
                } else {
                    mapView = ViewUtils.addCell(rootView, mapLoc, onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_floorplan, Strings.getColor("actionImageOverlayColor")));
                }
                mapView.setBackgroundDrawable(ViewUtils.getCellBackground());
                mapView.setContentDescription(Strings.get("meetingrequest_label_location") + " " + mapLoc);
            }

            // Confbag
            ViewUtils.hideView(R.id.confbag, rootView);


            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Notes need a signed-in user; otherwise the login prompt is shown and nothing
                    // opens.
                    if (UserSession.isLoggedIn()) {
                        Intent i = new Intent();
                        i.putExtra("type", "sessions");
                        i.putExtra("typeid", sessionId);
                        i.putExtra("eventid", session.get("eventid"));
                        i.putExtra("displayTitle", session.get("name"));
                        Navigator.open(getHostActivity(), i, Navigator.NOTES, session.getOrDefault("name", ""));
                        Analytics.Companion.track("notes", "session", sessionId);
                    } else {
                        promptLogin();
                    }
                }
            };
            // In agenda mode the notes cell depends on module "107", otherwise on module "10".
            // Both use label "35" for the text.
            if (fromAgenda) {
                if (EventUtils.isModuleEnabled("107")) {
                    View view = ViewUtils.addAgendaCell(rootView, EventUtils.getLabel("35", session.get("eventid")), listener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_notes_agenda, Strings.getColor("actionImageOverlayColor")));
                    view.setBackgroundDrawable(ViewUtils.getCellBackground());
                }
            } else {
                if (EventUtils.isModuleEnabled("10")) {
                    View view = ViewUtils.addCell(rootView, EventUtils.getLabel("35", session.get("eventid")), listener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_notes_agenda, Strings.getColor("actionImageOverlayColor")));
                    view.setBackgroundDrawable(ViewUtils.getCellBackground());
                }
            }

            // The confbag button is added only when allowAddToConfbag is "1". Agenda and
            // non-agenda modes bind different button styles under the same sessionKey.
            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                confbagCell = new ConfbagHelper(this, rootView, ConfbagHelper.Type.session, session.get("id"), session.get("eventid"), null);
                if (fromAgenda) {
                    confbagCell.bindAgendaButton(sessionKey);
                } else {
                    confbagCell.bindButton(sessionKey);
                }
            }


            // Outside the agenda, registration is hidden when maximumcapacity is missing or "0".
            // The value must be integer text for parseInt.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !fromAgenda) {
                checkin.hideRegistration();
            }

            // Session Chat
            if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                Cell cell = ViewUtils.addBadgeCell(rootView, "Session Chat", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        // A click does nothing until a conversation id is known. Opening the chat
                        // resets the badge to 0 before navigating.
                        if (!TextUtils.isEmpty(chatConversationId)) {
                            i.putExtra("id", chatConversationId);
                            i.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            setBadgeCount(0);
                            Navigator.open(getHostActivity(), i, Navigator.CHAT, session.get("name"));
                        }

                    }
                }, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_chat_contact_detail, Strings.getColor("actionImageOverlayColor")), null);

                if (session.has("sessionChatConversationId")) {
                    chatConversationId = session.getOrDefault("sessionChatConversationId", null);
                }

                if (session.has("pubnubchannelid")) {
                    pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                }
                // The badge is shown only when the stored conversation row has an unreadcount
                // column. That value must be integer text, for example "3" shows a badge of 3.
                if (!TextUtils.isEmpty(chatConversationId)) {
                    findChatConversation();

                    if (chatConversation != null && chatConversation.has("unreadcount")) {
                        setBadgeCount(Integer.parseInt(chatConversation.getOrDefault("unreadcount", "0")));
                        bindBadge(cell);
                    }
                }

                // The session's PubSub channel is subscribed whenever an id is present, even
                // without a conversation id, so new messages can arrive.
                if (!TextUtils.isEmpty(pubnubChannelId))
                    ChatChannelManager.subscribe(getHostActivity(), pubnubChannelId);

                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            }

            // Q&A
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // The Q&A cell needs a launcher of module type 61 for this event and allowQandA
                // set to "1". Meetings never get one.
                if (Database.count("launchers", "eventid == '" +
                        session.get("eventid") + "' AND moduletypeid", "61") > 0) {
                    if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
                        final DataRecord launcher = Database.get("launchers", "eventid == '" +
                                session.get("eventid") + "' AND moduletypeid", "61");

                        OnClickListener onClickListener = new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (launcher.getOrDefault("displaytype", "").equals("native")) {
                                    Intent i = new Intent();

                                    // The native launcher receives a ready SQL query listing this
                                    // session's speaker names, with the id quoted through
                                    // sqlLiteral.
                                    String query = String.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON " + "speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s", sqlLiteral(sessionId));

                                    i.putExtra("launcherid", launcher.get("id"));
                                    i.putExtra("query", query);

                                    Navigator.open(getHostActivity(), i, Navigator.LAUNCHER, launcher.get("title"));
                                } else {
                                    String url = launcher.getOrDefault("mobileurl", "");

                                    // The parameters are appended with "&", so mobileurl is
                                    // expected to already carry a query string. For example
                                    // "...?a=1" becomes
                                    // "...?a=1&datasource=speaker&datasourceparent=session&datasourceparentid=42".
                                    url += "&datasource=speaker&datasourceparent=session&datasourceparentid=" + sessionId;

                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }
                            }
                        };

                        View view;
                        if (fromAgenda) {
                            view = ViewUtils.addAgendaCell(rootView, launcher.getOrDefault("title", ""), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question, Strings.getColor("actionImageOverlayColor")));

                        } else {
                            view = ViewUtils.addCell(rootView, launcher.getOrDefault("title", ""), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_question, Strings.getColor("actionImageOverlayColor")));
                        }
                        view.setBackgroundDrawable(ViewUtils.getCellBackground());

                    }
                }
            }

            // Agenda Questions
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // The questions button appears only for non-meetings whose event has a launcher of
                // module type 102.
                if (Database.count("launchers", "eventid == '" +
                        session.get("eventid") + "' AND moduletypeid", "102") > 0) {
                    // Setup button
                    setupQuestionButton(fromAgenda);
                }
            }

            // Session Rating
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // The rating launcher, module type 60, also requires allowSessionRating to be "1".
                // The web variant appends "&rateobject=session&rateobjectid=" plus the id to
                // mobileurl.
                if (Database.count("launchers", "eventid == '" +
                        session.get("eventid") + "' AND moduletypeid", "60") > 0) {
                    if (session.has("allowSessionRating") && session.get("allowSessionRating").equals("1")) {

                        final DataRecord launcher = Database.get("launchers", "eventid == '" +
                                session.get("eventid") + "' AND moduletypeid", "60");

                        OnClickListener onClickListener = new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (launcher.getOrDefault("displaytype", "").equals("native")) {

                                    String query = String.format("SELECT name FROM sessions WHERE id == %1$s", sqlLiteral(sessionId));

                                    Intent i = new Intent();
                                    i.putExtra("launcherid", launcher.get("id"));
                                    i.putExtra("query", query);

                                    Navigator.open(getHostActivity(), i, Navigator.LAUNCHER, launcher.get("title"));
                                } else {
                                    Database.getFirst("app");

                                    String url = launcher.getOrDefault("mobileurl", "");
                                    url += "&rateobject=session&rateobjectid=" + sessionId;

                                    IntentUtils.openUrl(SessionDetailFragment.this, url);
                                }

                                Analytics.Companion.track("sessionrating", "session", session.get("id"));
                            }
                        };

                        View view;
                        if (fromAgenda) {
                            view = ViewUtils.addAgendaCell(rootView, launcher.getOrDefault("title", ""), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_rating, Strings.getColor("actionImageOverlayColor")));

                        } else {
                            view = ViewUtils.addCell(rootView, launcher.getOrDefault("title", ""), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_rating, Strings.getColor("actionImageOverlayColor")));
                        }
                        view.setBackgroundDrawable(ViewUtils.getCellBackground());

                    }
                }
            }

            // Add to calendar
            if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String speakersString = "";
                        // Only meetings list their attendees in the calendar entry, one "First
                        // Last" per line. A plain session passes an empty text.
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            for (DataRecord speaker : loadAttendees(sessionId)) {
                                speakersString += speaker.get("firstname") + " " + speaker.get("name") + "\n";
                            }
                        }
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Analytics.Companion.track("addtocalendar", "session", session.getOrDefault("id", ""));
                        // The location shown on the cell, mapLoc, is reused as the calendar
                        // event's location and may be null.
                        IntentUtils.addToCalendar(getHostActivity(), session.get("startdate"), session.get("enddate"), session.getOrDefault("name", ""), speakersString, mapLoc, false);
                    }
                };

                if (fromAgenda) {
                    View view = ViewUtils.addAgendaCell(rootView, Strings.get("session_action_add_to_calendar"), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_agenda, Strings.getColor("actionImageOverlayColor")));
                    view.setBackgroundDrawable(ViewUtils.getCellBackground());
                } else {
                    View view = ViewUtils.addCell(rootView, Strings.get("session_action_add_to_calendar"), onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_agenda, Strings.getColor("actionImageOverlayColor")));
                    view.setBackgroundDrawable(ViewUtils.getCellBackground());
                }

            }

            // Documents
            List<DataRecord> documents = Database.getList("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRecord document : documents) {
                String name = FileUtils.getFileName(document.get("documentlink"));

                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.Companion.track("opendocument", "session", sessionId);

                        // Both storage permissions must already be granted before the document
                        // opens directly.
                        if (androidx.core.content.begkelgelgbkewg.begkelgelgbkewg(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                androidx.core.content.begkelgelgbkewg.begkelgelgbkewg(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            IntentUtils.openDocument(getHostActivity(), document.get("documentlink"));
                        else {
                            // The link is queued under request code 80 so it can be opened once
                            // the permission result arrives. The queued code and the requested
                            // code must stay equal.
                            pendingPermissionRequests.add(new PermissionRequest(80, document.get("documentlink")));
                            ActivityCompat.requestPermissions(getHostActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    80);
                        }
                    }
                };
                View documentView;
                if (fromAgenda) {
                    documentView = ViewUtils.addAgendaCell(rootView, name, onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_attachment, Strings.getColor("actionImageOverlayColor")));
                } else {
                    documentView = ViewUtils.addCell(rootView, name, onClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_attachment, Strings.getColor("actionImageOverlayColor")));
                }
                documentView.setBackgroundDrawable(ViewUtils.getCellBackground());

                documentView.setContentDescription(Strings.get("general_label_document") + " " + name);
            }

            if (!checkinDisabled)
                CheckinHelper.Companion.addCheckinCells((ViewGroup) rootView.findViewById(R.id.container), session.get("eventid"), sessionId, getHostActivity(), fromAgenda, false, fromAgenda);
            // Extras, forms and check-in cells are added after the action cells, so they appear
            // below them in the container.
            ViewUtils.addSessionExtras(this, "session", sessionId, rootView, fromAgenda);
            FormsHelper.addForms(this, rootView, "session", session.get("id"));

            StringBuilder stringBuilder = new StringBuilder();
            // Only active, not deleted forms are linked. A form counts when it is linked from the
            // session itself, from its session group or from any of its tracks, and grouping by
            // destination lists each form once.
            stringBuilder.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " + sqlLiteral(session.get("id")));
            if (session.has("sessiongroupid")) {
                stringBuilder.append(" OR linkedobject.originitemid = " + sqlLiteral(session.get("sessiongroupid")));
            }
            stringBuilder.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.get("id")) + ")");

            stringBuilder.append(" group by " + "linkedobject.destinationitemid");
            List<DataRecord> linkedObjects = Database.query(stringBuilder.toString());
            if (linkedObjects != null && !linkedObjects.isEmpty()) {
                FormsHelper.addLinkedForms(this, rootView, linkedObjects, fromAgenda);
            }
            if (fromAgenda) {

                if (session.has("imageurl")) {
                    ImageLoader.load((ImageView) rootView.findViewById(R.id.iv_session), session.get("imageurl"));
                    imageUrls.add(session.get("imageurl"));
                    String urlForGallery = "";
                    // Image URLs are joined with a trailing comma. For example, a.jpg and b.jpg
                    // give "a.jpg,b.jpg,", and the gallery opens at index 0.
                    for (String s :
                            imageUrls) {
                        urlForGallery += s + ",";
                    }
                    final String galleryUrls = urlForGallery;
                    OnClickListener clickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Analytics.Companion.track("photos", "session", session.get("id"));
                            Intent gallery = new Intent(getHostActivity(), Gallery.class);
                            gallery.putExtra("local", false);
                            gallery.putExtra("urls", galleryUrls);
                            gallery.putExtra("index", 0);
                            getHostActivity().startActivity(gallery);
                        }
                    };

                    ViewUtils.addAgendaCell(rootView, Strings.get("info_action_images"), clickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_camera, Strings.getColor("actionImageOverlayColor")));

                } else {
                    CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(FeatureFlags.dpToPx(20), FeatureFlags.dpToPx(40), FeatureFlags.dpToPx(20), FeatureFlags.dpToPx(20));
                    rootView.findViewById(R.id.ll_detail).setLayoutParams(layoutParams);
                    CoordinatorLayout.LayoutParams layoutParams1 = (CoordinatorLayout.LayoutParams) actionContainer.getLayoutParams();
                    layoutParams1.setMargins(FeatureFlags.dpToPx(50), FeatureFlags.dpToPx(0), FeatureFlags.dpToPx(50), FeatureFlags.dpToPx(50));
                    View emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(Strings.getColor("navbarColor"));
                }
            } // End Agenda


            // Add subsessions
            List<DataRecord> sessions = Database.getListOrdered("sessions", "meeting == '0' AND parentid",
                    sessionId,
                    "starttime, name COLLATE NOCASE");
            // Only the header and an empty container are created in this method; subsessions are
            // limited to non-meetings, ordered by start time and then name.
            if (sessions.size() > 0) {
                ViewUtils.addHeader(Strings.get("session_header_subsessions"), rootView);
                this.container = ViewUtils.addContainer(rootView);
            }

            // Meeting Confirmation

            if (Database.get("persprog",
                    "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                    UserSession.getAttendeeId(getHostActivity())).has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // A fresh ScrollView wraps the content on every call. In agenda mode fillViewport
        // stretches short content to the full height, so the bottom action container stays in
        // place.
        ScrollView s = new ScrollView(getHostActivity());
        s.addView(rootView);
        if (fromAgenda) {
            s.setFillViewport(true);
            // The current session is recorded only in agenda mode.
            FeatureFlags.setCurrentSession(session.get("id"));
        }
        Analytics.Companion.track("session", sessionId);


        return s;
    }

    private static String sqlLiteral(String value) {
        // DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any quote
        // inside it, so O'Neil becomes 'O''Neil' and can sit in a WHERE clause as one literal.
        // String.valueOf turns a null id into the quoted text 'null' rather than leaving the query
        // unterminated.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
