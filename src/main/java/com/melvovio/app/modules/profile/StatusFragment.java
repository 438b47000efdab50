/*
 * Lets the signed-in user write a status ("mood") message and post it to the server. setupViews
 * runs once the view exists. It shows the user's photo or initials, fills in the localized labels,
 * and colors three preset chips that copy their text into the input. It also rebuilds the options
 * menu on every text change. The menu offers Save only while the input holds text. Save posts the
 * text on a background task; on status 200 it updates the synced attendee record and navigates on,
 * otherwise it shows the returned message as a toast.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StatusFragment extends BaseFragment {

	/**
	 * Assigned in setupViews from onViewCreated; onCreateOptionsMenu and the Save handler
	 * dereference it without a null check, so they rely on setupViews having run first.
	 */
	EditText messageInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused root view may still be attached to its previous parent, and Android throws if a
		// view with a parent is added again, so it is detached before being returned.
		if (NetworkUtils.isViewNull(rootView)) {
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			rootView = inflater.inflate(R.layout.fragment_status, container, false);
		} else {
			rootViewReused = true;
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics2.setup(this, Analytics2.createPage("90", "detail", null));
	}

	/**
	 * The same id is given to the Save item in onCreateOptionsMenu and matched here, so both uses
	 * must stay equal.
	 */
	private int saveItemId = 1;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == saveItemId){

			// The input text is read on the UI thread when Save is tapped and reaches the
			// background work as params[0]; a null result means success, any other string is a
			// message for the user.
			new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(final String... params) {
					Context context = getContext();
					// getContext is null once the fragment is detached, and then no request is
					// sent.
					if(context != null){
						DataRecord user = AppPrefs.UserSession.getUserRecord(context);
						ArrayList<NameValuePair> params1 = new ArrayList<>();
						params1.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
						params1.add(new BasicNameValuePair("registrantid", user.get("id")));
						params1.add(new BasicNameValuePair("mood", params[0]));

						final String resp = ApiClient.post("mood/update", params1, context);

						// An empty response is read as a failed connection and mapped to the
						// localized connection alert.
						if(resp.equals("")){
							return Localization.Strings.getString("general_alert_message_please_check_your_connection");
						}
						try {
							JSONObject json = new JSONObject(resp);
							// The status is compared as the string "200"; any other value returns
							// the server's "error" field, and a missing field or unparsable body
							// falls into the catch below.
							if (json.getString("status").equals("200")) {
								// The returned "data" object is pushed into AttendeeSync under
								// "mood" before the change is tracked, so other screens see the
								// new status.
								AttendeeSync.update("mood", json.getJSONObject("data"));
								Analytics.tracker.track("updatestatus", "registrant", user.get("id"), params[0]);
								return null;
							}
							return json.getString("error");
						} catch (Exception e) {
							e.printStackTrace();
							return "Something went wrong";
						}
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// progressDialog comes from BaseFragment and is shown only when it has been
					// set.
					if (progressDialog != null)
						progressDialog.show();
				}

				@Override
				protected void onPostExecute(final String result) {
					super.onPostExecute(result);
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// On success the screen navigates on; a failure message is toasted only while
					// the fragment still has a context.
					if(result == null) {
						Navigator.navigate(StatusFragment.this);
					}else if(getContext() != null){
						Toast.makeText(getContext(),result,Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(messageInput.getText().toString());
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so the Save item could never
		// appear.
		setHasOptionsMenu(true);
		setupViews();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// A single space still counts as text here, so only a fully empty input hides Save; for
		// example, clearing the field removes the item on the next menu rebuild.
		if(!(messageInput.getText().toString().equals(""))) {
			menu.add(0, saveItemId, 0, Localization.Strings.getString("status_action_save"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	private void setupViews(){
		messageInput = (EditText) rootView.findViewById(R.id.editText);

		Context context = getContext();
		if(context != null){
			DataRecord user = AppPrefs.UserSession.getUserRecord(context);
			//
			// Load image or initials
			//
			RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
			final TextView initials = (TextView) rootView.findViewById(R.id.initial);

			// Exactly one of the photo and the initials view is visible: the photo when the record
			// has "imageurl", the initials from first name and name otherwise.
			if(user.has("imageurl")){
				image.setVisibility(View.VISIBLE);
				image.setBorderWidth(4);
				image.setColor(Color.WHITE);
				initials.setVisibility(View.GONE);
				ImageLoader.load(image, user.get("imageurl", false));
			} else{
				image.setVisibility(View.GONE);
				initials.setVisibility(View.VISIBLE);
				initials.setText(StringUtils.getInitials(user.get("firstname"), user.get("name")));
			}

			//
			// Set the Language strings
			//
			ViewUtils3.setHint(rootView, R.id.editText, "status_placeholder_whatsonyourmind");
			ViewUtils3.setText(rootView, R.id.textView, "status_label_select_predefined_status");
			ViewUtils3.setText(rootView, R.id.preset_1, "status_label_predefined_looking_to_network");
			ViewUtils3.setText(rootView, R.id.preset_2, "status_label_predefined_having_great_time");
			ViewUtils3.setText(rootView, R.id.preset_3, "status_label_predefined_busy");

			//
			// Handle the predefined status presets
			//

			final TextView preset1 = (TextView) rootView.findViewById(R.id.preset_1);

			// The cast requires each preset's background to be a GradientDrawable; its fill takes
			// the "navbarColor" value and the text takes "navigationColor".
			GradientDrawable drawable1 =  (GradientDrawable) preset1.getBackground();
			drawable1.setColor(Localization.Strings.getColor("navbarColor"));
			preset1.setTextColor(Localization.Strings.getColor("navigationColor"));

			preset1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v){
					// setText also fires the TextWatcher below, so picking a preset can reveal
					// Save; setSelection moves the cursor to the end of the copied text.
					messageInput.setText(preset1.getText());
					messageInput.setSelection(messageInput.length());
				}
			});

			final TextView preset2 = (TextView) rootView.findViewById(R.id.preset_2);

			preset2.setTextColor(Localization.Strings.getColor("navigationColor"));
			GradientDrawable drawable2 =  (GradientDrawable) preset2.getBackground();
			drawable2.setColor(Localization.Strings.getColor("navbarColor"));

			preset2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v){
					messageInput.setText(preset2.getText());
					messageInput.setSelection(messageInput.length());
				}
			});

			final TextView preset3 = (TextView) rootView.findViewById(R.id.preset_3);

			preset3.setTextColor(Localization.Strings.getColor("navigationColor"));
			GradientDrawable drawable3 =  (GradientDrawable) preset3.getBackground();
			drawable3.setColor(Localization.Strings.getColor("navbarColor"));

			preset3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v){
					messageInput.setText(preset3.getText());
					messageInput.setSelection(messageInput.length());
				}
			});

			messageInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

					// Refresh menu
					Activity activity = getHostActivity();
					// Invalidating the menu reruns onCreateOptionsMenu, which adds or omits Save
					// according to the current text.
					if(activity != null) activity.invalidateOptionsMenu();

				}

				@Override
				public void afterTextChanged(final Editable s) {

				}
			});
		}
	}
}
