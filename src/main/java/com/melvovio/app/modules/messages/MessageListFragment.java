/*
 * Builds and shows a list of the user's messages for the current event. loadMessages runs the
 * injected SQL query, turns each row into a ListItem with a sender, a title and a time stamp, and
 * installs a fresh MessageAdapter; onResume calls it, so the list is rebuilt each time the
 * fragment returns. A click marks the row read, opens its detail screen and broadcasts a launcher
 * update. When the checkbox layout is used, the adapter keeps selectedIds in step with the checked
 * rows.
 */
package com.melvovio.app.modules.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.AppPrefs.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessageListFragment extends ListFragment {
	/**
	 * SQL run by loadMessages; it must take three bound arguments in this order: keychain id,
	 * event id, app id.
	 */
	private String query;
	/**
	 * Ids ("messages:<id>") of checked rows; replaced by an empty list on each reload, so
	 * selections do not survive onResume.
	 */
	private ArrayList<String> selectedIds;
	private View rootView;
	private MessageAdapter adapter;
	/**
	 * Layout chosen through setLayout, with -1 meaning none; kept here so each new adapter built
	 * by loadMessages gets it again.
	 */
	private int layoutId = -1;
	
	public static MessageListFragment newInstance(String query) {
		MessageListFragment messageListFragment = new MessageListFragment();
		messageListFragment.query = query;
		return messageListFragment;
	}

	public ArrayList<String> getSelectedIds() {
		return selectedIds;
	}

	public void loadMessages() {
		if(getActivity() == null) return;

		// Clears the selection before rebuilding, since the old ListItems and their checked flags
		// are dropped.
		selectedIds = new ArrayList<>();

		// Stored timestamps are read as GMT wall-clock text, for example "2020-01-02 09:30:00".
		SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dpattern = DeviceUtils.getDatePattern(getActivity(), Event.getInstance().getId());

		String keychainId = UserSession.getKeychainId(getActivity());
		// With no keychain in the session, "-1" is bound in its place so the query still gets
		// three arguments.
		if (keychainId == null)
			keychainId = "-1";

		ArrayList<ListItem> items = new ArrayList<>();
		try {
			Cursor c = Database.getDatabase()
				.rawQuery(query, new String[] {
					keychainId, 
					Event.getInstance().getId(), 
					Logger.APP_ID
				});

			// An empty result skips the loop and leaves items empty, so an empty adapter is still
			// installed below.
			if (c.moveToFirst()) {
				// Get the column indexes
				int tcreated = c.getColumnIndex("timestampcreated");
				int idx_title = c.getColumnIndex("title");
				int idx_meetingconfirmed = c.getColumnIndex("meetingconfirmed");
				int idx_description = c.getColumnIndex("description");
				int idx_id = c.getColumnIndex("id");
				int idx_name = c.getColumnIndex("name");
				int idx_senderusername = c.getColumnIndex("senderusername");
				int idx_eventid=c.getColumnIndex("eventid");


				do {
					String stamp;

					try {
						// A null or badly formed timestamp throws here and leaves the stamp empty,
						// not the whole row.
						Date date = dateFormatGMT.parse(c.getString(tcreated));
						if(DateUtils.isToday(date.getTime())) {
							stamp = DateFormatter.formatTodayDate(getActivity(), date, dpattern);
						} else {
							stamp = DateFormatter.formatDate(getActivity(), date, dpattern);
						}
					} catch(Exception e) {
						stamp = "";
						e.printStackTrace();
					}

					String sender = null;

					// Sender comes from the first usable column: name, then a non-empty
					// senderusername, then title.
					if (c.getString(idx_name) != null)
						sender = c.getString(idx_name);
					else if (c.getString(idx_senderusername) != null && !c.getString(idx_senderusername).isEmpty())
						sender = c.getString(idx_senderusername);
					else if (c.getString(idx_title) != null)
						sender = c.getString(idx_title);

					// Rows with no sender, or with the literal "Push", show the name of their
					// event, or of the app when eventid is null; the app_name string is the
					// default if that row has no name.
					if(sender == null || sender.equals("Push")) {
						// Fall back to the event name (or the app name) for push messages
						String eventId= c.getString(idx_eventid);
						if(eventId==null){
							sender = Database.getObject("app", "id", Logger.APP_ID)
									.get("name", getString(R.string.app_name));
						}else{
							sender= Database.getObject("events","id",eventId).get("name",getString(R.string.app_name));
						}
					}

			 		String title = c.getString(idx_title);
					
					// The meetingconfirmed value decides whether the row is a meeting, its status
					// text and the row icon.
					MeetingHelper.MeetingState meetingState = new MeetingHelper.MeetingState(getActivity(), c.getString(idx_meetingconfirmed));
					if ( meetingState.isMeeting()) {
						title += String.format(" (%1$s)", meetingState.getStatusText());
					}
					// A missing, empty or "Push" title falls back to the description.
					if(title == null || title.equals("") || title.equals("Push")) {
						title = c.getString(idx_description);
					}

					// The id joins table name and row id with a colon; onListItemClick and getView
					// split it back apart.
					ListItem item = new ListItem(
							"messages:" + c.getString(idx_id),
							meetingState.getIcon(),
							sender,
							title,
							stamp,
							null);

					items.add(item);
				} while (c.moveToNext());

			}
			c.close();
		} catch(Exception e) {
			Logger.ErrorLog.log("MessageList", "Error while parsing the DB data : " + e.getMessage());
		}

		// Built after the try, so a query or parsing failure still replaces the list, with the
		// rows gathered up to the failure.
		adapter = new MessageAdapter(items);
		if (layoutId != -1)
			adapter.setLayout(layoutId);
		setListAdapter(adapter);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle mapp= Analytics.createParams("65", "list", null);

		Analytics.track(this, mapp);

	}

	@Override
	public void onResume() {
		super.onResume();

		loadMessages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view re-creation; when reused it is first detached from
		// its old parent, because Android does not allow adding a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}

	public void setLayout(int layoutId) {
		// Applies the layout to the current adapter and resets it so rows are inflated again; the
		// stored id lets the next loadMessages apply it too.
		adapter.setLayout(layoutId);
		setListAdapter(adapter);
		this.layoutId = layoutId;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListItem item = (ListItem) l.getItemAtPosition(position);

		// Splits "table:id" into the table to update and the row id, for example "messages:42"
		// gives table "messages" and id "42".
		final String table = item.getId().split(":")[0];
		final String itemid = item.getId().split(":")[1];
		
		ContentValues cv = new ContentValues();
		// Marks the row read in its own table before opening it; getView reads this flag again, so
		// the row loses its bold style on the next redraw.
		cv.put("read", "1");
		Database.update(table, cv, "id == '" + itemid + "'");
		
		Intent i;
		// The "push" branch passes the title as text with a localized screen title; the "messages"
		// branch passes the id and uses the title as the screen title.
		if (table.equals("push")) {
			i = new Intent();
			i.putExtra("text", item.getTitle());
			Navigator.navigate(getActivity(), i, Navigator.MESSAGE_DETAIL, Localization.getString("inbox_title_detail"));

		} else if (table.equals("messages")) {
			i = new Intent();
			i.putExtra("id", itemid);			
			Navigator.navigate(getActivity(), i, Navigator.MESSAGE_DETAIL, item.getTitle());
		}


		Bundle mapp= new Bundle();
		mapp.putString("MODULE_TYPE_ID","65");
		// Tells the launcher for module type 65 to refresh, for example an unread count, after a
		// message is opened.
		BroadcastHelper.sendBroadcast(getContext(),getContext().getPackageName()+"ACTION_UPDATE_LAUNCHER",mapp);
	}
	
	private class MessageAdapter extends ArrayAdapter<ListItem> {
		private int layoutId = R.layout.cell_tcobject_time_old;
		private int textColor = Localization.getColor("textcolor");
		private LayoutInflater inflater;

		public MessageAdapter(List<ListItem> objects) {
			super(getActivity(), 0, objects);
			inflater = LayoutInflater.from(getActivity());
		}

		public void setLayout(int layoutId) {
			this.layoutId = layoutId;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			Object entry = getItem(position);
			// Entries of any other class give an empty placeholder view instead of a row.
			if(entry.getClass() != ListItem.class) return new View(getContext());

			ListItem item = (ListItem) entry;
			View rowView;
			if (convertView == null) {
				rowView = inflater.inflate(layoutId, null);
			} else {
				rowView = convertView;
			}

			// Styling runs each time, including on recycled rows.
			ViewUtils.styleText((TextView) rowView.findViewById(R.id.text));
			ViewUtils.styleText((TextView) rowView.findViewById(R.id.sub1));
			ViewUtils.styleText((TextView) rowView.findViewById(R.id.sub2));

			TextView text = (TextView) rowView.findViewById(R.id.text);
			TextView sub1 = (TextView) rowView.findViewById(R.id.sub1);
			TextView sub2 = (TextView) rowView.findViewById(R.id.sub2);

			// The icon view is always hidden in this list, even though each ListItem carries an
			// icon.
			rowView.findViewById(R.id.icon).setVisibility(View.GONE);
			text.setTextColor(textColor);
			sub1.setTextColor(textColor);
			sub2.setTextColor(textColor);

			try {
				if (item.getTitle() == null) {
					text.setVisibility(View.GONE);
				} else {
					text.setText(DisplayUtils.cleanText(Html.fromHtml(item.getTitle()).toString()));
				}
				
				String table = item.getId().split(":")[0];
				String itemId = item.getId().split(":")[1];
				// Reads the read flag fresh from the row's table for each bind. A missing row
				// counts as "1", and only a stored "0" makes the title bold.
				String where = Database.getObject(table, "id", itemId).get("read", "1");
				boolean read = where.equals("0");

				if ( read ) {
					text.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					text.setTypeface(Typeface.DEFAULT);
				}

				if (item.getSubtitle() == null) {
					sub1.setVisibility(View.GONE);

			        // With no subtitle, the title gets fixed margins of 10 left and right and 15
			        // top and bottom.
			        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
			        params.setMargins(10, 15, 10, 15);
			        text.setLayoutParams(params);
				} else {
					sub1.setText(DisplayUtils.cleanText(Html.fromHtml(item.getSubtitle()).toString()));
					sub1.setVisibility(View.VISIBLE);
				}

				if (item.getDetail() == null) {
					sub2.setVisibility(View.GONE);
				} else {
					sub2.setText(item.getDetail());
				}
				
				// The checkbox is only wired up when the checkbox layout is active; other layouts
				// have no such view.
				if (layoutId == R.layout.cell_tcobject_checkbox) {
					CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
					if(item.checkable) {
						checkbox.setVisibility(View.VISIBLE);
					} else {
						checkbox.setVisibility(View.INVISIBLE);					
					}
					
					// The listener is replaced on every bind, so a recycled row updates only the
					// item it now shows.
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								if (!selectedIds.contains(item.getId()))
									selectedIds.add(item.getId());
								item.setChecked(true);
							} else {
								selectedIds.remove(item.getId());
								item.setChecked(false);
							}
						}
					});
					
					// Set after the listener is attached, so any change it makes also updates
					// selectedIds. The contains check keeps an id from being added twice.
					checkbox.setChecked(item.isChecked());
					
				}
				return rowView;
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure while binding turns the row into an empty view rather than ending
				// the list.
				return new View(getContext());
			}
		}
	}	
}
