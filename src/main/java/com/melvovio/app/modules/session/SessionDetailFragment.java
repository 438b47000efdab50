package com.melvovio.app.modules.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.uropiwpdzxcmvxn_2;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.voting.PollAdapter;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.sessionui.SessionBadgeHost;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.ConfbagCell;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ConfirmDialog;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, kvnkasjvnaksdsj.wpoiwepowmovnwo.begkelgelgbkewg.begkelgelgbkewg.begkelgelgbkewg_2<Object>, PollVoteListener{
	private LinearLayout actionContainer;
	private boolean isMyAgenda;
	private boolean checkinDisabled;
	private TextView titleView, subtitleView;
	private int pollCount, pollLimit;
	private LinearLayout footerLayout;
	private String pendingTitle;
	private ProgressBar progressBar;
	private boolean displayQuestions;
	private DataRecord chatConversation;
	private String chatConversationId;
	private String pubnubChannelId;
	SessionBadgeHost badgeHost;
	private volatile String sessionId;
	private volatile String sessionKey;
	DataRecord session;
	View rootView;
	private Cell attendeeCell;
	LinearLayout container;
	private ProgressDialog loadingDialog;
	private boolean isLoading;
	private ConfbagCell confbagCell;
	private SessionLoadTask loadTask;
	private String agendaId;
	private PollAdapter pollAdapter;
	private RecyclerView pollList;
	private boolean allowRating;
	private boolean hasSideLayout, fromAgenda;
	private ImageView agendaStar;
	private String currentType = Constants.FACEBOOK;
	private String searchText = "";
	private String filterText = "";
	private List<PollObject> polls = new ArrayList<>();
	private int errorColor = Color.rgb(231, 76, 60);
	private int warningColor = Color.rgb(243, 156, 18);
	private int accentColor = Color.rgb(46, 204, 113);
	
	/**
	 * Dismisses the inherited progress dialog, then restarts the screen by finishing the activity
	 * and starting it again with its own intent. This does nothing if the fragment is detached or
	 * the activity has no intent.
	 */
	private Handler restartHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			Activity activity = getActivity();
			if(activity != null){
				Intent intent = activity.getIntent();
				if(intent != null){
					activity.finish();
					startActivity(intent);
				}
			}
			return true;
		}
	});
	
	/**
	 * Shows the message stored under "registrationErrorMessage" in the message's data bundle.
	 * Confirming the alert dismisses it and triggers the restart handler.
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

			AlertDialogs.showAlert(getContext(), false, "", msg.getData().getString("registrationErrorMessage"), Localization.Strings.getString("general_alert_button_ok"), confirmListener);
			return false;
		}
	

	});
	
	/**
	 * The conversation is re-read from the database on every broadcast. The badge is only updated
	 * when the record carries "unreadcount". A non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loadConversation();
			
			if (chatConversation != null && chatConversation.has("unreadcount")) {
				setBadgeCount(Integer.parseInt(chatConversation.get("unreadcount", "0")));
			}
		}
	};

	private boolean isSessionUpdated = false;
	
	private void setupPollList() {
		polls = loadPolls();
		pollList = new RecyclerView(getActivity());
		ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pollList.setLayoutParams(params);
		// This and the other raw margin and padding values in this method are pixels, while the
		// separator's height is converted from dp.
		params.setMargins(0,0,0,12);
		pollList.setHasFixedSize(true);
		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		linearLayoutManager.begkelgelgbkewg(true);
        pollList.setLayoutManager(linearLayoutManager);
		pollList.setPadding(8, 0, 8, 0);
		
		// separator above the poll list
		View v = new View(getActivity());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
		params1.setMargins(0,0,0, ViewUtils.dpToPx(2));
		v.setLayoutParams(params1);
		int color = Color.parseColor("#f4f6f8");
		v.setBackgroundColor(color);
		
		LinearLayout parentLayout = ViewUtils.getContentLayout(rootView);
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.setMargins(12, 6, 12, 6);
        // Replaces the content layout's own params with wrap-content and 12/6 pixel margins.
        parentLayout.setLayoutParams(linearLayoutParam);
        parentLayout.addView(v);
		parentLayout.addView(pollList);


		pollAdapter = new PollAdapter(this.polls, this, getActivity(), "10", true);

		// snap the poll list while scrolling
		uropiwpdzxcmvxn_2 snapHelper = new uropiwpdzxcmvxn_2();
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
					int position = layoutManager.jklpoiuytrewqas();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				layoutManager.jklpoiuytrewqas();
				pollAdapter.onListScrolled();
			}
		});
		pollList.setAdapter(pollAdapter);
	}

	private void showAttendeeStatus() {
		LinearLayout.LayoutParams atendeeStatusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// get attendee list
		final List<DataRecord> attendees = loadAttendees(sessionId);

		// Statuses are listed only for meetings (meeting == "1") that have at least one attendee.
		if(session.get("meeting","0").equals("1") && attendees.size() > 0) {
			Resources res = getContext().getResources();
			Drawable approved = res.getDrawable(R.drawable.meeting_accepted);
			// Icon bounds are 48 by 48 pixels, not density-scaled.
			approved.setBounds(0,0,48,48);
			Drawable declined = res.getDrawable(R.drawable.meeting_declined);
			declined.setBounds(0,0,48,48);
			Drawable pending = res.getDrawable(R.drawable.meeting_pending);
			pending.setBounds(0,0,48,48);
			// one line per attendee, prefixed with the meeting status icon
			CharSequence allTitles = "";
			int size = attendees.size();
			for (int i=0;i<size;i++) {
				String name = StringUtils.join(new String[]{attendees.get(i).get("firstname"),attendees.get(i).get("name")});

				// The two leading spaces matter. The icon span covers only index 0, replacing the
				// first space, and the second space separates the icon from the name. For example,
				// "  Ann Lee" shows as icon + " Ann Lee".
				SpannableString email = new SpannableString("  " + name);
				// Only "confirmed" and "declined" get their own icons; any other status shows as
				// pending.
				if(attendees.get(i).get("meetingstatus").equals("confirmed"))
					email.setSpan(new ImageSpan(approved, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				else if(attendees.get(i).get("meetingstatus").equals("declined"))
					email.setSpan(new ImageSpan(declined, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				else
					email.setSpan(new ImageSpan(pending, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// The first entry is taken as is, so the text never starts with a newline. Later
				// entries are joined with "\n".
				allTitles = allTitles.equals("") ? email : TextUtils.concat(allTitles,"\n", email);
			}
			// removeAllViews only empties the old cell's children, and the emptied cell stays in
			// the layout. A new cell is then added below it.
			if(attendeeCell != null)
				attendeeCell.removeAllViews();

			attendeeCell = ViewUtils.addCell(rootView, new SpannableString(allTitles), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data;
					// With a single attendee, their detail screen opens directly. Otherwise the
					// attendee list for this session opens.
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
	 * The conversation id falls back to the activity intent's "id" extra. Each call replaces the
	 * cached conversation with a fresh database read.
	 */
	private DataRecord loadConversation() {
		if(chatConversationId == null)
			chatConversationId = getActivity().getIntent().getStringExtra("id");
		chatConversation = DatabaseHelper.Database.getRecord("conversation", "id", chatConversationId);
		return chatConversation;
	}

	/**
	 * Returns the cached conversation when there is one. Otherwise it loads the conversation,
	 * creating a local conversation row for this session first if none exists.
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

	/**
	 * Only visible polls of this session in the current event are loaded. The cursor is closed
	 * right after conversion, so fromCursor must read every row before returning.
	 */
	private List<PollObject> loadPolls(){
		Cursor curPolls = DatabaseHelper.Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?", new String[]{sessionId, String.valueOf(Event.getInstance().getEventId())});
		ArrayList<DataRecord> dataRecords = new ArrayList();		
		List<PollObject> votingPolls = new PollObject().fromCursor(curPolls);
		curPolls.close();
		return votingPolls;
	}

	/**
	 * Clears FLAG_NOT_TOUCHABLE so the window accepts touches again. Requires the fragment to be
	 * attached, since getActivity() is dereferenced.
	 */
	private void hideProgress() {
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	/**
	 * Re-reads the session before deciding, so the add or remove choice uses stored state. The
	 * local agenda needs no connection, while the remote agenda also needs a connection and a
	 * logged-in user.
	 */
	private void toggleAgendaSession() {

		session = DatabaseHelper.Database.getRecord("sessions", "id", sessionId);

		refreshSessionState();

		final String date = session.get("date");
		final String starttime = session.get("starttime");
		final String endtime = session.get("endtime");
		// isfull counts as true only for "1", compared case-insensitively.
		final boolean isFull = session.get("isfull").equalsIgnoreCase("1") ? true : false;

		if (AgendaManager.getInstance().isLocalAgenda()) {

			// changes to the agenda are not allowed
			if(AgendaManager.getInstance().isLocked()) {
				hideProgress();
				Toast.makeText(getActivity(), Localization.Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

			} else if (!isMyAgenda) {

				// Conflicts block adding only when overlaps are disallowed. In that case the user
				// is asked to replace the conflicting sessions, and the method returns early.
				if(!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasConflict(date, starttime, endtime)) {
					List<DataRecord> sessions = AgendaManager.getInstance().getConflictingSessions(date, starttime, endtime);
					confirmAgendaUpdate(sessions, true, Localization.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
					return;
				} else {
					if (isFull) {
						Toast.makeText(getActivity(), Localization.Strings.getString("session_label_full"), Toast.LENGTH_LONG).show();
						hideProgress();
						return;
					}else{
						AgendaManager.getInstance().hasConflict(date, starttime, endtime);
						addAgendaLocally(session, false);
					}
				}

			} else {
				List<DataRecord> sessions = new ArrayList();
				sessions.add(session);
				confirmAgendaRemoval(sessions, true, Localization.Strings.getString("agenda_remove_alert_message"), false, null);
			}

        } else {
			// Check for internet connection
			if (NetworkUtils.isConnected(getActivity())) {
				// changes to the agenda are not allowed
				if(AgendaManager.getInstance().isLocked()) {
					hideProgress();
					Toast.makeText(getActivity(), Localization.Strings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

				} else {
					// Login is shown both when no user is stored and when the stored user has no
					// id.
					if(AppPrefs.UserSession.getUser(getActivity()) == null || AppPrefs.UserSession.getUser(getActivity()).get("id") == null) {
						showLogin();
						hideProgress();
					} else {
						if (!isMyAgenda) {
							if(!AgendaManager.getInstance().allowsOverlap() && AgendaManager.getInstance().hasConflict(date, starttime, endtime)) {
								List<DataRecord> sessions = AgendaManager.getInstance().getConflictingSessions(date, starttime, endtime);
								confirmAgendaUpdate(sessions, false, Localization.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
								return;
							} else {
								
								if (isFull) {
									Toast.makeText(getActivity(), Localization.Strings.getString("session_label_full"), Toast.LENGTH_LONG).show();
									hideProgress();
									return;
								}
								
								AgendaManager.getInstance().hasConflict(date, starttime, endtime);
								loadSessionPoll(session);
							}
						} else {
							List<DataRecord> sessions = new ArrayList<DataRecord>();
							sessions.add(session);
							confirmAgendaRemoval(sessions, false, Localization.Strings.getString("agenda_remove_alert_message"), false, null);
						}
					}
				}
			} else {
				hideProgress();
                Toast.makeText(getActivity(), Localization.Strings.getString(Constants.NO_CONNECTION_MESSAGE), Toast.LENGTH_LONG).show();
				
			}
		}
		// Only the conflict-dialog and full-session paths return before this point. The locked,
		// offline and login paths still fall through here, so the session is reported as updated
		// even though nothing changed.
		isSessionUpdated = true;
		finishWithResult(isSessionUpdated);
	}


	/**
	 * A false result is sent only if no result was sent yet, so a true result already set by
	 * toggleAgendaSession is not overwritten on leaving.
	 */
	@Override
	public boolean onLeaveSession() {
		if (isSessionUpdated == false) {
		 finishWithResult(isSessionUpdated);	
		}
		return super.onLeaveSession();
	}

}
