/*
 * Builds the attendee profile screen from the local database and session preferences, and handles
 * its actions: logout or login, the push and discoverability switches, and a digital-pass download
 * popup. On resume it fills the screen at once from cached data and also starts a background
 * profile request, whose data goes to AttendeeSync before the screen is filled again.
 * populateProfile clears each container before refilling it, so the repeated runs don't stack
 * cells. The push switch listener is detached around programmatic changes. The fab click handler
 * and the popup's dismiss listener share fabCollapsed and downloadPopup to keep the fab and dimmer
 * consistent.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.ApiCallbacks;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.scancode.CheckinActions;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.networking.helper.NetworkResponseListener;
import com.melvovio.app.modules.profile.api.Discoverability;
import com.melvovio.app.modules.profile.api.ProfileApi;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BarcodeEncoder;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PassDownloader;
import com.melvovio.app.utils.PushHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.DataHintCell;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Passes itself as the callback both for the push background task, whose result arrives in
 * onPushResult, and for the discoverability call; the two message callbacks are left empty.
 */
public class MyProfileFragment extends BaseFragment implements
		BackgroundTaskUtil.BackgroundTaskCallback, NetworkResponseListener{

	/**
	 * Session profile record, reloaded on every populateProfile and read by the header, the cells
	 * and the barcode.
	 */
	private DataRecord profile;
	/**
	 * Taken from the "eventid" argument in populateProfile and forwarded by onActivityResult.
	 */
	private String eventId;
	private FloatingActionButton digitalPassButton;
	private View backgroundDimmer;
	/**
	 * A new popup is created each time showDigitalPassPopup runs; the fab handler dismisses it
	 * when it is showing.
	 */
	PopupWindow downloadPopup;
	/**
	 * True while the pass popup is hidden; the fab handler toggles it and the popup's dismiss
	 * listener sets it back to true.
	 */
	private boolean fabCollapsed = true;
	/**
	 * Read from the event's "androiddigitalpass" field; when null or empty, the fab is never made
	 * visible.
	 */
	private String digitalPassUrl;
	/**
	 * Starts false and is set true only after the user confirms logging out while offline, so the
	 * next handleAuthState pass skips that warning.
	 */
	private boolean contentSynced;

	/**
	 * Kept in a field so this same instance can be reattached after being removed for a
	 * programmatic switch change.
	 */
	private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			onPushToggled(compoundButton, b);
		}
	};

	/**
	 * Forwards every change of the discoverable switch to Discoverability, with this fragment as
	 * the callback.
	 */
	private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Discoverability.setDiscoverable(getActivity(), MyProfileFragment.this, isChecked);
		}
	};

	/**
	 * Runs the logout in up to two passes. While offline with contentSynced false, it asks first;
	 * confirming sets the flag and calls this method again, which then takes the else branch. The
	 * login mode picks the outcome: unless it is "loginenabled" or "private", the launcher is
	 * restarted, or the activity finishes with 245, without clearing the session. Otherwise the
	 * session is logged out first and the activity finishes with 415.
	 */
	private void handleAuthState() {
		if (!contentSynced && !NetworkChangeReceiver.isOnline(getActivity())) {
			ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(View v, ConfirmDialog dialog) {
					dialog.dismiss();
					contentSynced = true;
					// The recursion ends here, because contentSynced is now true and the first
					// branch can't be taken again.
					handleAuthState();
				}
			};
			// No listener is given for the cancel button, so cancelling just leaves the user
			// logged in.
			AlertDialogs.show(getActivity(), false, "", Localization.Strings.get("profile_alert_message_not_all_content_synced"), Localization.Strings.get("profile_action_logout"), Localization.Strings.get("general_alert_button_cancel"), listener, null);
		} else {
			if(!AppPrefs.UserSession.getLoginMode(getActivity()).equals("loginenabled") && !AppPrefs.UserSession.getLoginMode(getActivity()).equals("private")) {
				if (getActivity() instanceof BaseLauncher) {
					((BaseLauncher) getActivity()).restart();
				} else {
					getActivity().setResult(245);
					getActivity().finish();
				}
			} else {
				// The session is cleared only in this branch, before restarting or finishing.
				AppPrefs.UserSession.logout(getActivity());

				if(getActivity() instanceof BaseLauncher){
					((BaseLauncher) getActivity()).restart((Intent) null);
				} else {
					// Same result code that onActivityResult fills with eventid and linktomodule
					// extras when the data is missing.
					getActivity().setResult(415);
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onPushResult(String type, Object result) {
		// Only a Boolean result is acted on; null or any other type is ignored. False means the
		// change wasn't applied, so the switch is flipped back.
		if(result != null && result instanceof Boolean){
			Boolean checked = (Boolean) result;
			if(!checked){
                SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.switchview);
                // The listener is removed before flipping, so the revert doesn't start another
                // push request, and is restored right after.
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(!switchCompat.isChecked());
								switchCompat.setOnCheckedChangeListener(pushSwitchListener);
			}
		}
	}

	/**
	 * Runs after the user moves the push switch. Offline, it shows a toast and undoes the change.
	 * Online, it tracks the choice and starts the "MyProfileAllowPushTask" background task with
	 * the new state; the outcome comes back through onPushResult.
	 */
	private void onPushToggled(final CompoundButton buttonView, boolean b) {
		if (!NetworkUtils.isConnected()){
			Toast.makeText(getContext(), Localization.Strings.get("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();

			buttonView.setOnCheckedChangeListener(null);
			// isChecked already holds the new value b, so negating it restores the previous state;
			// the listener is off, so this doesn't re-enter here.
			buttonView.setChecked(!buttonView.isChecked());
			buttonView.setOnCheckedChangeListener(pushSwitchListener);
			return;
		}

		// The analytics event records "enabled" or "disabled" before the request has run, whatever
		// its outcome.
		Analytics.Tracker.track("pushpermission", "event", Event.getInstance().getId(), b ? "enabled" : "disabled");
		BackgroundTaskUtil.execute(this, this, "MyProfileAllowPushTask", b);
	}

	/**
	 * The network listener callbacks have nothing to do on this screen.
	 */
	@Override
	public void onMessage(String key) {}

	@Override
	public void onMessageData(String key, Object extra) {}

	/**
	 * A yes/no confirmation whose yes runs handleAuthState, which may show a second, offline
	 * warning before logging out.
	 */
	private void confirmLogout(){
		ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(View v, final ConfirmDialog dialog){
				dialog.dismiss();
				handleAuthState();
			}
		};

		AlertDialogs.show(getActivity(), false, "", Localization.Strings.get("profile_alert_message_are_you_sure"), Localization.Strings.get("general_alert_button_yes"), Localization.Strings.get("general_alert_button_no"), listener, null);
	}

	// fetch the profile from the server
	private void fetchProfile(){
		// Sends "profile/get" with the session registrant id and the current event id off the main
		// thread. A "200" status passes the "data" object to AttendeeSync.sync. Any other status,
		// or any exception in parsing, ends the attempt with a printed stack trace. onPostExecute
		// runs on the main thread and rebuilds the screen whatever happened.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// getContext is null once the fragment is detached; the request is then skipped,
				// but onPostExecute still runs.
				Context context = getContext();
				if(context != null) {
					DataRecord profile = AppPrefs.UserSession.getProfile(context);
					List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
					nameValuePairList.add(new BasicNameValuePair("registrantid", profile.get("id")));
					nameValuePairList.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));

					String response = ApiClient.request("profile/get", nameValuePairList, context);
					try {
						JSONObject responseObject = new JSONObject(response);
						String status = responseObject.getString("status");
						// The status is compared as the string "200", not as a number.
						if (status.equals("200")) {
							JSONObject data = responseObject.getJSONObject("data");
							AttendeeSync.sync(data);
						} else {
							responseObject.getString("error");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				populateProfile();
			}
		}.execute();
	}

	/**
	 * Rebuilds every section from the event's "myprofilesettings" record, the app record, the
	 * event record and the session profile. The header and all cells are set up only when a
	 * context is available. The digital-pass fab and the header colours are handled after that
	 * check, whether or not there is a context. Needs the "eventid" argument and an inflated
	 * rootView.
	 */
	public void populateProfile(){
		eventId = this.getArguments().getString("eventid");
		final Context context = getContext();

		DataRecord settings = DatabaseHelper.Database.getRecord("myprofilesettings", "eventid", eventId);
		final DataRecord app = DatabaseHelper.Database.getRecord("app", "id", Logger.appId);
		DataRecord currentEvent = DatabaseHelper.Database.getRecord("events", "id", eventId);
		// Read before the context check, so the fab setup at the end sees it even when the cells
		// are skipped.
		digitalPassUrl = currentEvent.get("androiddigitalpass");

		// set the text in the header
		if(context != null) {
			profile = AppPrefs.UserSession.getProfile(context);

			// Without an "id" the header is hidden, and the personal info, interests and status
			// cells below are skipped as well.
			if (!profile.has("id")) {
				rootView.findViewById(R.id.header_container).setVisibility(View.GONE);
			} else {
				ViewUtils.setHeader(rootView.findViewById(R.id.header_container), profile.get("firstname", "name", "function", "company"));

				((TextView) rootView.findViewById(R.id.name)).setText(profile.get("firstname", "") + " " + profile.get("name", ""));
				if (profile.has("function")) {
					((TextView) rootView.findViewById(R.id.title)).setText(profile.get("function"));
				} else {
					rootView.findViewById(R.id.title).setVisibility(View.GONE);
				}

				if (profile.has("company")) {
					((TextView) rootView.findViewById(R.id.company)).setText(profile.get("company"));
				} else {
					rootView.findViewById(R.id.company).setVisibility(View.GONE);
				}

				RoundedImageView roundedImage = (RoundedImageView) rootView.findViewById(R.id.image);
				TextView roundedInitialField = (TextView) rootView.findViewById(R.id.initial);
				//Localize
				roundedImage.setContentDescription(Localization.Strings.get("general_label_image"));
				roundedInitialField.setContentDescription(Localization.Strings.get("general_label_image"));

				// Exactly one of photo and initials is visible; initials come from the same
				// "firstname name" string as the title.
				if (profile.has("imageurl")) {
					roundedImage.setVisibility(View.VISIBLE);
					roundedImage.setBorderWidth(4);
					roundedImage.setColor(Color.WHITE);
					roundedInitialField.setVisibility(View.GONE);
					ImageLoader.load(roundedImage, profile.get("imageurl", false));
				} else {
					roundedImage.setVisibility(View.GONE);
					roundedInitialField.setVisibility(View.VISIBLE);
					roundedInitialField.setText(DisplayUtils.getInitials(profile.get("firstname", "") + " " + profile.get("name", "")));
				}
			}

			/*
			* Personal info
			* */
			LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container_0);
			// Cleared first because populateProfile runs several times per resume, and cells would
			// otherwise pile up.
			container.removeAllViews();

			if(profile.has("id")){
				container.setVisibility(View.VISIBLE);
				Cell cell = new Cell(context, Localization.Strings.get("profile_label_personal_info"), true);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Navigator.open(getActivity(), intent, Navigator.PERSONAL_INFO, getArguments().getString("title"));
					}
				});
				container.addView(cell);
			}

			// The barcode is shown only when "showbarcode" is "1" and the profile has a scancode;
			// a missing setting defaults to "0" and hides it.
			if(settings.get("showbarcode", "0").equals("1") && profile.has("scancode")){
				container.setVisibility(View.VISIBLE);
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container, false);
				((TextView) view.findViewById(R.id.text)).setText(profile.get("scancode"));

				// The barcode fills the display width, with a height of 84 passed through
				// DisplayUtils.toPixels; if encoding fails, the cell is still added without an
				// image.
				final int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				ImageView barcode = (ImageView) view.findViewById(R.id.barcode);
				try {
					barcode.setImageBitmap(BarcodeEncoder.encode(profile.get("scancode"), BarcodeFormat.CODE_128, width, DisplayUtils.toPixels(84, getActivity())));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				container.addView(view);
			}

			/*
			* Meta fields
			* */
			LinearLayout metaFields = (LinearLayout) rootView.findViewById(R.id.container);
			metaFields.setVisibility(View.VISIBLE);
			metaFields.removeAllViews();

			// The meta fields are filled from "registrantmetavalue" rows keyed by the profile's
			// registrant id.
			ViewUtils.setupMetaFields(this, "registrantmetavalue", "registrantid", profile.get("id"), rootView,false);

			/*
			* Interests
			* */
			LinearLayout interests = (LinearLayout) rootView.findViewById(R.id.container_1);
			interests.removeAllViews();

			// Only the value "0" shows interests, and a missing setting defaults to "0"; any other
			// value hides them.
			if(profile.has("id") && settings.get("hideattendeesinterests", "0").equals("0")){
				interests.setVisibility(View.VISIBLE);
				String interestList = "";
				// Names are joined with ", ", so records named A, B and C give "A, B, C"; with no
				// records the hint is empty.
				for(DataRecord interest : DatabaseHelper.Database.getRecords("interests", "isdeleted = '0' AND registrantid", profile.get("id")))
				{
					if(!interestList.equals(""))
						interestList += ", ";
					interestList += interest.get("name", "");
				}
				DataHintCell cell = new DataHintCell(context, R.layout.cell_info_data_hint);
				cell.setText(R.id.text, Localization.Strings.get("profile_label_interests"));
				cell.setText(R.id.hint, interestList);
				cell.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Navigator.open(getActivity(), new Intent(), Navigator.INTERESTS, Localization.Strings.get("interests_title_interests"));
					}
				});
				interests.addView(cell);
			}

			/*
			* Current status (mood)
			* */
			if(profile.has("id") && settings.get("hideattendeestatus", "0").equals("0")){
				// The status cell shares the interests container and is appended after the
				// interests cell.
				interests.setVisibility(View.VISIBLE);
				DataRecord mood = DatabaseHelper.Database.getRecord("mood", "isdeleted = '0' AND registrantid", profile.get("id"));
				DataHintCell statusCell = new DataHintCell(context, R.layout.cell_info_data_hint);
				statusCell.setText(R.id.text, Localization.Strings.get("profile_label_status"));
				statusCell.setText(R.id.hint, mood.get("name", ""));
				statusCell.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Navigator.open(getActivity(), new Intent(), Navigator.STATUS, Localization.Strings.get("status_title_status"));
					}
				});
				interests.addView(statusCell);
			}


			/*
			* Addcheckinview
			*/
			CheckinActions.addCheckinView(interests, profile.get("eventid"), null, getActivity(), false, true, false);

			/*
			* Travel Details
			* */
			if(settings.get("traveldetailsenabled", "0").equals("1")) {
				// Travel details show only when "traveldetailsenabled" is "1"; otherwise the
				// container is hidden.
				rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);

				LinearLayout travelDetails = (LinearLayout) rootView.findViewById(R.id.container_2);
				travelDetails.removeAllViews();

				Cell travelCell = new Cell(context, Localization.Strings.get("profile_action_traveldetails"), ViewUtils.getIcon(getActivity(), R.drawable.icon_travel, Localization.Strings.getColor("actionImageOverlayColor")));

				travelCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Navigator.open(getActivity(), new Intent(), Navigator.TRAVEL_DETAILS, Localization.Strings.get("traveldetails_title_traveldetails"));
					}
				});

				travelDetails.addView(travelCell);
			} else {
				rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
			}

			// This container is hidden on every pass.
			rootView.findViewById(R.id.container_3).setVisibility(View.GONE);

			/*
			* Settings
			* */
			LinearLayout settingsContainer = (LinearLayout) rootView.findViewById(R.id.container_4);
			// The switch row is a child of this container in the layout. It is taken before
			// removeAllViews and added back, so it survives the clearing and is found again on the
			// next pass.
			View switchView =  settingsContainer.findViewById(R.id.switchViewParent);

			settingsContainer.removeAllViews();

			// Make the switch available for accessibility reasons
			if (switchView != null) {
				// Reports the settings container to accessibility services as a Switch, so the
				// switch row is announced as one.
				settingsContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
					public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						info.setClassName(Switch.class.getName());
					}
				});
				settingsContainer.addView(switchView);
			}

			Cell settingsCell = new Cell(context, Localization.Strings.get("profile_action_settings"), ViewUtils.getIcon(getActivity(), R.drawable.icon_settings, Localization.Strings.getColor("actionImageOverlayColor")));

			settingsCell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("from_my_profile", true);
					Navigator.open(getActivity(), intent, Navigator.SETTINGS, Localization.Strings.get("settings_title_page"));

				}
			});

			// Index 0 puts the settings cell above the re-added switch row.
			settingsContainer.addView(settingsCell, 0);

			/*
			* Privacy
			* */
			LinearLayout privacy = (LinearLayout) rootView.findViewById(R.id.container_5);
			privacy.removeAllViews();

			// The privacy cell appears only when the app record has a "privacyurl".
			if(app.has("privacyurl")){
				Cell privacyCell = new Cell(context, Localization.Strings.get("profile_action_privacy"), ViewUtils.getIcon(getActivity(), R.drawable.icon_privacy, Localization.Strings.getColor("actionImageOverlayColor")));

				privacyCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The URL is read again at click time and passed both to the privacy page
						// and to analytics.
						String url = app.get("privacyurl");
						Intent intent = new Intent();
						intent.putExtra("url", url);
						Navigator.open(getActivity(), intent, Navigator.PRIVACY, Localization.Strings.get("profile_action_privacy"));
						Analytics.Tracker.track("privacy", "app", Logger.appId, url);
					}
				});
				privacy.addView(privacyCell);
			}

			// If discoverability is unavailable, the whole container_5b row is hidden.
			if (Discoverability.isAvailable()) {
				boolean isDiscoverable = Discoverability.isDiscoverable(getContext());

                SwitchCompat discoverableView = (SwitchCompat) rootView.findViewById(R.id.switchDiscoverable);
                // The state is set before the listener is attached here, so on the first pass this
                // call doesn't reach Discoverability.
                discoverableView.setChecked(isDiscoverable);
                discoverableView.setOnCheckedChangeListener(discoverableSwitchListener);

				TextView discoverableTitle = (TextView) rootView.findViewById(R.id.switchDiscoverableLabel);
				discoverableTitle.setTextColor(Localization.Strings.getColor("textcolor"));
				discoverableTitle.setContentDescription(Localization.Strings.get("networking_label_discoverable"));

				discoverableTitle.setText(Localization.Strings.get("networking_label_discoverable"));
				TextView discoverableDescription = (TextView) rootView.findViewById(R.id.switchDiscoverableDescription);
				discoverableDescription.setText(Localization.Strings.get("networking_label_discoverable_info"));
			} else {
				rootView.findViewById(R.id.container_5b).setVisibility(View.GONE);
			}

			/*
			* Push
			* */
			boolean isEnabled = PushHelper.isEnabled(Event.getInstance().getId());

            // The push switch reflects PushHelper's state for the current event and gets the
            // shared listener after its state is set.
            SwitchCompat pushSwitch = (SwitchCompat) rootView.findViewById(R.id.switchview);
            pushSwitch.setChecked(isEnabled);
            TextView pushTitle = (TextView) rootView.findViewById(R.id.push);
            pushTitle.setTextColor(Localization.Strings.getColor("textcolor"));
            pushTitle.setText(Localization.Strings.get("profile_action_allow_push"));

            pushSwitch.setOnCheckedChangeListener(pushSwitchListener);

			// The login row is hidden only for a "public" event (the default when unset) whose
			// login mode is neither "loginenabled" nor "private".
			if (currentEvent.get("permissions", "public").equals("public") &&
					!AppPrefs.UserSession.getLoginMode(context).equals("loginenabled") &&
					!AppPrefs.UserSession.getLoginMode(context).equals("private")) {
				rootView.findViewById(R.id.container_6).setVisibility(View.GONE);
			} else {
				LinearLayout loginContainer = (LinearLayout) rootView.findViewById(R.id.container_6);
				loginContainer.removeAllViews();

				Cell loginCell;

				// A logged-in user gets a logout cell that asks for confirmation; otherwise a
				// login cell opens Login. Both use the logout icon.
				if (AppPrefs.UserSession.isLoggedIn(getActivity())) {
					loginCell = new Cell(context, Localization.Strings.get("profile_action_logout"), ViewUtils.getIcon(getActivity(), R.drawable.icon_logout, Localization.Strings.getColor("actionImageOverlayColor")));

					loginCell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmLogout();
						}
					});
				} else {
					loginCell = new Cell(context, Localization.Strings.get("profile_action_login"), ViewUtils.getIcon(getActivity(), R.drawable.icon_logout, Localization.Strings.getColor("actionImageOverlayColor")));

					loginCell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Login starts for a result with request code 0; what comes back is
							// handled in onActivityResult.
							Intent intent = Login.createIntent(getContext());
							intent.putExtra("homebutton", false);
							intent.putExtra("restart", true);
							intent.putExtra("showFinishMenu", true);
							intent.putExtra("loginFromModule", true);
							startActivityForResult(intent, 0);
						}
					});
				}
				loginContainer.addView(loginCell);
			}
		}

		// TextUtils.isEmpty covers both null and "", so no pass URL leaves the fab untouched.
		if(!TextUtils.isEmpty(digitalPassUrl)){
			digitalPassButton = rootView.findViewById(R.id.fabDigitalPass);
			digitalPassButton.setVisibility(View.VISIBLE);
			backgroundDimmer = rootView.findViewById(R.id.background_dimmer);

			// When navbarColor is white, the fab is tinted with navigationColor instead.
			if (Localization.Strings.getColor("navbarColor") == Color.WHITE){
				digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(Localization.Strings.getColor("navigationColor")));
			} else {
				digitalPassButton.setBackgroundTintList(ColorStateList.valueOf(Localization.Strings.getColor("navbarColor")));
			}

			digitalPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
							// After a 200 ms delay, the tap toggles between two states. Opening
							// shows the close icon, the dimmer and the popup; closing restores the
							// badge icon, hides the dimmer and dismisses the popup.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
											if(fabCollapsed) {
												digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
												fabCollapsed = false;
												backgroundDimmer.setVisibility(View.VISIBLE);
												//Stop other events when dimmer is clicked
												backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
													@Override
													public boolean onTouch(View v, MotionEvent event) {
														// Returning true consumes every touch on the dimmer,
														// so the views beneath it get none while the popup
														// is open.
														return true;
													}
												});
												showDigitalPassPopup();
											}
											else{
												digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
												fabCollapsed = true;
												backgroundDimmer.setVisibility(View.GONE);
												// Dismissing also fires the popup's dismiss
												// listener, which repeats the same reset.
												if(downloadPopup!=null && downloadPopup.isShowing()){
													downloadPopup.dismiss();
												}
											}
								}
							},200);
				}
			});
		}

		applyHeaderColors();
	}

	/**
	 * Inflates the two-action pass layout into a new PopupWindow anchored below the fab. Outside
	 * touches close it, and every close goes through the dismiss listener, which puts the fab back
	 * in its collapsed state.
	 */
	public void showDigitalPassPopup(){
		LayoutInflater layoutInflater
				= (LayoutInflater) getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.dialog_layout, null);
		final LoopdTextView downloadPass = (LoopdTextView) popupView.findViewById(R.id.tv_download_pass);
		final LoopdTextView openWallet = (LoopdTextView) popupView.findViewById(R.id.tv_open_wallet);

		downloadPass.setText(Localization.PassStrings.Labels.get("digital_pass_download"));
		openWallet.setText(Localization.PassStrings.Labels.get("digital_pass_open_wallet_android"));

		downloadPopup = new PopupWindow(
				getActivity());

		// Measuring with 0, 0 (unspecified specs) gives the content's natural size, which then
		// becomes the popup size.
		popupView.measure(0, 0);
		downloadPopup.setWidth(popupView.getMeasuredWidth());
		downloadPopup.setHeight(popupView.getMeasuredHeight());

		downloadPopup.setContentView(popupView);

		// Closes the popup window when touch outside.
		downloadPopup.setOutsideTouchable(true);
		downloadPopup.setFocusable(true);

		// Removes default background.
		downloadPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		downloadPopup.showAsDropDown(digitalPassButton);

		// Runs on every dismissal, whether from an outside touch, an action or the fab, so
		// fabCollapsed always ends true.
		downloadPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				digitalPassButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
				fabCollapsed = true;
				backgroundDimmer.setVisibility(View.GONE);
			}
		});

		downloadPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download reports progress through onStart, onFinish and onError; the
				// progress dialog is used only when one exists.
				PassDownloader.download(getContext(), digitalPassUrl, new ApiCallbacks.ChannelsLoadListener() {
					@Override
					public void onStart() {
						if(progressDialog!=null) {
							progressDialog.show();
						}
					}

					@Override
					public void onFinish() {
						if(progressDialog!=null) {
							progressDialog.cancel();
						}
						// Dismissing here also restores the fab through the dismiss listener.
						downloadPopup.dismiss();
					}

					@Override
					public void onError(String errorMessage) {
						downloadPopup.dismiss();
						if(progressDialog!=null) {
							progressDialog.cancel();
						}

						// An empty error message is replaced by the generic localized "something
						// wrong" text before the toast.
						if ("".equals(errorMessage)) {
							errorMessage = Localization.Strings.get("general_alert_message_something_wrong");

						}
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		openWallet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PassDownloader.openWallet(getContext());
				downloadPopup.dismiss();
			}
		});
	}

  /**
   * getView is null before the view is created or after it is destroyed; the colouring is then
   * skipped.
   */
  private void applyHeaderColors(){
      View view = getView();

      if (view != null) {
          view.findViewById(R.id.header).setBackgroundColor(Localization.Strings.getColor("titleBackgroundColor"));
          ((TextView) view.findViewById(R.id.name)).setTextColor(Localization.Strings.getColor("titleFontColor"));
          ((TextView) view.findViewById(R.id.title)).setTextColor(Localization.Strings.getColor("titleFontColor"));
          ((TextView) view.findViewById(R.id.company)).setTextColor(Localization.Strings.getColor("titleFontColor"));
      }
  }

	@Override
	public void onResume() {
		// The screen is filled twice per resume: right away from cached data by populateProfile,
		// and again once fetchProfile's request completes.
		super.onResume();

		// refresh the profile to make sure we have the latest info
		fetchProfile();
			// Tracks the "launcherid" argument, null when absent.
			Analytics.Tracker.track("launcher", this.getArguments().getString("launcherid", null));
			this.populateProfile();

	}

	@Override
	public void onViewCreated(Bundle savedInstanceState) {
			super.onViewCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            // Registers the analytics page once, when the fragment is created.
            Analytics2.setPage(this, Analytics2.getPage("90", "list", null));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int layout = R.layout.fragment_profile_new;
		// rootView is kept across view recreations; when it is reused, it is removed from its old
		// parent, since a view can have only one, and viewReattached is set.
		if (rootView == null) {
			rootView = inflater.inflate(layout, container, false);
		} else {
			viewReattached = true;
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}	

	@Override
	public Object resolveOption(String key, Object value) {

		// special scenario: resolve this key dynamically
		if(value instanceof Boolean) {
			final boolean allFields = (Boolean) value;
			if(allFields)
				return ProfileApi.getAll();
			else
				return ProfileApi.getAll(getActivity());
		}
		return null;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// A 415 result without data gets an intent with the event id and a module link; a
		// "launcherid" of 7 gives "/launcherId:7". It is passed up as the activity result before
		// finishing, and super then receives the new intent.
		if(resultCode == 415 && data == null) {
			data = new Intent();
			data.putExtra("eventid", eventId);
			data.putExtra("linktomodule", "/launcherId:" + this.getArguments().getString("launcherid"));
			getActivity().setResult(415, data);
			getActivity().finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
