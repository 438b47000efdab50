/*
 * Builds and drives the settings screen for the current event or the app: language, metric unit,
 * login or logout, privacy link, discoverability, push notifications and a digital pass download
 * button. onCreateView keeps one root view across view recreation, and onActivityCreated fills it
 * only on first creation. It resolves eventId, calls updateSettingsViews (which also loads
 * digitalPassId), then wires click listeners and the pass button. Language and metric choices come
 * from list dialogs whose picked labels are mapped back to stored codes. Push changes and their
 * rollback go through the BackgroundTaskUtil callbacks, and a language change is applied from a
 * posted SetLanguageTask that closes the screen.
 */
package com.melvovio.app.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.ApiCallbacks;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.auth.AuthHelper;
import com.melvovio.app.modules.networking.helper.NetworkResponseListener;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.api.Discoverability;
import com.melvovio.app.modules.profile.api.ProfileApi;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Analytics.Tracker;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.Extras;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Localization.Appearance.PassStrings;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.MetricUnit;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PassDownloader;
import com.melvovio.app.utils.PushHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.LoopdTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment implements OnClickListener, BackgroundTaskUtil.BackgroundTaskCallback, NetworkResponseListener {
    /**
     * Event whose languages and settings are shown; set in onActivityCreated from the "eventid"
     * argument, or from the current Event when the argument is absent.
     */
    private String eventId;
    /**
     * Records from the last language dialog, kept so onLanguageSelected can map a chosen label
     * back to its language code.
     */
    private List<DataRecord> languages;
    /**
     * Set once the user accepts logging out with unsynced content; it stays true for the
     * fragment's life, so later logout attempts skip the offline warning.
     */
    private boolean contentSyncSkipped;

    /**
     * Applies a new language when run from the fragment's handler, after the dialog callback has
     * returned.
     */
    public class SetLanguageTask implements Runnable {
        String langSetting;

        public SetLanguageTask(final String langSetting) {
            this.langSetting = langSetting;
        }

        @Override
        public void run() {
            // The task is posted, so it can run after the fragment has lost its activity; it then
            // does nothing.
            if (getActivity() == null) {
                return;
            }
            DeviceUtils.putString(getActivity(), "language", langSetting);

            // The current eventId is stored again in the application and the database, so the
            // event stays selected after the language switch.
            TCApplication.setEventId(getActivity(), eventId);
            Database.saveEventId(Logger.appId, eventId);

            // The host activity gets result code 415 with the languageChanged extra and is then
            // closed by a back press, so the caller can react to the new language.
            final Intent data = new Intent();
            data.putExtra(Extras.languageChanged, true);
            getActivity().setResult(415, data);
            getActivity().onBackPressed();
        }
    }

    /**
     * Logged-in users must confirm before logging out; everyone else is sent to the login screen,
     * started for a result with request code 0.
     */
    private void handleLogoutClick() {
        if (AppPrefs.UserSession.isLoggedIn()) {
            confirmLogout();
        } else {
            final Intent intent = Login.createIntent(getContext());
            intent.putExtra("homebutton", false);
            intent.putExtra("restart", true);
            intent.putExtra("showFinishMenu", true);
            intent.putExtra("loginFromModule", true);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Asks "are you sure" with yes and no buttons; only yes reaches logout, and no simply leaves
     * the dialog with its null listener.
     */
    private void confirmLogout() {
        final ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(final View v, final ConfirmDialog dialog) {
                dialog.dismiss();
                logout();
            }
        };

        AlertDialogs.showConfirmDialog(getActivity(), false, "", Strings.getString("profile_alert_message_are_you_sure"), Strings.getString("general_alert_button_yes"), Strings.getString("general_alert_button_no"), confirmListener, null);
    }

    /**
     * Offline, the first call warns that content may not be synced; confirming sets
     * contentSyncSkipped and calls logout again, which then goes straight to AuthHelper.logout.
     */
    public void logout() {
        // log out directly if the sync warning was already accepted or the device is online
        if (contentSyncSkipped || NetworkChangeReceiver.isOnline(getActivity())) {

            AuthHelper.logout(getActivity());

        } else {
            final ConfirmDialog.ConfirmListener syncListener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(final View v, final ConfirmDialog dialog) {
                    dialog.dismiss();
                    contentSyncSkipped = true;
                    logout();
                }
            };
            AlertDialogs.showConfirmDialog(getActivity(), false, "", Strings.getString("settings_alert_message_not_all_content_synced"), Strings.getString("profile_action_logout"), Strings.getString("general_alert_button_cancel"), syncListener, null);
        }

    }

    /**
     * Loads event languages when an event is known, else app-wide languages, and shows their
     * labels as a list dialog.
     */
    private void showLanguageDialog() {
        final List<ListItem> items = new ArrayList<>();

        // The query result replaces the languages field each time the dialog opens, so
        // onLanguageSelected always matches against the list that was just shown.
        if (eventId == null) {
            languages = Database.queryList("languages", "appid", Logger.appId);
        } else {
            languages = Database.queryList("eventlanguages", "eventid", eventId);
        }

        for (final DataRecord record : languages) {
            // make sure to add only supported languages
            if (DeviceUtils.supportedLanguages.containsKey(record.getString("language", ""))) {
                // Because unsupported records are skipped, dialog positions do not line up with
                // indices in languages, which is why selection is matched by label rather than by
                // position.
                items.add(new ListItem(0, languageLabel(record.getString("language"))));
            }
        }

        AlertDialogs.showListDialog(getContext(), Strings.getString("settings_action_language"), items, new AlertDialogs.ItemListener() {
            @Override
            public void onItemSelected(final int position, final String item) {
                // Only the label is used downstream; position is passed along but
                // onLanguageSelected matches on the text.
                onLanguageSelected(position, item);
            }
        });
    }

    /**
     * Lists every MetricUnit by its localized label; onMetricSelected later finds the unit whose
     * label equals the chosen text.
     */
    private void showMetricDialog() {
        final List<ListItem> items = new ArrayList<>();
        final ArrayList<MetricUnit> metricUnits = MetricUnit.getAll();

        final Context context = getContext();
        // Labels need a context, so without one the list stays empty.
        if (context != null) {
            for (MetricUnit metricUnit : metricUnits) {
                items.add(new ListItem(0, metricUnit.getLabel(context)));
            }
        }

        AlertDialogs.showListDialog(getContext(), Strings.getString("settings_action_metric"), items, new AlertDialogs.ItemListener() {
            @Override
            public void onItemSelected(int position, String item) {
                onMetricSelected(position, item);
            }
        });
    }

    /**
     * Turns a language code into its localized name via the "lang_" string key. Hyphens become
     * underscores first, so both spellings match the Chinese rules: "zh-Hans" becomes "zh_Hans",
     * then "zh", giving key "lang_zh"; "zh-Hant" gives "lang_zh_TW"; "pt-BR" gives "lang_pt_BR".
     */
    private String languageLabel(final String languageCode) {
        final String languageKey = languageCode.replace("-", "_")
                .replace("zh_Hans", "zh").replace("zh_Hant", "zh_TW").replace("zh_CN", "zh");
        return Strings.getString("lang_" + languageKey);
    }

    /**
     * Counts languages in the same table showLanguageDialog will read; the dialog opens only when
     * there is more than one, so with zero or one language a tap does nothing.
     */
    public void onLanguageClicked() {
        final long languagesCount;
        if (eventId == null) {
            languagesCount = Database.count("languages", "appid", Logger.appId);
        } else {
            languagesCount = Database.count("eventlanguages", "eventid", eventId);
        }

        if (languagesCount > 1) {
            showLanguageDialog();
        }
    }

    public void onMetricClicked() {
        showMetricDialog();
    }

    /**
     * All three rows route to this fragment's onClick, which dispatches on the view id.
     */
    public void bindClickListeners() {
        rootView.findViewById(R.id.lang).setOnClickListener(this);

        rootView.findViewById(R.id.logout).setOnClickListener(this);
        rootView.findViewById(R.id.metric).setOnClickListener(this);
    }

    /**
     * Fills every dynamic setting row from stored preferences and database records, and sets
     * digitalPassId as a side effect. onActivityCreated relies on this by calling it before
     * checking for a pass, and onMetricSelected calls it again to refresh the unit label.
     */
    public void updateSettingsViews() {
        TextView txtView;

        txtView = (TextView) rootView.findViewById(R.id.version);
        txtView.setTextColor(Strings.getColor("textcolor"));
        PackageInfo pinfo;
        try {
            // Shows the app's versionName through the localized format string; if the package
            // cannot be found, the row keeps its previous text.
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            txtView.setText(String.format(Localization.Strings.getString("settings_label_version_android"), pinfo.versionName));
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        txtView = (TextView) rootView.findViewById(R.id.language);
        // The language and metric rows are announced to accessibility services as spinners,
        // because tapping them opens a choice list.
        txtView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        txtView.setTextColor(Strings.getColor("textcolor"));
        // DeviceUtils.getLanguage is read for this event, so the label reflects the language
        // stored for eventId.
        txtView.setText(languageLabel(DeviceUtils.getLanguage(getActivity(), eventId)));
        txtView = (TextView) rootView.findViewById(R.id.metricunit);
        txtView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        txtView.setTextColor(Strings.getColor("textcolor"));
        txtView.setText(DeviceUtils.getMetricUnit(getActivity()).getLabel(getContext()));

        // The pass id and the permissions come from the events record for eventId, so eventId must
        // be set before this method runs.
        final DataRecord appRecord = Database.findRecord("events", "id", eventId);

        digitalPassId = appRecord.getString("androiddigitalpass");

        final String permissions = appRecord.getString("permissions", "public");
        // The logout row stays visible when either the event or the user session has a non-public
        // permission. For example, event "public" with user "public" hides it, while event
        // "private" keeps it.
        final boolean isLoginNeeded = !permissions.equals("public") || !AppPrefs.UserSession.getPermission(getContext()).equals("public");
        if (isLoginNeeded) {
            rootView.findViewById(R.id.logout_container).setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The visible logout container is announced as a button for accessibility.
                    info.setClassName(Button.class.getName());
                }
            });
        } else {
            rootView.findViewById(R.id.logout_container).setVisibility(View.GONE);
        }

        final DataRecord app_record = Database.findRecord("app", "id", Logger.appId);
        // The privacy row exists only when the app record has a privacyurl; the container is
        // emptied first, so repeated calls to this method don't stack duplicate cells.
        if (app_record.hasValue("privacyurl")) {
            final Context context = getContext();
            if (context != null) {
                final LinearLayout privacyContainer = (LinearLayout) rootView.findViewById(R.id.privacy_container);
                privacyContainer.removeAllViews();
                final Cell cell = new Cell(context, Strings.getString("profile_action_privacy"), ViewUtils.tintIcon(getActivity(), R.drawable.icon_privacy, Strings.getColor("actionImageOverlayColor")));
                cell.initialize();
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The URL is read when the cell is tapped, from the app record captured
                        // when the cell was built, and the open is tracked with that URL.
                        final String url = app_record.getString("privacyurl");
                        final Intent i = new Intent();
                        i.putExtra("url", url);
                        Navigator.openPage(getActivity(), i, Navigator.PRIVACY_REQUEST, Strings.getString("profile_action_privacy"));
                        Tracker.track("privacy", "app", Logger.appId, url);
                    }
                });
                privacyContainer.addView(cell);
            }
        }

		/*
         * Discoverability
		 */
        if (Discoverability.isAvailable()) {
            // The switch starts from the stored discoverability state before the listener is
            // attached, so this initial setChecked does not send a change.
            boolean discoverable = Discoverability.isDiscoverable(getContext());
            SwitchCompat discoverableSwitch = (SwitchCompat) rootView.findViewById(R.id.switchDiscoverable);
            discoverableSwitch.setChecked(discoverable);
            discoverableSwitch.setOnCheckedChangeListener(discoverableListener);
            TextView discoverableLabel = (TextView) rootView.findViewById(R.id.switchDiscoverableLabel);
            discoverableLabel.setText(Localization.Strings.getString("networking_label_discoverable"));
            TextView discoverableDescription = (TextView) rootView.findViewById(R.id.switchDiscoverableDescription);
            discoverableDescription.setText(Localization.Strings.getString("networking_label_discoverable_info"));
        } else {
            rootView.findViewById(R.id.switchDiscoverableParent).setVisibility(View.GONE);
        }

        // With a current event, push is a single per-event switch. Without one, the row becomes a
        // link to the push settings page, and the opposite view is hidden in each case.
        if (Event.getInstance().getId() != null) {
            rootView.findViewById(R.id.push_notifications_list).setVisibility(View.GONE);
            // push notifications switch
            final boolean pushEnabled = PushHelper.isPushEnabled(Event.getInstance().getId());
            SwitchCompat sp = (SwitchCompat) rootView.findViewById(R.id.switchView);
            sp.setText(Strings.getString("profile_action_allow_push"));
            sp.setVisibility(View.VISIBLE);
            sp.setTextColor(Strings.getColor("textcolor"));
            sp.setChecked(pushEnabled);
            sp.setOnCheckedChangeListener(pushSwitchListener);
            sp.setChecked(pushEnabled);
            // Tapping anywhere in the row flips the switch, which fires pushSwitchListener just
            // like a direct toggle.
            rootView.findViewById(R.id.container_4).setOnClickListener(l -> {
                sp.setChecked(!sp.isChecked());
            });
        } else {
            rootView.findViewById(R.id.switchViewParent).setVisibility(View.GONE);
            final TextView push_global = (TextView) rootView.findViewById(R.id.push_notifications_list);
            push_global.setText(Strings.getString("profile_action_allow_push"));
            push_global.setVisibility(View.VISIBLE);
            push_global.setTextColor(Strings.getColor("textcolor"));
            rootView.findViewById(R.id.container_4).setOnClickListener(l -> {
                Navigator.openPage(getActivity(), new Intent(), Navigator.PUSH_REQUEST, Strings.getString("profile_action_allow_push"));
            });
        }
    }

    /**
     * Floating button that opens the digital pass menu; only found and shown when a pass id
     * exists.
     */
    private FloatingActionButton digitalPassFab;
    /**
     * Overlay shown while the pass menu is open; it consumes touches so the settings behind it
     * can't be used.
     */
    private View backgroundDimmer;
    /**
     * Whether the pass menu is closed. It is shared by the button's click handler and the popup's
     * dismiss listener, so both keep the icon and dimmer in step.
     */
    private boolean fabCollapsed = true;
    PopupWindow digitalPassPopup;
    /**
     * Set by updateSettingsViews from the event's androiddigitalpass field and used for the
     * download request.
     */
    private String digitalPassId;

    /**
     * Shows a popup under the pass button with two actions, download the pass or open the wallet.
     * Any dismissal restores the collapsed button state through the dismiss listener.
     */
    public void showDigitalPassPopup() {
        View popupView = getLayoutInflater().inflate(R.layout.dialog_layout, null);

        LoopdTextView tvDownloadPass = (LoopdTextView) popupView.findViewById(R.id.tv_download_pass);
        LoopdTextView tvOpenWallet = (LoopdTextView) popupView.findViewById(R.id.tv_open_wallet);

        tvDownloadPass.setText(PassStrings.getString("digital_pass_download"));
        tvOpenWallet.setText(PassStrings.getString("digital_pass_open_wallet_android"));

        digitalPassPopup = new PopupWindow(getActivity());

        // With unspecified measure specs the view reports its natural size, which becomes the
        // popup's exact width and height.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        digitalPassPopup.setWidth(popupView.getMeasuredWidth());
        digitalPassPopup.setHeight(popupView.getMeasuredHeight());

        digitalPassPopup.setContentView(popupView);
        digitalPassPopup.setOutsideTouchable(true);
        digitalPassPopup.setFocusable(true);

        // A background drawable is set so outside touches can dismiss the popup; it is transparent
        // so the inflated layout stays the only visible surface.
        digitalPassPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        digitalPassPopup.showAsDropDown(digitalPassFab);

        digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                fabCollapsed = true;
                backgroundDimmer.setVisibility(View.GONE);
            }
        });

        tvDownloadPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog can be null after onDestroyView, hence the checks in these
                // callbacks. Finish and error both dismiss the popup, which also resets the button
                // through its dismiss listener.
                PassDownloader.download(getContext(), digitalPassId, new ApiCallbacks.ChannelsLoadListener() {
                    @Override
                    public void onStart() {

                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }

                        digitalPassPopup.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        digitalPassPopup.dismiss();
                        // An empty error text is swapped for a generic message so the toast never
                        // shows blank.
                        if ("".equals(error)) {
                            error = Strings.getString("general_alert_message_something_wrong");
                        }
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        tvOpenWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the wallet also closes the popup, returning the button to its collapsed
                // state.
                PassDownloader.openWallet(getContext());
                digitalPassPopup.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. A reused view is detached from its old
        // parent, since a view can have only one parent, and is flagged so onActivityCreated skips
        // rebuilding it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_settings, container, false);
        } else {
            // rootView already available, get rid of it from current parent before use
            final ViewGroup parentP = (ViewGroup) rootView.getParent();
            if (parentP != null) {
                parentP.removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the pass download callbacks skip a dialog that belonged to the destroyed
        // view.
        progressDialog = null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen view is tracked on every activity creation, before the early return for a
        // reused view.
        Analytics2.trackView(this, Analytics2.createView("90", "detail", null));

        // A reused view already has its texts, listeners and pass button, so setting them up again
        // is skipped.
        if (viewReused) {
            return;
        }

        ViewUtils3.setLocalizedText(rootView, R.id.langtitle, "settings_action_language");

        if (AppPrefs.UserSession.isLoggedIn()) {
            ViewUtils3.setLocalizedText(rootView, R.id.logouttxt, "settings_action_logout");
        } else {
            ViewUtils3.setLocalizedText(rootView, R.id.logouttxt, "settings_action_login");
        }

        ViewUtils3.setLocalizedText(rootView, R.id.metrictitle, "settings_action_metric");

        ((TextView) rootView.findViewById(R.id.langtitle)).setTextColor(Strings.getColor("textcolor"));
        ((TextView) rootView.findViewById(R.id.logouttxt)).setTextColor(Strings.getColor("textcolor"));
        ((TextView) rootView.findViewById(R.id.metrictitle)).setTextColor(Strings.getColor("textcolor"));

        // getArguments() must be non-null here. The current Event's id is the fallback when no
        // "eventid" argument was given.
        eventId = getArguments().getString("eventid");
        if (eventId == null) {
            eventId = Event.getInstance().getId();
        }
        final boolean fromMyProfile = getArguments().getBoolean("from_my_profile");

        // Must run before the pass check below, since it is what loads digitalPassId.
        updateSettingsViews();
        bindClickListeners();

        // show the digital pass button if a pass is available
        if (!TextUtils.isEmpty(digitalPassId) && !EventUtils.isModuleHidden("90")) {
            digitalPassFab = (FloatingActionButton) rootView.findViewById(R.id.fabDigitalPass);
            digitalPassFab.setVisibility(View.VISIBLE);
            backgroundDimmer = rootView.findViewById(R.id.background_dimmer);

            // When navbarColor is exactly white, navigationColor tints the button instead of
            // navbarColor.
            if (Strings.getColor("navbarColor") == Color.WHITE) {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(Strings.getColor("navigationColor")));
            } else {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(Strings.getColor("navbarColor")));
            }

            digitalPassFab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The toggle runs 200 ms after the tap on a new handler. Each run flips
                    // fabCollapsed, switching between the close icon with dimmer and popup, and
                    // the badge icon with both removed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fabCollapsed) {
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
                                fabCollapsed = false;
                                backgroundDimmer.setVisibility(View.VISIBLE);
                                backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Returning true consumes every touch on the dimmer,
                                        // blocking the screen underneath while the menu is open.
                                        return true;
                                    }
                                });
                                showDigitalPassPopup();
                            } else {
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                                fabCollapsed = true;
                                backgroundDimmer.setVisibility(View.GONE);
                                // The popup may already be gone, for example after a download, so
                                // it is only dismissed if it exists and is showing.
                                if (digitalPassPopup != null && digitalPassPopup.isShowing()) {
                                    digitalPassPopup.dismiss();
                                }

                            }
                        }
                    }, 200);
                }
            });
        }

    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.logout: {
                handleLogoutClick();
                break;
            }
            case R.id.lang: {
                onLanguageClicked();
                break;
            }
            case R.id.metric: {
                onMetricClicked();
                break;
            }

        }
    }

    /**
     * Field listener, so the same instance can be detached and re-attached when the switch is
     * reverted without going through it.
     */
    private OnCheckedChangeListener pushSwitchListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            onPushToggled(buttonView, isChecked);
        }
    };

    private OnCheckedChangeListener discoverableListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The fragment is passed as the network response listener for the discoverability
            // update.
            Discoverability.setDiscoverable(getActivity(), SettingsFragment.this, isChecked);
        }
    };


    /**
     * Offline, the switch is flipped back and no task runs. The listener is removed during the
     * flip, so reverting does not call this method again.
     */
    private void onPushToggled(final CompoundButton buttonView, final boolean enabled) {
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(getContext(), Strings.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!buttonView.isChecked());
            buttonView.setOnCheckedChangeListener(pushSwitchListener);
            return;
        }

        Tracker.track("pushpermission", "app", Logger.appId, enabled ? "enabled" : "disabled");

        // The enabled flag goes to BackgroundTaskUtil with this fragment as the callback;
        // handleAction below branches on a Boolean data value, which matches the flag passed here.
        BackgroundTaskUtil.execute(this, this, "SettingAllowPushTask", enabled);
    }

    /**
     * Starts from the current language and takes the code of every record whose label equals the
     * chosen text, so if two records share a label the later one wins. The handler task is posted
     * only when the code actually changes.
     */
    private void onLanguageSelected(final int position, final String lang) {
        final String previousLanguage = DeviceUtils.getLanguage(getActivity(), eventId);
        String newLanguage = previousLanguage;
        for (final DataRecord r : languages) {
            if (languageLabel(r.getString("language")).equals(lang)) {
                newLanguage = r.getString("language");
            }
        }
        if (!previousLanguage.equals(newLanguage)) {
            getHandler().post(new SetLanguageTask(newLanguage));
        }
    }

    @Override
    public void onTaskStarted(final String tag) {

    }

    /**
     * Enabling returns true or false depending on ProfileApi.isEnabled(), and connects chat only
     * when the host is a TCActivity. Disabling returns whether the server took it, or null if the activity
     * is gone. Data that is not a Boolean also yields null.
     */
    @Override
    public Object handleAction(final String tag, final Object data) {
        // Only a Boolean carries a push choice; any other data reaches the final null.
        if (data instanceof Boolean) {
            final Boolean enabled = (Boolean) data;
            if (enabled) {
                if (ProfileApi.isEnabled()) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof TCActivity) {
                        ChatManager.connect((TCActivity) activity);
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (getActivity() != null) {
                return ProfileApi.getProfileData(getActivity());
            }
        }
        return null;
    }

    /**
     * Stores the toString of each unit whose localized label matches the chosen item, then
     * refreshes the whole settings view so the metric row shows the new label.
     */
    private void onMetricSelected(final int position, final String item) {
        final Context context = getContext();
        if (context != null) {
            final ArrayList<MetricUnit> metricUnits = MetricUnit.getAll();
            for (final MetricUnit mu : metricUnits) {
                if (mu.getLabel(context).equals(item)) {
                    DeviceUtils.setMetricUnit(getContext(), mu.toString());
                }
            }
        }
        // Runs even without a context, so the views are rebuilt whether or not a unit was saved.
        updateSettingsViews();
    }

    @Override
    public void onTaskProgress(final String tag, final Object data) {

    }

    /**
     * Only a Boolean false result rolls the per-event push switch back, with its listener detached
     * during the flip; other results, or no root view, leave it as is.
     */
    @Override
    public void onPushTaskFailed(final String tag, final Object data) {
        if (rootView == null) {
            return;
        }
        if (data != null && data instanceof Boolean && !(Boolean) data) {
            final SwitchCompat sp = (SwitchCompat) rootView.findViewById(R.id.switchView);
            sp.setOnCheckedChangeListener(null);
            sp.setChecked(!sp.isChecked());
            sp.setOnCheckedChangeListener(pushSwitchListener);
        }
    }


    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist.
     */
    public SettingsFragment() {
        // the profile listener is created here but never kept
        new ProfileApi.ProfileListener() {
            @Override
            public void onComplete() {
                // The progress dialog is dismissed only when it exists and is showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onStart() {

            }
        };
    }
}
