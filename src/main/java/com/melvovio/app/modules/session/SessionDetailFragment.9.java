package com.melvovio.app.modules.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.voting.PollVoteListener;
import com.melvovio.app.sessionui.SessionBadgeHost;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.LabelView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionDetailFragment extends BaseFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Object>,
		PollVoteListener {

	View rootView;

	DataRecord session;
	private LinearLayout actionContainer;
	private ImageView agendaStar;
	private TextView titleView;
	private TextView subtitleView;
	private int pollCount, pollLimit;
	private String currentType = Constants.DEFAULT_TYPE;

	private LinearLayout footerLayout;
	private boolean hasSideLayout;
	private boolean fromAgenda;
	private volatile String sessionId;
	SessionBadgeHost badgeHost;
	private boolean isMyAgenda;

	private int errorColor = Color.rgb(231, 76, 60);

	/**
	 * Binds the registration buttons, status labels, images, date and time, and header colours.
	 */
	private void setupViews(List<String> images) {
		// Expects session and rootView to be set, and agendaStar and actionContainer too when
		// fromAgenda is true. The images list is appended to in place, so the caller's list grows.
		SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(
				getHostActivity(), rootView,
				SessionRegistrationHelper.RegistrationType.session, sessionId,
				session.getString("eventid"));

		// Both conditions must hold: the session flag must be "1" and the agenda must be open. A
		// missing flag counts as not required.
		boolean registrationRequired = session.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isAgendaOpen();
		hasSideLayout = registrationRequired;

		// register button for session
		if ((registrationHelper.isRegisterable() && registrationRequired) || (fromAgenda && registrationRequired)) {

			final Context context = getContext();

			RelativeLayout container;
			// The layout holds two registration containers. Only the one for the current mode is
			// shown and the other is hidden, so buttons never appear twice.
			if (fromAgenda) {
				container = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
				rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
			} else {
				container = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
				rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
			}
			container.setVisibility(View.VISIBLE);

			footerLayout = (LinearLayout) rootView.findViewById(R.id.tag_container);

			final Button registerButton;
			if (fromAgenda) {
				registerButton = (Button) rootView.findViewById(R.id.session_register_button);
			} else {
				registerButton = (Button) rootView.findViewById(R.id.session_register_button_prev);
			}
			final Button unregisterButton;
			if (fromAgenda) {
				unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button);
			} else {
				unregisterButton = (Button) rootView.findViewById(R.id.session_unregister_button_prev);
			}

			// The title and subtitle fields refer to the same two buttons, so styling either name
			// styles the buttons.
			titleView = registerButton;
			subtitleView = unregisterButton;

			if (fromAgenda) {
				container.setGravity(Gravity.CENTER_HORIZONTAL);
				footerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			// These two fields hold colours, not counts: the title font colour and the title
			// background colour.
			pollCount = Localization.Strings.getColor("titleFontColor");
			pollLimit = Localization.Strings.getColor("titleBackgroundColor");

			if (fromAgenda) {
				GradientDrawable shape1 = (GradientDrawable) registerButton.getBackground();
				GradientDrawable shape2 = (GradientDrawable) unregisterButton.getBackground();

				registerButton.setTextColor(Localization.Strings.getColor("textcolorButtons"));
				shape1.setColor(Localization.Strings.getColor("buttonBackgroundColor"));
				unregisterButton.setTextColor(Localization.Strings.getColor("textcolorButtons"));
				shape2.setColor(Localization.Strings.getColor("buttonBackgroundColor"));

				registerButton.setTypeface(null, Typeface.BOLD);
				unregisterButton.setTypeface(null, Typeface.BOLD);
			} else {
				// Outside the agenda the header colours are swapped: button text takes the title
				// background colour and the button fill takes the title font colour.
				registerButton.setTextColor(pollLimit);
				unregisterButton.setTextColor(pollLimit);
				registerButton.setBackgroundColor(pollCount);
				unregisterButton.setBackgroundColor(pollCount);
			}

			// get session registration status
			boolean userIsRegistered = DatabaseHelper.Database.countRows("persprog",
					"sessionid", sessionId) > 0;

			boolean closed = session.getString("isclosed", "").equals("1");
			boolean full = session.getString("isfull", "").equals("1");

			registerButton.setText(Localization.Strings
					.getString("session_action_register"));
			unregisterButton.setText(Localization.Strings
					.getString("session_action_unregister"));

			// REGISTER
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In agenda mode both buttons only toggle agenda membership and make no
					// network call.
					if (fromAgenda) {
						toggleAgendaSession();
					} else {
						// Without a connection the progress dialog is never shown and only a
						// generic error toast appears.
						if (NetworkUtils.isOnline(getContext())) {
							progressDialog.show();
							registrationHelper.register(registerButton,
									restartHandler, errorHandler, progressDialog);
						} else {
							Toast.makeText(getContext(), Localization.Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			// UNREGISTER
			unregisterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fromAgenda) {
						toggleAgendaSession();
					} else {
						if (NetworkUtils.isOnline(getContext())) {
							progressDialog.show();
							registrationHelper.unregister(unregisterButton,
									restartHandler, errorHandler, progressDialog);
						} else {
							Toast.makeText(getContext(), Localization.Strings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			if (fromAgenda) {
				agendaStar.setVisibility(View.GONE);
				actionContainer.setVisibility(View.GONE);

				if (full) {
					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_full"), errorColor, errorColor, true));
				}

				if (isMyAgenda) {
					showRegistrationStatus(registerButton, unregisterButton, footerLayout, full);
				} else {
					// A session that is both full and closed shows no buttons. The checks below
					// can only hide more buttons, never show them again.
					if (full && closed) {
						unregisterButton.setVisibility(View.GONE);
						registerButton.setVisibility(View.GONE);
					}

					if (!full && !closed) {
						showRegistrationRequired(registerButton, unregisterButton, footerLayout);
					} else {
						if (full) {
							if (isMyAgenda) {
								unregisterButton.setVisibility(View.VISIBLE);
							} else {
								unregisterButton.setVisibility(View.GONE);
							}
						}
						registerButton.setVisibility(View.GONE);
					}
				}

				// A locked agenda overrides every choice above and hides both buttons and all
				// footer labels.
				if (AgendaManager.getInstance().isAgendaLocked()) {
					unregisterButton.setVisibility(View.GONE);
					registerButton.setVisibility(View.GONE);
					footerLayout.setVisibility(View.GONE);
				}
			} else {
				// Labels stack in order: full, then closed, then the registration status.
				if (full) {
					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_full"),
							pollCount,
							pollLimit));
				}
				if (closed) {
					footerLayout
							.addView(new LabelView(context,
									Localization.Strings
											.getString("session_label_closed"),
									pollCount, pollLimit));
				}

				// Registration wins over the full and closed flags, so a registered user can still
				// unregister.
				if (userIsRegistered) {
					registerButton
							.setVisibility(View.GONE);
					unregisterButton.setVisibility(View.VISIBLE);

					footerLayout.addView(new LabelView(context, Localization.Strings
							.getString("session_label_registered"), pollCount, pollLimit));
				} else if (!full && !closed) {
					registerButton.setVisibility(View.VISIBLE);
					unregisterButton.setVisibility(View.GONE);

					footerLayout
							.addView(new LabelView(context,
									Localization.Strings
											.getString("session_label_registrationrequired"),
									pollCount, pollLimit));
				} else {
					registerButton
							.setVisibility(View.GONE);
					unregisterButton
							.setVisibility(View.GONE);
				}
			}
		} else {
			rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
		}

		final ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

		// The main image comes first, followed by any extra session images from metavalues.
		if (session.containsKey("imageurl") && !fromAgenda) {
			images.add(session.getString("imageurl"));

			// Single quotes in the id are doubled so it stays inside the SQL string literal.
			for (DataRecord rec : DatabaseHelper.Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'")) {
				images.add(rec.getString("value"));
			}

			if (!fromAgenda) {
				pager.setAdapter(new ImagePagerAdapter(getHostActivity(), images,
						(LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
			}
		}

		// The pager stays hidden in agenda mode, even when images were passed in.
		if (images.size() == 0 || fromAgenda) {
			pager.setVisibility(View.GONE);
		}

		// "00/00/0000" means no date. A date that fails to parse falls back to the current date
		// instead of being skipped.
		if (session.containsKey("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
			Date d;
			try {
				d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
			} catch (ParseException e) {
				d = new Date();
				e.printStackTrace();
			}

			ViewUtils.setText(R.id.date, DateFormatter.formatDate(getHostActivity(), d), rootView);
		}
		// Time is shown only when start, end and date are all set. Otherwise both time and date
		// are cleared, which also removes any date set above. An "h" separator is turned into ":"
		// first, so "9h30" is formatted as "9:30".
		if (!session.getString("startdate", "").equals("1970-01-01 01:00:00") && !session.getString("enddate", "").equals("1970-01-01 01:00:00") && !session.getString("date", "00/00/0000").equals("00/00/0000"))
			ViewUtils.setText(com.facebook.stetho.R.id.time, DateFormatter.formatTime(getHostActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + DateFormatter.formatTime(getHostActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " + DateUtils2.getTimezoneName(Event.getInstance().getTimezone()), rootView);
		else {
			ViewUtils.clearText(com.facebook.stetho.R.id.time, rootView);
			ViewUtils.clearText(R.id.date, rootView);
		}

		LinearLayout headerLayout = ((LinearLayout) rootView.findViewById(R.id.header));

		if (fromAgenda) {

			TextView title = ((TextView) rootView.findViewById(R.id.name));
			title.setTextColor(Localization.Strings.getColor("textcolor"));
			TextView date = ((TextView) rootView.findViewById(R.id.date));
			date.setTextColor(Localization.Strings.getColor("textcolor"));
			TextView time = ((TextView) rootView.findViewById(com.facebook.stetho.R.id.time));
			time.setTextColor(Localization.Strings.getColor("textcolor"));

			// Agenda mode uses a plain white header with centred title, and the date and time
			// padded apart on either side.
			headerLayout.setBackgroundColor(ContextCompat.getColor(getHostActivity(),
					R.color.white));
			title.setTextSize(18);
			title.setGravity(Gravity.CENTER);
			date.setPadding(0, 0, 16, 0);
			time.setPadding(16, 0, 0, 0);
			date.setGravity(GravityCompat.END);
			time.setGravity(GravityCompat.START);
			date.setTextSize(13);
			time.setTextSize(13);

			// The star's icon and its accessibility description both show whether the session is
			// already in the agenda.
			if (isMyAgenda) {
                agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(
                        getHostActivity(), R.drawable.ic_star_filled,
                        Localization.Strings.getColor("actionImageOverlayColor")
				));

				agendaStar.setContentDescription(Localization.Strings.getString("general_label_remove_agenda"));
			} else {
				agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(
                        getHostActivity(), R.drawable.ic_star_empty,
                        Color.parseColor("#d1d1d1")
				));
				agendaStar.setContentDescription(Localization.Strings.getString("general_label_add_agenda"));
			}

			// Star taps go to this fragment's own onClick.
			agendaStar.setOnClickListener(this);
		} else {
			((TextView) rootView.findViewById(R.id.name)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			((TextView) rootView.findViewById(R.id.date)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			((TextView) rootView.findViewById(com.facebook.stetho.R.id.time)).setTextColor(Localization.Strings.getColor("titleFontColor"));
			// Outside agenda mode the header uses the same title colours as the registration
			// buttons.
			headerLayout.setBackgroundColor(Localization.Strings.getColor("titleBackgroundColor"));
		}
	}

    @Override
	public void onLoaderReset(Loader<Object> loader) {}

}
