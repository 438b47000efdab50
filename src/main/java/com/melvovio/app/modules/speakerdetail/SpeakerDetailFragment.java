/*
 * Builds a speaker detail screen from local database records: a header with photo or initials,
 * name, function and company, and an HTML description, followed by a follow button and action rows
 * added in code order (rating or review cell, phone, email, sessions, notes, questions), each
 * depending on event settings, module launchers and the signed-in user. The speaker id comes from
 * the fragment arguments, falls back to saved state, and is read by every click handler. Ratings
 * or reviews are fetched off the main thread by the nested loader. Its result is bound into the
 * rating cell and stored as that cell's tag, so a tap opens the matching rating dialog. The chosen
 * rating type is kept so that a result returned from the rating screen reloads the same kind of
 * data.
 */
package com.melvovio.app.modules.speakerdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.EventValidator;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Analytics.Tracker;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the rating and review cells, which bindRatingCell registers
 * together with the fetched record as the view tag.
 */
public class SpeakerDetailFragment extends BaseFragment implements View.OnClickListener {
	String speakerId;
	View rootView;
	private DataRecord speaker;
	private boolean allowAnonymous;
	/**
	 * Holds the first entry of the user's comma-separated reg_roles, or the default role when none
	 * is stored; it is compared against the primary role in the question logic.
	 */
	private String role = Constants.DEFAULT_ROLE;
	/**
	 * Set from questionsettings in onCreateView; picks between the question-list row and the
	 * direct ask row in maybeAskQuestion.
	 */
	private boolean displayQuestions;
	/**
	 * Event-level "1"/"0" flags from ratingsnreviewssettings, read again by refreshRating; they
	 * stay empty when module 106 is off, so no reload can start then.
	 */
	private String allowSpeakerRatings = "", allowSpeakerReviews = "";
	/**
	 * "1" for ratings, "2" for reviews, set only when a rating cell was added; loadRatings,
	 * refreshRating and startRating all branch on it.
	 */
	private String ratingType;
	/**
	 * The single loader that may be in flight; loadRatings replaces it and onPause cancels it.
	 */
	private RatingLoader ratingLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.speaker_detail, container, false);

		// speakerId is assigned from the arguments inside the tracking call, so it is already set
		// when the saved-state fallback below is checked.
		Analytics2.trackScreen(this, Analytics2.getPageId("40", "detail", speakerId = getArguments().getString("id")));

		// The saved id is used only when the arguments carried none.
		if (savedInstanceState != null) if (speakerId == null) speakerId = savedInstanceState.getString("id");

		// The speaker record is loaded once here and shared by the header, every action row and
		// the rating and menu handlers.
		speaker = Database.getRecord("speakers", "id", speakerId);

		ImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
		TextView name = (TextView) rootView.findViewById(R.id.name);
		TextView sub = (TextView) rootView.findViewById(R.id.sub);
		HtmlDescriptionView description = (HtmlDescriptionView) rootView.findViewById(R.id.description);
		// Looks up the signed-in user's registrant row to read their roles; this shadows the
		// field, and the field is assigned below.
		String role = Database.getRecord("registrant","id", UserSession.getCurrentUser(getActivity()).getString("id"))
				.getString("reg_roles");
		this.role = role == null ? Constants.DEFAULT_ROLE : role;
		if (role!=null) {

			// Only the first comma-separated role counts, e.g. "primary,guest" leaves this.role as
			// "primary".
			String[] roles = role.split(",");

			if (roles != null) {
				this.role = roles[0]; // always take only the first role!
			}
		}


		// With no imageurl, the photo view is hidden and a text view showing initials built from
		// first and last name is shown instead.
		if (speaker.hasKey("imageurl")) {
			ImageLoader.load(image, speaker.getString("imageurl", false));
		} else {
			image.setVisibility(View.GONE);

			TextView initial = (TextView) rootView.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			initial.setText(DisplayUtils.getInitials(StringUtils.join(speaker.getString("firstname"), speaker.getString("name"))));
		}

		name.setText(StringUtils.join(speaker.getString("firstname"), speaker.getString("name")));

		String function = speaker.getString("function", "");

		// Subtitle is function and company joined: function "CEO", company "Acme" gives "CEO,
		// Acme"; an empty function gives " Acme". Html.fromHtml(...).toString() strips any markup
		// from the stored values.
		sub.setText(Html.fromHtml(speaker.hasKey("company") ? function + (function.length() > 0 ? ", " : " ") + speaker.getString("company") : function).toString());

		// Collects image URLs for the pager from metavalues rows of type image attached to this
		// speaker.
		List<String> data = new ArrayList<String>();

		// Single quotes are doubled so the id cannot break out of the SQL literal.
		for (DataRecord record : Database.query("SELECT value FROM metavalues " +
				"WHERE type == 'image' " +
					"AND  parentType == 'speaker' " +
					"AND parentId == '" + String.valueOf(speakerId).replace("'", "''") + "'"))
			data.add(record.getString("value"));

		ViewPager viewerpager = (ViewPager) rootView.findViewById(R.id.viewerpager);
		LinearLayout viewerpagerindicator = (LinearLayout) rootView.findViewById(R.id.pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), data, viewerpagerindicator, ImageView.ScaleType.FIT_CENTER);
		viewerpager.setAdapter(adapter);
		// The pager gets its adapter and indicator dots but is left hidden.
		viewerpager.setVisibility(View.GONE);

		// Without a description, both the description view and its separator are hidden, so no
		// empty block or stray divider remains.
		if (speaker.hasKey("description")) {
			description.setHtml(speaker.getText("description"));
		} else {
			description.setVisibility(View.GONE);

			View descriptionsep = rootView.findViewById(R.id.descriptionsep);
			descriptionsep.setVisibility(View.GONE);
		}

		// The follow button is considered only for a logged-in user when the event has a launcher
		// with module type 103.
		if (UserSession.isLoggedIn(getContext()) && Database.getCount("launchers", "eventid== '" + Event.getInstance().getEventId() + "' AND moduletypeid", "103") > 0) {
			String registrantId = UserSession.getRegistrantId(getContext());
			// When a registrant id is known, the lookup excludes speaker rows linked to that
			// registrant, so users are not offered a follow button on their own speaker entry.
			DataRecord speakerRecord = StringUtils.isEmpty(registrantId) ? Database.getRecord("speakers", "eventid =? AND id =? ", new String[]{Event.getInstance().getEventId(), speakerId}) :
					Database.getRecord("speakers", "eventid =? AND id =? AND (registrantid !=? OR registrantid IS null)", new String[]{Event.getInstance().getEventId(), speakerId, registrantId});

			// Continues only when the lookup yields a record with an id, meaning the speaker
			// belongs to this event and is not the current user.
			if (speakerRecord.hasKey("id")) {
				TextView btnFollow = (TextView) rootView.findViewById(R.id.tv_status);
				btnFollow.setVisibility(View.VISIBLE);
				updateFollowButton(btnFollow, speakerRecord);

				// Even with a record, the button stays only if the event's activity-feed settings
				// allow speaker followings; a missing setting counts as "0" and hides it.
				if ("1".equals(Database.getRecord("activityfeedsettings", "eventid", Event.getInstance().getEventId()).getString("allowspeakerfollowings", "0"))) {
					btnFollow.setVisibility(View.VISIBLE);
					btnFollow.setOnClickListener(new FollowClickListener(this,speakerRecord,btnFollow));
				} else {
					btnFollow.setVisibility(View.GONE);
				}
			}
		}

		// Rating and review cells need module 106 enabled for the current event, plus event-level
		// and per-speaker permission.
		if (EventUtils.isModuleEnabled("106", Event.getInstance().getEventId())) {
			DataRecord ratingNReview  = Database.getRecord("ratingsnreviewssettings", "eventid",
					Event.getInstance().getEventId());
			allowSpeakerRatings = ratingNReview.getString("allowspeakerratings", "0");
			String anonymousReview = ratingNReview.getString("anonymous", "0");
			allowSpeakerReviews = ratingNReview.getString("allowspeakerreviews", "0");

			// Per-speaker switches; a missing key counts as not allowed.
			boolean allowRating = speaker.hasKey("allowspeakerrating") && speaker.getString("allowspeakerrating").equals("1");
			boolean allowReview = speaker.hasKey("allowspeakerreview") && speaker.getString("allowspeakerreview").equals("1");

			// Rating wins over review: if both are allowed, only the rating cell is added. Either
			// needs a logged-in user unless the event allows anonymous input.
			if (allowRating && allowSpeakerRatings.equals("1") && (UserSession.isLoggedIn(getContext()) || anonymousReview.equals("1"))) {
				View cell = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
				ViewUtils.addView(rootView, cell );
				ViewUtils.styleCell((ViewGroup) cell);

				// The loader receives the type directly, so starting it before ratingType is
				// assigned does not affect which request it makes.
				loadRatings("1", speakerId);
				ratingType = "1";
			}else if (allowReview && allowSpeakerReviews.equals("1") && (UserSession.isLoggedIn(getContext()) || anonymousReview.equals("1"))) {
				View cell = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
				ViewUtils.addView(rootView, cell );
				ViewUtils.styleCell((ViewGroup) cell);
				loadRatings("2", speakerId);
				ratingType = "2";
			}
		}

		// Phone and email rows are added only when the value is present; their handlers read the
		// value again from the speaker record on tap.
		if (speaker.getString("telephone") != null) {
			ViewUtils.addActionRow(rootView, speaker.getString("telephone"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.callPhone(getActivity(), speaker.getString("telephone"), SpeakerDetailFragment.this);
				}
			}, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_tel, Localization.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewUtils.defaultBackground());
		}

		if (speaker.getString("email") != null) {
			ViewUtils.addActionRow(rootView, speaker.getString("email"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentUtils.sendEmail((Context) getActivity(), speaker.getString("email"));
				}
			}, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_email, Localization.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewUtils.defaultBackground());
		}

		// Show the sessions row only if the speaker has one or more sessions.
		final List<DataRecord> sessions = Database.query("SELECT * FROM speaker_session " +
			"INNER JOIN sessions " +
				"ON sessions.id == speaker_session.sessionid " +
			"WHERE speaker_session.speakerid == '" + String.valueOf(speakerId).replace("'", "''") + "'");

		if (sessions.size() > 0) {
			ViewUtils.addActionRow(rootView, Localization.getString("speaker_action_show_session"), new OnClickListener()
				{
					public void onClick(View v)
					{
						// Several sessions open a list filtered by this speaker; exactly one opens
						// its detail screen directly with that session's id.
						if(sessions.size() > 1)
						{
							// Module 107 decides which list screen and title are used; only that
							// path marks that it was opened from the speaker detail screen.
							if(EventUtils.isEnabled("107"))
							{
								Intent intent = new Intent();
								intent.putExtra("eventid", speaker.getString("eventid"));
								intent.putExtra("speakerid", speakerId);
								intent.putExtra("isPreviousScreenSpeakerDetail",true);
								Navigator.navigate(getActivity(), intent, Navigator.REQUEST_SPEAKER_SESSIONS, Localization.getString("session_title_detail"));
							}
							else
							{	
								Intent intent = new Intent();
								intent.putExtra("eventid", speaker.getString("eventid"));
								intent.putExtra("speakerid", speakerId);

								String displayTitle = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
								Navigator.navigate(getActivity(), intent, Navigator.REQUEST_SESSION_LIST, displayTitle);
							}

						}
						else
						{
							if(EventUtils.isEnabled("107"))
							{
								Intent intent = new Intent();
								intent.putExtra("id", sessions.get(0).getString("id"));
								intent.putExtra("isFromAgenda",true);
								Navigator.navigate(getActivity(), intent, Navigator.REQUEST_SESSION_DETAIL, Localization.getString("session_title_detail"));
							}
							else
							{	
								Intent intent = new Intent();
								intent.putExtra("id", sessions.get(0).getString("id"));
								Navigator.navigate(getActivity(), intent, Navigator.REQUEST_SESSION_DETAIL, Localization.getString("session_title_detail"));
							}
						}


						// Tracked after navigation in every branch, so each tap on the row records
						// one sessions-from-speaker event.
						Tracker.track("sessionsfromspeaker", "speaker", speakerId);
					}
				}
			, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_session, Localization.getColor("actionImageOverlayColor")))
				.setBackgroundDrawable(ViewUtils.defaultBackground());
		}

		// The notes row needs module 40; its label comes from the settings of module 35 for the
		// speaker's event.
		if (EventUtils.hasModule("40")) {
			ViewUtils.addActionRow(rootView, EventUtils.getModuleSetting("35", speaker.getString("eventid")), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Notes need a signed-in user; otherwise the login screen is shown and nothing
					// is tracked.
					if (UserSession.isSignedIn()) {
						Intent intent = new Intent();
						intent.putExtra("type", "speakers");
						intent.putExtra("typeid", speakerId);
						intent.putExtra("eventid", speaker.getString("eventid"));

						String displayTitle = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
						intent.putExtra("displayTitle", displayTitle);

						Navigator.navigate(getActivity(), intent, Navigator.REQUEST_NOTES, displayTitle);
						Tracker.track("notes", "speaker", speakerId);
					} else {
						showLogin();
					}
				}
			}, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_notes_agenda, Localization.getColor("actionImageOverlayColor")))
					.setBackgroundDrawable(ViewUtils.defaultBackground());
		}

		// Question rows appear only when some launcher has module type 102.
		if (Database.getCount("launchers", "moduletypeid", "102") > 0)
		{
			DataRecord questionSettings = Database.getRecord("questionsettings", "eventid", speaker.getString("eventid"));
			final boolean allowSpeakerQuestions = speaker.getString("allowQandA", "").equals("1");
			// A missing setting defaults to "1", so asking speakers questions stays disabled
			// unless the event explicitly turns it on.
			boolean disableQuestionSettingsForSpeakers = questionSettings.getString("disableaskaquestionforspeakers","1").equals("1");

			boolean isSecondarySpeaker = this.role.equalsIgnoreCase(Constants.ROLE_SECONDARY);
			boolean isPrimarySpeaker = this.role.equalsIgnoreCase(Constants.ROLE_PRIMARY);

			// If the key is absent, displayQuestions keeps its previous value, which is false on
			// first creation.
			if (questionSettings.hasKey("displayquestions")) {
				displayQuestions = questionSettings.getString("displayquestions").equalsIgnoreCase("1");
			}
			allowAnonymous = questionSettings.getString("allowanonymous", "0",false).equalsIgnoreCase("1");

			// Compares the user's registrant id with the speaker's: another user goes through the
			// ask checks, while the speaker viewing their own page always gets the question-list
			// row with isAttendee false. Users without a registrant id, or speakers without one,
			// take the ask checks.
			if (!StringUtils.isEmpty(UserSession.getRegistrantId(getActivity())) && speaker.hasKey("registrantid")) {
				if (!UserSession.getRegistrantId(getActivity()).equalsIgnoreCase(speaker.getString("registrantid"))) {
					// non-speaker
					maybeAskQuestion(disableQuestionSettingsForSpeakers, isPrimarySpeaker, allowSpeakerQuestions);

				} else {
					// speaker

					addQuestionRow(speaker, false);
				}
			} else {
				// non-attendee / non-speaker
				maybeAskQuestion(disableQuestionSettingsForSpeakers,isPrimarySpeaker,allowSpeakerQuestions);

			}

		}


		// Runs after all rows are added, so tracking setup sees the finished view tree.
		ViewUtils.setupTracking(this, "speaker", speakerId, rootView);

		return rootView;
	}

	/**
	 * Starts a fresh background fetch of ratings or reviews for the speaker; a previous fetch is
	 * cancelled first so only the newest result reaches bindRatingCell.
	 */
	private void loadRatings(String type, String speakerId ){

		if (ratingLoader != null) {
			// Cancel any pending load before starting a new one
			ratingLoader.cancel(true);
			ratingLoader = null;
		}

		// A new task instance is created each time because an AsyncTask can be executed only once.
		ratingLoader = new RatingLoader(this, type);
		ratingLoader.execute(speakerId);
	}

	/**
	 * Reloads the rating cell with the stored ratingType, but only when ratings or reviews are
	 * allowed both per speaker and per event.
	 */
	private void refreshRating(String speakerId){

		boolean allowRating = speaker.hasKey("allowspeakerrating") && speaker.getString("allowspeakerrating").equals("1");
		boolean allowReview = speaker.hasKey("allowspeakerreview") && speaker.getString("allowspeakerreview").equals("1");
		if ((allowRating && allowSpeakerRatings.equals("1")) || (allowReview && allowSpeakerReviews.equals("1"))) {

			loadRatings(ratingType,speakerId);
		}
	}

	/**
	 * Offers questions only to users who are not this speaker. With displayQuestions set, they get
	 * the question-list row flagged as attendee; otherwise they get a direct ask-a-question row.
	 */
	private void maybeAskQuestion(boolean disableQuestionSettings, boolean isPrimarySpeaker,boolean allowSpeakerQuestions){
		// Questions are offered only when not disabled for speakers and the speaker allows Q&A.
		if (!disableQuestionSettings && allowSpeakerQuestions) {
			if (displayQuestions) {
				addQuestionRow(speaker, true);
			} else {
				setupAskQuestion(speaker);
			}
		}
	}

	/**
	 * Adds a row, titled from the module-102 launcher, that opens the ask-question screen for this
	 * speaker and passes the event's anonymous-question flag.
	 */
	private void setupAskQuestion(final DataRecord record) {
		final DataRecord launcher = Database.getRecord("launchers", "moduletypeid", "102");
		final View actionRow = ViewUtils.addActionRow(rootView, launcher.getString("title"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("speakerid", speakerId);
				intent.putExtra("eventid", record.getString("eventid"));
				String speakerName = StringUtils.join(record.getString("firstname"), record.getString("name"));
				intent.putExtra("speakername", speakerName);
				final String displayTitle = StringUtils.join(record.getString("firstname"), record.getString("name"));

				// allowAnonymous was set in onCreateView before this row could be tapped.
				intent.putExtra("anonymous", allowAnonymous);
				Navigator.navigate(getActivity(), intent, Navigator.REQUEST_ASK_QUESTION, displayTitle);
				Tracker.track("askaquestion", "speaker", speakerId);
			}
		}, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_question, Localization.getColor("actionImageOverlayColor")));
		actionRow.setBackgroundDrawable(ViewUtils.defaultBackground());
	}

	/**
	 * Shares the speaker's full name through ShareHelper under the localized share label, then
	 * records a share event.
	 */
	public void shareSpeaker(){
		final String bufferText = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, Event.getInstance().getName(getActivity()));
		i.putExtra(Intent.EXTRA_TEXT, bufferText);

		ShareHelper.share(getActivity(), bufferText, null, Localization.getString("speaker_action_share"));
		Tracker.track("share", "speaker", speakerId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here means a fetch finishing while the screen is paused is not bound;
		// AsyncTask delivers a cancelled result to onCancelled instead of onPostExecute.
		if (ratingLoader != null) {
			ratingLoader.cancel(true);
			ratingLoader = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops view references so the destroyed view hierarchy is not retained; the next
		// onCreateView sets them again.
		rootView = null;
		speakerId = null;
		contentView = null;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The tag is the record the loader fetched, which may be null when the fetch returned
		// nothing.
		if (id == R.id.view_rating || id == R.id.view_review){
			startRating((DataRecord) view.getTag());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker.track("speaker", speakerId);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so onCreateView can recover the id when the arguments lack it.
		outState.putString("id", speakerId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needed for the framework to call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item, id 498, is added only when module 40 is available for the speaker's
		// event, and is tinted with the navigation color.
		if (EventUtils.isAvailable("40", speaker.getString("eventid"))) {
				MenuItem shareMenuItem = menu.add(Menu.NONE, 498, Menu.NONE, Localization.getString("speaker_action_share"));
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				Drawable shareIcon = ViewUtils.tintedIcon(getActivity(), R.drawable.icon_share, Localization.getColor("navigationColor"));
				shareMenuItem.setIcon(shareIcon);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// 498 is the share item added in onCreateOptionsMenu.
			case 498:
				shareSpeaker();
				break;
			// Item 5341 opens the speaker list screen with this speaker as the type target.
			case 5341:
				Intent intent = new Intent();
				intent.putExtra("type", "speakers");
				intent.putExtra("typeid", speakerId);
				// The event id is read again from the speakers table by id rather than from the
				// cached speaker record.
				intent.putExtra("eventid", Database.getRecord("speakers", "id", speakerId).getString("eventid"));
				String displayTitle = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
				intent.putExtra("displayTitle", displayTitle);
				Navigator.navigate(getActivity(), intent, Navigator.REQUEST_SPEAKER_LIST, displayTitle);

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches ratings or reviews for one speaker id off the main thread. It holds the fragment
	 * only weakly, so a pending fetch does not keep a closed screen in memory.
	 */
	private static final class RatingLoader extends AsyncTask<String, Void, DataRecord>{
		private WeakReference<SpeakerDetailFragment> fragmentRef;
		private String type;
		public RatingLoader(SpeakerDetailFragment fragment, String type) {
			fragmentRef = new WeakReference<>(fragment);
			this.type = type;
		}

		@Override
	protected DataRecord doInBackground(String... strings) {
		// Returns null when the fragment is gone or no id was passed; onPostExecute then binds a
		// null record, which shows the no-rating state.
		if (fragmentRef.get() == null || StringUtils.isEmpty(strings[0])) return null;

		switch (type) {
			case "1":
				// Type "1" fetches ratings and "2" fetches reviews; any other type yields null.
				return new RatingRequest().fetchRatings(fragmentRef.get().getContext().getApplicationContext(), "1", strings[0]);
			case "2":
				return new RatingRequest().fetchReviews(fragmentRef.get().getContext().getApplicationContext(), "1", strings[0]);
			default:
				return null;
		}
	}


		@Override
		protected void onPostExecute(DataRecord result) {
			super.onPostExecute(result);
			// Skips binding if the fragment was collected while the request ran.
			if (fragmentRef.get() == null) return;
			fragmentRef.get().bindRatingCell(type, result);
		}
	}
	
	/**
	 * Shows the rating or review variant of the cell and hides the other one. The record is stored
	 * as the clickable view's tag for startRating.
	 */
	private void bindRatingCell(String type, DataRecord record ){
		
		if ("1".equals(type)) {
			rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view_review).setVisibility(View.GONE);

			rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
			// The listener and tag are set on each bind, so a refresh replaces the record a later
			// tap will see.
			rootView.findViewById(R.id.view_rating).setOnClickListener(this);
			rootView.findViewById(R.id.view_rating).setTag(record);



			RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			// RatingBar progress drawables are layer lists; the loop below tints each layer by
			// index as the inline comments describe.
			int countOfStars = stars.getNumberOfLayers();

			int textColor = Localization.getColor("textcolor");
			// Builds the text color at about half opacity: for an opaque 0xFF333333 the hex is
			// "ff333333", dropping two characters leaves "333333", giving "#7F333333".
			int color1 = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
			int starRateColor = Localization.getColor("actionImageOverlayColor");

			for (int pos = 0; pos < countOfStars; pos++) {
				if (pos == 2) {
					//Rate stars
					stars.getDrawable(pos).setColorFilter(starRateColor, PorterDuff.Mode.SRC_ATOP);
				}else if (pos == 1) {
					//Secondary stars
					stars.getDrawable(pos).setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
				} else {
					//Background stars
					stars.getDrawable(pos).setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
				}
			}

			TextView tvRating = ((TextView) rootView.findViewById(R.id.tv_rating_value));
			tvRating.setTextColor(textColor);

			TextView tvRatingDes = ((TextView) rootView.findViewById(R.id.tv_rating_description));
			tvRatingDes.setTextColor(color1);

			DataRecord ratingNReview  = Database.getRecord("ratingsnreviewssettings", "eventid",
					Event.getInstance().getEventId());

			boolean displayRating = ratingNReview.getString("showratings", "1").equals("1");

			// A null record gives an empty rating, which falls to the no-rating branch below.
			String rating  = record == null ? "" : record.getString("averagerating", "");
			String des = "";

			// "0" and "0.0" count as no rating, the same as empty.
			if (!StringUtils.isEmpty(rating) && !"0.0".equals(rating) && !"0".equals(rating)) {

				String averageRating = rating;
				String yourClientId = record == null ? "" : record.getString("deviceid", "");
				String yourRate = record == null ? "" : record.getString("ownrating", "");
				String totalReview = record == null ? "" : record.getString("numberofrates", "");


				// An own rating of e.g. "4" with 12 rates and showratings "1" formats the count
				// and "4" into the you-rated text; with showratings off, only "4" is shown.
				if(!StringUtils.isEmpty(yourRate) && !"0.0".equals(yourRate) && !"0".equals(yourRate)) {
					des = displayRating? String.format(Localization.getString("speaker_action_label_rate_you_rated_android"), totalReview, yourRate) :
							String.format(Localization.getString("rating_label_you_rated_android"), yourRate);

				} else if (StringUtils.isEmpty(yourClientId)) {
					// Reached with no own rating: an empty deviceid gets the not-rated-yet text,
					// and a present deviceid with showratings on gets only "(n ratings)".
					des = displayRating? String.format(Localization.getString("speaker_action_label_rate_not_rated_yet_android"), totalReview) :
							Localization.getString("rating_lable_you_not_rated_yet");

				} else if (displayRating) {
					des = "(" + String.format(Localization.getString("rating_label_ratings_android"), totalReview) + ")";
				}

				// An unparsable average leaves the bar at 0 instead of throwing.
				float ratingValue = 0;
				try {
					ratingValue = Float.valueOf(averageRating);
				}catch (NumberFormatException e){}

				// With showratings on, the bar and label show the average; otherwise they show
				// only the user's own rating, which may be empty.
				if (displayRating) {
					ratingBar.setRating(ratingValue);
					tvRating.setVisibility(View.VISIBLE);
					tvRating.setText(averageRating);
				}else {
					float ownRatingValue = 0;
					try {
						ownRatingValue = Float.parseFloat(yourRate);
					}catch (NumberFormatException e){}
					ratingBar.setRating(ownRatingValue);
					tvRating.setVisibility(View.VISIBLE);
					tvRating.setText(yourRate);
				}

			}else{
				// No usable average: the bar is cleared and the text says either no rating yet or
				// that the user has not rated.
				ratingBar.setRating(0);
				des = displayRating ? Localization.getString("session_label_no_rating_yet") :
						Localization.getString("rating_lable_you_not_rated_yet");

			}
			tvRatingDes.setText(des);
		}else if("2".equals(type)){

			// The review variant shows a fixed localized label and an edit icon; its tag is the
			// fetched review record.
			rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

			View review = rootView.findViewById(R.id.view_review);
			review.setVisibility(View.VISIBLE);
			review.setOnClickListener(this);
			review.setTag(record);

			((TextView) rootView.findViewById(R.id.tv_review))
					.setTextColor(Localization.getColor("textcolor"));
			((TextView) rootView.findViewById(R.id.tv_review))
					.setText(Localization.getString("rating_cell_label_review"));

			int iconColor = Localization.getColor("actionImageOverlayColor");
			Drawable iconDrawable = ViewUtils.tintedIcon(getContext(), R.drawable.icon_notes_nav, iconColor);
			((ImageView) rootView.findViewById(R.id.iv_edit))
					.setImageDrawable(iconDrawable);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is Activity.RESULT_OK; only a successful result whose KEY_TYPE is "1" reloads the
		// cell.
		if (-1 == resultCode) {
			if (data == null) return;
			String type = data.getStringExtra("KEY_TYPE");
			if (!StringUtils.isEmpty(type) && "1".equals(type)) {

				refreshRating(speakerId);
			}
		}
	}

	/**
	 * Decides what a tap on the rating or review cell opens: the entry dialog, the display dialog,
	 * or a toast saying the user has already rated.
	 */
	private void startRating( DataRecord record) {

		// Rating settings
		DataRecord ratingNReview  = Database.getRecord("ratingsnreviewssettings", "eventid",
				Event.getInstance().getEventId());
		String showRatings = ratingNReview.getString("showratings", "0");
		// These locals shadow the fields and are read fresh from settings, with "0" as the default
		// here.
		String allowSpeakerRatings = ratingNReview.getString("allowspeakerratings", "0");
		String allowSpeakerReviews = ratingNReview.getString("allowspeakerreviews", "0");

		// Review settings
		String showReviews = ratingNReview.getString("showreviews", "0");
		String anonymousReview = ratingNReview.getString("anonymous", "0");
		String speakermoderation = ratingNReview.getString("speakermoderation", "0");
		// rating/ review module activation
		String ratingModuleInMenu = EventUtils.getModuleSetting("106", Event.getInstance().getEventId());

		// Per-speaker flags default to "0" when absent.
		boolean allowRating = speaker.getString("allowspeakerrating", "0").equals("1");
		boolean allowReview = speaker.getString("allowspeakerreview", "0").equals("1");
		// The display dialog is offered if either reviews or ratings may be shown.
		boolean displayReview = showReviews.equals("1") || showRatings.equals("1");

		if ("1".equals(ratingType)) {
			// Only offer rating if the user has not rated yet
			boolean hasRated = true;
			// hasRated starts true and is set false once the record shows any trace of a prior
			// rating: a deviceid, a ratingstatus, or a nonzero ownrating. A null record keeps it
			// true.
			if (record != null) {
				String yourClientId = record.getString("deviceid", "");
				String yourRating = record.getString("ownrating", "");
				String ratingStatus = record.getString("ratingstatus", "");
				if (!StringUtils.isEmpty(yourClientId) || !StringUtils.isEmpty(ratingStatus)
						||(!StringUtils.isEmpty(yourRating)
						&& !"0.0".equals(yourRating) && !"0".equals(yourRating))) {
						hasRated = false;
				}
			}

			// True opens the entry dialog for a new rating, e.g. a null record; ownrating "3"
			// skips this and falls through to the display or toast logic.
			if (hasRated) {
				String speakerName = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
				RatingRequest ratingRequest = new RatingRequest();
				ratingRequest.show(getActivity(),
						ratingModuleInMenu,
						"1",
						speakerId,
						speaker.getString("imageurl"),
						speakerName,
						speaker.getString("company"),
						speaker.getString("function"),
						allowRating && allowSpeakerRatings.equals("1"),
						allowReview && allowSpeakerReviews.equals("1"),
						allowSpeakerReviews.equals("1") && allowReview && anonymousReview.equals("1"),
						speakermoderation.equals("1"),
						displayReview,
						showReviews.equals("1"),
						showRatings.equals("1")
				);
				return;
			}

		}else if ("2".equals(ratingType)) {
			// For reviews, the entry dialog opens when no existing review id is present.
			if (record == null || !record.hasKey("reviewid")) {
				String speakerName = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
				RatingRequest ratingRequest = new RatingRequest();
				ratingRequest.show(getActivity(),
						ratingModuleInMenu,
						"1",
						speakerId,
						speaker.getString("imageurl"),
						speakerName,
						speaker.getString("company"),
						speaker.getString("function"),
						allowRating && allowSpeakerRatings.equals("1"),
						allowReview && allowSpeakerReviews.equals("1"),
						allowSpeakerReviews.equals("1") && allowReview && anonymousReview.equals("1"),
						speakermoderation.equals("1"),
						displayReview,
						showReviews.equals("1"),
						showRatings.equals("1")
				);
				return;
			}
		}

		// Fallback after rating or reviewing: show results if any display setting is on; otherwise
		// only tell the user they have already rated.
		if (displayReview) {
			String session = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
			RatingRequest ratingRequest = new RatingRequest();
			ratingRequest.show(getActivity(),
					"1",
					speakerId,
					session,
					showRatings.equals("1"),
					showReviews.equals("1"),
					speaker.getString("imageurl"),
					speaker.getString("company"),
					speaker.getString("function"),
					allowRating && allowSpeakerRatings.equals("1"),
					allowReview && allowSpeakerReviews.equals("1"));
		}else{
			Toast.makeText(getActivity(), Localization.getString("rating_alert_message_already_rated"),
					Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Styles the follow button from the record's Following value: "1" shows the unfollow label on
	 * a filled button color, and anything else shows follow with white fill and a colored 2px
	 * outline.
	 */
	void updateFollowButton(TextView tvStatus, DataRecord record) {
			Drawable drawable = tvStatus.getBackground();
			// Only a GradientDrawable background can be recolored this way; any other background
			// leaves text and colors unchanged.
			if (drawable instanceof GradientDrawable) {
				String status = record.values.get("Following");
				if (StringUtils.isEmpty(status) || !"1".equals(status)) {
					tvStatus.setText(Localization.getString("activityfeed_action_follow"));
					((GradientDrawable) drawable).setColor(Color.WHITE);
					((GradientDrawable) drawable).setStroke(2, Localization.getColor("buttonBackgroundColor"));
					tvStatus.setTextColor(Localization.getColor("buttonBackgroundColor"));

				}else if ("1".equals(status)) {
					tvStatus.setText(Localization.getString("activityfeed_action_unfollow"));
					((GradientDrawable) drawable).setColor(Localization.getColor("buttonBackgroundColor"));
					((GradientDrawable) drawable).setStroke(2, Localization.getColor("buttonBackgroundColor"));
					tvStatus.setTextColor(Localization.getColor("textcolorButtons"));
				}
		}
	}

	/**
	 * Adds an ask row that opens the ask-speaker screen for record r. isAttendee marks whether the
	 * viewer asks as an attendee or is the speaker themselves.
	 */
	private void addQuestionRow(final DataRecord r, final boolean isAttendee) {
		final View actionRow = ViewUtils.addActionRow(rootView, Localization.getString(Constants.ACTION_LABEL_KEY_ASK), new OnClickListener() {

			public void onClick(View v) {
				final String speakerName = StringUtils.join(speaker.getString("firstname"), speaker.getString("name"));
				final String displayTitle = StringUtils.join(r.getString("firstname"), r.getString("name"));

				Intent intent = new Intent();
				intent.putExtra("speakerid", r.getString("id"));
				intent.putExtra("eventid", r.getString("eventid"));
				intent.putExtra("speakername", speakerName);
				// Tells the target screen which role the row was built for; onCreateView passes
				// false for the speaker's own page and maybeAskQuestion passes true.
				intent.putExtra("speakerAsAttendee", isAttendee);

				Navigator.navigate(getActivity(), intent, Navigator.REQUEST_ASK_SPEAKER, displayTitle);
			}
		}, ViewUtils.tintedIcon(getActivity(), R.drawable.icon_question, Localization.getColor("actionImageOverlayColor")));
		actionRow.setBackgroundDrawable(ViewUtils.defaultBackground());
	}

}
