/*
 * Shows the signed-in registrant's travel records as a vertical list of cells for hotel stays,
 * flights and free-text notes, read from the local "traveldetails" table. When the view is created
 * it first draws whatever is already stored. It also starts a background task that posts the
 * registrant and event ids to the "traveldetail/get" endpoint, stores the returned array, then
 * redraws on the main thread. Each redraw clears the container first, so drawing twice never
 * duplicates cells.
 */
package com.melvovio.app.modules.traveldetails;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs once per fragment instance, so recreating only the view does not log the screen
		// again.
		Analytics2.track(this, Analytics2.createEvent("90", "detail", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Kept in the inherited rootView field because showTravelDetails reads it later, including
		// when the background task finishes.
		rootView = inflater.inflate(R.layout.fragment_travel_details, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The task's result is delivered on the main thread only after this method returns, so the
		// synchronous draw below shows cached rows first and the task's draw refreshes them.
		new LoadTravelDetailsTask().execute();

		showTravelDetails();
	}

	private void showTravelDetails() {
		final Context c = getContext();
		final View v = rootView.findViewById(R.id.travel_detail_container);

		// Returns early when the fragment is detached, because getContext is then null; this can
		// happen when the task finishes after the user has left the screen.
		if (c == null || v == null || !(v instanceof LinearLayout)) {
			return;
		}

		LinearLayout container = (LinearLayout) v;

		// Clearing first makes a redraw replace the earlier cells instead of appending to them.
		container.removeAllViews();

		// Selects only non-deleted rows for the current user's id. Adding zero makes sortorder
		// compare as a number, so 10 sorts above 9 in descending order, with name breaking ties.
		final List<DataRecord> details = DatabaseHelper.Database.query("traveldetails", "isdeleted = '0' AND registrantid", UserSession.getUser(c).get("id"), "sortorder +0 DESC, name ASC");

		// With no rows, the placeholder message is shown and the list area is hidden, and the loop
		// below adds nothing.
		if (details.size() == 0) {
			rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view).setVisibility(View.GONE);
			ViewUtils3.setLocalizedText(rootView, R.id.no_items, "traveldetails_label_no_traveldetails");
		} else {
			rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
			rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
		}

		for (int i=0; i < details.size(); i++) {
			final DataRecord detail = details.get(i);
			int topPadding;

			// Every cell gets 40 bottom padding but only the first gets 40 top padding. With three
			// rows that gives 40 above the first and 40 between each pair, with no doubled gaps.
			if (i == 0) {
				topPadding = 40;
			} else {
				topPadding = 0;
			}

			// Any traveltype other than "hotel" or "flight" falls through to the generic
			// information cell, which shows only the description.
			if (detail.get("traveltype").equals("hotel")) {
				View hotel = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_hotel, null);
				ImageView icon = (ImageView) hotel.findViewById(R.id.hotel_icon);
				icon.setImageDrawable(ViewUtils.getTintedDrawable(c, R.drawable.icon_travel_hotel, Localization.Strings.getColor("buttonBackgroundColor")));
				ViewUtils.setText(R.id.title, detail.get("name", "-"), hotel);
				ViewUtils.setText(R.id.cell_1_title, Localization.Strings.getString("traveldetails_label_checkindate"), hotel);
				ViewUtils.setText(R.id.cell_2_title, Localization.Strings.getString("traveldetails_label_checkoutdate"), hotel);
				ViewUtils.setText(R.id.cell_1_text, DateFormatter.formatDateTime(c, detail.get("checkinfromdatetime")), hotel);
				ViewUtils.setText(R.id.cell_2_text, DateFormatter.formatDateTime(c, detail.get("checkouttodatetime")), hotel);
				hotel.setPadding(0, topPadding, 0, 40);
				container.addView(hotel);
			} else if (detail.get("traveltype").equals("flight")) {
				View flight = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_plane, null);
				// Only "inbound" uses the arrival icon and arrival time. Any other flighttype is
				// treated as a departure, and the same test is repeated for the subtitle and the
				// time cell.
				if (detail.get("flighttype").equals("inbound")) {
					ImageView icon = (ImageView) flight.findViewById(R.id.flight_icon);
					icon.setImageDrawable(ViewUtils.getTintedDrawable(c, R.drawable.icon_travel_arrive, Localization.Strings.getColor("buttonBackgroundColor")));
				} else {
					ImageView icon = (ImageView) flight.findViewById(R.id.flight_icon);
					icon.setImageDrawable(ViewUtils.getTintedDrawable(c, R.drawable.icon_travel_leave, Localization.Strings.getColor("buttonBackgroundColor")));
				}
				ViewUtils.setText(R.id.title, detail.get("flightorigin", "-") + " " + Localization.Strings.getString("traveldetails_label_to") + " " + detail.get("flightdestination", "-"), flight);
				if (detail.get("flighttype").equals("inbound")) {
					ViewUtils.setText(R.id.subtitle, DateFormatter.formatDateTime(c, detail.get("arrivaldatetime")), flight);
				} else {
					ViewUtils.setText(R.id.subtitle, DateFormatter.formatDateTime(c, detail.get("departuredatetime")), flight);
				}
				ViewUtils.setText(R.id.cell_1_title, Localization.Strings.getString("traveldetails_label_time"), flight);
				ViewUtils.setText(R.id.cell_2_title, Localization.Strings.getString("traveldetails_label_airline"), flight);
				ViewUtils.setText(R.id.cell_3_title, Localization.Strings.getString("traveldetails_label_flightnumber"), flight);
				String time;
				if (detail.get("flighttype").equals("inbound")) {
					time = DateFormatter.formatShortDateTime(c, detail.get("arrivaldatetime"));
				} else {
					time = DateFormatter.formatShortDateTime(c, detail.get("departuredatetime"));
				}
				// An empty formatted time becomes a dash, matching the "-" defaults used for the
				// other fields.
				if (time.equals("")) { time = "-"; }
				ViewUtils.setText(R.id.cell_1_text, time, flight);
				ViewUtils.setText(R.id.cell_2_text, detail.get("airline", "-"), flight);
				ViewUtils.setText(R.id.cell_3_text, detail.get("flightnumber", "-"), flight);
				flight.setPadding(0, topPadding, 0, 40);
				container.addView(flight);
			} else {
				View info = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_information, null);
				ViewUtils.setText(R.id.information_text, detail.get("description"), info);
				ImageView icon = (ImageView) info.findViewById(R.id.information_icon);
				icon.setImageDrawable(ViewUtils.getTintedDrawable(c, R.drawable.icon_travel_info, Localization.Strings.getColor("buttonBackgroundColor")));
				info.setPadding(0, topPadding, 0, 40);
				container.addView(info);
			}

		}
	}

	/**
	 * Returns an error message, or null when there was no context or the sync succeeded;
	 * onPostExecute ignores the value and just redraws.
	 */
	private class LoadTravelDetailsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			final Context c = getContext();

			if (c != null) {
				DataRecord r = UserSession.getUser(c);

				List<NameValuePair> data = new ArrayList<>();
				data.add(new BasicNameValuePair("registrantid", r.get("id")));
				data.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));

				String result = ApiClient.post("traveldetail/get", data, c);
				try {
					JSONObject object = new JSONObject(result);
					String status = object.getString("status");

					// Status arrives as a string. On "200" the data array is written to the same
					// table the list reads; otherwise the server's error text is returned.
					if (status.equals("200")) {
						// Success
						AttendeeSync.store("traveldetails", object.getJSONArray("data"));
					} else {
						// Error
						return object.getString("error");
					}
				} catch (Exception e) {
					// A response that cannot be parsed, or that lacks an expected key, ends here
					// with a generic message.
					e.printStackTrace();
					return "Something went wrong";
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			// Redraws after both success and failure, so after an error the rows already stored
			// remain visible.
			showTravelDetails();
		}
	}
}
