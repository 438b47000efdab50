package com.melvovio.app.modules.session;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.viewpager.widget.ViewPager;
import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.FeatureFlags;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.checkin.CheckinHelper;
import com.melvovio.app.modules.meetings.MeetingRequest;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.modules.voting.PollsLoadTask;
import com.melvovio.app.modules.voting.VotingPollAdapter;
import com.melvovio.app.sessionui.SessionBadgeHost;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.ConfbagHelper;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.FileUtils;
import com.melvovio.app.utils.FormsHelper;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextLocalizer;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.app.views.LabelView;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollVoteListener {
	/**
	 * Container of the add-to-agenda star in the agenda layout. It is hidden when adding is
	 * disabled or when registration buttons take the star's place, and setupViews and the no-image
	 * branch change its margins. It is null in the plain layout.
	 */
	private LinearLayout actionContainer;
	/**
	 * True while the shown session is in the user's agenda. It is set from the "myagenda"
	 * argument, from the "ismyagenda" column returned by the agenda query, and by every add or
	 * remove result. A value other than "1" or "0" leaves it unchanged.
	 */
	private boolean isMyAgenda;
	/**
	 * Set from the "isFromAgendaMeeting" argument. When true, onCreateView adds no check-in cells;
	 * rows for meetings open the detail screen with this flag set.
	 */
	private boolean checkinDisabled;
	/**
	 * Register and unregister buttons picked in setupViews. Agenda results later pass them to
	 * showRegistrationStatus and showRegistrationRequired, so they must be set before any add or
	 * remove reply arrives.
	 */
	private TextView titleView, subtitleView;
	/**
	 * setupViews stores the title font colour and the title background colour here, and uses them
	 * as text and background colours of the plain-layout buttons and labels.
	 */
	private int pollCount, pollLimit;
	/**
	 * Tag container that holds the full, closed, registered or registration-required labels. The
	 * registration helpers clear it and refill it.
	 */
	private LinearLayout footerLayout;
	private String pendingTitle;
	private ProgressBar progressBar;
	/**
	 * Read from the event's question settings only when the user counts as anonymous; it stays
	 * false otherwise. When it is false for an anonymous user, the anonymous ask card is shown
	 * instead of the regular one.
	 */
	private boolean displayQuestions;
	/**
	 * Cached local conversation row for the session chat. loadConversation re-reads it on every
	 * call, while getOrCreateConversation reuses it once it is set.
	 */
	private DataRecord chatConversation;
	/**
	 * Conversation id taken from the session's "sessionChatConversationId" column, or else from
	 * the host intent's "id" extra. The chat cell opens nothing while it is empty.
	 */
	private String chatConversationId;
	/**
	 * Channel id from the session row. onCreateView subscribes to it, and a newly created
	 * conversation row stores it.
	 */
	private String pubnubChannelId;
	/**
	 * Fragment-scoped view model whose badge count is written by setBadgeCount and observed by
	 * bindBadge.
	 */
	SessionBadgeHost badgeHost;
	/**
	 * Id of the shown session, from the "id" argument or, when that is missing, from saved state.
	 * Queries use it through sqlLiteral, and results are matched against it case-insensitively.
	 */
	private volatile String sessionId;
	/**
	 * Key passed to the bag buttons and put into the module path returned on result 415. It comes
	 * from the title of feature 107 in the agenda layout and from the sessions module title
	 * otherwise, and is replaced by the 107 key after the 100034 result.
	 */
	private volatile String sessionKey;
	/**
	 * Current session row. It is read again at several points (view build, menu build, toggle,
	 * loader results) so that later checks of "isfull" and "ismyagenda" see the latest stored
	 * values.
	 */
	DataRecord session;
	/**
	 * Content view built once by onCreateView and reused while it is non-null. onDestroyView
	 * clears it so that the next onCreateView rebuilds everything.
	 */
	View rootView;
	private Cell attendeeCell;
	/**
	 * Holder for sub-session rows. It is created only when the session had children at build time,
	 * and onResume empties and refills it.
	 */
	LinearLayout container;
	private ProgressDialog loadingDialog;
	/**
	 * Set from the "isModuleAgenda" argument. When true, onCreateView skips the 100034 request
	 * that refreshes the agenda state.
	 */
	private boolean isLoading;
	/**
	 * Bag helper, present only when the session allows adding to the bag. onResume refreshes it.
	 */
	private ConfbagHelper confbagCell;
	/**
	 * The single running rating or review load. runAsyncRequest and onDestroy cancel it, so at
	 * most one task can deliver a result.
	 */
	private SessionLoadTask loadTask;
	/**
	 * Holds an SQL query, not a plain id: the configured session query with its top-level filter
	 * swapped for this session's id. Re-running it returns the session together with agenda
	 * columns such as "ismyagenda".
	 */
	private String agendaId;
	/**
	 * Poll adapter; it stays null unless setupPollList ran, which refreshPolls uses to skip
	 * reloading.
	 */
	private VotingPollAdapter pollAdapter;
	private RecyclerView pollList;
	/**
	 * True when feature 105 or 110 is on. It decides whether the poll list is built and whether
	 * onResume loads polls.
	 */
	private boolean allowRating;
	/**
	 * Copy of registrationRequired from setupViews. When true, agenda changes are shown through
	 * the register and unregister buttons and labels instead of the star.
	 */
	private boolean hasSideLayout, fromAgenda;
	/**
	 * Star in the agenda layout; findViewById sets it only there, so it stays null in the plain
	 * layout.
	 */
	private ImageView agendaStar;
	/**
	 * First role in the user's "reg_roles", or a constant when there are none. setupQuestionButton
	 * uses it to decide between the anonymous and the regular ask card.
	 */
	private String currentType = Constants.FACEBOOK;
	private String searchText = "";
	private String filterText = "";
	private List<PollObject> polls = new ArrayList<>();
	/**
	 * Red for the full label, orange for the registration-required label and green for the
	 * registered label; each is used as both text and background colour in the agenda-style
	 * labels.
	 */
	private int errorColor = Color.rgb(231, 76, 60);
	private int warningColor = Color.rgb(243, 156, 18);
	private int accentColor = Color.rgb(46, 204, 113);
	
	/**
	 * Reloads the screen: any message dismisses the progress dialog, then finishes the host
	 * activity and starts it again with its own launch intent. Both registration buttons receive
	 * it as the handler for a finished request.
	 */
	private Handler restartHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// With no activity, as when the fragment is detached, nothing is restarted.
			Activity activity = getActivity();
			if(activity != null){
				Intent intent = activity.getIntent();
				if(intent != null){
					// finish is called before startActivity, so the old instance is closed and a
					// new one is opened with the same extras.
					activity.finish();
					startActivity(intent);
				}
			}
			return true;
		}
	});
	
	/**
	 * Shows a registration error taken from the bundle key "registrationErrorMessage". Pressing OK
	 * dismisses the dialog and posts to restartHandler, so the screen reloads after an error as
	 * well.
	 */
	private Handler errorHandler =  new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm(View v, ConfirmDialog ad) {
					ad.dismiss();
					restartHandler.sendEmptyMessage(0);
				}
			};

			// The alert cannot be cancelled (false) and has an empty title, so OK is the only way
			// to close it and trigger the reload.
			AlertDialogs.showAlert(getContext(), false, "", msg.getData().getString("registrationErrorMessage"), Localization.Strings.getString("general_alert_button_ok"), confirmListener);
			return false;
		}
	

	});
	
	/**
	 * Registered in onCreate for the package name plus "ACTION_UPDATE_LAUNCHER" and unregistered
	 * in onDestroy. Each broadcast re-reads the conversation and updates the badge.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// loadConversation reads the row again, so the count reflects whatever the sender
			// wrote to the database before broadcasting.
			loadConversation();
			
			// A missing conversation or a missing "unreadcount" column leaves the badge unchanged;
			// a present count goes through setBadgeCount, which drops negative values.
			if (chatConversation != null && chatConversation.has("unreadcount")) {
				setBadgeCount(Integer.parseInt(chatConversation.get("unreadcount", "0")));
			}
		}
	};

	/**
	 * Becomes true once an agenda action has run. It decides whether onLeaveSession still has to
	 * report a result with refresh set to false.
	 */
	private boolean isSessionUpdated = false;
	
	/**
	 * Builds a horizontal, snapping list of the session's visible polls and appends it, after a
	 * one-dp separator, to the content layout of rootView. rootView must already exist, since the
	 * content layout is looked up from it.
	 */
	private void setupPollList() {
		// Polls are read before the adapter exists, so the adapter starts with the current
		// database rows.
		polls = loadPolls();
		pollList = new RecyclerView(getActivity());
		// The margins are set on the same params object already given to the list, so they take
		// effect at its next layout pass.
		ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pollList.setLayoutParams(params);
		params.setMargins(0,0,0,12);
		// Fixed size lets RecyclerView skip re-measuring itself when items change; auto-measure
		// below still sizes it from its content.
		pollList.setHasFixedSize(true);
		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		// Auto-measure lets the WRAP_CONTENT list take the height of its poll cards.
		linearLayoutManager.setAutoMeasureEnabled(true);
        pollList.setLayoutManager(linearLayoutManager);
		// The 8-pixel side padding is raw pixels, not dp.
		pollList.setPadding(8, 0, 8, 0);
		
		// separator above the poll list
		View v = new View(getActivity());
		// The separator is one dp high with a two-dp gap below it, converted with dpToPx so it
		// keeps its size on every screen density.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
		params1.setMargins(0,0,0, ViewUtils.dpToPx(2));
		v.setLayoutParams(params1);
		int color = Color.parseColor("#f4f6f8");
		v.setBackgroundColor(color);
		
		// The content layout's own params are replaced with WRAP_CONTENT and margins of 12 and 6
		// raw pixels before the separator and the list are added, in that order.
		LinearLayout parentLayout = ViewUtils.getContentLayout(rootView);
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.setMargins(12, 6, 12, 6);
        parentLayout.setLayoutParams(linearLayoutParam);
        parentLayout.addView(v);
		parentLayout.addView(pollList);


		// The fragment is passed as the vote listener, so vote events come back through the
		// PollVoteListener methods.
		pollAdapter = new VotingPollAdapter(this.polls, this, getActivity(), "10", true);

		// snap the poll list while scrolling
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		// With PagerSnapHelper each fling settles on a single poll card.
		snapHelper.attachToRecyclerView(pollList);
		pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@SuppressWarnings("unused")
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				}
				else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					//get the position when the RecyclerView is Idle
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int position = layoutManager.findFirstVisibleItemPosition();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				layoutManager.findFirstVisibleItemPosition();
				// The adapter is told about every scroll step, not only when scrolling stops.
				pollAdapter.onListScrolled();
			}
		});
		// The adapter is set last, after the snap helper and the scroll listener are attached.
		pollList.setAdapter(pollAdapter);
	}

	/**
	 * For meetings only (a "meeting" value of "1") that have at least one attendee, shows a single
	 * cell with one line per attendee, each starting with an icon for their meeting status.
	 * onResume calls it, and so does a successful meeting response, after it has stored the new
	 * status.
	 */
	private void showAttendeeStatus() {
		LinearLayout.LayoutParams atendeeStatusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// get attendee list
		final List<DataRecord> attendees = loadAttendees(sessionId);

		if(session.get("meeting","0").equals("1") && attendees.size() > 0) {
			Resources res = getContext().getResources();
			// ImageSpan draws a drawable at its bounds, so each icon gets fixed bounds of 48 by 48
			// pixels before use.
			Drawable approved = res.getDrawable(R.drawable.meeting_accepted);
			approved.setBounds(0,0,48,48);
			Drawable declined = res.getDrawable(R.drawable.meeting_declined);
			declined.setBounds(0,0,48,48);
			Drawable pending = res.getDrawable(R.drawable.meeting_pending);
			pending.setBounds(0,0,48,48);
			// one line per attendee, prefixed with the meeting status icon
			CharSequence allTitles = "";
			int size = attendees.size();
			for (int i=0;i<size;i++) {
				// The first name and the name are joined by StringUtils.join.
				String name = StringUtils.join(new String[]{attendees.get(i).get("firstname"),attendees.get(i).get("name")});

				// The text starts with two spaces: the span below replaces the first character
				// with the icon and the second keeps a gap before the name. For "Ann Lee", index 0
				// becomes the icon, followed by " Ann Lee".
				SpannableString email = new SpannableString("  " + name);
				// Status "confirmed" gets the accepted icon and "declined" the declined icon; any
				// other value gets the pending icon.
				if(attendees.get(i).get("meetingstatus").equals("confirmed"))
					email.setSpan(new ImageSpan(approved, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				else if(attendees.get(i).get("meetingstatus").equals("declined"))
					email.setSpan(new ImageSpan(declined, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				else
					email.setSpan(new ImageSpan(pending, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// The first line is taken as is, and each later line is appended after a newline.
				// Three attendees A, B and C give "A\nB\nC", with the spans kept by
				// TextUtils.concat.
				allTitles = allTitles.equals("") ? email : TextUtils.concat(allTitles,"\n", email);
			}
			// The previous cell is emptied before a new one is added, so a repeated call does not
			// leave the old names on screen.
			if(attendeeCell != null)
				attendeeCell.removeAllViews();

			// Tapping the cell opens the attendee's detail when there is exactly one attendee, and
			// the session's attendee list otherwise.
			attendeeCell = ViewUtils.addCell(rootView, new SpannableString(allTitles), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data;
					if(attendees.size() == 1) {
						data = new Intent();
						data.putExtra("id", attendees.get(0).get("id"));
						Navigator.open(getActivity(), data, Navigator.ATTENDEE_DETAIL,
								Localization.Strings.getString("attendee_title_detail"));
					} else {
						data = new Intent();
						data.putExtra("sessionid", sessionId);
						data.putExtra("eventid", session.get("eventid"));
						Navigator.open(getActivity(), data, Navigator.SESSION_ATTENDEES,
								Localization.Strings.getString("attendee_title_detail"));
					}
				}
			}, 0, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_contact, Localization.Strings.getColor("actionImageOverlayColor")));

			attendeeCell.setBackgroundDrawable(ViewUtils.getCellBackground());
			attendeeCell.setLayoutParams(atendeeStatusParams);

		}
	}

	/**
	 * Reads the conversation row again on every call. When no id is known yet, it falls back to
	 * the host intent's "id" extra.
	 */
	private DataRecord loadConversation() {
		if(chatConversationId == null)
			chatConversationId = getActivity().getIntent().getStringExtra("id");
		chatConversation = DatabaseHelper.Database.getRecord("conversation", "id", chatConversationId);
		return chatConversation;
	}

	/**
	 * Returns the cached conversation, or reads it and, when no row exists, inserts one for this
	 * session and reads it back. The inserted row carries the conversation id, channel id, event
	 * id, session name and the session-conversation flag.
	 */
	private DataRecord getOrCreateConversation() {
		if(chatConversation == null) {
			if(chatConversationId == null)
				chatConversationId = getActivity().getIntent().getStringExtra("id");

			chatConversation = DatabaseHelper.Database.getRecord("conversation", "id", chatConversationId);

			// create a local conversation for this session if none exists yet
			if(!chatConversation.has("id")) {
				ContentValues cv = new ContentValues();
				cv.put("id", chatConversationId);
				cv.put("pubnubchannelid", pubnubChannelId);
				cv.put("eventid", session.get("eventid"));
				cv.put("name", session.get("name"));
				cv.put("is_session_conversation", true);
				DatabaseHelper.Database.insert("conversation", cv);
				chatConversation = DatabaseHelper.Database.getRecord("conversation", "id", chatConversationId);
			}
		}
		return chatConversation;
	}

	private List<PollObject> loadPolls(){
		// Lists the session's visible polls for the current event. The ids are bound to ?
		// placeholders rather than spliced into the SQL, and the cursor is closed once PollObject
		// has turned it into objects.
		Cursor curPolls = DatabaseHelper.Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?", new String[]{sessionId, String.valueOf(Event.getInstance().getEventId())});
		ArrayList<DataRecord> dataRecords = new ArrayList();		
		List<PollObject> votingPolls = new PollObject().fromCursor(curPolls);
		curPolls.close();
		return votingPolls;
	}

	/**
	 * Undoes showProgress by hiding the bar and clearing FLAG_NOT_TOUCHABLE. The flag is cleared
	 * even when there is no bar, so touches are always re-enabled.
	 */
	private void hideProgress() {
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	/**
	 * Adds the shown session to the agenda or removes it, depending on isMyAgenda. In local mode
	 * the change is written straight to the database; otherwise it needs a connection and a
	 * logged-in user and goes through the add loader. Paths that need confirmation or that stop on
	 * a full session return early; every other path ends by reporting a refresh to the caller.
	 */
	private void toggleAgendaSession() {

		// The row is read again so that "isfull", the date and the times are current, which
		// matters after a loader result has marked the session full.
		session = DatabaseHelper.Database.getRecord("sessions", "id", sessionId);

		// Touches stay blocked until a later hideProgress call, which each branch either makes
		// itself or leaves to a dialog or loader callback.
		showProgress();

		final String date = session.get("date");
		final String starttime = session.get("starttime");
		final String endtime = session.get("endtime");
		// Only "1", compared case-insensitively, counts as full.
		final boolean isFull = session.get("isfull").equalsIgnoreCase("1") ? true : false;

		if (AgendaManager.getInstance().isLocalAgenda()) {

			// changes to the agenda are not allowed
			if(AgendaManager.getInstance().isLocked()) {
				// A locked agenda shows a message and changes nothing.
				hideProgress();
				Toast.makeText(getActivity(), Localization.Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

			} else if (!isMyAgenda) {

				// Conflicts are checked only when the agenda does not allow overlaps. A conflict
				// opens the replacement dialog in local mode (true) and returns before the session
				// is marked as updated.
				if(!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasConflict(date, starttime, endtime)) {
					List<DataRecord> sessions = AgendaManager.getInstance().getConflictingSessions(date, starttime, endtime);
					confirmAgendaReplacement(sessions, true, Localization.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
					return;
				} else {
					if (isFull) {
						Toast.makeText(getActivity(), Localization.Strings.getString("session_label_full"), Toast.LENGTH_LONG).show();
						hideProgress();
						return;
					}else{
						AgendaManager.getInstance().hasConflict(date, starttime, endtime);
						// Adding locally hides the progress itself, in its finally block.
						addToAgendaLocally(session, false);
					}
				}

			} else {
				// When the session is already in the agenda, a tap asks to remove it locally.
				// false tells confirmAgendaRemoval that the call does not come from a row.
				List<DataRecord> sessions = new ArrayList();
				sessions.add(session);
				confirmAgendaRemoval(sessions, true, Localization.Strings.getString("agenda_remove_alert_message"), false, null);
			}

        } else {
			// Check for internet connection
			if (NetworkUtils.isConnected(getActivity())) {
				// changes to the agenda are not allowed
				if(AgendaManager.getInstance().isLocked()) {
					// The server path stops here with a message while the agenda is locked.
					hideProgress();
					Toast.makeText(getActivity(), Localization.Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

				} else {
					// A missing user or a user record without an id counts as logged out; the
					// login prompt opens and progress is released.
					if(AppPrefs.UserSession.getUser(getActivity()) == null || AppPrefs.UserSession.getUser(getActivity()).get("id") == null) {
						showLogin();
						hideProgress();
					} else {
						if (!isMyAgenda) {
							// Same conflict rule as in local mode, but confirmed removals go to
							// the server (false).
							if(!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasConflict(date, starttime, endtime)) {
								List<DataRecord> sessions = AgendaManager.getInstance().getConflictingSessions(date, starttime, endtime);
								confirmAgendaReplacement(sessions, false, Localization.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
								return;
							} else {
								
								if (isFull) {
									Toast.makeText(getActivity(), Localization.Strings.getString("session_label_full"), Toast.LENGTH_LONG).show();
									hideProgress();
									return;
								}
								
								AgendaManager.getInstance().hasConflict(date, starttime, endtime);
								// Sends the add request on loader 100020; progress stays on until
								// onLoadFinished handles the reply.
								loadSessionPoll(session);
							}
						} else {
							// Removal through the server, with the session as the only entry.
							List<DataRecord> sessions = new ArrayList<DataRecord>();
							sessions.add(session);
							confirmAgendaRemoval(sessions, false, Localization.Strings.getString("agenda_remove_alert_message"), false, null);
						}
					}
				}
			} else {
				// With no connection nothing is sent; only a message is shown.
				hideProgress();
                Toast.makeText(getActivity(), Localization.Strings.getString(Constants.NO_CONNECTION_MESSAGE), Toast.LENGTH_LONG).show();
				
			}
		}
		// Reached by every path except the conflict and full-session returns, including the
		// locked, logged-out and offline paths, so the caller is asked to refresh even when
		// nothing changed.
		isSessionUpdated = true;
		finishWithResult(isSessionUpdated);
	}


	/**
	 * Makes sure the caller gets a result on leaving: when no agenda action reported one, a result
	 * with refresh set to false is sent first.
	 */
	@Override
	public boolean onLeaveSession() {
		if (isSessionUpdated == false) {
		 finishWithResult(isSessionUpdated);	
		}
		return super.onLeaveSession();
	}





    /**
     * "1" when the rating cell is shown and "2" when the review cell is shown; null when neither
     * applies. openRatingScreen and promptRating use it to pick the request.
     */
    private String pendingKey;

    /**
     * Asks for fresh registration values on loader 100032, but only when online, with an unlocked
     * and ready agenda and the feature flag on. An existing loader is restarted so that the new
     * bundle is used; otherwise one is created. forceLoad starts the load even if a result is
     * cached, and onLoadFinished then re-checks whether the session became full.
     */
    public void requestSessionData() {
        if (NetworkUtils.isConnected(parentActivity()) && !AgendaManager.getInstance().isLocked() && FeatureFlags.isEnabled() && AgendaManager.getInstance().isReady()) { List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(); params.add(new ParcelableNameValuePair("eventid", Event.getInstance().getId())); params.add(new ParcelableNameValuePair("appid", Logger.APP_ID)); AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false); AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100032, agendaRequestObject); Bundle bundle = new Bundle(); bundle.putParcelable("agendaRequestObject", asyncInputOperations); Loader<Object> loader = parentActivity().getSupportLoaderManager().getLoader(100032); if (loader != null) { parentActivity().getSupportLoaderManager().restartLoader( 100032, bundle, this).forceLoad();
            } else {
                parentActivity().getSupportLoaderManager().initLoader(100032, bundle, this) .forceLoad();
            }
        }
    } public void shareSession() {
        // Shares the session name as text, with the share title from "session_action_share", then
        // logs a share event with the session id or an empty string.
        String message = session.get("name"); Intent shareIntent = new Intent(Intent.ACTION_SEND); shareIntent.setType("text/plain"); shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                Event.getInstance().getName(parentActivity())); shareIntent.putExtra(Intent.EXTRA_TEXT, message); ShareHelper.share(parentActivity(), message, null, Strings.get("session_action_share")); Analytics.Tracker.track("share", "session",
                session.get("id", ""));
    }

    /**
     * Does nothing unless setupPollList built the adapter; otherwise it reloads the polls from the
     * database and hands them to the adapter.
     */
    public void refreshPolls() {
        if (pollAdapter != null) {
            polls = loadPolls();
            pollAdapter.setItems(polls);
        }
    }

    /**
     * Cancelling the rating task stops AsyncTask from calling onPostExecute later, so no result
     * reaches a destroyed fragment. The receiver registered in onCreate is removed here as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The adapter is cleared and detached before the field is dropped.
        if (pollAdapter != null) {
            pollAdapter.clearItems();
            pollAdapter.detach();
        }
        pollAdapter = null;
        BroadcastHelper.unregister(getContext(), unreadReceiver);
    }

    /**
     * Dropping the view references frees the view tree. Because rootView becomes null, the next
     * onCreateView rebuilds everything instead of reusing a detached view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pollList = null;
        rootView = null;
        container = null;
        confbagCell = null;
        progressDialog = null;
        attendeeCell = null;
    } @Override
    public void onClick(View v) {
        switch (v.getId()) { case R.id.accept:
                respondToMeeting(v.getId()); break;
            case R.id.decline:
                Intent intent = new Intent(); intent.putExtra("id", session.get("id")); Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_DECLINE, session.get("name")); break;
            case R.id.iv_agenda:
                toggleAgendaSession(); break; case R.id.view_review:
            case R.id.view_review_agenda:
            case R.id.view_rating:
                openRatingScreen((DataRecord) v.getTag()); break;

            default:
                break;
        }
    } @Override
    public void onResume() {
        super.onResume(); showAttendeeStatus();
        // A persprog row awaiting a response for this session and the current user means the user
        // still has to accept or decline.
        DataRecord meeting = Database.find("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                UserSession.getUserId(parentActivity()));
        if (meeting.has("sessionid")) {

            // Both buttons get localized labels and use the fragment as click listener, which
            // routes them to respondToMeeting or the decline screen.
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
            // Sub-session rows come from one of two queries. In agenda mode, the configured
            // session query is used with its top-level filter replaced by a parent-id match, so
            // "(sessions.parentid = 0 OR sessions.parentid IS NULL)" becomes
            // "sessions.parentid='42'" for session 42; a query without that exact text is run
            // unchanged. Otherwise, non-meeting children are read with a premium join whose column
            // is non-null for premium rows. The container is null when there were no children at
            // build time, and then nothing is added.
            container.removeAllViews(); for (DataRecord session : sessions) {
                if (fromAgenda) {

                    // Agenda rows use the agenda row layout with the side line hidden and are
                    // filled by bindAgendaCell through a fresh holder.
                    View v = layoutInflater().inflate(R.layout.agenda_recycle_view, null); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); v.setLayoutParams(p); v.findViewById(R.id.side_line).setVisibility(View.GONE); container.addView(v); SessionViewHolder viewHolder = new SessionViewHolder(v); bindAgendaCell(viewHolder, session);
                } else {
                    container.addView(buildSessionCell(session));
                }
            }
        } if (confbagCell != null) {
            // Polls are loaded only when rating is allowed and the device is connected.
            confbagCell.refresh();
        } if (allowRating && NetworkUtils.isConnected(parentActivity())) { new PollsLoadTask(this).load(); }
    }


    /**
     * Lists the session's attendees with their persprog meeting status, ordered by first name and
     * name. The id is quoted by sqlLiteral before it is formatted into the query.
     */
    private List<DataRecord> loadAttendees(String ids) { return Database .query(String .format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == %1$s ORDER BY firstname, name", sqlLiteral(ids)));
    }

    /**
     * Turns any value into a quoted SQL string literal with inner quotes doubled, so "O'Neil"
     * becomes 'O''Neil'. String.valueOf turns null into the text 'null', which matches no real id.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // Blocks touches on the window while the progress bar is shown.
    private void showProgress() {
        // Without a progress bar, as in the plain layout, the flag is cleared instead of set, so
        // the window is never blocked without a visible indicator.
        if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); parentActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); } else {
            parentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }



    /**
     * Reports result code 6989 with the refresh flag and the current agenda status, both to the
     * host activity and through returnResult.
     */
    private void finishWithResult(boolean refreshData) { Intent data = new Intent(); data.putExtra("AGENDA_KEY_REFRESH_DATA", refreshData); data.putExtra("AGENDA_KEY_STATUS", isMyAgenda); parentActivity().setResult(6989, data);
        returnResult(6989, data); }

    /**
     * && binds tighter than ||, so the request runs when rating is allowed and ratingSession is "1",
     * or when review is allowed and reviewSession is "1". Either pair alone is enough.
     */
    private void promptRating(String note) { boolean showRating = false; boolean showReview = false; if (session.has("allowSessionRating") && session.get("allowSessionRating").equals("1")) showRating = true; if (session.has("allowsessionreview") && session.get("allowsessionreview").equals("1")) showReview = true; if (showRating && ratingSession.equals("1") || showReview && reviewSession.equals("1")) { runAsyncRequest(pendingKey, note); } }

    /**
     * Adds the ask-a-question card when the session allows Q&A. The parameter shadows the field
     * and only picks the card style: onCreateView passes fromAgenda. The user's first role decides
     * the card: a speaker keeps the speaker role only when linked to this session, and anyone left
     * without a role counts as anonymous.
     */
    private void setupQuestionButton(boolean isMyAgenda) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {

            // Only the first comma-separated role counts, so "speaker,attendee" becomes "speaker";
            // an empty value becomes Constants.EMPTY.
            DataRecord user = Database.find("registrant", "id", UserSession.getUser(parentActivity()).get("id")); if (StringUtils.isEmpty(currentType = user.get("reg_roles", ""))) { currentType = Constants.EMPTY; } else {
                String[] storedCS = currentType.split(","); if (storedCS != null) { currentType = storedCS[0]; }
            } if (currentType.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                // Only speakers assigned to this session keep the speaker role here.
                String registrantID = UserSession.getRegistrantId(parentActivity());
                List<DataRecord> list = Database .query("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id " + "WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " AND speakers.registrantid= " + sqlLiteral(registrantID));
                // A speaker with no speaker_session link to this session falls back to
                // Constants.EMPTY, which is the anonymous case below.
                if (list == null || list.isEmpty()) { currentType = Constants.EMPTY; }
            } DataRecord settings = Database.find("questionsettings", "eventid", session.get("eventid")); final boolean allowAnonymous = settings.get("allowanonymous", "0", false).equalsIgnoreCase("1"); boolean isAnonymousType = false; if (Constants.EMPTY.equals(currentType)) { isAnonymousType = true; if (settings.has("displayquestions")) { displayQuestions = settings.get("displayquestions").equalsIgnoreCase("1"); } } if (!displayQuestions && isAnonymousType) {
                // The settings row gives allowAnonymous, and for anonymous users also
                // displayQuestions. An anonymous user with displayQuestions false gets the card
                // titled by launcher 102, whose screen receives the "anonymous" flag. Everyone
                // else gets the regular ask card, whose screen receives the session name.
                View.OnClickListener questionClickListenerAnonymous = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Analytics.Tracker.track("askaquestion", "session", sessionId); Intent intent = new Intent(); intent.putExtra("sessionid", sessionId); intent.putExtra("eventid", session.get("eventid")); intent.putExtra("anonymous", allowAnonymous); Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_ASK_ANONYMOUS, session.get("name"));
                    }
                }; DataRecord askAnonymous = Database .find("launchers", "moduletypeid", "102"); (isMyAgenda ? ViewUtils .agendaActionCard( rootView, askAnonymous .get("title"), questionClickListenerAnonymous, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question_agenda, Strings .getColor("actionImageOverlayColor"))) : ViewUtils .actionCard( rootView, askAnonymous .get("title"), questionClickListenerAnonymous, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question, Strings .getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils.actionBackground());
            } else {
                // The regular card opens the ask screen for a result with the session id, event id
                // and name.
                View.OnClickListener questionClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Analytics.Tracker.track("askaquestion", "session", sessionId); Intent intent = new Intent(); intent.putExtra("sessionid", sessionId); intent.putExtra("eventid", session.get("eventid")); intent.putExtra("sessionname", session.get("name"));
                        Navigator.startForResult(parentActivity(), intent, Navigator.REQUEST_ASK, session.get("name"));
                    }
                }; (isMyAgenda ? ViewUtils .agendaActionCard( rootView, Strings .get(Constants.ASK_ACTION_KEY), questionClickListener, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question_agenda, Strings .getColor("actionImageOverlayColor"))) : ViewUtils .actionCard( rootView, Strings .get(Constants.ASK_ACTION_KEY), questionClickListener, ViewUtils.iconDrawable(parentActivity(), R.drawable.icon_question, Strings .getColor("actionImageOverlayColor")))).setBackgroundDrawable(ViewUtils.actionBackground());

            }

        }
    }

    /**
     * Sends the add-to-agenda request on loader 100020: the event id comes from the shown session
     * and the session id from the given record, which can be a sub-session row. onLoadFinished
     * handles the reply.
     */
    public void loadSessionPoll(Object poll) {
        final DataRecord pollRecord = (DataRecord) poll; List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>(); params.add(new ParcelableNameValuePair("eventid", session.get("eventid"))); params.add(new ParcelableNameValuePair("sessionid", pollRecord.get("id"))); AgendaRequestObject agendaRequestObject = new AgendaRequestObject(params, false); AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100020, agendaRequestObject); Bundle bundle = new Bundle(); bundle.putParcelable("agendaRequestObject", asyncInputOperations); Loader<Object> loader = parentActivity().getSupportLoaderManager().getLoader(100020); if (loader != null) { parentActivity().getSupportLoaderManager() .restartLoader(100020, bundle, this).forceLoad();
        } else {
            parentActivity().getSupportLoaderManager() .initLoader(100020, bundle, this) .forceLoad();
        }
    }



    /**
     * Only the session id is saved; onCreateView uses it when the argument is missing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", sessionId);
    }

    /**
     * Builds one plain-style sub-session row: name, time range, speakers, optional registration
     * labels and a premium background. Tapping it opens that session's detail for a result.
     */
    public View buildSessionCell(final DataRecord record) {
        LayoutInflater inflater = LayoutInflater.from(getParentActivity());
        View cell = inflater.inflate(R.layout.cell_session, null);
        int textcolor = Strings.getColor("textcolor");

        cell.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        cell.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView title = (TextView) cell.findViewById(R.id.text);
        TextView sub1 = (TextView) cell.findViewById(R.id.sub1);
        TextView sub2 = (TextView) cell.findViewById(R.id.sub2);
        title.setTextColor(textcolor);
        sub1.setTextColor(textcolor);
        sub2.setTextColor(textcolor);

        // Quotes are doubled by hand to escape the id inside the quoted SQL literal.
        List<DataRecord> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + record.getString("id").replace("'", "''") + "' ORDER BY name;");

        String speaker = speakers.size() > 0 ? "" : "";
        int c = speakers.size();
        // Names are separated by ", " with none after the last, so three speakers give "A B, C D,
        // E F".
        for (int i = 0; i < c; i++) {
            speaker += StringUtils.join(speakers.get(i).getString("firstname"), speakers.get(i).getString("name"));
            if (i != c-1) speaker += ", ";
        }

        if (speaker.equals("")) speaker = "";

        // Start and end times have "h" replaced by ":" before they are formatted as HH:mm, so
        // "09h30" is read as "09:30"; the event's formatted date is added after them.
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
        if (EventUtils.isModuleEnabled("43", Event.getInstance().getEventId())) {
            // The full and closed labels are red, registration required is orange and registered
            // is green, all with white text.
            String labelFull = Strings.getString("session_label_full");
            int labelFullColor = Color.rgb(0xe7, 0x4c, 0x3c);

            String labelClosed = Strings.getString("session_label_closed");
            int labelClosedColor = Color.rgb(0xe7, 0x4c, 0x3c);


            String labelUnregistereable = Strings.getString("session_label_registrationrequired");
            int labelUnregisteredColor = Color.rgb(0xf3, 0x9c, 0x12);

            String labelRegistereable = Strings.getString("session_label_registered");
            int labelRegisterColor = Color.rgb(0x2e, 0xcc, 0x71);


            // Labels for the row itself appear only when the row requires registration and
            // registration is enabled in the agenda.
            boolean isRegistereable = record.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isRegistrationEnabled();
            LinearLayout tagContainer = (LinearLayout) cell.findViewById(R.id.tag_container);
            Context context = getContext();

            if (isRegistereable) {
                tagContainer.setVisibility(View.VISIBLE);
                // Any persprog row for the session counts as registered.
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

                // The registered label wins over the registration-required label, which appears
                // only when the session is neither full nor closed. A full session the user is not
                // registered for shows only the full label.
                if (isUserRegistered) {
                    tagContainer.addView(new LabelView(context, labelRegistereable, Color.WHITE, labelRegisterColor));
                } else if (!isFull && !isClosed) {
                    tagContainer.addView(new LabelView(context, labelUnregistereable, Color.WHITE, labelUnregisteredColor));
                }
            } else {
                // For a parent that needs no registration itself, the required label appears when
                // at least one child requires it, registration is enabled and the user is not
                // registered.
                int count = Database.count("sessions", "registrationrequired = 1 AND parentid", record.getString("id", ""));
                if (count > 0 && AgendaManager.getInstance().isRegistrationEnabled() && !AgendaManager.getInstance().isUserRegistered()) {
                    tagContainer.setVisibility(View.VISIBLE);
                    tagContainer.addView(new LabelView(context, labelUnregistereable, Color.WHITE, labelUnregisteredColor));
                }
            }
        }


        cell.setBackgroundDrawable(ViewUtils.getCellBackground());

        // Tapping opens the row's own detail screen for a result, so changes there can come back
        // through onActivityResult.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("id", record.getString("id"));
                Navigator.openForResult(getParentActivity(), i, Navigator.REQUEST_SESSION, Strings.getString("session_title_detail"));
            }
        });

        // The premium colour overrides the cell background set above.
        if (record.getString("premium") != null) {
            cell.setBackgroundColor(Strings.getColor("premiumCellBgColor"));
        }

        return cell;
    }

    /**
     * Reads the flags that onCreateView depends on (fromAgenda, checkinDisabled, isLoading,
     * isMyAgenda) before any view is built, starts the registration values request and registers
     * the unread receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Either feature 105 or feature 110 enables polls.
        allowRating = EventUtils.hasFeature("105") || EventUtils.hasFeature("110");
        Bundle args = getArguments();

        if (args.containsKey("isFromAgenda")) {
            fromAgenda = args.getBoolean("isFromAgenda");
        }

        if (args.containsKey("isFromAgendaMeeting")) {
            checkinDisabled = args.getBoolean("isFromAgendaMeeting");
        }

        if (args.containsKey("isModuleAgenda"))
            isLoading = args.getBoolean("isModuleAgenda");

        // "myagenda" sets isMyAgenda only for "1" or "0"; any other value keeps the default false.
        if (args != null) {
            if(args.containsKey("myagenda")){
                String myAgenda = getArguments().getString("myagenda");
                if(myAgenda != null){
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

        // The registration values request starts before the view exists; its result is handled
        // once it arrives.
        requestSessionData();

        // The action name is the package name with "ACTION_UPDATE_LAUNCHER" appended; onDestroy
        // unregisters the receiver.
        BroadcastHelper.register(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", unreadReceiver);

    }

    /**
     * Sends the user's accept or decline for the meeting behind a blocking dialog. The answer is
     * true exactly when the clicked id is accept.
     */
    private void respondToMeeting(final int id) {
        progressDialog = new ProgressDialog(getParentActivity());
        progressDialog.setMessage(Strings.getString("general_alert_message_loading"));
        progressDialog.setCancelable(false);
        progressDialog.show();

        MeetingRequest.Responder.respond(getParentActivity(),
                new MeetingRequest.Responder.Callback() {
                    @Override
                    public void onSuccess() {

                        String status;
                        // Any id other than accept is stored as "declined".
                        if (id == R.id.accept){
                            status = "confirmed";
                        }else {
                            status = "declined";
                        }

                        ContentValues values = new ContentValues();
                        values.put("meetingstatus", status);

                        // The new status is written to persprog before showAttendeeStatus runs, so
                        // the redrawn line shows the new icon.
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

                        // The buttons are hidden once an answer is stored, so the meeting is not
                        // answered again from this screen.
                        rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // An error leaves the stored status and the buttons unchanged, so the user
                        // can try again.
                        AlertDialogs.show(getParentActivity(), false, "", message);
                    }
                }, sessionId, id == R.id.accept);
    }


    /**
     * Item 498 is the share item added in onCreateOptionsMenu. Item 5344 opens notes for the
     * session for a result when the user is logged in and prompts for login otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 498:
                shareSession();
                break;
            case 5344:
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides between opening the form to submit a rating or review, showing existing ratings, and
     * a message that the user has already rated. The record is the one stored in the clicked
     * view's tag and may be null.
     */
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


        // Ratings are shown when the event shows either reviews or ratings.
        boolean canRate = showReview.equals("1") || showRating.equals("1");


        // Rating mode opens the submit form when the record shows no device id, no rating status
        // and no own rating, where "0.0" and "0" also count as none. A null record passes every
        // test. An own rating of "4.0" fails the test, so the code goes on to show ratings.
        if ("1".equals(pendingKey) && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("deviceid", "")))
                && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("ratingstatus", "")))
                && (ratingRecord == null || StringUtils.isEmpty(ratingRecord.getString("ownrating", "")) || "0.0".equals(ratingRecord.getString("ownrating", "")) || "0".equals(ratingRecord.getString("ownrating", ""))


        )) {
            // A rating is allowed only when both the session flag and the event setting allow it,
            // and the same holds for reviews. Anonymous reviews also need the anonymous setting.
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

        // Otherwise existing ratings are shown when the event shows them; if not, the user is told
        // they already rated.
        if (canRate) {
            new RatingRequest().showRatings(getParentActivity(), "2", sessionId, session.getString("name"), showRating.equals("1"), showReview.equals("1"),
                    "", "", "", isSessionRatingAllowed && allowOtherRatings.equals("1"), isSessionReviewAllowed && allowOtherReview.equals("1"));
            return;
        } else {
            Toast.makeText(getParentActivity(), Strings.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Null and negative counts are ignored. Zero is stored, and the observer then hides the badge.
     */
    public void setBadgeCount(Integer count) {
        if (count == null || count <= -1) {
            return;
        }
        badgeHost.getBadgeCount().setValue(count);
    }

    /**
     * Observes the badge count with the view's lifecycle owner, so the observer stops when the
     * view is destroyed. Nothing changes until a conversation is loaded; counts 1 to 9 are shown
     * as is, anything higher as "9+", and 0 hides the badge. A count of 12 shows "9+".
     */
    public void bindBadge(final Cell cell) {
        badgeHost.getBadgeCount().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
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

    /**
     * When the session row was not found, onCreateView returned an empty view; this hook then
     * leaves the screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(!session.has("id")){
            Navigator.goBack(SessionDetailFragment.this);
        }
    }


    /**
     * Event-level "allowsessionratings" and "allowsessionreviews" values, read while the rating
     * cell is built. promptRating checks them, and the empty default never equals "1".
     */
    private String ratingSession = "";
    private String reviewSession = "";

    /**
     * Builds the content once and wraps it in a new ScrollView on every call. When rootView is
     * kept from an earlier call, it is only detached from its old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The session id comes from the arguments; saved state is used only when it is
            // missing.
            sessionId = getArguments().getString("id");

            // Enable Meeting
            if (session == null) {
                // A meeting row always uses the plain layout, whatever the argument said.
                session = Database.get("sessions", "id", sessionId);
                if (session.getOrDefault("meeting", "0").equals("1"))
                    fromAgenda = false;
            }

            // The view model is scoped to the fragment, so the badge count survives a
            // configuration change.
            badgeHost = ViewModelProviders.of(this).get(SessionBadgeHost.class);
            if (fromAgenda) {
                // The agenda layout provides the star, its container and the progress bar that
                // showProgress and hideProgress use.
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                agendaStar = rootView.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(Strings.get("general_label_add_agenda"));
                actionContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                // The 100034 request runs only online and when isLoading is false; its result
                // refreshes the star and the views.
                if (NetworkUtils.isOnline()) {
                    if (!isLoading)
                        requestAgendaData(true, 100034);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }
            // The session query is narrowed to this session by swapping its top-level filter for
            // "sessions.id='<id>'". When the query lacks that exact text it is left unchanged.
            agendaId = FeatureFlags.getSessionsQuery();
            if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)"))
                agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", "sessions.id=" + sqlLiteral(sessionId));
            // In agenda mode the first row of the narrowed query replaces the session, and its
            // "ismyagenda" value ("1" or "0") sets isMyAgenda.
            if (fromAgenda) {
                if (!StringUtils.isNullOrEmpty(sessionId) && !StringUtils.isNullOrEmpty(agendaId)) {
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
                // When adding is disabled, the star and its container are hidden.
                if (AgendaManager.getInstance().isAddDisabled()) {
                    agendaStar.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.GONE);
                }
            } else {
                session = Database.get("sessions", "id", sessionId);
            }
            //  favorite
            if (fromAgenda) {
                // The star shows a filled, tinted image with a remove label while the session is
                // in the agenda, and an empty grey image with an add label otherwise.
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

            // The saved id is used only when the argument gave none, and the session row is then
            // read again for it, by the narrowed query in agenda mode.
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
            // With no session row there is nothing to show: an empty view is returned here and
            // onViewCreated then leaves the screen.
            if (!session.has("id")) {
                errorLog.log("Session", "Session not found : " + sessionId);

                return new View(getContext());
            }

            // The first role of the current registrant is taken; no roles at all gives the default
            // role.
            String currentRegistrantId = UserSession.getCurrentUser(getHostActivity()).get("id");
            DataRecord currentRegistrant = Database.get("registrant", "id", currentRegistrantId);
            String regRoleIds;
            regRoleIds = currentRegistrant.get("reg_roles");
            if (regRoleIds == null) {
                currentType = Constants.DEFAULT_ROLE;
            } else {
                String[] parts = regRoleIds.split(",");
                if (parts != null)
                    currentType = parts[0];
            }

            // The name view gets the session name, or an empty string when the row has none.
            ViewUtils.setText(R.id.name, session.getOrDefault("name", ""), rootView);

            // This helper is kept in case registration must be hidden for a session with no
            // capacity further down.
            SessionRegistrationHelper checkin = new SessionRegistrationHelper(getHostActivity(), rootView, SessionRegistrationHelper.Type.session, sessionId, session.get("eventid"));

            // setupViews adds the pager images to this list, and the agenda image gallery reuses
            // it.
            final List<String> imageUrls = new ArrayList<>();

            // setupViews also picks footerLayout, titleView and subtitleView, which agenda
            // callbacks use later.
            setupViews(imageUrls);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Description
            if (session.has("description")) {
                // The description is added to the container in HTML form.
                ViewGroup parent = rootView.findViewById(R.id.container);
                HtmlDescriptionView descriptionView = new HtmlDescriptionView(getContext(), session.getString("description"));
                parent.addView(descriptionView);
            }

            // Rating settings
            if (EventUtils.isModuleEnabled("106", Event.getInstance().getId())) {
                // Rating and review cells exist only for sessions, not meetings, and only when
                // module 106 is on.
                if (session.getOrDefault("meeting", "0").equals("0")) {
                    DataRecord ratingEvent = Database.get("ratingsnreviewssettings", "eventid", Event.getInstance().getId());
                    ratingSession = ratingEvent.getOrDefault("allowsessionratings", "0");
                    String anonymousReviewRating = ratingEvent.getOrDefault("anonymous", "0");
                    reviewSession = ratingEvent.getOrDefault("allowsessionreviews", "0");

                    boolean allowSesssionRating = false;
                    boolean allowSessionReview = false;

                    // A missing session flag counts as not allowed.
                    if (session.has("allowSessionRating")) {
                        allowSesssionRating = session.get("allowSessionRating").equals("1");
                    }
                    if (session.has("allowsessionreview")) {
                        allowSessionReview = session.get("allowsessionreview").equals("1");
                    }

                    // Ratings take priority: the review cell is considered only when the rating
                    // cell is not shown. Each needs the session flag, the event setting and either
                    // a signed-in user or anonymous rating. The load starts before pendingKey is
                    // set, which is fine because the result arrives asynchronously.
                    if (allowSesssionRating && ratingSession.equals("1") && (UserSession.isAuthenticated(getContext()) || anonymousReviewRating.equals("1"))) {
                        View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView, ratingView);
                        ViewUtils.setupRatingCell((ViewGroup) ratingView);
                        runAsyncRequest("1", sessionId);
                        pendingKey = "1";
                    } else if (allowSessionReview && reviewSession.equals("1") && (UserSession.isAuthenticated(getContext()) || anonymousReviewRating.equals("1"))) {
                        // Review cell: same layout, loads reviews and sets pendingKey to "2".
                        View ratingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
                        ViewUtils.addToContainer(rootView, ratingView);

                        ViewUtils.setupRatingCell((ViewGroup) ratingView);
                        runAsyncRequest("2", sessionId);
                        pendingKey = "2";
                    }
                }
            }

            // The poll list is built here, after the rating cell, so it follows it in the content
            // layout.
            if (allowRating) {
                setupPollList();
            }

            // Speakers
            final List<DataRecord> speakers = Database.query("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            // Only sessions with speakers get a speaker cell.
            if (speakers.size() > 0) {
                final int count = speakers.size();
                String names = "";
                // Speaker names are joined with ", " between them, so two speakers give "A B, C
                // D".
                for (int j = 0; j < count; j++) {
                    names += StringUtils.joinNames(new String[]{speakers.get(j).get("firstname"),
                            speakers.get(j).get("name")});
                    if (j != count - 1)
                        names += ", ";
                }
                OnClickListener onSpeakerClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // One speaker opens that speaker's detail using the joined "speakerid"
                        // column; several open the speaker list titled by launcher 40. The agenda
                        // flag is passed along in both cases.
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

                // The agenda layout uses agenda-style cells, the plain layout plain cells; both
                // get the same background and full-width params.
                View speakerView;
                if (fromAgenda) {
                    speakerView = ViewUtils.addAgendaCell(rootView, names, onSpeakerClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_speaker_agenda_detail, Strings.getColor("actionImageOverlayColor")));
                } else {
                    speakerView = ViewUtils.addCell(rootView, names, onSpeakerClickListener, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_contact, Strings.getColor("actionImageOverlayColor")));
                }
                speakerView.setBackgroundDrawable(ViewUtils.getCellBackground());
                speakerView.setLayoutParams(linearLayoutParams);

                // Screen readers announce the speakers label followed by the names.
                speakerView.setContentDescription(Strings.get(Constants.SPEAKERS_LABEL_KEY) + " " + names);
            }

            // Website
            if (session.has("url")) {
                // The website opens inside the app's web screen, titled with the session name.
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
            // A location cell appears only when a location is known. It is tappable only when
            // "xpos" is present and not zero; tapping opens the floor plan for the session's map.
            // An "xpos" of "0" gives a cell with no click handler.
            if (mapLoc != null) {
                OnClickListener onClickListener = null;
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
                // The content description lets screen readers announce the location label and
                // name.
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


            // Notes open for the session when the user is logged in; otherwise the login prompt
            // opens. In the agenda layout the cell depends on module 107, in the plain layout on
            // module 10.
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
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

            // The bag button appears only when the session allows adding to the bag, and receives
            // sessionKey.
            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                confbagCell = new ConfbagHelper(this, rootView, ConfbagHelper.Type.session, session.get("id"), session.get("eventid"), null);
                if (fromAgenda) {
                    confbagCell.bindAgendaButton(sessionKey);
                } else {
                    confbagCell.bindButton(sessionKey);
                }
            }


            // A capacity of "0", or a missing value, hides registration in the plain layout.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !fromAgenda) {
                checkin.hideRegistration();
            }

            // Session Chat
            if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                // The chat cell always shows the text "Session Chat". Tapping does nothing until a
                // conversation id is known; otherwise the badge is reset to 0 and the chat opens.
                Cell cell = ViewUtils.addBadgeCell(rootView, "Session Chat", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        if (!TextUtils.isEmpty(chatConversationId)) {
                            i.putExtra("id", chatConversationId);
                            i.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            setBadgeCount(0);
                            Navigator.open(getHostActivity(), i, Navigator.CHAT, session.get("name"));
                        }

                    }
                }, ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.icon_chat_contact_detail, Strings.getColor("actionImageOverlayColor")), null);

                // Conversation id and channel id come from the session row when present.
                if (session.has("sessionChatConversationId")) {
                    chatConversationId = session.getOrDefault("sessionChatConversationId", null);
                }

                if (session.has("pubnubchannelid")) {
                    pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                }
                // The badge is bound only when the conversation row has an "unreadcount" column.
                if (!TextUtils.isEmpty(chatConversationId)) {
                    loadConversation();

                    if (chatConversation != null && chatConversation.has("unreadcount")) {
                        setBadgeCount(Integer.parseInt(chatConversation.getOrDefault("unreadcount", "0")));
                        bindBadge(cell);
                    }
                }

                // Subscribing to the channel lets new messages arrive while the screen is open.
                if (!TextUtils.isEmpty(pubnubChannelId))
                    ChatManager.subscribeToChannel(getHostActivity(), pubnubChannelId);

                cell.setBackgroundDrawable(ViewUtils.getCellBackground());
            }

            // Q&A
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // The Q&A cell needs a launcher of type 61 for the event and a session that allows
                // Q&A. A native launcher opens with a query for the session's speaker names; any
                // other launcher opens its mobile URL with the speaker and session parameters
                // appended.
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

                                    String query = String.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON " + "speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s", sqlLiteral(sessionId));

                                    i.putExtra("launcherid", launcher.get("id"));
                                    i.putExtra("query", query);

                                    Navigator.open(getHostActivity(), i, Navigator.LAUNCHER, launcher.get("title"));
                                } else {
                                    String url = launcher.getOrDefault("mobileurl", "");

                                    // The parameters are appended with "&", so the launcher URL is
                                    // expected to carry a query string already.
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
                // A launcher of type 102 for the event is required before the question card is set
                // up.
                if (Database.count("launchers", "eventid == '" +
                        session.get("eventid") + "' AND moduletypeid", "102") > 0) {
                    // Setup button
                    setupQuestionButton(fromAgenda);
                }
            }

            // Session Rating
            if (session.getOrDefault("meeting", "0").equals("0")) {
                // The rating cell needs a launcher of type 60 and a session that allows rating. A
                // native launcher opens with a query for the session name; any other launcher
                // opens its URL with the rate object parameters appended. Both log a rating event.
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
                // Adds the session to the device calendar using its start date, end date, name and
                // location. Meetings put the attendee names in the description, one per line;
                // sessions leave it empty.
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String speakersString = "";
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            for (DataRecord speaker : loadAttendees(sessionId)) {
                                speakersString += speaker.get("firstname") + " " + speaker.get("name") + "\n";
                            }
                        }
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Analytics.Companion.track("addtocalendar", "session", session.getOrDefault("id", ""));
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
            // Each bag row linked to this session becomes a document cell named after the file
            // part of its link.
            for (final DataRecord document : documents) {
                String name = FileUtils.getFileName(document.get("documentlink"));

                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.Companion.track("opendocument", "session", sessionId);

                        // The document opens at once only when both storage permissions are
                        // granted. Otherwise the link is queued under request code 80 and both
                        // permissions are requested.
                        if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            IntentUtils.openDocument(getHostActivity(), document.get("documentlink"));
                        else {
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

            // Check-in cells are skipped when the screen was opened from an agenda meeting row.
            if (!checkinDisabled)
                CheckinHelper.Companion.addCheckinCells((ViewGroup) rootView.findViewById(R.id.container), session.get("eventid"), sessionId, getHostActivity(), fromAgenda, false, fromAgenda);
            // Extras and forms for the session are added after the fixed cells, so they appear
            // below them.
            ViewUtils.addSessionExtras(this, "session", sessionId, rootView, fromAgenda);
            FormsHelper.addForms(this, rootView, "session", session.get("id"));

            // Lists the active, undeleted forms linked to the session, to its session group when
            // it has one, or to any of its tracks. Grouping by form id keeps one row per form, so
            // a form linked both to the session and to its track appears once.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " + sqlLiteral(session.get("id")));
            if (session.has("sessiongroupid")) {
                stringBuilder.append(" OR linkedobject.originitemid = " + sqlLiteral(session.get("sessiongroupid")));
            }
            stringBuilder.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.get("id")) + ")");

            stringBuilder.append(" group by " + "linkedobject.destinationitemid");
            List<DataRecord> linkedObjects = Database.query(stringBuilder.toString());
            // Linked forms are added only when the query returned rows.
            if (linkedObjects != null && !linkedObjects.isEmpty()) {
                FormsHelper.addLinkedForms(this, rootView, linkedObjects, fromAgenda);
            }
            // Agenda-only image handling. With an image, the header image loads and a gallery cell
            // opens every collected URL starting at index 0. Without one, the detail and action
            // margins are changed and the empty view is shown in the navigation bar colour.
            if (fromAgenda) {

                if (session.has("imageurl")) {
                    ImageLoader.load((ImageView) rootView.findViewById(R.id.iv_session), session.get("imageurl"));
                    imageUrls.add(session.get("imageurl"));
                    // The URLs are joined with a trailing comma, so one URL "a" becomes "a,".
                    String urlForGallery = "";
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
                    // The margins are converted from dp: 20, 40, 20, 20 for the detail and 50, 0,
                    // 50, 50 for the action container.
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
            // The header and the container are created only when children exist; onResume fills
            // the container.
            if (sessions.size() > 0) {
                ViewUtils.addHeader(Strings.get("session_header_subsessions"), rootView);
                this.container = ViewUtils.addContainer(rootView);
            }

            // Meeting Confirmation

            if (Database.get("persprog",
                    "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
                    UserSession.getAttendeeId(getHostActivity())).has("sessionid")) {
                // The accept and decline buttons are shown when the current attendee still has to
                // answer this meeting.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }

        } else {
            // A view can have only one parent, so the cached rootView is removed from its old
            // parent before it goes into the new ScrollView.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // A new ScrollView is created on every call, so a long session page can scroll.
        ScrollView s = new ScrollView(getHostActivity());
        s.addView(rootView);
        if (fromAgenda) {
            // fillViewport stretches short agenda content to the screen height; the current
            // session id is also stored in FeatureFlags.
            s.setFillViewport(true);
            FeatureFlags.setCurrentSession(session.get("id"));
        }
        // Every view creation logs a session view event.
        Analytics.Companion.track("session", sessionId);


        return s;
    }





    /**
     * Sends the remove-from-agenda request for the first record on loader 100021. When a second
     * record is given, its id goes into the request as the agenda id. onLoadFinished sends an add
     * request when the removal reply carries "sessionIdToAdd".
     */
    public void loadSessionRegistration(Object obj1, Object obj2) {
        // obj1 is the session record, obj2 the optional agenda record
        DataRecord sesnObj = (DataRecord) obj1;

        DataRecord agndObj = (DataRecord) obj2;

        List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
        params.add(new ParcelableNameValuePair("eventid",
                session.get("eventid")));

        params.add(new ParcelableNameValuePair("sessionid", sesnObj
                .get("id")));

        AgendaRequestObject obj = new AgendaRequestObject(params, false);

        if (agndObj != null)
            obj.setAgendaId(agndObj.get("id"));

        AsyncInputOperations postInit = new AsyncInputOperations(
                100021, obj);

        Bundle b = new Bundle();
        b.putParcelable("agendaRequestObject", postInit);

        Loader<Object> loader = getActivity()
                .getSupportLoaderManager().getLoader(
                        100021);

        // Restarting an existing loader makes it use the new bundle; otherwise one is created;
        // forceLoad starts it either way.
        if (loader != null) {// refresh the associated Loaders and render the
            // resulting data.
            getActivity().getSupportLoaderManager()
                    .restartLoader(100021, b, this)
                    .forceLoad();
        } else {
            // do an init for loaders
            getActivity().getSupportLoaderManager()
                    .initLoader(100021, b, this)
                    .forceLoad();
        }
    }

    /**
     * Starts a background load of ratings ("1") or reviews ("2") for the given session id,
     * replacing any load already running.
     */
    private void runAsyncRequest(String objTag, String keyValue) {
        // Cancel and cleanup if we're already doing something
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Store what we're doing
        loadTask = new SessionLoadTask(this, objTag);
        loadTask.execute(keyValue);
    }

    /**
     * Shows the register button and hides unregister, then clears the status container. Because
     * the container was just cleared, its first child is null, and a single registration-required
     * label is added.
     */
    private void showRegistrationRequired(TextView tvTitle, TextView tv,
                                          LinearLayout layoutStatus) {
        tvTitle.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
        layoutStatus.removeAllViews();
        TextView status = (TextView) layoutStatus.getChildAt(0);
        if (status == null) {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        } else if (Localization.getString("session_label_registered")
                .equalsIgnoreCase(status.getText().toString())) {
            status.setText(Localization.getString("session_label_registrationrequired"));
        } else if (Localization.getString("session_label_registrationrequired")
                .equalsIgnoreCase(status.getText().toString())) {
            // Don't re-add our message when we have the right one
        } else {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        }
    }

    /**
     * Shows the unregister button and hides register, then rebuilds the labels. For a full session
     * the full label comes first; its text matches neither status, so the registered label is
     * added after it, giving "full" plus "registered". A session that is not full gets only
     * "registered".
     */
    private void showRegistrationStatus(TextView tvTitle, TextView tv,
                                        LinearLayout layoutStatus, boolean isFull) {
        tvTitle.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        layoutStatus.removeAllViews();
        if (isFull) {
            LabelView lv = new LabelView(getActivity(),
                    Localization.getString("session_label_full"),
                    errorColor, errorColor, true);
            layoutStatus.addView(lv);
        }
        TextView status = (TextView) layoutStatus.getChildAt(0);
        if (status == null) {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registered"), accentColor, accentColor, true));
        } else if (status.getText().toString().equalsIgnoreCase(Localization.getString("session_label_registrationrequired"))) {
            status.setText(Localization.getString("session_label_registered"));
        } else if (status.getText().toString()
                .equalsIgnoreCase(Localization.getString("session_label_registered"))) {
            // Don't re-add our message when we have the right one
        } else {
            layoutStatus.addView(new LabelView(getActivity(),
                    Localization.getString("session_label_registered"), accentColor, accentColor, true));
        }
    }

    /**
     * Reads the session again before building the menu, through the narrowed query in agenda mode,
     * which also updates isMyAgenda, or by id otherwise. The share item is added for sessions (not
     * meetings) of an event that matches module 10 or 107.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        if (fromAgenda) {
            if (!StringUtils.isEmpty(sessionId)
                    && !StringUtils.isEmpty(agendaId)) {
                List<DataRecord> list = Database
                        .getSessions(agendaId);

                if (list.size() > 0) {
                    session = list.get(0);

                    if (session
                            .get("ismyagenda") != null) {
                        if (session.get(
                                "ismyagenda").equalsIgnoreCase("0")) {
                            isMyAgenda = false;
                        } else if (session
                                .get("ismyagenda").equalsIgnoreCase(
                                        "1")) {
                            isMyAgenda = true;
                        }
                    }
                }
            }
        } else {
            session = Database.getFirst("sessions",
                    "id", sessionId);
        }

        if ((EventUtils.matches(
                "10", session
                        .get("eventid")) || EventUtils.matches(
                "107", session
                        .get("eventid")))
                && session.get(
                "meeting", "0").equals("0")
                ) {
            MenuItem share = menu.add(0, 498, 0,
                    Localization.getString("session_action_share"));
            // The share item sits in the action bar when there is room, with its icon tinted in
            // the navigation colour.
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            share.setIcon(ViewUtils.getColoredDrawable(getActivity(),
                    R.drawable.icon_share,
                    Localization.getColor("navigationColor")));
        }
    }




    // Fills one agenda row from a data record: texts, colours, icons, location, speakers,
    // star, registration tag and track bar, and sets up the row's click handling.
    private void bindAgendaCell(final SessionViewHolder holder, final DataRecord record) {

        // Rows can be bound again after a star tap, so every visual state below is set explicitly
        // rather than left from an earlier bind.
        holder.nameView.setText(record.get("name"));
        // Alpha is reset to fully opaque on every bind.
        holder.agendaLayout.setAlpha(1.0f);
        // Premium rows use the premium background. With an extra line they also use premium text
        // colour and the "1" icons; without one they use the normal text colour. Rows that are not
        // premium get a white background and the "2" icons.
        if (record.get("premium") != null) {
            holder.agendaLayout.setBackgroundColor(Localization.getColor("premiumCellBgColor"));
            if (record.get("extraline") != null) {
                holder.extraLineView.setVisibility(View.VISIBLE);
                holder.extraLineView.setText(record.get("extraline"));
                holder.nameView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.extraLineView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.dateTimeView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.locationView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.speakersView.setTextColor(Localization.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker1, Localization.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda1, Localization.getColor("premiumCellTextColor")));
            } else {
                holder.extraLineView.setVisibility(View.GONE);
                holder.nameView.setTextColor(Localization.getColor("textcolor"));
                holder.extraLineView.setTextColor(Localization.getColor("textcolor"));
                holder.dateTimeView.setTextColor(Localization.getColor("textcolor"));
                holder.locationView.setTextColor(Localization.getColor("textcolor"));
                holder.speakersView.setTextColor(Localization.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker, Localization.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda, Localization.getColor("textcolor")));
            }
        } else {
            holder.extraLineView.setVisibility(View.GONE);
            holder.agendaLayout.setBackgroundColor(ContextCompat.getColor(getParentActivity(), R.color.white));
            holder.nameView.setTextColor(Localization.getColor("textcolor"));
            holder.extraLineView.setTextColor(Localization.getColor("textcolor"));
            holder.dateTimeView.setTextColor(Localization.getColor("textcolor"));
            holder.locationView.setTextColor(Localization.getColor("textcolor"));
            holder.speakersView.setTextColor(Localization.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_inline_speaker2, Localization.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_location_agenda2, Localization.getColor("textcolor")));
        }

        // Times have "h" replaced by ":" before formatting, so "14h05" is read as "14:05".
        final String displayDate = DateFormatter.formatTime(getParentActivity(), record.get("starttime", "").replace("h", ":"), "HH:mm");
        final String endDisplayDate = DateFormatter.formatTime(getParentActivity(), record.get("endtime", "").replace("h", ":"), "HH:mm");

        holder.dateTimeView.setText(StringUtils.join(new String[]{displayDate, "-", endDisplayDate, DateUtils2.formatWithEventZone(Event.getInstance().getTimeZone())}));

        // Try to get the location data and update the text or hide this view
        if (record.get("meeting", "0").equals("0")) {
            if (record.has("locationname")) {
                holder.showLocation(record.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (record.has("location")) {
                holder.showLocation(record.get("location"));
            } else {
                holder.hideLocation();
            }
        }

        // The speaker line shows the precomputed "speakernames" and is hidden without them.
        if (record.get("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersView.setText(record.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        // The star image depends on whether the row is premium and whether it is in the agenda. A
        // filled star means it is in the agenda, grey means it is not. Meeting rows, which have a
        // "meetingstatus", get no star.
        if (record.get("meetingstatus") == null) {
            if ((record.get("premium") != null) && (record.get("ismyagenda").equalsIgnoreCase("1"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda_filled1, Localization.getColor("premiumCellTextColor")));
                holder.starView.setContentDescription(Localization.getString("general_label_remove_agenda"));
            } else if ((record.get("premium") != null) && (record.get("ismyagenda").equalsIgnoreCase("0"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            } else if ((record.get("premium") == null) && (record.get("ismyagenda").equalsIgnoreCase("1"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda_filled, Localization.getColor("actionImageOverlayColor")));
                holder.starView.setContentDescription(Localization.getString("general_label_remove_agenda"));
            } else if ((record.get("premium") == null) && (record.get("ismyagenda").equalsIgnoreCase("0"))) {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            } else {
                holder.starView.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_star_agenda, ContextCompat.getColor(getParentActivity(), R.color.dark_grey)));
                holder.starView.setContentDescription(Localization.getString("general_label_add_agenda"));
            }
        } else {
            holder.starView.setVisibility(View.GONE);
        }

        // Session rows hide the star in a read-only agenda. When registration is required and
        // enabled and the agenda is not read-only, one label replaces the star, chosen in this
        // order: full, closed, registered (in agenda), registration required. A full session that
        // is in the agenda shows only "full".
        if (record.get("meetingstatus") == null) {
            if(AgendaManager.getInstance().isReadOnly()){
                holder.starView.setVisibility(View.GONE);
            }else{
                holder.starView.setVisibility(View.VISIBLE);
            }
            if ((record.get("registrationrequired").equalsIgnoreCase("1")) && (AgendaManager.getInstance().isRegistrationEnabled())) {
                if(!AgendaManager.getInstance().isReadOnly()){
                holder.tagContainer.setVisibility(View.VISIBLE);
                boolean isFull = record.get("isfull").equalsIgnoreCase("1");
                boolean isClosed = record.get("isclosed").equalsIgnoreCase("1");
                boolean isMyAgenda = record.get("ismyagenda").equalsIgnoreCase("1");

                // The tag container is emptied first, so a rebind never leaves two labels.
                holder.tagContainer.removeAllViews();

                if (isFull) {
                    // The -1 passed as the third argument equals 0xFFFFFFFF, which is the int
                    // value of Color.WHITE.
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.fullLabel, holder.fullStatusCode,
                            holder.fullColor));
                } else if (isClosed) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.closedLabel, holder.closedStatusCode,
                            holder.closedColor));
                } else if (isMyAgenda) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.registeredLabel, holder.registeredStatusCode,
                            holder.registeredColor));
                } else if (!isClosed && !isFull && !isMyAgenda) {
                    holder.tagContainer.addView(new LabelView(getParentActivity(), holder.registrationRequiredLabel, holder.registrationRequiredStatusCode,
                            holder.registrationRequiredColor));
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }

                // Registration labels take the star's place, so the star is hidden.
                holder.starView.setVisibility(View.GONE);
                }else{
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }
        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starView.setVisibility(View.GONE);
        }

        // Meeting rows open the detail with "isFromAgendaMeeting", so that screen skips check-in
        // cells. Session rows pass the agenda flags and their "ismyagenda" value, so the opened
        // screen starts in the agenda layout with the right star.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (record.get("meetingstatus") != null) {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("id", record.get("id"));
                    sIntent.putExtra("isFromAgendaMeeting", true);
                    Navigator.open(getParentActivity(), sIntent, Navigator.REQUEST_CODE, Localization.getString("session_title_detail"), Navigator.Target.Activity, false);
                } else {
                    Intent sIntent = new Intent();
                    sIntent.putExtra("id", record.get("id"));
                    sIntent.putExtra("isFromAgenda", true);
                    sIntent.putExtra("isChildAgenda", true);
                    sIntent.putExtra("myagenda", record.get("ismyagenda"));
                    Navigator.open(getParentActivity(), sIntent, Navigator.REQUEST_CODE,  Localization.getString("session_title_detail"), Navigator.Target.Activity, false);
                }
            }
        });

        if (record.get("meetingstatus") == null) {
            final boolean isMyAgenda = record.get("ismyagenda").equalsIgnoreCase("1");

            // The star click repeats the toggle logic for one row. The times become timestamps
            // first: "09:30" becomes "09h30", is split on "h", and the minutes "30" are passed
            // with it to FeatureFlags.toTimestamp.
            holder.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();

                    String date = record.get("date");
                    String startTime = record.get("starttime");
                    String endTime = record.get("endtime");
                    startTime = startTime.replace(":", "h");
                    String[] table = startTime.split("h");
                    String startMinutes = table[1];

                    endTime = endTime.replace(":", "h");
                    table = endTime.split("h");
                    String endMinutes = table[1];

                    startTime = FeatureFlags.toTimestamp(startTime, startMinutes);
                    endTime = FeatureFlags.toTimestamp(endTime, endMinutes);

                    boolean isFull = record.get("isfull").equalsIgnoreCase("1");

                    // In local mode a read-only agenda only shows a message. Adding checks for
                    // conflicts when the manager is not busy, refuses full sessions, then marks
                    // the record "1", stores it and rebinds the row. Removing asks for
                    // confirmation and passes the holder so the row can be rebound.
                    if (AgendaManager.getInstance().isLocalMode()) {
                        if(AgendaManager.getInstance().isReadOnly()){
                            Snackbar.make(v, Localization.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                                    Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        }else {
                            if (!isMyAgenda) {
                                if (!AgendaManager.getInstance().isBusy() &&
                                        AgendaManager.getInstance().hasConflict(date, startTime, endTime)) {
                                    List<DataRecord> conflictedList = AgendaManager.getInstance().getConflicts(date, startTime, endTime);
                                    String message = Localization.getString("persprog_alert_message_already_scheduled_session_delete_prev");
                                    confirmAgendaReplacement(conflictedList, true, message, record);

                                    return;
                                } else {
                                    if (isFull) {
                                        Snackbar.make(v, Localization.getString("session_label_full"),
                                                Snackbar.LENGTH_LONG).show();
                                        hideProgress();
                                        return;
                                    }

                                    record.values.put("ismyagenda", "1");
                                    addToAgendaLocally(record, false);
                                    bindAgendaCell(holder, record);
                                }
                            } else {
                                List<DataRecord> agendaList = new ArrayList<>();
                                agendaList.add(record);
                                String message = Localization.getString("agenda_remove_alert_message");
                                confirmAgendaRemoval(agendaList, true, message, true, holder);
                            }
                        }
                    } else {
                        // Server mode needs a connection and a logged-in user. The record is
                        // marked "1" and the row is rebound right after the add request is sent,
                        // before any reply.
                        if (NetworkUtils.isOnline(getParentActivity())) {
                            // Punch to server
                            if(AgendaManager.getInstance().isReadOnly()){
                                Snackbar.make(v, Localization.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                                        Snackbar.LENGTH_LONG).show();
                                hideProgress();
                            }else {
                                if (UserSession.getCurrentUser(getParentActivity()) != null
                                        && UserSession.getCurrentUser(getParentActivity()).get("id") != null) {
                                    if (!isMyAgenda) {

                                        if (!AgendaManager.getInstance().isBusy() && AgendaManager.getInstance()
                                                .hasConflict(date, startTime, endTime)) {
                                            List<DataRecord> conflictedList = AgendaManager.getInstance().getConflicts(date, startTime, endTime);
                                            String message = Localization.getString("persprog_alert_message_already_scheduled_session_delete_prev");
                                            confirmAgendaReplacement(conflictedList, false, message, record);
                                            hideProgress();
                                            return;
                                        } else {

                                            if (isFull) {
                                                Snackbar.make(v, Localization.getString("session_label_full"),
                                                        Snackbar.LENGTH_LONG).show();
                                                hideProgress();
                                                return;
                                            }

                                            record.values.put("ismyagenda", "1");
                                            loadSessionPoll(record);
                                            bindAgendaCell(holder, record);
                                        }
                                    } else {
                                        List<DataRecord> agendaList = new ArrayList<>();
                                        agendaList.add(record);
                                        String message = Localization.getString("agenda_remove_alert_message");
                                        confirmAgendaRemoval(agendaList, false, message, true, holder);
                                    }
                                } else {
                                    promptLogin();
                                    hideProgress();
                                }
                            }
                        } else {
                            Snackbar.make(v, Localization.getString(Constants.NO_CONNECTION_MESSAGE),
                                    Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        }
                    }

                    // As in toggleAgendaSession, every path except the early returns reports a
                    // refresh to the caller.
                    isSessionUpdated = true;
                    finishWithResult(true);
                }
            });
        }

        // measure(0, 0) measures without constraints, which gives the row's natural height before
        // layout.
        holder.agendaLayout.measure(0, 0);

        int alternateHeight = holder.agendaLayout.getMeasuredHeight();
        // "trackscolor" is a comma-separated colour list, and up to five entries fill the five
        // circles. An empty entry is drawn black, and an entry that Color.parseColor cannot read
        // makes it throw IllegalArgumentException.
        String colors = record.get("trackscolor");
        String[] colorTable = null;

        if (colors != null) {
            colorTable = colors.split(",");
        }

        List<String> colorList = new LinkedList<>();
        if (colorTable != null && colorTable.length > 0) {
            colorList = new LinkedList<>(Arrays.asList(colorTable));
        }
        if (colorList.size() > 0) {
            int black = ContextCompat.getColor(getParentActivity(), R.color.black);

            // Five or more entries use the first five.
            if (colorList.size() >= 5) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isNullOrEmpty(colorList.get(3)) ? black : Color.parseColor(colorList.get(3).trim()));
                holder.trackCircle5.setColor(StringUtils.isNullOrEmpty(colorList.get(4)) ? black : Color.parseColor(colorList.get(4).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.VISIBLE);

            } else if (colorList.size() == 4) {
                // With four entries the fifth circle is hidden; the branches below hide the unused
                // circles in the same way. "#ff0000,#00ff00" colours circles 1 and 2 and hides 3
                // to 5.
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isNullOrEmpty(colorList.get(3)) ? black : Color.parseColor(colorList.get(3).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.VISIBLE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 3) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isNullOrEmpty(colorList.get(2)) ? black : Color.parseColor(colorList.get(2).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.VISIBLE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 2) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isNullOrEmpty(colorList.get(1)) ? black : Color.parseColor(colorList.get(1).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.VISIBLE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else if (colorList.size() == 1) {
                holder.trackCircle1.setColor(StringUtils.isNullOrEmpty(colorList.get(0)) ? black : Color.parseColor(colorList.get(0).trim()));

                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
                holder.trackColor5View.setVisibility(View.GONE);
            } else {
                holder.trackCircle1.setColor(ContextCompat.getColor(getParentActivity(), R.color.grey));
                holder.trackColor1View.setVisibility(View.VISIBLE);
                holder.trackColor2View.setVisibility(View.GONE);
                holder.trackColor3View.setVisibility(View.GONE);
                holder.trackColor4View.setVisibility(View.GONE);
            }

        } else {
            // Without any colour, one grey circle is shown.
            holder.trackCircle1.setColor(ContextCompat.getColor(getParentActivity(), R.color.grey));
            holder.trackColor1View.setVisibility(View.VISIBLE);
            holder.trackColor2View.setVisibility(View.GONE);
            holder.trackColor3View.setVisibility(View.GONE);
            holder.trackColor4View.setVisibility(View.GONE);
            holder.trackColor5View.setVisibility(View.GONE);
        }

        // The border layer of the first circle is coloured white.
        LayerDrawable ld = (LayerDrawable) holder.trackColor1View.getDrawable();
        ((GradientDrawable) ld.findDrawableByLayerId(R.id.track_border_circle)).setColor(ContextCompat.getColor(getParentActivity(), R.color.white));

        holder.circleLayout.measure(0, 0);

        int height = holder.circleLayout.getMeasuredHeight();

        // The taller of the row and the circle column sets the heights. A 120-pixel row with
        // 80-pixel circles gives a 165-pixel row and a 150-pixel side line.
        if (alternateHeight > height) {
            height = alternateHeight;
        }

        // The 45 and 30 added to the height are raw pixels.
        holder.agendaLayout.getLayoutParams().height = height + 45;

        holder.sideLine.getLayoutParams().height = height + 30;
        // semi-transparent grey side line
        holder.sideLine.setBackground(ViewUtils.getBackgroundDrawable(0x66CCCCCC));
        holder.sideLine.requestLayout();

        // Meetings show the meeting icon instead of the circles, and the side line is sized from
        // the taller of the icon and the row.
        if (record.get("meetingstatus") != null) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.getTintedDrawable(getParentActivity(), R.drawable.icon_timeline_meeting, Localization.getColor("actionImageOverlayColor")));
            holder.circleLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int testHeight = holder.meetingImage.getMeasuredHeight();

            if (alternateHeight > testHeight) {
                testHeight = alternateHeight;
            }

            holder.sideLine.getLayoutParams().height = testHeight + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Bundle key and loader ids. These values match the literals used elsewhere: 100020 add,
     * 100021 remove, 100034 agenda state refresh, 100032 registration values.
     */
    private static final String AGENDA_REQUEST_KEY = "agendaRequestObject";
    private static final int ADD_AGENDA_INT = 100020;
    private static final int REMOVE_AGENDA_INT = 100021;
    private static final int SESSION_CELL_VALUES_INT = 100034;
    private static final int SESSION_REGISTERED_VALUES_INT = 100032;
    private static final String KEY_ID = "id";
    private static final String KEY_ERROR_MESSAGE = "errormessage";












    /**
     * Stores a session in the local "myagenda" table, updating the row when the session is already
     * there, so repeated adds leave one row. The registrant id is the device's ANDROID_ID. When
     * the stored session is the one shown in agenda mode, the registration status or filled star
     * is shown and isMyAgenda becomes true.
     */
    public void addToAgendaLocally(Object response, boolean addLocally) {

        String ui_id = android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        DataRecord res = (DataRecord) response;
        String sessionId = res.get(KEY_ID);

        ContentValues addRec = new ContentValues();

        // The row holds the session id, the current event id and the device id.
        addRec.put("sessionid", res.get(KEY_ID));
        addRec.put("eventid", Event.getInstance().getEventId());
        addRec.put("registrantid", ui_id);

        try {
            // getFirstMatch returns a record without "id" when no row exists, and that selects the
            // insert branch.
            DataRecord sr = DatabaseHelper.Database.getFirstMatch("myagenda", "sessionid", sessionId);
            if (sr.has(KEY_ID)) {
                DatabaseHelper.Database.update("myagenda", addRec, "sessionid=?",
                        new String[]{sessionId});
            } else {
                DatabaseHelper.Database.insert("myagenda", addRec);
            }

            // Only the shown session in agenda mode changes what is on screen; other sessions
            // change only the database.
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
            // A database failure is logged and the on-screen state stays as it was.
            Logger.ErrorLog.log("ADD AGENDA LOCALLY",
                    "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {

            // finally releases the touch block whether the write succeeded or not.
            hideProgress();
        }
    }

    /**
     * Deletes a session from the local agenda table and, when it is the shown session in agenda
     * mode, shows the registration-required state or the empty star. When a second record is
     * given, as the session waiting after a conflict, it is then marked "1" and added.
     */
    public void removeFromAgendaLocally(Object response, Object request) {
        DataRecord res = (DataRecord) response;
        DataRecord req = (DataRecord) request;

        String sessionId = res.get(KEY_ID);

        ContentValues rc = new ContentValues();

        rc.put("sessionid", res.get(KEY_ID));
        rc.put("eventid", Event.getInstance().getEventId());

        try {
            // A failed delete is logged, and the screen and follow-up add still run.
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

        // The follow-up add runs after the delete, so replacing a conflicting session leaves only
        // the new one in the agenda.
        if (req != null) {
            req.values.put("ismyagenda", "1");
            addToAgendaLocally(req, true);
        }

        hideProgress();
    }

    /**
     * Asks whether to remove the conflicting sessions and add the new one. "Yes" empties the
     * header star, marks each conflict "0" and removes it locally or through the server, passing
     * the session to add each time. "No" closes the dialog and releases progress.
     */
    private void confirmAgendaReplacement(final List<DataRecord> sessionsToBeRemoved,
                                          final boolean deleteAllAfterAdd, String message,
                                          final DataRecord sessionToBeAddedAfterRemoving) {


        ConfirmDialog.ConfirmListener positiveClick = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v, ConfirmDialog dialog) {


                agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));

                for (DataRecord dr : sessionsToBeRemoved) {

                    // The conflict is marked out of the agenda in memory before its removal
                    // starts.
                    dr.values.put("ismyagenda", "0");

                    // deleteAllAfterAdd removes rows only from the local database. Otherwise each
                    // removal goes through loadSessionRegistration. Either way the session to add
                    // follows the removal.
                    if (deleteAllAfterAdd)
                        removeFromAgendaLocally(dr, sessionToBeAddedAfterRemoving);
                    else
                        loadSessionRegistration(dr, sessionToBeAddedAfterRemoving);

                    dialog.dismiss();
                }
            }
        };

        // Declining keeps the agenda unchanged and releases the touch block that the caller set.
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

    /**
     * Asks whether to remove the given sessions. The boolean is true for row stars, which pass
     * their holder, and false from toggleAgendaSession. For row stars each record is marked "0"
     * and its row rebound. Otherwise the header star is emptied and, with the side layout in
     * agenda mode, the registration-required state is shown.
     */
    private void confirmAgendaRemoval(final List<DataRecord> sessionsBOSSconNoti, final boolean deleteAllAfterAdd,
                                      String message, final boolean sessionToBeAddedAfterRemoving, final SessionViewHolder holder) {

        ConfirmDialog.ConfirmListener positiveClick = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v, ConfirmDialog dialog) {

                if (fromAgenda && hasSideLayout && !sessionToBeAddedAfterRemoving)
                    showRegistrationRequired(titleView, subtitleView, footerLayout);

                if (!sessionToBeAddedAfterRemoving)
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));

                // The header star's description becomes the add label in both cases.
                agendaStar.setContentDescription(Localization.getText("general_label_add_agenda"));


                // Local removal when the first flag is true, server removal otherwise; neither
                // path adds a session afterwards.
                for (DataRecord dr : sessionsBOSSconNoti) {
                    if (deleteAllAfterAdd)
                        removeFromAgendaLocally(dr, null);
                    else
                        loadSessionRegistration(dr, null);

                    // The row is rebound with "0" right after the removal starts, without waiting
                    // for a server reply.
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


    /**
     * All loaders share one ApiLoader type, which gets the operations stored in the bundle; a null
     * bundle gives null operations.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {

        AsyncInputOperations operations = null;
        if (bundle != null) {
            operations = bundle.getParcelable(AGENDA_REQUEST_KEY);
        }

        return new ApiLoader<>(getHostActivity(), new FeatureFlags(getHostActivity()), operations);
    }

    /**
     * Handles the replies for add, remove, registration values and agenda state, chosen by loader
     * id.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        switch (loader.getId()) {
            case REMOVE_AGENDA_INT:
            case ADD_AGENDA_INT:

                // Add and remove replies first release the touch block.
                DataRecord data_ = (DataRecord) data;
                hideProgress();


                // A reply with both "message" and "errormessage" is an error. A message containing
                // "maximum capacity" marks the session full in the database, shows only the full
                // label and hides the buttons; the message is shown in any case.
                if (data_.get("message") != null && data_.get(KEY_ERROR_MESSAGE) != null) {
                    if (data_.get("message").contains("maximum capacity")) {

                        ContentValues isfull = new ContentValues();
                        isfull.put("isfull", "1");
                        DatabaseHelper.Database.update("sessions", isfull, "id = ? AND eventid = ?",
                                new String[]{String.valueOf(sessionId), String.valueOf(Event.getInstance().getEventId())});
                        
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


                // A reply with an id is a success, and "ismyagenda" tells the new state. The shown
                // session's star and labels follow it, and removal also clears a stored full flag.
                // A removal reply carrying "sessionIdToAdd" then starts the add of that session.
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

                        // The follow-up add runs only for removal replies (loader 100021), which
                        // finishes a conflict replacement.
                        if (data_.get("sessionIdToAdd") != null && loader.getId() == REMOVE_AGENDA_INT) {
                            DataRecord dr = new DataRecord();
                            dr.values.put(KEY_ID, data_.get("sessionIdToAdd"));
                            loadSessionPoll(dr);
                        }
                    }

                    // After a successful change the registration values are requested again, so a
                    // session that became full is noticed.
                    requestSessionData();
                    break;
                }


                hideProgress();

                // A reply without an id shows any "errormessage" in a snackbar.
                if (data_.has(KEY_ERROR_MESSAGE))
                    Snackbar.make(rootView, data_.get(KEY_ERROR_MESSAGE), Snackbar.LENGTH_LONG)
                            .show();



                break;
            // Reads the session again after the registration values are stored. When it is now
            // full and the first footer label says "registered", the labels are rebuilt as "full"
            // plus "registered".
            case SESSION_REGISTERED_VALUES_INT:
                session = DatabaseHelper.Database.getFirstMatch("sessions", "id", this.sessionId);

                if (session.get("isfull").equalsIgnoreCase("1") && footerLayout != null){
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
                    
                    // The narrowed agenda query gives the session with its "ismyagenda" value;
                    // only "1" or "0" change isMyAgenda.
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

                // In agenda mode sessionKey becomes the key of feature 107, and the star is
                // redrawn to match isMyAgenda.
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

                // The header and registration views are bound again with an empty image list, so
                // the pager is not refilled.
                setupViews(new ArrayList());

                break;
        }
    }




    /**
     * Result 415 without data is passed up: the activity returns the event id and a module path
     * built from sessionKey and the session id, then closes. RESULT_OK with "KEY_TYPE" "2" prompts
     * for a rating. Result 6989 with the refresh extra marks the session updated and passes the
     * refresh on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 415) {
            if (data == null) {
                // Hand the link to this session back to the caller and close
                data = new Intent();
                data.putExtra("eventid", session.getString("eventid"));
                data.putExtra("linktomodule", "/launcherId:" + sessionKey + "/detailId:" + sessionId);
                getParentActivity().setResult(415, data);
                getParentActivity().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            // A result without data or without the type "2" is ignored.
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("KEY_TYPE");
            if (StringUtils.isEmpty(type)) {
                return;
            }
            if (!"2".equals(type)) {
                return;
            }
            promptRating(sessionId);
        } else if (6989 == resultCode) {
            // Only results from screens that sent the refresh extra are passed on.
            if (data == null) {
                return;
            }
            if (!data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                return;
            }
            isSessionUpdated = true;
            finishWithResult(true);
        }
        // super runs after every branch, including after the 415 branch has finished the activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests agenda data for the current event on the given loader, showing progress first when
     * asked. The progress is shown before the network check, and the loader is restarted when it
     * exists so the new bundle is used.
     */
    private void requestAgendaData(boolean showLoading, int loaderID) {
        if (showLoading) {
            showProgress();
        }
        if (NetworkUtils.isNetworkAvailable(getParentActivity())) {
            List<ParcelableNameValuePair> data = new ArrayList<ParcelableNameValuePair>();
            data.add(new ParcelableNameValuePair("eventid", Event.getInstance().getEventId()));
            AgendaRequestObject agendaRequestObject = new AgendaRequestObject(data, false);
            AsyncInputOperations operations = new AsyncInputOperations(loaderID, agendaRequestObject);
            Bundle bundle = new Bundle();
            bundle.putParcelable("agendaRequestObject", operations);
            Loader loader = (Loader) getParentActivity().getSupportLoaderManager().getLoader(loaderID);
            if (loader != null) {
                getParentActivity().getSupportLoaderManager().restartLoader(loaderID, bundle, this).forceLoad();
            } else {
                getParentActivity().getSupportLoaderManager().initLoader(loaderID, bundle, this).forceLoad();
            }
        }
    }

    /**
     * Fills the rating view (type "1") or the review view (type "2") from the loaded record, which
     * is null when the load returned nothing. Both views keep the record in their tag for
     * openRatingScreen.
     */
    @SuppressWarnings("deprecation")
    private void updateReviewCell(String type, DataRecord review) {

        if ("1".equals(type)) {

            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView.findViewById(R.id.view_rating).setTag(review);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            // A RatingBar progress drawable has three layers: layer 2 (the filled stars) gets the
            // action colour, layer 1 (the secondary progress) is made transparent, and the
            // background layer gets the half-transparent text colour.
            RatingBar rateBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
            LayerDrawable stars = (LayerDrawable) rateBar.getProgressDrawable();
            int layers = stars.getNumberOfLayers();
            int textColor = Localization.Strings.getColor("textcolor");
            // The text colour's alpha is replaced with 7F, about half. For a text colour of
            // 0xFF333333, toHexString gives "ff333333", the substring gives "333333" and the
            // result is "#7F333333".
            int disableColor = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
            for (int i = 0; i < layers; i++) {
                if (i == 2) {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(Localization.Strings.getColor("actionImageOverlayColor"),
                            PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    Drawable drawable = stars.getDrawable(i);
                    drawable.setColorFilter(disableColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            TextView tvRateValue = (TextView) rootView.findViewById(R.id.tv_rating_value);
            tvRateValue.setTextColor(textColor);

            TextView tvDescription = (TextView) rootView.findViewById(R.id.tv_rating_description);
            tvDescription.setTextColor(disableColor);
            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);

            DataRecord settings = DatabaseHelper.Database.getRecord(
                    "ratingsnreviewssettings",
                    "eventid", Event.getInstance().getEventId());
            // A missing "showratings" setting counts as showing the average.
            boolean isShowAverageRate = settings.getString("showratings","1").equals("1");
            String avgRate  = "";
            if(review!=null){
                avgRate = review.getString("averagerating","0.0");
            }
            String deviceId = "";
            if(review!=null){
                deviceId = review.getString("deviceid","");
            }
            String yourRate = "";
            if(review!=null){
                yourRate = review.getString("ownrating","");
            }
            String noOfRate = "";
            if(review!=null){
                noOfRate = review.getString("numberofrates","");
            }
            // With no average rating the stars show 0 and only a "no rating yet" or "you have not
            // rated" message is set; the method returns before the rating value text is touched.
            if (StringUtils.isEmpty(avgRate) || "0.0".equals(avgRate)
                    || "0".equals(avgRate)) {
                rateBar.setRating(0.0f);
                String description;

                if (isShowAverageRate) {
                    description = Localization.Strings
                            .getString("session_label_no_rating_yet");
                } else {
                    description = Localization.Strings
                            .getString("rating_lable_you_not_rated_yet");
                }

                tvDescription.setText(description);
                return;
            }

            float avgRateValue;
            String descriptionValue = "";
            // Without an own rating, a missing device id gives the "not rated yet" text with the
            // rating count, or the "you have not rated" text. A present device id gives the
            // ratings count text when averages are shown, and otherwise leaves the description
            // empty.
            if (StringUtils.isEmpty(yourRate)
                    || "0.0".equals(yourRate)
                    || "0".equals(yourRate)) {
                if (StringUtils.isEmpty(deviceId)) {

                    if (isShowAverageRate) {
                        descriptionValue = String
                                .format(Localization.Strings
                                                .getString("session_action_label_rate_not_rated_yet_android"),
                                        noOfRate);
                    } else {
                        descriptionValue = Localization.Strings
                                .getString("rating_lable_you_not_rated_yet");
                    }

                } else {
                    if (isShowAverageRate) {
                        descriptionValue = String
                                .format(Localization.Strings
                                                .getString("rating_label_ratings_android"),
                                        noOfRate);
                    }
                }

            } else {
                // With an own rating, the text shows the count and the own rating when averages
                // are shown, and only the own rating otherwise.
                if (isShowAverageRate) {
                    descriptionValue = String
                            .format(Localization.Strings
                                    .getString("session_action_label_rate_you_rated_android"), noOfRate, yourRate);
                } else {
                    descriptionValue = String
                            .format(Localization.Strings
                                    .getString("rating_label_you_rated_android"), yourRate);
                }
            }

            // An average that cannot be parsed counts as 0.
            try {
                avgRateValue = Float.valueOf(avgRate);
            } catch (NumberFormatException ex) {
                avgRateValue = 0.0f;
            }

            // The stars and value show the average when averages are shown and the user's own
            // rating otherwise. An own rating that cannot be parsed shows 0 stars.
            if (isShowAverageRate) {
                rateBar.setRating(avgRateValue);
                tvRateValue.setVisibility(View.VISIBLE);
                tvRateValue.setText(avgRate);
            } else {
                float yourRateValue = 0.0f;
                try {
                    yourRateValue = Float.parseFloat(yourRate);
                } catch (NumberFormatException ex) {
                    // not rated yet
                }
                rateBar.setRating(yourRateValue);
                tvRateValue.setVisibility(View.VISIBLE);
                tvRateValue.setText(yourRate);
            }

            tvDescription.setText(descriptionValue);



        } else if ("2".equals(type)) {
            // Review mode hides the rating view and shows the agenda or plain review view, with a
            // tinted notes icon.
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);
            int colorId = Localization.Strings.getColor("actionImageOverlayColor");
            View viewReview;
            TextView tvReview;
            ImageView imageReview;
            Drawable imageDrawable;
            if (fromAgenda) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
                viewReview = rootView.findViewById(R.id.view_review_agenda);
                tvReview = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                imageReview = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
                imageDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, colorId);
            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
                viewReview = rootView.findViewById(R.id.view_review);
                tvReview = (TextView) rootView.findViewById(R.id.tv_review);
                imageReview = (ImageView) rootView.findViewById(R.id.iv_edit);
                imageDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.icon_notes_nav, colorId);
            }

            // The review view carries the record in its tag and uses the fragment as click
            // listener, which leads to openRatingScreen.
            viewReview.setVisibility(View.VISIBLE);
            viewReview.setTag(review);
            viewReview.setOnClickListener(this);
            tvReview.setTextColor(Localization.Strings.getColor("textcolor"));
            tvReview.setText(Localization.Strings.getString("rating_cell_label_review"));
            imageReview.setImageDrawable(imageDrawable);
        }
    }







	/**
	 * Binds the registration buttons, status labels, images, date and time, and header colours.
	 */
	private void setupViews(List<String> images) {
		// A separate helper is created here for the register and unregister requests of the plain
		// layout.
		SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(
				getHostActivity(), rootView,
				SessionRegistrationHelper.Type.session, sessionId,
				session.getString("eventid"));

		// Registration counts as required only while the agenda is open.
		boolean registrationRequired = session.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isAgendaOpen();
		hasSideLayout = registrationRequired;

		// The footer's labels and the registration buttons are in the layout whether or not
		// registration is required: a star that the server refuses for a full session shows the
		// full label there and hides the buttons (onLoadFinished).
		footerLayout = (LinearLayout) rootView.findViewById(R.id.tag_container);
		// Both references are set even when registration is not required, because a server reply
		// for a full session can later write labels and hide these buttons.
		titleView = (TextView) rootView.findViewById(fromAgenda ? R.id.session_register_button : R.id.session_register_button_prev);
		subtitleView = (TextView) rootView.findViewById(fromAgenda ? R.id.session_unregister_button : R.id.session_unregister_button_prev);

		// register button for session
		if ((registrationHelper.isRegisterable() && registrationRequired) || (fromAgenda && registrationRequired)) {

			// The controls are shown when registration is required and the helper says the session
			// can be registered for, or when registration is required in agenda mode.
			final Context context = getContext();

			// The agenda layout and the plain layout each have their own registration container;
			// the one not used is hidden.
			RelativeLayout container;
			if (fromAgenda) {
				container = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
				rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
			} else {
				container = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
				rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
			}
			container.setVisibility(View.VISIBLE);

			footerLayout = (LinearLayout) rootView.findViewById(R.id.tag_container);

			final Button registerButton;
			if (fromAgenda) {
				registerButton = (Button) rootView.findViewById(R.id.session_register_button);
			} else {
				registerButton = (Button) rootView.findViewById(R.id.session_register_button_prev);
			}
			final Button unregisterButton;
			if (fromAgenda) {
				unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button);
			} else {
				unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button_prev);
			}

			// The fields now point at the actual buttons, so later status changes work on them.
			titleView = registerButton;
			subtitleView = unregisterButton;

			if (fromAgenda) {
				container.setGravity(Gravity.CENTER_HORIZONTAL);
				footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			// Title font and title background colours, reused below as button and label colours in
			// the plain layout.
			pollCount = Localization.Strings.getColor("titleFontColor");
			pollLimit = Localization.Strings.getColor("titleBackgroundColor");

			if (fromAgenda) {
				// Agenda buttons keep their shape backgrounds, which are recoloured with the
				// button colours and given bold text.
				GradientDrawable shape1 = (GradientDrawable) registerButton.getBackground();
				GradientDrawable shape2 = (GradientDrawable) unregisterButton.getBackground();

				registerButton.setTextColor(Localization.Strings.getColor("textcolorButtons"));
				shape1.setColor(Localization.Strings.getColor("buttonBackgroundColor"));
				unregisterButton.setTextColor(Localization.Strings.getColor("textcolorButtons"));
				shape2.setColor(Localization.Strings.getColor("buttonBackgroundColor"));

				registerButton.setTypeface(null, Typeface.BOLD);
				unregisterButton.setTypeface(null, Typeface.BOLD);
			} else {
				registerButton.setTextColor(pollLimit);
				unregisterButton.setTextColor(pollLimit);
				registerButton.setBackgroundColor(pollCount);
				unregisterButton.setBackgroundColor(pollCount);
			}

			// get session registration status
			boolean userIsRegistered = DatabaseHelper.Database.countRows("persprog",
					"sessionid", sessionId) > 0;

			// Any persprog row for the session counts as registered; "isclosed" and "isfull" count
			// only when "1".
			boolean closed = session.getString("isclosed", "").equals("1");
			boolean full = session.getString("isfull", "").equals("1");

			registerButton.setText(Localization.Strings
					.getString("session_action_register"));
			unregisterButton.setText(Localization.Strings
					.getString("session_action_unregister"));

			// REGISTER
			registerButton.setOnClickListener(new View.OnClickListener() {
				// In agenda mode both buttons toggle the agenda. In the plain layout, when online,
				// the register request runs behind the progress dialog; its handlers reload the
				// screen on success and show an alert on failure.
				@Override
				public void onClick(View v) {
					if (fromAgenda) {
						toggleAgendaSession();
					} else {
						if (NetworkUtils.isOnline(getContext())) {
							progressDialog.show();
							registrationHelper.register(registerButton,
									restartHandler, errorHandler, progressDialog);
						} else {
							Toast.makeText(getContext(), Localization.Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			// UNREGISTER
			unregisterButton.setOnClickListener(new View.OnClickListener() {
				// Same routing as register, using the unregister request.
				@Override
				public void onClick(View v) {
					if (fromAgenda) {
						toggleAgendaSession();
					} else {
						if (NetworkUtils.isOnline(getContext())) {
							progressDialog.show();
							registrationHelper.unregister(unregisterButton,
									restartHandler, errorHandler, progressDialog);
						} else {
							Toast.makeText(getContext(), Localization.Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			// In agenda mode the buttons replace the star. showRegistrationStatus and
			// showRegistrationRequired clear the footer, so the full label added just below
			// survives only on the path that calls neither.
			if (fromAgenda) {
				agendaStar.setVisibility(View.GONE);
				actionContainer.setVisibility(View.GONE);

				if (full) {
					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_full"), errorColor, errorColor, true));
				}

				if (isMyAgenda) {
					showRegistrationStatus(registerButton, unregisterButton, footerLayout, full);
				} else {
					// A session that is both full and closed shows no buttons.
					if (full && closed) {
						unregisterButton.setVisibility(View.GONE);
						registerButton.setVisibility(View.GONE);
					}

					if (!full && !closed) {
						showRegistrationRequired(registerButton, unregisterButton, footerLayout);
					} else {
						if (full) {
							if (isMyAgenda) {
								unregisterButton.setVisibility(View.VISIBLE);
							} else {
								unregisterButton.setVisibility(View.GONE);
							}
						}
						registerButton.setVisibility(View.GONE);
					}
				}

				// A locked agenda hides both buttons and every label.
				if (AgendaManager.getInstance().isAgendaLocked()) {
					unregisterButton.setVisibility(View.GONE);
					registerButton.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
				}
			} else {
				// The plain layout adds the full and closed labels first, then a registered user
				// gets unregister and the registered label. An open session gets register and the
				// required label; any other case gets no buttons. A closed session the user is not
				// registered for shows only the closed label.
				if (full) {
					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_full"),
							pollCount,
							pollLimit));
				}
				if (closed) {
					footerLayout
							.addView(new LabelView(context,
									Localization.Strings
											.getString("session_label_closed"),
									pollCount, pollLimit));
				}

				if (userIsRegistered) {
					registerButton
							.setVisibility(View.GONE);
					unregisterButton.setVisibility(View.VISIBLE);

					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_registered"), pollCount, pollLimit));
				} else if (!full && !closed) {
					registerButton.setVisibility(View.VISIBLE);
					unregisterButton.setVisibility(View.GONE);

					footerLayout
							.addView(new LabelView(context,
									Localization.Strings
											.getString("session_label_registrationrequired"),
									pollCount, pollLimit));
				} else {
					registerButton
							.setVisibility(View.GONE);
					unregisterButton
							.setVisibility(View.GONE);
				}
			}
		} else {
			rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
		}

		// The pager is used only in the plain layout: the session image comes first, then the
		// image values stored for the session.
		final ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

		if (session.containsKey("imageurl") && !fromAgenda) {
			images.add(session.getString("imageurl"));

			// Quotes in the id are doubled by hand to escape it inside the quoted SQL literal.
			for (DataRecord rec : DatabaseHelper.Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'")) {
				images.add(rec.getString("value"));
			}

			if (!fromAgenda) {
				pager.setAdapter(new ImagePagerAdapter(getHostActivity(), images,
						(LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
			}
		}

		// The pager is hidden in agenda mode or when no image was found.
		if (images.size() == 0 || fromAgenda) {
			pager.setVisibility(View.GONE);
		}

		// The date is parsed as dd/MM/yyyy, and the placeholder "00/00/0000" is skipped. A date
		// that cannot be parsed is shown as today.
		if (session.containsKey("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
			Date d;
			try {
				d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
			} catch (ParseException e) {
				d = new Date();
				e.printStackTrace();
			}

			ViewUtils.setText(R.id.date, DateFormatter.formatDate(getHostActivity(), d), rootView);
		}
		// The time line is shown unless the start or end date equals "1970-01-01 01:00:00" or the
		// date is the placeholder; in that case both the date and the time are cleared. "09h30" is
		// shown as 09:30, followed by the event's time zone name.
		if (!session.getString("startdate", "").equals("1970-01-01 01:00:00") && !session.getString("enddate", "").equals("1970-01-01 01:00:00") && !session.getString("date", "00/00/0000").equals("00/00/0000"))
			ViewUtils.setText(R.id.time, DateFormatter.formatTime(getHostActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + DateFormatter.formatTime(getHostActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " + DateUtils2.getTimezoneName(Event.getInstance().getTimezone()), rootView);
		else {
			ViewUtils.clearText(R.id.time, rootView);
			ViewUtils.clearText(R.id.date, rootView);
		}

		LinearLayout headerLayout = ((LinearLayout) rootView.findViewById(R.id.header));

		// Agenda header: dark text on white, centered title, date and time side by side, and a
		// star drawn from isMyAgenda. The star uses the fragment as click listener, which leads to
		// toggleAgendaSession.
		if (fromAgenda) {

			TextView title = ((TextView) rootView.findViewById(R.id.name));
			title.setTextColor(Localization.Strings.getColor("textcolor"));
			TextView date = ((TextView) rootView.findViewById(R.id.date));
			date.setTextColor(Localization.Strings.getColor("textcolor"));
			TextView time = ((TextView) rootView.findViewById(R.id.time));
			time.setTextColor(Localization.Strings.getColor("textcolor"));

			headerLayout.setBackgroundColor(ContextCompat.getColor(getHostActivity(),
					R.color.white));
			title.setTextSize(18);
			title.setGravity(Gravity.CENTER);
			date.setPadding(0, 0, 16, 0);
			time.setPadding(16, 0, 0, 0);
			date.setGravity(GravityCompat.END);
			time.setGravity(GravityCompat.START);
			date.setTextSize(13);
			time.setTextSize(13);

			if (isMyAgenda) {
                agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(
                        getHostActivity(), R.drawable.ic_star_filled,
                        Localization.Strings.getColor("actionImageOverlayColor")
				));

				agendaStar.setContentDescription(Localization.Strings.getString("general_label_remove_agenda"));
			} else {
				agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(
                        getHostActivity(), R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")
				));
				agendaStar.setContentDescription(Localization.Strings.getString("general_label_add_agenda"));
			}

			agendaStar.setOnClickListener(this);
		} else {
			((TextView) rootView.findViewById(R.id.name)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			((TextView) rootView.findViewById(R.id.date)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			((TextView) rootView.findViewById(R.id.time)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			// The plain header uses the title colours on the title background.
			headerLayout.setBackgroundColor(Localization.Strings.getColor("titleBackgroundColor"));
		}
	}

    /**
     * The fragment keeps no loader data, so there is nothing to release.
     */
    @Override
	public void onLoaderReset(Loader<Object> loader) {}




    private String sessionPageType = Constants.DEFAULT_PAGE_TYPE;

    private String pageTypeExtended;

    /**
     * Fetches ratings or reviews for a session in the background and hands the result to
     * updateReviewCell. The fragment is held through a WeakReference, so a running task does not
     * keep a closed screen in memory.
     */
    private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

        /**
         * Checked before and after the background work; a collected fragment means no work and no
         * result.
         */
        private WeakReference<SessionDetailFragment> fragmentRef;
        private String sessionType;

        public SessionLoadTask(SessionDetailFragment fragment, String sessionType) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.sessionType = sessionType;
        }

        /**
         * Returns null when the fragment is gone, the id is empty or the type is neither "1" nor
         * "2". The application context is used, so no activity is held during the request.
         */
        @Override
        protected DataRecord doInBackground(String... params) {
            if (null != fragmentRef.get()) {
                if (!StringUtils.isNullOrEmpty(params[0])) {
                    // Only types "1" and "2" are loaded; any other type yields no result
                    switch (sessionType) {
                        // Both requests use object type "2" with the session id.
                        case "1":
                            return new RatingRequest().fetchRatings(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                        case "2":
                            return new RatingRequest().fetchReviews(fragmentRef.get().getContext().getApplicationContext(), "2", params[0]);
                    }
                }
            }
            return null;
        }

        /**
         * After cancel(true), AsyncTask calls onCancelled instead, so a replaced or destroyed load
         * never reaches updateReviewCell.
         */
        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);
            // A null result is still passed on, and updateReviewCell then shows the empty state.
            if (null == fragmentRef.get()) return;
            fragmentRef.get().updateReviewCell(sessionType, result);
        }
    }

    /**
     * Holds the views of one agenda sub-session row, together with the label texts and colours
     * bindAgendaCell uses. As an inner class it can call the fragment's Localization-based setup
     * while it is built.
     */
    class SessionViewHolder {

        /**
         * The status codes of -1 are passed as text colour and equal Color.WHITE; the full and
         * closed labels are red, registration required is orange and registered is green.
         */
        String fullLabel = Localization.getString("session_label_full");
        int fullStatusCode = -1;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = Localization.getString("session_label_closed");
        int closedStatusCode = -1;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationRequiredLabel = Localization.getString("session_label_registrationrequired");
        int registrationRequiredStatusCode = -1;
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        String registeredLabel = Localization.getString("session_label_registered");
        int registeredStatusCode = -1;
        int registeredColor = Color.rgb(46, 204, 113);

        /**
         * Row root; bindAgendaCell sets its click handler.
         */
        private View itemView;
        private TextView nameView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;

        private ImageView starView;

        private ImageView trackColor1View;
        private ImageView trackColor2View;
        private ImageView trackColor3View;
        private ImageView trackColor4View;
        private ImageView trackColor5View;

        private TextView extraLineView;

        private LinearLayout agendaLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;

        private LinearLayout tagContainer;
        private LinearLayout circleLayout;

        /**
         * Side line whose height bindAgendaCell sets from the measured row.
         */
        private View sideLine;

        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;

        /**
         * Fill layers of the five track circles, recoloured by bindAgendaCell.
         */
        private GradientDrawable trackCircle1;
        private GradientDrawable trackCircle2;
        private GradientDrawable trackCircle3;
        private GradientDrawable trackCircle4;
        private GradientDrawable trackCircle5;


        /**
         * Shows the location line with the given text.
         */
        public void showLocation(String lclStr) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(lclStr);
        }

        /**
         * Hides the whole location line, icon included.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        /**
         * Looks up every row view, applies the shared text style and colour, and takes the
         * "track_circle" layer from each circle's LayerDrawable so that bindAgendaCell can
         * recolour it.
         */
        public SessionViewHolder(View itemView) {

            this.itemView = itemView;
            this.nameView = itemView.findViewById(R.id.tv_session_name);
            this.extraLineView = itemView.findViewById(R.id.tv_session_premium_extra_line);
            this.dateTimeView = itemView.findViewById(R.id.tv_session_date_and_time);
            this.locationView = itemView.findViewById(R.id.tv_session_location);
            this.speakersView = itemView.findViewById(R.id.tv_session_speakers);
            this.starView = itemView.findViewById(R.id.image_view_star_my_agenda);

            this.trackColor1View = itemView.findViewById(R.id.track_color1);
            this.trackColor2View = itemView.findViewById(R.id.track_color2);
            this.trackColor3View = itemView.findViewById(R.id.track_color3);
            this.trackColor4View = itemView.findViewById(R.id.track_color4);
            this.trackColor5View = itemView.findViewById(R.id.track_color5);

            this.agendaLayout = itemView.findViewById(R.id.linear_agenda_session);
            this.locationLayout = itemView.findViewById(R.id.rel_session_location);
            this.speakerLayout = itemView.findViewById(R.id.rel_session_speaker);

            this.tagContainer = itemView.findViewById(R.id.tag_container);
            this.circleLayout = itemView.findViewById(R.id.linear_circle);

            sideLine = itemView.findViewById(R.id.side_line);

            this.meetingImage = itemView.findViewById(R.id.meeting_image);
            this.speakerImage = itemView.findViewById(R.id.iv_session_speaker);
            this.locationImage = itemView.findViewById(R.id.iv_session_location);

            ViewUtils.applyTextStyle(this.nameView);
            ViewUtils.applyTextColor(R.id.tv_session_name, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.extraLineView);
            ViewUtils.applyTextColor(R.id.tv_session_premium_extra_line, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.dateTimeView);
            ViewUtils.applyTextColor(R.id.tv_session_date_and_time, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.locationView);
            ViewUtils.applyTextColor(R.id.tv_session_location, Localization.getValue("textcolor"), itemView);

            ViewUtils.applyTextStyle(this.speakersView);
            ViewUtils.applyTextColor(R.id.tv_session_speakers, Localization.getValue("textcolor"), itemView);

            // Each track image must hold a LayerDrawable with a "track_circle" layer, or the casts
            // fail while the row is built.
            final LayerDrawable circle1 = (LayerDrawable) this.trackColor1View.getDrawable();
            final LayerDrawable circle2 = (LayerDrawable) this.trackColor2View.getDrawable();
            final LayerDrawable circle3 = (LayerDrawable) this.trackColor3View.getDrawable();
            final LayerDrawable circle4 = (LayerDrawable) this.trackColor4View.getDrawable();
            final LayerDrawable circle5 = (LayerDrawable) this.trackColor5View.getDrawable();

            this.trackCircle1 = (GradientDrawable) circle1.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle2 = (GradientDrawable) circle2.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle3 = (GradientDrawable) circle3.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle4 = (GradientDrawable) circle4.findDrawableByLayerId(R.id.track_circle);
            this.trackCircle5 = (GradientDrawable) circle5.findDrawableByLayerId(R.id.track_circle);
        }
    }

}
