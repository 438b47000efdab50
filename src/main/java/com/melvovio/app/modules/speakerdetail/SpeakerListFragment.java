/*
 * Shows an event's speakers as an alphabetical, sectioned list read from the local database,
 * optionally narrowed to one session or one speaker category group. onActivityCreated reads the
 * session, event and module arguments, the question settings and the user's first role;
 * loadSpeakers then builds the SQL, turns rows into header letters and ListItem rows, and installs
 * the adapter. The options menu adds one item per speaker category, whose ids feed loadSpeakers as
 * group ids, plus a sort toggle that flips sortByFirstName and reloads. Taps route by mode: module
 * type 106 runs the rating and review flow, ask-a-question mode opens the profile or question
 * screen, and otherwise the speaker detail opens.
 */
package com.melvovio.app.modules.speakerdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityFeed1.ActivityFeedLauncher;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.AccentUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.views.MenuHelper;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListFragment extends BaseListFragment{
	/**
	 * Set from the coming_from_askAQuestion argument; when true, only speakers with allowQandA set
	 * are listed, no letter headers are shown and taps go to the question flow.
	 */
	private boolean comingFromAskQuestion = false;
	/**
	 * When sortByFirstName is true, rows are ordered by the name column then firstname and headers
	 * come from name. showSortItem turns false in onActivityCreated, which hides the sort toggle.
	 */
	private boolean sortByFirstName = true, showSortItem = true;
	private String sessionId, eventId, moduleTypeId;
	/**
	 * Assigned only when showSortItem is true in onCreateOptionsMenu; onOptionsItemSelected
	 * retitles it after each toggle.
	 */
	private MenuItem sortMenuItem;
	private DataRecord questionSettings;
	/**
	 * First entry of the registrant's comma-separated reg_roles, or DEFAULT_ROLE when that column
	 * is null; it decides where an ask-a-question tap leads.
	 */
	private String registrantRole = Constants.DEFAULT_ROLE;

	private MenuHelper optionsMenuHelper;

	/**
	 * Runs on a new thread, so the database count and the launcher call stay off the main thread;
	 * the feed launches only for a logged-in user whose current event has a launcher of that
	 * module type.
	 */
	private void openActivityFeed() {
		new Thread(new Runnable() {
			public void run() {
				if (AppPrefs.UserSession.isLoggedIn(getContext())
						&& DatabaseHelper.database.count("launchers", "eventid== '" + Event.getInstance().getId() + "' AND moduletypeid", "103") > 0) {// 103 modultypeid for activity feed
					new ActivityFeedLauncher().launch(getContext());
				}
			}
		}).start();
	}

	/**
	 * Group id 1 is the catch-all: loadSpeakers turns it into a LIKE '%' filter, so every speaker
	 * of the session or event is listed.
	 */
	public void reloadSpeakers(){
		loadSpeakers(1);
	}

	View rootView;
	boolean viewReused;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    // A held rootView is detached from its old parent before being returned, since a view can
	    // have only one parent, and viewReused tells onActivityCreated to skip reloading.
	    if (rootView == null) {
	        rootView = inflater.inflate(R.layout.listview, container, false);
	    } else {
	    	if (rootView.getParent() != null)
	    		((ViewGroup)rootView.getParent()).removeView(rootView);
	    	viewReused = true;
	    }
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(savedInstanceState!=null&&eventId==null){
			sessionId=savedInstanceState.getString("sessionid");
			eventId=savedInstanceState.getString("eventid");
		}

		// The sort item is hidden when any speaker of the event has a non-zero order_value, or
		// when no speaker has a first name. Example: 12 speakers, all with order_value '0' and all
		// 12 with an empty or null firstname, give total == totalnul, so showSortItem becomes
		// false.
		DataRecord d = DatabaseHelper.database.query("SELECT count(id) AS c FROM speakers WHERE order_value != '0' AND eventid = '"+Event.getInstance().getId()+"'").get(0);
		DataRecord dnul = DatabaseHelper.database.query("SELECT count(id) AS c FROM speakers WHERE (firstname IS NULL OR firstname = '') AND eventid = '"+Event.getInstance().getId()+"'").get(0);
		int total = DatabaseHelper.database.count("speakers", "eventid", Event.getInstance().getId());
		int totalnul = Integer.parseInt(dnul.get("c"));

		if (Integer.parseInt(d.get("c"))>0 || total == totalnul)
			showSortItem = false;

		sessionId = getArgs().getString("sessionid");
		eventId = getArgs().getString("eventid");
		moduleTypeId = getArgs().getString("moduletypeid","");
		comingFromAskQuestion = getArgs().getBoolean("coming_from_askAQuestion");

		// May be null; onListItemClick checks for null and for the displayquestions column before
		// using it.
		questionSettings = DatabaseHelper.database.find("questionsettings","eventid",eventId);
		String userRole = DatabaseHelper.database.find("registrant","id",AppPrefs.UserSession.getRegistrant(getActivityOrContext()).get("id")).get("reg_roles");
		if(userRole == null)
			registrantRole = Constants.DEFAULT_ROLE;
		else{
			// Only the first role counts: "speaker,attendee" gives "speaker".
			String[] roles = userRole.split(",");
			if(roles!=null)
				registrantRole =roles[0];
		}

		Analytics2.trackPage(SpeakerListFragment.this, Analytics2.getPageId("40", "list", null));
		// On a reused view the adapter built earlier is kept, so loading is skipped; page tracking
		// above still runs each time.
		if (viewReused) return;

		reloadSpeakers();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	    // Dropping the held views makes the next onCreateView inflate a fresh layout instead of
	    // reusing one.
	    contentView = null;
		optionsMenuHelper = null;
		rootView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs the launcherid argument, or null when it is absent, on every resume.
		Analytics.tracker.trackParam("launcher", getArgs().getString("launcherid", null));
	}

	/**
	 * Picks one of six SQL queries by mode, turns the rows into header letters and ListItems, and
	 * replaces the list adapter; any gid other than 1 keeps only speakers listed in groupitems
	 * under that group id.
	 */
	public void loadSpeakers(int gid){
		String whereGroupItems = "";
		if(gid==1)
			whereGroupItems = "speakers.id LIKE '%'";
		else
			whereGroupItems = "speakers.id IN (SELECT itemid FROM groupitems WHERE itemtable == 'speaker' AND groupid == '" + gid + "')";

		List<DataRecord> count;
		if (sessionId != null){
			count = DatabaseHelper.database.query(
					"SELECT count(*) AS num FROM speakers " +
							"INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
							"AND speaker_session.sessionid == '" + sessionId + "' " +
							"WHERE speakers.imageurl IS NOT NULL AND speakers.imageurl != '' AND " + whereGroupItems
			);
		}
		else{
			count = DatabaseHelper.database.query(
					"SELECT count(*) AS num FROM speakers " +
							"WHERE eventid == '" + eventId + "' AND imageurl IS NOT NULL AND imageurl != '' AND " + whereGroupItems
			);
		}
		boolean imageCount = count.size()>0? !count.get(0).get("num").equals("0"):false;
		String orderBy=" , ";
		// This tail is appended after order_value, so manually ordered speakers come first and the
		// name columns break ties; COLLATE NOCASE keeps "adams" and "Allen" together under one
		// header.
		if(sortByFirstName)
			orderBy = " speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE ";
		else
			orderBy = " speakers.firstname COLLATE NOCASE, speakers.name COLLATE NOCASE ";
		List<DataRecord> speakers;
		if ("106".equals(moduleTypeId))//rating n reviews
		{
			String query = "";
			// Rating mode lists only speakers that allow rating or review. The +0 makes SQLite
			// compare order_value as a number, so in DESC order "10" sorts above "9" rather than
			// below it, as it would as text.
			if (sessionId != null)
				query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, "+orderBy, sessionId, whereGroupItems);
			else
				query = String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s AND (allowspeakerrating == 1 OR allowspeakerreview == 1 ) GROUP BY speakers.id ORDER BY order_value +0 DESC, "+orderBy, eventId, whereGroupItems);

			speakers = DatabaseHelper.database.query(query);
		}
		else if (sessionId != null) {
			// Session mode joins speaker_session; the LEFT OUTER JOIN keeps speakers without tags,
			// and GROUP BY folds their tags into one space-separated tag column per speaker.
			if(comingFromAskQuestion)
				speakers = DatabaseHelper.database.query(String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers " +
								"INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
								"AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, "+orderBy,
						sessionId, whereGroupItems));
			else
				speakers = DatabaseHelper.database.query(String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers " +
								"INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
								"AND speaker_session.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE %2$s GROUP BY speakers.id ORDER BY speakers.order_value +0 DESC, "+orderBy,
						sessionId, whereGroupItems));

		}
		else {
			// Without a session the list covers the whole event's speakers, still narrowed by the
			// group filter and, in ask-a-question mode, by allowQandA.
			if(comingFromAskQuestion)
				speakers = DatabaseHelper.database.query(String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.allowQandA == '1' AND speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, "+orderBy, eventId, whereGroupItems));
			else
				speakers = DatabaseHelper.database.query(String.format("SELECT speakers.id, speakers.firstname, speakers.name, speakers.company, speakers.imageurl, speakers.order_value , GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' WHERE speakers.eventid == '%1$s' AND %2$s GROUP BY speakers.id ORDER BY order_value +0 DESC, "+orderBy, eventId, whereGroupItems));
		}
		// holds both section header letters (String) and speaker rows (ListItem)
		List items = new ArrayList();
		String last = "",lastChar;
		boolean showHeaders = !comingFromAskQuestion;
		for(DataRecord rec : speakers){
			// The header letter comes from the column that leads the ORDER BY, and an empty value
			// gives a blank header " ". Example: name values adams, Allen, baker yield items [A,
			// adams, Allen, B, baker], because a header is added only when the letter differs from
			// the previous one.
			if(sortByFirstName)
				lastChar = StringUtils.isEmpty(rec.get("name"))? " ":rec.get("name").substring(0, 1).toUpperCase();
			else
				lastChar = StringUtils.isEmpty(rec.get("firstname"))? " ":rec.get("firstname").substring(0, 1).toUpperCase();

			// Mapped through AccentUtils.getBase before the comparison, so letters with the same
			// base share one header.
			lastChar =AccentUtils.getBase(lastChar);

			if(showHeaders&&!last.equals(lastChar)){
				items.add(lastChar);
				last=lastChar;
			}
			ListItem li = new ListItem(rec.get("id"), rec.get("firstname"), rec.get("name"), rec.get("company"), rec.get("imageurl"));
			li.setExtras(rec, "firstname", "name", "company");
			items.add(li);
		}

		ViewUtils.getIcon(getActivityOrContext(), R.drawable.l_def_exhibitors, Localization.strings.getColor("placeholderOverlayColor"));

		// The items list mixes header Strings with ListItems; onListItemClick ignores the headers
		// by checking instanceof.
		ListItem.Adapter ai = new ListItem.Adapter(getActivityOrContext(), items, 1);
		ai.setImageSize(100);

		// The layout follows the sort: the lastname-bold cell when sorting by the name column,
		// otherwise the firstname-bold cell.
		if(sortByFirstName)
			ai.setLayout(R.layout.cell_tcobject_person_lastname_bold);
		else
			ai.setLayout(R.layout.cell_tcobject_person_firstname_bold);
		setListAdapter(ai);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones onActivityCreated reads back from a saved state.
		outState.putString("sessionid", sessionId);
		outState.putString("eventid", eventId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the fragment takes part in options menu creation; the
		// activity feed check then starts on its own thread.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		openActivityFeed();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long rowId) {
		super.onListItemClick(l, v, position, rowId);
		// Header rows are plain Strings and get no action.
		if(l.getAdapter().getItem(position) instanceof ListItem)
		{
			ListItem listItem=(ListItem)l.getAdapter().getItem(position);
			if("106".equals(moduleTypeId))//RATING AND REVIEWS
			{
				DataRecord ratingSettings = DatabaseHelper.database.find("ratingsnreviewssettings", "eventid", Event.getInstance().getId());
				String anonymous = ratingSettings.get("anonymous","0");
				// When anonymous is "0", which is also the fallback when the column is missing, a
				// user without an active session is sent to log in and nothing else happens.
				if(anonymous.equals("0") && !AppPrefs.UserSession.hasActiveSession())
				{
					requestLogin();
					return;
				}

				DataRecord r = DatabaseHelper.database.find("speakers", "id",listItem.getId());
				boolean hasRate = r.get("allowspeakerrating", "0").equals("1");
				boolean hasReview = r.get("allowspeakerreview", "0").equals("1");
				String id = listItem.getId(),
						name = StringUtils.join(new String[]{r.get("firstname"), r.get("name")}),
						imageUrl = r.get("imageurl"),
						company = r.get("company"),
						jobTitle = r.get("function");
				String showRating = ratingSettings.get("showratings", "0"),
						allowRatingForSpeaker = ratingSettings.get("allowspeakerratings", "0"),
						allowReviewForSpeaker = ratingSettings.get("allowspeakerreviews", "0");
				String showReview = ratingSettings.get("showreviews","0");

				// showDisclaimer is true only when neither ratings nor reviews are shown; a
				// speaker already rated or reviewed then gets just a toast instead of the results
				// view.
				boolean showDisclaimer = !(showReview.equals("1")||showRating.equals("1"));
				String deviceId = DeviceUtils.getDeviceId(getActivityOrContext().getApplicationContext());
				// First looks for this device's own rating of the speaker. Failing that, it takes
				// any rating of the speaker whose ownrating is set and not empty, "0.0" or "0", or
				// one whose status is pending.
				DataRecord rating = DatabaseHelper.database.find("ratings", "ratingid=? AND deviceid=?", new String[]{id, deviceId});
				if (rating == null || !rating.has("ratingid")) {
					rating = DatabaseHelper.database.find("ratings", "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)",
							new String[]{id, "", "0.0", "0", "pending"});
				}
				if (rating != null && rating.has("ratingid")) {
					if (showDisclaimer)
						Toast.makeText(getContext(), Localization.strings.get("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
					else
						new RatingRequest().show(getActivityOrContext(), "1", id, name, showRating.equals("1"), showReview.equals("1"), imageUrl, company, jobTitle, hasRate && allowRatingForSpeaker.equals("1"), hasReview && allowReviewForSpeaker.equals("1"));
					return;
				}


				String whereClause;
				// Reviews are matched by registrant id when one exists, otherwise by device id;
				// deviceId is reused to carry the registrant id into the query arguments.
				String regId = AppPrefs.UserSession.getRegistrantId(getActivityOrContext());
				if (StringUtils.isEmpty(regId))
					whereClause = "reviewid=? AND deviceid=?";
				else {
					whereClause = "reviewid=? AND registrantid=?";
					deviceId = regId;
				}
				DataRecord review = DatabaseHelper.database.find("reviews", whereClause, new String[]{id, deviceId});
				if (review != null && review.has("reviewid")) {
					if (showDisclaimer)
						Toast.makeText(getContext(), Localization.strings.get("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
					else
						new RatingRequest().show(getActivityOrContext(), "1", id, name, showRating.equals("1"), showReview.equals("1"), imageUrl, company, jobTitle, hasRate && allowRatingForSpeaker.equals("1"), hasReview && allowReviewForSpeaker.equals("1"));
					return;
				}
				String moderation = ratingSettings.get("speakermoderation", "0");
				String ratingKey = EventUtils.getKey("106", Event.getInstance().getId());
				// The input dialog opens only when the speaker and the event settings both allow
				// rating, or both allow review; anonymous review also needs the anonymous setting
				// at "1". Otherwise, when results are shown, the same overload used above for
				// already-rated speakers opens.
				if ((hasRate && allowRatingForSpeaker.equals("1")) || (hasReview && allowReviewForSpeaker.equals("1")))
					new RatingRequest().show(getActivityOrContext(), ratingKey, "1",id, imageUrl, name, company, jobTitle,
							hasRate && allowRatingForSpeaker.equals("1"), hasReview && allowReviewForSpeaker.equals("1"),
							allowReviewForSpeaker.equals("1") && hasReview && anonymous.equals("1"),moderation.equals("1"), !showDisclaimer, showReview.equals("1"), showRating.equals("1"));
				else if (!showDisclaimer)
					new RatingRequest().show(getActivityOrContext(), "1", id, name, showRating.equals("1"), showReview.equals("1"), imageUrl, company, jobTitle, hasRate && allowRatingForSpeaker.equals("1"), hasReview && allowReviewForSpeaker.equals("1"));
			}
			else if(comingFromAskQuestion)
			{
				// Nothing happens when the question settings are missing or lack displayquestions.
				if(questionSettings!=null&&questionSettings.has("displayquestions"))
				{
					DataRecord r = DatabaseHelper.database.find("speakers", "id",listItem.getId());
					String name = StringUtils.join(new String[]{r.get("firstname"), r.get("name")});
					// Two nested ifs share the elses. With the default role, displayquestions "1"
					// opens the speaker profile and any other value opens the question screen with
					// the allowanonymous flag; any other role opens the speaker profile.
					if(registrantRole.equalsIgnoreCase(Constants.DEFAULT_ROLE))
					if(questionSettings.get("displayquestions").equalsIgnoreCase("1"))//display questions to others
					{
						Intent i = new Intent();
						i.putExtra("speakerid", listItem.getId());
						i.putExtra("eventid", eventId);
						i.putExtra("speakername",name);
						Navigator.navigate(getActivityOrContext(), i, Navigator.SPEAKER_PROFILE,name);
					}
					else
					{
						boolean anonymous = questionSettings.get("allowanonymous","0",false).equalsIgnoreCase("1");
						Intent i = new Intent();
						i.putExtra("speakerid", listItem.getId());
						i.putExtra("eventid", eventId);
						i.putExtra("speakername",name);
						i.putExtra("anonymous",anonymous);
						Navigator.navigate(getActivityOrContext(), i, Navigator.ANONYMOUS_QUESTION,name);
					}
					else
					{
						Intent i = new Intent();
						i.putExtra("speakerid", listItem.getId());
						i.putExtra("eventid", eventId);
						i.putExtra("speakername",name);
						Navigator.navigate(getActivityOrContext(), i, Navigator.SPEAKER_PROFILE,name);
					}
				}
			}
			else
			{
				// A plain tap opens the speaker detail screen, passing only the speaker id under
				// the key id.
				Intent i = new Intent();
				i.putExtra("id", listItem.getId());
				Navigator.navigate(getActivityOrContext(), i, Navigator.SPEAKER_DETAIL, Localization.strings.get("speaker_title_detail"));
			}
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
        	case 1:
        		// Id 1 is the sort item from onCreateOptionsMenu; toggling reloads with group 1,
        		// so an active category filter gives way to the full list.
        		sortByFirstName =! sortByFirstName;
        		reloadSpeakers();
        		if(sortByFirstName)
        			sortMenuItem.setTitle(Localization.strings.get("attendees_sort_firstname"));
				else
					sortMenuItem.setTitle(Localization.strings.get("attendees_sort_lastname"));
        		break;
			// Home and search do nothing here and are left to super.
			case android.R.id.home:
				break;
			case R.id.search:
				break;
			default:
				// Any other id is a speaker category added in onCreateOptionsMenu, whose menu id
				// is the group's database id.
				loadSpeakers(item.getItemId());
				break;

		}
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Speaker categories are the child groups of the group named speakercategories, sorted by
		// name ignoring case.
		List<DataRecord> groups = DatabaseHelper.database.query("SELECT id, name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name == 'speakercategories') ORDER BY name COLLATE NOCASE");
		if(groups.size()>0){
			for(int i=0; i<groups.size(); i++){
				// Group ids must parse as ints because they become menu item ids; a non-numeric id
				// throws NumberFormatException. Categories get order i+1, which leaves order 0 for
				// the sort item.
				int groupid = Integer.parseInt(groups.get(i).get("id"));
				menu.add(0, groupid, i+1, groups.get(i).get("name")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		if (showSortItem) {
			sortMenuItem = menu.add(0, 1, 0, sortByFirstName ? Localization.strings.get("attendees_sort_firstname") : Localization.strings.get("attendees_sort_lastname"));
			sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			sortMenuItem.setIcon(ViewUtils.getIcon(getActivityOrContext(), R.drawable.icon_sort, Localization.strings.getColor("navigationColor")));
		}
		// A new helper is built on each menu creation and cleared in onDestroyView.
		optionsMenuHelper = new MenuHelper(this);
		optionsMenuHelper.onCreateOptionsMenu(menu, inflater);
	}
}
