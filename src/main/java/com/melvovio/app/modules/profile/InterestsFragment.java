/*
 * Shows the current user's interests for the current event as labels in a flex row layout, and
 * lets the user add or remove them. refreshInterests reads non-deleted rows from the local
 * interests table and rebuilds every label, the placeholder and the input field. It runs when the
 * view is created, after each menu choice and after each successful server change. The shared
 * editing flag switches between add mode, where a comma-separated entry posts one add request per
 * interest, and remove mode, where tapping a label posts a delete and then marks the local row
 * deleted. The options menu offers Edit or Done only while at least one interest exists, and it is
 * rebuilt on every refresh.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.solarmediaevents8210.R;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.LabelView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InterestsFragment extends BaseFragment {
	/**
	 * True while in remove mode: labels get a trailing X and a click handler, and the input field
	 * is hidden. Set by the menu items and forced to false when no interests remain.
	 */
	boolean editing;
	/**
	 * Set while an add-error toast is showing and cleared 5 seconds later by a posted Runnable, so
	 * several failing requests from one entry show a single toast.
	 */
	boolean errorToastShown;

	/**
	 * Menu item ids for Edit and Done; onCreateOptionsMenu adds at most one of them and
	 * onOptionsItemSelected compares against both.
	 */
	private int editMenuId = 1;
	private int doneMenuId = 2;

	/**
	 * Rebuilds the whole interest UI from the local database; the flexbox is cleared each time, so
	 * repeated calls never duplicate labels.
	 */
	private void refreshInterests()
	{
		Context context = getContext();
		if (context == null) return;

		DataRecord user = AppPrefs.UserSession.getCurrentUser(context);

		// The user id is passed as a separate argument to complete the clause ending in
		// registrantid; rows with isdeleted '1' are excluded, which is how removed interests
		// disappear locally.
		List<DataRecord> interests = DatabaseHelper.Database.query(
				"interests",
				"isdeleted = '0' AND eventid = '" + Event.getInstance().getId()
						+ "' AND registrantid",
				user.getString("id")
		);

		Activity a = getHostActivity();

		// Makes onCreateOptionsMenu run again, so the Edit or Done item follows the new interest
		// count and editing state.
		if (a != null)
			a.invalidateOptionsMenu();

		// No interests yet: set the centered placeholder message.
		if (interests.size() == 0) {
			// With nothing to remove, remove mode is left, so deleting the last interest brings
			// back the input field.
			editing = false;
			ViewUtils3.setLocalizedText(rootView, R.id.empty_center_msg, "interests_placeholder_center");
			ViewUtils.show(R.id.empty_center_msg, rootView);
		} else
			rootView.findViewById(R.id.empty_center_msg).setVisibility(View.GONE);

		ViewUtils3.setLocalizedHint(rootView, R.id.et_interests, "interests_placeholder_add");

		FlexboxLayout flexboxLayout = (FlexboxLayout) rootView.findViewById(R.id.flexbox);
		flexboxLayout.removeAllViews();
		flexboxLayout.setFlexDirection(FlexDirection.ROW);

		if (interests.size() == 0) {
			// The three sample labels are disabled and hidden from accessibility services, since
			// they are examples rather than real interests.
			flexboxLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

			String str = Localization.Strings.getString("interests_placeholder_interest_1");
			TextView t = new LabelView(context, str, Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.Style.ROUND);
			t.setPadding(30, 30, 30, 30);
			t.setEnabled(false);
			flexboxLayout.addView(t);

			str = Localization.Strings.getString("interests_placeholder_interest_2");
			t = new LabelView(context, str, Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.Style.ROUND);
			t.setPadding(30, 30, 30, 30);
			t.setEnabled(false);
			flexboxLayout.addView(t);

			str = Localization.Strings.getString("interests_placeholder_interest_3");
			t = new LabelView(context, str, Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.Style.ROUND);
			t.setPadding(30, 30, 30, 30);
			t.setEnabled(false);
			flexboxLayout.addView(t);
		}

		for (final DataRecord interest : interests) {
			String str = interest.getString("name", "");

			// The X is appended to the label text itself, so the whole label is the tap target for
			// removal.
			if (editing)
				str += "      X";

			TextView t = new LabelView(context, str, Localization.Strings.getColor("navigationColor"), Localization.Strings.getColor("navbarColor"), LabelView.Style.ROUND);
			t.setPadding(30, 30, 30, 30);

			if (editing) {
				t.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Delete flow: the server request runs off the main thread, and only after
						// it succeeds is the local row soft-deleted and the list rebuilt.
						new AsyncTask<DataRecord, Void, String>() {
							@Override
							protected String doInBackground(DataRecord... params) {
								String error = null;
								Context context = getContext();
								DataRecord user;

								if (context == null) return error;

								user = AppPrefs.UserSession.getCurrentUser(context);

								ArrayList<NameValuePair> data = new ArrayList<>();
								data.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
								data.add(new BasicNameValuePair("registrantid", user.getString("id")));
								data.add(new BasicNameValuePair("interestid", params[0].getString("id", "")));

								String response = ApiClient.post("interest/delete", data, context);

								// An empty response counts as a connection failure; a status other
								// than the string 200 uses the server's error text, and any parse
								// failure gives a generic message.
								if (response.equals(""))
									error = Localization.Strings.getString("general_alert_message_please_check_your_connection");
								else {
									try {
										JSONObject json = new JSONObject(response);
										if (json.getString("status").equals("200")) {
											Analytics.Tracker.track("removeinterest", "registrant", user.getString("id"), params[0].getString("name", ""));
										} else error = json.getString("error");
									} catch (Exception e) {
										e.printStackTrace();
										error = "Something went wrong";
									}
								}

								return error;
							}

							@Override
							protected void onPostExecute(String error) {
								super.onPostExecute(error);

								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();

								if (error == null) {
									ContentValues updateValues = new ContentValues();
									updateValues.put("isdeleted", "1");
									// Marks the row deleted rather than removing it, matching the
									// isdeleted filter used by refreshInterests and
									// onCreateOptionsMenu.
									DatabaseHelper.Database.update("interests", updateValues, "id = '" + interest.getString("id") + "'");

									refreshInterests();
								} else Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
							}
						}.execute(interest);
					}
				});
			}

			flexboxLayout.addView(t);
		}

		// Applies 10 px margins to every child, placeholders included; the cast relies on each
		// child having been added to the flexbox above.
		for (int index = 0; index < flexboxLayout.getChildCount(); index++) {
			View child = flexboxLayout.getChildAt(index);
			FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) child.getLayoutParams();
			lp.setMargins(10, 10, 10, 10);
			child.setLayoutParams(lp);
		}

		EditText search = (EditText) rootView.findViewById(R.id.et_interests);
		// In remove mode the input is hidden, so adding and removing are never offered at the same
		// time.
		if (editing) {
			search.setVisibility(View.GONE);
		} else {
			search.setVisibility(View.VISIBLE);
			search.setImeOptions(EditorInfo.IME_ACTION_DONE);
			search.setSingleLine();

			// Add interests that are separated by a comma
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					String interests = textView.getText().toString();

					// Masking with IME_MASK_ACTION keeps only the action bits before comparing
					// with DONE; an empty field is ignored, and returning false lets default
					// handling proceed.
					if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE && !interests.equals("")) {
						// Example: "music, , art" splits into three pieces; after trimming, the
						// middle one is empty and skipped, so two add requests are posted.
						String[] lol = interests.split(",");

						for (int index = 0; index < lol.length; index++) {
							final String interest = lol[index].trim();

							if (!interest.equals("")) {
								// Each interest gets its own task, so requests run independently,
								// and each success clears the field and refreshes the list.
								new AsyncTask<String, Void, String>() {
									@Override
									protected String doInBackground(String... params) {
										String error = null;
										Context context = getContext();
										DataRecord user;

										if (context == null) return error;

										user = AppPrefs.UserSession.getCurrentUser(context);

										ArrayList<NameValuePair> data = new ArrayList<>();
										data.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
										data.add(new BasicNameValuePair("registrantid", user.getString("id")));
										data.add(new BasicNameValuePair("interest", params[0]));

										String response = ApiClient.post("interest/add", data, context);

										if (response.equals(""))
											error = Localization.Strings.getString("general_alert_message_please_check_your_connection");
										else {
											try {
												JSONObject json = new JSONObject(response);
												if (json.getString("status").equals("200")) {
													// On success the returned data object is passed to
													// AttendeeSync.save under interests before the list
													// is refreshed in onPostExecute.
													AttendeeSync.save("interests", json.getJSONObject("data"));
													Analytics.Tracker.track("addinterest", "registrant", user.getString("id"), params[0]);
												} else error = json.getString("error");
											} catch (Exception e) {
												e.printStackTrace();
												error = "Something went wrong";
											}
										}

										return error;
									}

									@Override
									protected void onPreExecute() {
										super.onPreExecute();

										// The dialog is shown only if not already showing, since
										// several add tasks may start from one entry.
										if (progressDialog != null && !progressDialog.isShowing())
											progressDialog.show();
									}

									@Override
									protected void onPostExecute(String error) {
										super.onPostExecute(error);

										if (progressDialog != null && progressDialog.isShowing())
											progressDialog.dismiss();

										// Each interest posts its own request; show at most one error toast every five seconds
										if (error == null) {
											textView.setText("");
											refreshInterests();
										} else if (!errorToastShown) {
											errorToastShown = true;
											Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													errorToastShown = false;
												}
											}, 5000);
										}
									}
								}.execute(interest);
							}
						}

						// Returning true consumes the Done action, so it is not handled further.
						return true;
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedPersonalInstanceState) {
		super.onCreate(savedPersonalInstanceState);
		Analytics2.register(this, Analytics2.create("90", "list", null));
	}

	@Override
	public void onResume() {
		super.onResume();
		// ADJUST_RESIZE makes the window resize when the keyboard opens, so the input field stays
		// in view while typing.
		getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedPersonalInstanceState) {
		// The inflated view is kept across view recreation; a reused view must be detached from
		// its old parent first, because Android refuses to add a view that already has a parent.
		if (NetworkUtils.isNull(rootView))
			rootView = inflater.inflate(R.layout.fragment_interests, container, false);
		else {
			viewReused = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item still triggers a refresh, with editing left unchanged.
		if (item.getItemId() == editMenuId)
			editing = true;
		else if (item.getItemId() == doneMenuId)
			editing = false;

		refreshInterests();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedPersonalInstanceState) {
		super.onViewCreated(view, savedPersonalInstanceState);

		// setHasOptionsMenu is needed for onCreateOptionsMenu to be called; refreshInterests then
		// fills the list for the first time.
		setHasOptionsMenu(true);
		refreshInterests();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Context context = getContext();
		if (context == null) return;

		DataRecord user = AppPrefs.UserSession.getCurrentUser(context);

		// Uses the same filter as refreshInterests, so the menu item appears only when real
		// interests are listed.
		int count = DatabaseHelper.Database.count(
				"interests",
				"isdeleted = '0' AND eventid = '" + Event.getInstance().getId() +
						"' AND registrantid",
				user.getString("id")
		);

		if (count != 0) {
			// Shows Done in remove mode and Edit otherwise; either is kept in the action bar with
			// its text.
			if (editing)
				menu.add(Menu.NONE, doneMenuId, Menu.NONE, Localization.Strings.getString("interests_action_done")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			else
				menu.add(Menu.NONE, editMenuId, Menu.NONE, Localization.Strings.getString("interests_action_edit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
}
