/*
 * Shows one user's leaderboard profile, chosen by the "id" argument. onCreate starts a
 * LoadUserTask that fetches the record off the main thread through LeaderboardLoader and hands it
 * to populateUser. populateUser fills the picture or initials, name, job line and overlays, or
 * leaves the screen when no usable record arrives. Because the instance is retained and the last
 * record is cached, a recreated view is filled again in onViewCreated without a new load. Users
 * other than the signed-in one get a report overlay that passes the record through the
 * activity-scoped UserViewModel to ReportUserDialog.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityFeed1.ReportUserDialog;
import com.melvovio.app.sessionui.UserViewModel;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;

public class UserDetailFragment extends BaseFragment {
	private LoadUserTask loadTask;
	private String userId;
	/** The last record handed to populateUser, kept so a recreated view can be filled again. */
	private DataRecord loadedUser;
	
	/**
	 * Taken from the activity's ViewModelProviders store, so it is the same instance other
	 * fragments of that activity see.
	 */
	private UserViewModel viewModel;
	
	/** The module that reports come from: the leaderboard. */
	private final String reportSource = "104";
	
	/**
	 * The activity can be gone when a dialog button or late task result calls this, so the null
	 * check avoids a crash.
	 */
	private void goBack() {
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Not cancelable, so the only way out is OK, which dismisses and then leaves the screen.
	 */
	private void showNoConnectionDialog() {
		AlertDialogs.show(
				getActivity(),
				false,
				"",
				Localization.get("general_alert_message_please_check_your_connection"),
				Localization.get("general_alert_button_ok"),
				new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm(View view, ConfirmDialog dialog) {
						dialog.dismiss();
						goBack();
					}
				}
		);
	}
	
	private void populateUser(final DataRecord user) {
		loadedUser = user;
		// With no view yet nothing can be filled; the record is already cached, and onViewCreated
		// calls this again later.
		if (getView() == null) {
			return;
		}
		// A record without "id" counts as missing and takes the leave-screen path below.
		if (user != null && user.has("id")) {
			int textColor = Localization.getColor("textcolor");
			
			getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
			getView().findViewById(R.id.view_details).setVisibility(View.VISIBLE);
			
			String firstname = user.getString("firstname");
			String lastname = user.getString("name");
			
			// Without an image URL the picture view is hidden and the initials view shown instead.
			if (user.has("imageurl")) {
				ImageView imageView = (RoundedImageView) getView().findViewById(R.id.iv_profile_picture);
				ImageLoader.load(imageView, user.values.get("imageurl"));
				imageView.setContentDescription(Localization.get("general_label_image"));
			} else {
				getView().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
				
				TextView initialView = getView().findViewById(R.id.tv_initial);
				initialView.setVisibility(View.VISIBLE);
				initialView.setTextColor(textColor);
				initialView.setText(StringUtils.getInitials(firstname, lastname));
			}
			
			TextView nameText = getView().findViewById(R.id.tv_name);
			nameText.setTextColor(textColor);
			
			// For example, firstname "Ada" and name "Lovelace" give "Ada Lovelace"; a missing
			// first name leaves just the last name.
			StringBuilder name = new StringBuilder();
			if (!StringUtils.isEmpty(firstname)) {
				name.append(firstname);
				name.append(" ");
			}
			if (!StringUtils.isEmpty(lastname)) {
				name.append(lastname);
			}
			
			nameText.setText(name);
			
			TextView detailText = getView().findViewById(R.id.tv_detail);
			detailText.setTextColor(textColor);
			
			// Function and company are joined by ", " when both are present.
			StringBuilder detail = new StringBuilder();
			if (!StringUtils.isEmpty(user.getString("function"))) {
				detail.append(user.getString("function"));
				detail.append(", ");
			}
			if (!StringUtils.isEmpty(user.getString("company"))) {
				detail.append(user.getString("company"));
			}
			
			detailText.setText(detail.toString());
			
			if (user.has("country")) {
				// The country overlay has no click listener, so it only shows the text with the
				// flag icon.
				ViewUtils.addOverlay(
						getView(),
						user.getString("country"),
						null,
						ViewUtils.createOverlayDrawable(
								getActivity(),
								R.drawable.icon_flag,
								Localization.getColor("actionImageOverlayColor")
						)
				);
			}
			//if user is current user, no report overlay should be displayed
			if (!UserSession.getUserId(getActivity()).equals(user.getString("id"))) {
				// The click captures this record and stores it in the shared view model before the
				// dialog reads it back, so the report targets the user on screen.
				final View overlay = ViewUtils.addOverlay(
						getView(),
						Localization.get("general_label_reportuser"),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								viewModel.setUser(user);
								ReportUserDialog dialog = new ReportUserDialog(getActivity(), viewModel.getUser(), reportSource);
								dialog.show();
							}
						},
						ViewUtils.createOverlayDrawable(
								getActivity(),
								R.drawable.icon_acces_denied_white,
								Localization.getColor("actionImageOverlayColor")
						)
				);
				overlay.setBackgroundDrawable(ViewUtils.getTransparentDrawable());
			}
			ViewUtils.applyLayout((ViewGroup) getView());
		} else {
			((Logger.ErrorLog) null).log("TC: Leaderboard", "No data found");
			
			// A null or id-less record while online just returns to the previous screen. While
			// offline, the dialog is shown first and its OK also returns.
			if (NetworkUtils.isConnected(getContext())) {
				goBack();
			} else {
				showNoConnectionDialog();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with loadTask and loadedUser, across configuration changes, so
		// onCreate does not run again and the load is not restarted.
		setRetainInstance(true);
		
		// getArguments() must be non-null here. An empty id closes the whole activity instead of
		// loading.
		userId = getArguments().getString("id");
		
		if (StringUtils.isEmpty(userId)) {
			getActivity().finish();
		} else {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			
			loadTask = new LoadUserTask(this);
			loadTask.execute(userId);
		}
		
		viewModel = ViewModelProviders.of(getActivity()).get(UserViewModel.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recorded each time a view is created, including after the retained fragment gets a new
		// view.
		Analytics2.track(this, Analytics2.createEvent("104", "detail", userId));
		return inflater.inflate(R.layout.layout_user_detail, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Refills a recreated view from the cached record; on first creation this is null and the
		// task result fills it instead.
		if (loadedUser != null) {
			populateUser(loadedUser);
		}
	}
	
	/**
	 * Static with a WeakReference so a pending load does not keep a destroyed fragment in memory;
	 * each callback returns early if the fragment has been collected.
	 */
	private static class LoadUserTask extends AsyncTask<String, Void, DataRecord> {
		private WeakReference<UserDetailFragment> activityRef;
		
		@Override
		protected DataRecord doInBackground(String... strings) {
			if (activityRef.get() == null) {
				return null;
			}
			Context context = activityRef.get().getContext();
			// The application context is passed to the loader, so the fragment's context is not
			// held during the background work.
			return new LeaderboardLoader().load(context.getApplicationContext(), strings[0]);
		}
		
		@Override
		protected void onPostExecute(DataRecord dataRecord) {
			super.onPostExecute(dataRecord);
			if (activityRef.get() == null) {
				return;
			}
			activityRef.get().populateUser(dataRecord);
		}
		
		@Override
		protected void onCancelled(DataRecord dataRecord) {
			super.onCancelled(dataRecord);
			if (activityRef.get() == null) {
				return;
			}
			activityRef.get().populateUser(dataRecord);
		}
		
		private LoadUserTask(UserDetailFragment fragment) {
			activityRef = new WeakReference<>(fragment);
		}
	}
}
