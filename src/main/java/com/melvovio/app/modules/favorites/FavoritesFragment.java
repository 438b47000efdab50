/*
 * Shows the user's conference-bag favourites as a tabbed pager and lets the user add items by
 * scanning codes. onActivityCreated builds the tab list from launcher rows that allow adding to
 * the bag. TabsAdapter turns each TabItem into a list fragment built from a fresh database query.
 * A scan started from the plus button comes back through onActivityResult, which either asks for
 * an email first or calls addToFavorites. addToFavorites writes a personal row, starts a sync and
 * refreshes the tabs. The type and typeId fields, read from the arguments in onActivityCreated,
 * scope every launcher query and every inserted row, so they must be set before any of those paths
 * runs.
 */
package com.melvovio.app.modules.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.CommonUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.modules.notes.Notes;
import com.melvovio.app.modules.favorites.email.EmailSetupDialog;

import ezvcard.Ezvcard;
import ezvcard.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FavoritesFragment extends BaseFragment {
	/**
	 * Argument value naming the scoping column; it is placed into the SQL text as a column name,
	 * with typeId as the value compared against it.
	 */
	private String type;
	private String typeId;
	/**
	 * Created only when tabs are first built in onActivityCreated; onResume and addToFavorites
	 * call notifyDataSetChanged on it, so they depend on that build having run.
	 */
	private TabsAdapter tabsAdapter;
	/**
	 * Last non-empty scan result; addToFavorites reads it, so onActivityResult must set it before
	 * either calling addToFavorites or prompting for an email.
	 */
	private String scannedCode;
	/**
	 * Zone label appended to every session time range; computed once in onCreate from the event's
	 * time zone.
	 */
	private String timeZone;

	/**
	 * Runs for menu item 234, which onCreateOptionsMenu labels as changing the email.
	 */
	private void showNeedEmailAlert() {
		DeviceUtils.showMessage(this, "general_alert_label_need_email_confbag");
	}

	/**
	 * Title of the launcher whose moduletypeid is 107, used for the Agenda tab; an empty string
	 * when the title is missing.
	 */
	private String getAgendaTitle() {
		final DataRecord moduleRecord = DatabaseHelper.database.getRecord("launchers", "moduletypeid", "107");
		return moduleRecord.getString("title", "");
	}

	private String getAttendeesTitle() {
		final DataRecord moduleRecord = DatabaseHelper.database.getRecord("launchers", "moduletypeid", "14");
		return moduleRecord.getString("title");
	}

	/**
	 * Lists exhibitors joined to non-deleted conference-bag personal rows. The booth subtitle is
	 * built only when the record has a booth key and is empty otherwise. hasImage turns true if
	 * any record has a non-null imageurl. In that case the adapter receives the default exhibitors
	 * drawable; otherwise it receives 0.
	 */
	private Fragment createExhibitorsFragment() {
		final List<DataRecord> records = DatabaseHelper.database.rawQuery("SELECT exhibitors.* FROM personal INNER JOIN exhibitors ON personal.tableid == exhibitors.id WHERE deleted == '0' AND personal.type == 'confbag'");
		final List<ListItem> items = new ArrayList<ListItem>();
		boolean hasImage = false;
		for (final DataRecord r : records) {
			String booth = "";
			if (r.hasKey("booth")) {
				booth = Localization.Strings.getString("exhibitor_label_booth") + " " + r.getString("booth");
			}

			items.add(new ListItem(r.getString("id"), r.getString("name"), booth, null, r.getString("imageurl", "")));
			if (r.getString("imageurl") != null) {
				hasImage = true;
			}
		}

		final ListItem.Adapter itemsAdapter = new ListItem.Adapter(getActivity(), items, hasImage ? R.drawable.l_def_exhibitors : 0);
		return FavoritesListFragment.newInstance(itemsAdapter, FavoritesListFragment.ItemType.Exhibitor, FavoritesListFragment.ListType.ConferenceBag);
	}

	private String getExhibitorsTitle() {
		final DataRecord exhibitorLauncher = DatabaseHelper.database.getRecord("launchers", "moduletypeid", "2");
		return exhibitorLauncher.getString("title");
	}

	/**
	 * Builds the list for both the Session and Agenda tabs. The subquery joins each session's
	 * speakers, sorted case-insensitively by last name and then first name, into one
	 * comma-separated string such as "Ann Lee, Bo Ray". GROUP BY sessions.id keeps one row per
	 * session even when several personal rows point at it. Ordering by date keeps rows with the
	 * same date string next to each other, which the header logic below relies on.
	 */
	private Fragment createSessionsFragment() {
		final List<DataRecord> records =
				DatabaseHelper.database.rawQuery(
						"SELECT sessions.*, sessions.starttime, sessions.endtime, " +
								"(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (" +
								"SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid " +
								"WHERE speaker_session.sessionid = sessions.id " +
								"ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE" +
								")) AS speakernames FROM personal INNER JOIN sessions ON personal.tableid == sessions.id WHERE deleted == '0' AND type == 'confbag' GROUP BY sessions.id ORDER BY date, starttime, endtime ");

		// holds both date headers (String) and session rows (ListItem)
		final List items = new ArrayList();
		// Stored dates use the dd/MM/yyyy form; a fixed English locale keeps parsing independent
		// of the device language.
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		// One display pattern, derived from the event time zone, formats both the header dates and
		// the start and end times.
		final String ourPattern = DeviceUtils.getDateFormat(getActivity(), Event.getInstance().getTimeZone());

		for (final DataRecord r : records) {
			String date = "";
			try {
				// A date of 00/00/0000 is not parsed; date stays empty, and that empty string is
				// then used as the header.
				if (!"00/00/0000".equalsIgnoreCase(r.getString("date"))) {
					Date d = df.parse(r.getString("date"));
					date = DateFormatter.formatDate(getActivity(), d, ourPattern);
				}
				// A header string is added only the first time it appears, so with sorted rows
				// each date gets one header ahead of its sessions. If parsing throws, no header is
				// added, but the session row below is still added.
				if (!items.contains(date)) {
					items.add(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Times are stored with an h separator, for example 09h30. Replacing it gives 09:30,
			// which parses as HH:mm. The formatted start, a dash, the formatted end and the zone
			// label are then joined into the subtitle.
			final String time = StringUtils.join(new String[] { DateFormatter.formatTime(getActivity(), r.getString("starttime").replace("h", ":"), "HH:mm", ourPattern), "-", DateFormatter.formatTime(getActivity(), r.getString("endtime").replace("h", ":"), "HH:mm", ourPattern), timeZone });

			// The third text is the speaker list, falling back to a single space when the column
			// has no value, as for a session with no speakers.
			items.add(new ListItem(r.getString("id"), r.getString("name"), time, r.getString("speakernames", " "), null));
		}

        // The list mixes String headers with ListItem rows; session rows use the cell_session
        // layout and get no default image (0).
        final ListItem.Adapter listItemsAdapter = new ListItem.Adapter(getActivity(), items, 0, false);
        listItemsAdapter.setLayout(R.layout.cell_session);
        return FavoritesListFragment.newInstance(listItemsAdapter, FavoritesListFragment.ItemType.Session, FavoritesListFragment.ListType.ConferenceBag);
	}

	private String getSessionsTitle() {
		final DataRecord exhibitorLauncher = DatabaseHelper.database.getRecord("launchers", "moduletypeid", "10");
		return exhibitorLauncher.getString("title");
	}

	/**
	 * Asks the server to email the bag, but only when at least one non-deleted personal row
	 * exists; otherwise it shows an add-content alert. prefs and email are read on the calling
	 * thread before the worker thread starts. The sent message is shown right away, without
	 * waiting for the post to finish.
	 */
	private void sendFavoritesByEmail() {
		if (DatabaseHelper.database.countWhere("personal", "deleted", "0") > 0) {
			final SharedPreferences prefs = this.getActivity().getSharedPreferences("settings", 0);

			final String email = AppPrefs.UserSession.getEmail(getContext().getApplicationContext());
			new Thread(new Runnable() {

				@Override
				public void run() {
					final List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					final String lang = prefs.getString("lang", null);
					// The post carries lang, email and one parameter named by type with typeId as
					// its value; for example, type "eventid" and typeId "12" send eventid=12.
					paramsList.add(new BasicNameValuePair("lang", lang));
					paramsList.add(new BasicNameValuePair("email", email));
					paramsList.add(new BasicNameValuePair(type, typeId));
					ApiClient.post("sendConfbag", paramsList, getActivity());

					Analytics.tracker.track("sendconfbag", "favorite", getArguments().getString("launcherid", ""), email);
				}
			}).start();

			AlertDialogs.showAlert(getActivity(), false, "", Localization.Strings.getString("favorites_alert_message_email_sent"));
		} else {
			AlertDialogs.showAlert(getActivity(), false, "", Localization.Strings.getString("favorites_alert_message_add_content"));
		}
	}

	/**
	 * Checks substrings in this order, so a code containing both "sessions" and "catalog" counts
	 * as sessions; anything else is "other". The result only labels the analytics event in
	 * addToFavorites.
	 */
	private String getUrlType(String code) {
		if (code.contains("sessions")) {
			return "sessions";
		} else if (code.contains("exhibitors")) {
			return "exhibitors";
		} else if (code.contains("attendees")) {
			return "attendees";
		} else if (code.contains("catalog")) {
			return "catalog";
		}

		return "other";
	}

	/**
	 * Title of a launcher by id, or empty when missing; catalog tabs pass the launcher id stored
	 * in their TabItem.
	 */
	private String getLauncherTitle(String forId) {
		final DataRecord launcherRecord = DatabaseHelper.database.getRecord("launchers", "id", forId);
		return launcherRecord.getString("title", "");
	}

	/**
	 * Stores scannedCode as a conference-bag entry. A code that starts with "/" and names one of
	 * the four tables is treated as a path whose last two segments are the table and the id. Any
	 * other code is stored word for word as an "other" entry. After writing, it syncs, rebuilds
	 * every tab and shows the added message. The two early returns in the sessions branch skip all
	 * of that without any message.
	 */
	public void addToFavorites() {
		final String email = AppPrefs.UserSession.getEmail(getContext().getApplicationContext());
		String id = "";
		String table = "";

		if (scannedCode.startsWith("/") && (scannedCode.contains("sessions") || scannedCode.contains("exhibitors") || scannedCode.contains("attendees") || scannedCode.contains("catalog"))) {
			// For "/app/sessions/123" the split gives "", "app", "sessions" and "123", so id
			// becomes "123" and table becomes "sessions".
			final String[] split = scannedCode.split("/");
			id = split[split.length - 1];
			table = split[split.length - 2];

			if (table.equalsIgnoreCase("sessions")) {
				// check if session exists in a launcher which allows confbag
				boolean agenda = EventUtils.isModuleEnabled("107"), sessions = EventUtils.isModuleEnabled("10");
				// Returns when at least one of the two session module types is enabled but no
				// launcher of an enabled type allows adding to the bag in this type/typeId scope.
				// When neither module type is enabled, the check passes.
				if ((agenda || sessions) && !(agenda && DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '107' AND " + type, typeId) > 0 || sessions && DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '10' AND " + type, typeId) > 0)) {
					return;
				}

				// check if this session allows adding to the confbag
				final DataRecord session = DatabaseHelper.database.getRecord("sessions", "id", id);
				// A missing flag counts as "0", so a session must explicitly allow being added.
				if (session.getString("allowAddToConfbag", "0").equals("0")) {
					return;
				}
			}

			// The count matches on tableid alone and includes deleted rows. An item removed
			// earlier is therefore revived by clearing deleted and marking it unsynced, rather
			// than being inserted a second time.
			if (DatabaseHelper.database.countWhere("personal", "tableid", id) == 0) {
				final String newId = CommonUtils.generateId();
				// The scope column named by type receives typeId, and extra keeps the whole
				// scanned code. New rows start with deleted and synced both set to "0".
				final String query = "INSERT INTO personal(id, appid, " + type + ", email, table_value, tableid, extra, type, deleted, synced) VALUES(?, ?, ?, ?, ?, ? , ?, 'confbag', '0', '0')";
				DatabaseHelper.database.execute(query, new String[] { newId, Logger.appId, typeId, email, table, id, scannedCode });
			} else {
				final ContentValues cv = new ContentValues();
				cv.put("synced", "0");
				cv.put("deleted", "0");
				// Single quotes are doubled because id is written into the where clause as a
				// quoted literal.
				DatabaseHelper.database.update("personal", cv, "tableid == '" + id.replace("'", "''") + "'");
			}
			Analytics.tracker.track("addconfbag", StringUtils.capitalize(getUrlType(scannedCode)), id);

		} else {
			// Other codes are matched by exact text among non-deleted rows only, so a deleted
			// match does not stop a new insert. These rows get table_value "other" and tableid
			// "0".
			if (DatabaseHelper.database.countWhere("personal", "deleted == '0' AND extra", scannedCode) == 0) {
				final String newId = CommonUtils.generateId();
				final String table_value = "other";
				final String query = "INSERT INTO personal(id, appid, " + type + ", email, table_value, tableid, extra, type, deleted, synced) VALUES(?, ?, ?, ?, '" + table_value + "', '0', ?, 'confbag', '0', '0')";
				DatabaseHelper.database.execute(query, new String[] { newId, Logger.appId, typeId, email, scannedCode });
			}
			Analytics.tracker.track("addconfbag", "confbag", scannedCode);
		}

		// Tabs are rebuilt from the local database, which already holds the new or revived row
		// when notifyDataSetChanged runs.
		ApiClient.sync(getActivity(), null);
		tabsAdapter.notifyDataSetChanged();

		// show success message
		final String moduleName = EventUtils.getModuleName("42", Event.getInstance().getId());
		AlertDialogs.showAlert(getActivity(), false, "", String.format(Localization.Strings.getString("favorites_alert_message_item_added_android"), moduleName));
	}

	/**
	 * Lists attendees joined to non-deleted personal rows; this query does not filter on
	 * personal.type. Each title is the first name and the name joined by a space, and the company
	 * is the subtitle.
	 */
	public Fragment createAttendeesFragment() {
		final List<DataRecord> records =
				DatabaseHelper.database.rawQuery("SELECT attendees.* FROM personal INNER JOIN attendees ON personal.tableid == attendees.id WHERE deleted == '0'");
		final List<ListItem> items = new ArrayList<ListItem>();

		for (final DataRecord r : records) {
			items.add(new ListItem(r.getString("id"), r.getString("firstname") + " " + r.getString("name"), r.getString("company"), null, r.getString("imageurl", "")));
		}

		final ListItem.Adapter itemsAdapter = new ListItem.Adapter(getActivity(), items, R.drawable.icon_attendee);
		return FavoritesListFragment.newInstance(itemsAdapter, FavoritesListFragment.ItemType.Attendee, FavoritesListFragment.ListType.ConferenceBag);
	}

	/**
	 * Builds titles from the stored scanned text and skips rows whose extra is null or empty. The
	 * personal row's own id, not a table id, becomes the item id.
	 */
	public Fragment createOtherFragment() {
		final List<DataRecord> records = DatabaseHelper.database.rawQuery("SELECT * FROM personal WHERE table_value == 'other' AND deleted == '0'");
		final List<ListItem> items = new ArrayList<ListItem>();

		for (final DataRecord record : records) {
			String title = record.getString("extra");
			if (title != null && !title.isEmpty()) {

				//Check if the QR code contains a raw VCard
				if (title.startsWith("BEGIN:VCARD")) {
					//Get the name from the VCard
					//If there's no name, a placeholder is used
					SimpleProperty fnProperty = Ezvcard.parse(title).first().getFormattedName();
					if (fnProperty != null) {
						title = (String) fnProperty.getValue();
					} else {
						title = "VCard without name";
					}
				}

				items.add(new ListItem(record.getString("id"), title, null, null, null));
			}
		}

		final ListItem.Adapter itemsAdapter = new ListItem.Adapter(getActivity(), items, 0);
		return FavoritesListFragment.newInstance(itemsAdapter, FavoritesListFragment.ItemType.Other, FavoritesListFragment.ListType.ConferenceBag);
	}

	/**
	 * Because getItemPosition answers POSITION_NONE, this notify recreates every page on each
	 * resume, so the lists pick up changes made on other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Analytics.tracker.track("launcher", getArguments().getString("launcherid", null));
		tabsAdapter.notifyDataSetChanged();
	}

	/**
	 * Resolves the launcher's group; a groupid of "0" means the group named catalogcategories is
	 * used instead. An item qualifies when its groupitems entry is that group or any group below
	 * it. From Lollipop on, the hierarchy is walked with a recursive WITH clause in SQL. Earlier
	 * versions load every bagged catalog item and test each one with isItemInGroup.
	 */
	private Fragment createCatalogFragment(String launcherId) {
		String groupId = DatabaseHelper.database.getRecord("launchers", "id", launcherId).getString("groupid", "");
		if (groupId.equals("0")) {
			final DataRecord catalogCategory = DatabaseHelper.database.getRecord("groups", "name", "catalogcategories");
			groupId = catalogCategory.getString("id");
		}

		List<DataRecord> items;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			items =
					DatabaseHelper.database.rawQuery(String.format(
							"SELECT catalog.* FROM personal " +
									"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
									"INNER JOIN catalog ON personal.tableid == catalog.id " +
									"WHERE deleted == '0' AND LOWER(groupitems.itemtable) == 'catalog' AND LOWER(personal.table_value) == 'catalog' AND " +
									"(groupitems.groupid == '%1$s' OR groupitems.groupid IN " +
									"(WITH RECURSIVE groups_hier(id, parentid) " +
									"AS (SELECT a.id, a.parentid FROM groups a WHERE a. parentid == '%1$s' " +
									"UNION ALL " +
									"SELECT b.id, b.parentid FROM groups b, groups_hier c WHERE b.parentid == c.id) " +
									"SELECT id FROM groups_hier))",
							groupId));
		} else {
			List<DataRecord> allItems = DatabaseHelper.database.rawQuery("SELECT catalog.* FROM personal " +
					"INNER JOIN groupitems ON groupitems.itemid == catalog.id " +
					"INNER JOIN catalog ON personal.tableid == catalog.id " +
					"WHERE deleted == '0' AND LOWER(groupitems.itemtable) == 'catalog' AND LOWER(personal.table_value) == 'catalog'");

			//Do the recursive query in code, not in the sqlite
			items = new ArrayList<DataRecord>();
			for (DataRecord item : allItems)
			{
				if (isItemInGroup(item.getString("id"), groupId)) {
					items.add(item);
				}
			}
		}

		final List<ListItem> listItems = new ArrayList<ListItem>();
		for (final DataRecord r : items) {
			listItems.add(new ListItem(r.getString("id"), r.getString("name"), null, null, r.getString("imageurl")));
		}

		final ListItem.Adapter itemsAdapter = new ListItem.Adapter(getActivity(), listItems, R.drawable.icon_attendee);
		return FavoritesListFragment.newInstance(itemsAdapter, FavoritesListFragment.ItemType.Catalog, FavoritesListFragment.ListType.ConferenceBag);
	}

	/**
	 * Enables the options menu and computes the zone label once, before any session list is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		timeZone = DateUtils2.parseTimeZone(Event.getInstance().getTimeZone());
	}

	/**
	 * Keeps one root view for the fragment's whole life. A reused view is first detached from its
	 * old parent, because a view can have only one parent. viewRestored tells onActivityCreated to
	 * refresh pages instead of rebuilding the tabs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (NetworkUtils.isNull(rootView)) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
			viewRestored = true;
		}

		return rootView;
	}

	/**
	 * These ids match those added in onCreateOptionsMenu: 649 requests the email, and 234 shows
	 * the need-email alert. Both cases still fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 649:
				sendFavoritesByEmail();
				break;
			case 234:
				showNeedEmailAlert();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ImageView plus = (ImageView) getView().findViewById(R.id.add_button);
		plus.setVisibility(View.VISIBLE);
		final ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		// The oval background takes navbarColor; only when that reads -1 is the QR icon tinted
		// with navigationColor.
		sd.getPaint().setColor(Localization.Strings.getColor("navbarColor"));
		if (Localization.Strings.getColor("navbarColor") == -1) {// Default
			plus.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.icon_qr, Localization.Strings.getColor("navigationColor")));
		}
		plus.setBackgroundDrawable(sd);
		plus.setContentDescription(Localization.Strings.getString("general_action_scan"));
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-out user without a stored email gets the email setup dialog first, and
				// scanning starts from its confirm callback. In every other case scanning starts
				// at once. All three paths use request code 650, which onActivityResult checks
				// for.
				if (!AppPrefs.UserSession.isLoggedIn(getActivity())) {
					final String email = AppPrefs.UserSession.getEmail(getActivity().getApplicationContext());

					if (email.equals("")) {
						new EmailSetupDialog(getActivity(), new EmailSetupDialog.Listener() {
							@Override
							public void onConfirm() {
								Navigator.startForResult(getActivity(), new Intent(), Navigator.scanAction, Localization.Strings.getString("scan_title_scan"), 650);
							}
						}, "general_alert_label_need_email_scavengerhunt").show();
					} else {
						Navigator.startForResult(getActivity(), new Intent(), Navigator.scanAction, Localization.Strings.getString("scan_title_scan"), 650);
					}
				} else {
					Navigator.startForResult(getActivity(), new Intent(), Navigator.scanAction, Localization.Strings.getString("scan_title_scan"), 650);
				}
			}
		});

        // A restored view keeps its adapter and tab strip, so only the pages are rebuilt. On the
        // first build, type and typeId come from the arguments, and every later query uses them.
        if (viewRestored) {
            tabsAdapter.notifyDataSetChanged();
		} else {
			Analytics2.setScreen(this, Analytics2.screen("42", "list", null));
			final Bundle myArgs = getArguments();

			type = myArgs.getString("type");
			typeId = myArgs.getString("typeid");

			final List<TabItem> tabItems = new ArrayList<>();

			// Tab order is fixed: sessions, exhibitors, attendees, agenda, one tab per catalog
			// launcher, then other. Each tab is added only if a launcher of that module type in
			// this scope allows adding to the bag.
			if (DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '10' AND " + type, typeId) > 0) {
				tabItems.add(new TabItem(null, FavoritesListFragment.ItemType.Session));
			}
			if (DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '2' AND " + type, typeId) > 0) {
				tabItems.add(new TabItem(null, FavoritesListFragment.ItemType.Exhibitor));
			}
			if (DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '14' AND " + type, typeId) > 0) {
				tabItems.add(new TabItem(null, FavoritesListFragment.ItemType.Attendee));
			}
			if (DatabaseHelper.database.countWhere("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '107' AND " + type, typeId) > 0) {
				tabItems.add(new TabItem(null, FavoritesListFragment.ItemType.Agenda));
			}

			// Unlike the single tabs above, each matching catalog launcher gets its own tab
			// carrying its launcher id.
			final List<DataRecord> catalogs = DatabaseHelper.database.queryRecords("launchers", "allowaddtoconfbag = 1 AND moduletypeid == '15' AND " + type, typeId);
			for (final DataRecord r : catalogs) {
				tabItems.add(new TabItem(r.getString("id"), FavoritesListFragment.ItemType.Catalog));
			}

			// The Other tab needs a camera and an otherenabled setting of "1"; a missing setting
			// counts as "1".
			final DataRecord ps = DatabaseHelper.database.getRecord("personalsettings", "eventid", typeId);

			// If device has a camera
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && ps.getString("otherenabled", "1").equals("1")) {
                tabItems.add(new TabItem(null, FavoritesListFragment.ItemType.Other));
            }

            // The pager gets the adapter before the strip is bound to it, so the strip can read
            // the page count and titles.
            tabsAdapter = new TabsAdapter(getChildFragmentManager(), tabItems);
            final ViewPager vp = (ViewPager) getView().findViewById(R.id.pager);
            vp.setAdapter(tabsAdapter);
            final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
            tabs.setViewPager(vp);
            final View tabsContainer = getView().findViewById(R.id.tabscontainer);
            tabs.attach(getActivity(), tabsContainer);

			// Mark the tabs container as important for accessibility after a short delay
			tabsContainer.postDelayed(new Runnable() {
				@Override
				public void run() {
					tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
			}, 500);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item 234 opens the need-email alert; item 649's label embeds the title of the launcher
		// whose moduletypeid is 42.
		menu.add(0, 234, 0, Localization.Strings.getString("favorites_action_change_email")).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 649, 0, String.format(Localization.Strings.getString("favorites_action_receive_android"), DatabaseHelper.database.getRecord("launchers", "moduletypeid", "42").getString("title"))).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles only request 650 with a non-empty SCAN_RESULT; empty or missing results are
		// ignored, and other request codes go to super.
		if (requestCode == 650) {
			if (intent != null && !StringUtils.isEmpty(intent.getStringExtra("SCAN_RESULT"))) {
				scannedCode = intent.getStringExtra("SCAN_RESULT");

				Analytics.tracker.track("scannedconfbag", "launcher", getArguments().getString("launcherid", ""), scannedCode);
				String emailConfirmed = AppPrefs.UserSession.getEmail(getContext().getApplicationContext());
                // Without a stored email, the user is prompted first, and addToFavorites runs only
                // after a valid address is entered.
                if (emailConfirmed.equals("")) {
					promptForEmail(getContext(), emailConfirmed);
				} else {
					addToFavorites();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * For a valid address it stores the email, marks every personal row unsynced, starts a sync,
	 * refreshes notes and then adds the pending scan. An invalid address only shows a toast, so
	 * the scan is not added and no prompt reopens.
	 */
	private void handleEmailEntered(Context ctx, String email) {
		if (CommonUtils.isValidEmail(email)) {
			AppPrefs.UserSession.setEmail(ctx, email);

			DatabaseHelper.database.rawQuery("UPDATE personal SET synced = 0");
			ApiClient.sync(ctx, null);

			Notes.refresh(ctx);

			addToFavorites();
		} else {
			Toast.makeText(ctx, Localization.Strings.getString("form_error_invalid_email"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks the item's direct group first, then climbs parentid links until a lookup returns a
	 * record without an id. For an item in C, with C under B under A and groupId A, C and B fail
	 * and A matches. It uses the single groupitems record that getRecord returns for the item.
	 */
	private boolean isItemInGroup(String itemId, String groupId) {
		DataRecord item = DatabaseHelper.database.getRecord("groupitems", "LOWER(itemtable) == 'catalog' AND itemid", itemId);
		if (item.getString("groupid", "").equals(groupId)) {
			return true;
		} else {
			DataRecord itemGroup = DatabaseHelper.database.getRecord("groups", "id", item.getString("groupid"));
			while (itemGroup.hasKey("id")) {
				if (itemGroup.getString("id", "").equals(groupId)) {
					return true;
				} else {
					itemGroup = DatabaseHelper.database.getRecord("groups", "id", itemGroup.getString("parentid"));
				}
			}
		}

		return false;
	}

	/**
	 * OK passes the typed text to handleEmailEntered and closes the dialog. Cancel closes it and
	 * opens the confirmation dialog, whose No button brings this prompt back with an empty value.
	 */
	private void promptForEmail(final Context ctx, final String dataCode) {
		final ConfirmDialog.ConfirmListener onConfirm = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(View view, ConfirmDialog dialog) {
				handleEmailEntered(view.getContext(), dialog.getInput());
				dialog.dismiss();
			}
		};

		final ConfirmDialog.NegativeListener onNegative = new ConfirmDialog.NegativeListener() {
			@Override
			public void onNegative(View view, ConfirmDialog dialog) {
				dialog.dismiss();
				promptForEmailConfirmation(dialog.getContext());
			}
		};

		AlertDialogs.showInputDialog(
				ctx,
				false,
				Localization.Strings.getString("general_dialog_title_enter_email"),
				"",
				dataCode,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				Localization.Strings.getString("general_label_email"),
				Localization.Strings.getString("general_alert_button_ok"),
				Localization.Strings.getString("general_alert_button_cancel"),
				onConfirm,
				onNegative
		);
	}

	/**
	 * Only No has a listener; it reopens the email prompt, so the user can go back and forth
	 * between the two dialogs.
	 */
	public void promptForEmailConfirmation(final Context ctx) {
		final ConfirmDialog.NegativeListener onNegative = new ConfirmDialog.NegativeListener() {
			@Override
			public void onNegative(View view, ConfirmDialog dialog) {
				dialog.dismiss();
				promptForEmail(ctx, "");
			}
		};

		AlertDialogs.showConfirm(
				ctx,
				false,
				"",
				Localization.Strings.getString("general_alert_label_need_email_confbag"),
				Localization.Strings.getString("general_alert_button_yes"),
				Localization.Strings.getString("general_alert_button_no"),
				null,
				onNegative
		);
	}

	/**
	 * Pages are built on demand by calling the outer fragment's create methods, so each page runs
	 * its query when created. Agenda and Session tabs share createSessionsFragment but take
	 * different titles.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter {
		private List<TabItem> items;

		public TabsAdapter(FragmentManager fm, List<TabItem> items) {
			super(fm);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Parcelable saveState() {
            // Returning no saved state means pages are not restored from a bundle; they are always
            // rebuilt from the database.
            return null;
        }

		@Override
		public Fragment getItem(int position) {
			switch (items.get(position).type) {
				case Session:
					return FavoritesFragment.this.createSessionsFragment();
				case Exhibitor:
					return FavoritesFragment.this.createExhibitorsFragment();
				case Attendee:
					return FavoritesFragment.this.createAttendeesFragment();
				case Catalog:
					return FavoritesFragment.this.createCatalogFragment(items.get(position).id);
				case Other:
					return FavoritesFragment.this.createOtherFragment();
				case Agenda:
					return FavoritesFragment.this.createSessionsFragment();
				default:
					return null;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes each notifyDataSetChanged drop and recreate all
			// pages, which is how the lists refresh.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (items.get(position).type) {
				case Session:
					return FavoritesFragment.this.getSessionsTitle();
				case Exhibitor:
					return FavoritesFragment.this.getExhibitorsTitle();
				case Attendee:
					return FavoritesFragment.this.getAttendeesTitle();
				case Catalog:
					return FavoritesFragment.this.getLauncherTitle(items.get(position).id);
				case Other:
					return Localization.Strings.getString("favorites_label_other");
				case Agenda:
					return FavoritesFragment.this.getAgendaTitle();
				default:
					return null;
			}
		}
	}

	/**
	 * id holds the launcher id for catalog tabs and is null for every other type.
	 */
	private class TabItem {
		public String id;
		public FavoritesListFragment.ItemType type;

		public TabItem(String id, FavoritesListFragment.ItemType type) {
			this.id = id;
			this.type = type;
		}
	}
}
