/*
 * Shows the leads collected by badge scanning as a searchable list, lets the user open a lead,
 * sync leads with the server and email them to the address in the user session. The list is
 * rebuilt by reloadLeads from a raw SQL join of the leads, registrant and scanner tables, so leads
 * whose scanned code matches a registrant show that person and other leads show the scanned text
 * or vCard fields. In scanner mode the list covers every scanner's leads and can be grouped under
 * one header per scanner; otherwise it covers only the logged-in user's leads. Sync and email both
 * go through SyncTask, whose callbacks dismiss the shared progress dialog that onActivityCreated
 * creates.
 */
package com.melvovio.app.modules.attendee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.melvovio.app.modules.attendee.sync.SyncTask;
import com.melvovio.app.modules.favorites.email.EmailSetupDialog;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;
import com.melvovio.app.views.MenuHelper;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Setup runs in the order onCreate, onCreateView, onViewCreated, onActivityCreated,
 * onCreateOptionsMenu and onResume, and later steps read fields that earlier ones set.
 */
public class LeadTrackingFragment extends BaseListFragment {

    private ListItem.Adapter adapter;
    /**
     * True lists leads newest first; false groups them by scanner, which only the scanner-mode
     * query does.
     */
    private boolean sortByTime = true;
    private String eventId;
    private MenuItem mailMenuItem;
    private MenuItem syncMenuItem;
    private ProgressDialog progressDialog;
    /**
     * Chooses between all scanners' leads with a sort menu item (true) and only the current user's
     * leads with an automatic sync on start (false).
     */
    private boolean scannerMode;

    /**
     * Values are put straight into fields instead of arguments, so onActivityCreated falls back to
     * the "eventid" argument when eventId is still null.
     */
    public static LeadTrackingFragment newInstance(final String eventId, final boolean scannerMode) {
        LeadTrackingFragment fragment = new LeadTrackingFragment();
        fragment.eventId = eventId;
        fragment.scannerMode = scannerMode;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics2.trackScreen(this, Analytics2.screenName("91", "list", null));
        // A kept rootView is reused, and restoredView tells onActivityCreated to skip its one-time
        // setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lead_tracking, container, false);
        } else  {
            restoredView = true;
            // Android lets a view have only one parent, so the old parent must drop the view
            // before it is returned again.
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        ViewUtils3.setLabel(rootView, R.id.no_items, "leadtracking_label_no_items");

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call Android never calls onCreateOptionsMenu, and neither the mail item nor
        // the sort item would exist.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Asks the user before syncing instead of syncing at once.
            case 649:
                confirmSync();
                break;
            // Item 648 is the sort item added in scanner mode; its title always names the mode a
            // tap switches to. For example, while sorting by time the title offers grouping by
            // scanner, and a tap sets it to the time title and flips sortByTime to false.
            case 648:
                if (sortByTime) {
                    item.setTitle(Localization.Strings.get("leadtracking_action_sort_by_time"));
                } else {
                    item.setTitle(Localization.Strings.get("leadtracking_action_sort_by_scanner"));
                }
                sortByTime = !sortByTime;
                reloadLeads();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final ListView l, final View v, final int position, final long id) {
        Object o = l.getItemAtPosition(position);
        // Checks the exact class, so subclasses of ListItem are ignored; header rows share the
        // list and must not open a detail screen.
        if (o.getClass() == ListItem.class) {
            ListItem selectedObject = (ListItem) o;

            if (selectedObject.isHeader())
                return;

            // The lead is found again by the guid that reloadLeads put on the row, so the detail
            // screen always reads the stored record.
            DataRecord record = Database.getRecord("leads", "guid", selectedObject.getGuid());
            // A registrant id of "0", a missing one, or one with no row in the registrant table
            // all fall through to the code-based branches below.
            if (record.has("scannedregistrantid") && ! record.getString("scannedregistrantid").equals("0") && Database.count("registrant", "id", record.getString("scannedregistrantid")) > 0) {
                // Scanned code belongs to a known registrant
                Intent intent = new Intent();
                intent.putExtra("id", record.getString("scannedregistrantid"));
                Navigator.startActivity(getActivity(), intent, Navigator.REGISTRANT, Localization.Strings.get("registrant_title_detail"));
            } else if (record.getString("scannedcode", "").startsWith("BEGIN:VCARD")) {
                // Scanned code was a VCard
                String vcard = record.getString("scannedcode");
                Intent intent = new Intent();
                intent.putExtra("vcard", vcard);
                Navigator.startActivity(getActivity(), intent, Navigator.VCARD, Localization.Strings.get("attendee_title_detail"));
            } else {
                // Scanned code was something else
                Intent intent = new Intent();
                intent.putExtra("description", record.getString("scannedcode"));
                Navigator.startActivity(getActivity(), intent, Navigator.LEAD, Localization.Strings.get("lead_title_detail"));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Reading args here fails if neither newInstance nor arguments supplied an event id, so
        // callers must supply one of them.
        if (eventId == null)
            eventId = args.getString("eventid");
        // A restored view already has its buttons and dialog from the first pass, and those fields
        // stay on this same instance.
        if (restoredView)
            return;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(Localization.Strings.get("general_alert_message_loading"));
        // The dialog can't be cancelled, so only the sync or send callbacks close it.
        progressDialog.setCancelable(false);

        ViewUtils.setButton(LeadTrackingFragment.this, R.id.add_button, R.drawable.icon_qr, Localization.Strings.get("general_action_scan"), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent();
                intent.putExtra("eventid", eventId);
                Navigator.startActivity(getActivity(), intent, Navigator.SCAN, "Scan");
            }
        });

        ViewUtils.setButton(LeadTrackingFragment.this, R.id.email_button, R.drawable.icon_email, Localization.Strings.get("general_action_mail"), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                emailLeads();
            }
        });

        // Only the personal list syncs automatically when it opens; scanner mode syncs only when
        // the user confirms.
        if (!scannerMode) SyncTask.start(getActivity(), syncCallback, 64);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuHelper menuHelper = new MenuHelper(LeadTrackingFragment.this);
        menuHelper.inflate(menu, inflater);
        // mailMenuItem must be set before updateMenuState runs so that the item can be hidden when
        // there are no leads.
        mailMenuItem = menuHelper.getMailItem();

        if (scannerMode) {
            // The first title offers grouping by scanner, which matches the initial sortByTime
            // value of true.
            MenuItem item = menu.add(0, 648, 0, Localization.Strings.get("leadtracking_action_sort_by_scanner"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item.setIcon(ViewUtils.getIcon(getActivity(), R.drawable.icon_sessionfilter, Localization.Strings.getColor("navigationColor")));
        }

        updateMenuState();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is still built for users who are not logged in; requireLogin only asks them to
        // log in.
        if (!AppPrefs.UserSession.isLoggedIn()) {
            requireLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs before reloadLeads, so the mail item's visibility comes from the adapter of
        // the previous load, or is left alone on the first resume.
        updateMenuState();
        reloadLeads();
        // Runs after reloadLeads so the button matches the current count of unsynced leads.
        updateEmailButton();
    }

    /**
     * Shared by the automatic sync in onActivityCreated and the confirmed sync in confirmSync.
     */
    private SyncTask.Callback syncCallback = new SyncTask.Callback() {

        @Override
        public void onFinished(final String result) {
            // Stop progressdialog
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // Show message if there are still items not synced
            int notSynced = Database.count("leads", "synced", "0");
            // Leads count as unsynced when their synced column is "0"; any left over after the
            // sync get a short warning.
            if (notSynced != 0) {
                Toast.makeText(getActivity(), Localization.Strings.get("leadtracking_alert_message_not_synced"), Toast.LENGTH_SHORT).show();
            }

            ((AttendeeHost)getHost()).refresh();
        }
    };

    /**
     * The send result must be a JSON object whose "status" string is exactly "200" for success.
     */
    private SyncTask.Callback sendCallback = new SyncTask.Callback() {

        @Override
        public void onFinished(final String result) {
            // Stop progressdialog
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                String responseCode = json.getString("status");
                if (responseCode.equals("200")) {
                    showEmailSent();
                } else {
                    showError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
            }
        }

        private void showEmailSent() {
            AlertDialogs.showConfirm(
                getActivity(),
                false,
                "",
                Localization.Strings.get("leadtracking_alert_message_email_has_been_sent"));
        }

        private void showError() {
            AlertDialogs.showConfirm(
                getActivity(),
                false,
                "",
                Localization.Strings.get("general_alert_message_something_wrong"));
        }
    };

    private void emailLeads() {
        // The address comes from the user session, not from the event or the leads.
        String email = UserSession.getEmail(getActivity().getApplicationContext());
        if (email.equals("")) {
            // With no address stored, the setup dialog asks for one and then calls emailLeads
            // again, which checks the address once more and reopens the dialog if it is still
            // empty.
            new EmailSetupDialog(getActivity(), new EmailSetupDialog.Listener() {
                @Override
                public void onConfirm() {
                    emailLeads();
                }
            }, "general_alert_label_need_email_leadcapture").show();
        } else {
            // progressDialog exists only after onActivityCreated, which is also where this button
            // is wired, so the dialog is ready before a click can arrive.
            progressDialog.show();
            SyncTask.start(getActivity(), sendCallback, email);

            String scannerNameKey = EventUtils.getSetting("91", eventId);
            Analytics.Tracker.track("sendleads", "launcher", scannerNameKey, email);
        }
    }

    private void confirmSync() {
        ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(final View v, final ConfirmDialog dialog) {
                // The confirm dialog is dismissed first so that the progress dialog is the only
                // one on screen; syncCallback dismisses the progress dialog later.
                dialog.dismiss();
                SyncTask.start(getActivity(), syncCallback, 64);
                progressDialog.show();
            }
        };
        AlertDialogs.showConfirm(
            getActivity(),
            false,
            "",
            Localization.Strings.get("leadtracking_alert_message_not_synced"),
            Localization.Strings.get("leadtracking_alert_button_sync_now"),
            Localization.Strings.get("general_alert_button_cancel"),
            confirmListener, null);
    }

    /**
     * Uses "firstname name" only when both columns exist, else the username. For example, Ann and
     * Lee give "Ann Lee"; a record with only firstname Ann gives its username.
     */
    private String getScannerName(DataRecord scanner) {
        boolean hasFullname = scanner.has("firstname") && scanner.has("name");
        return hasFullname ? (scanner.getString("firstname") + " " + scanner.getString("name")) : scanner.getString("username");
    }

    private void reloadLeads() {
        List<DataRecord> records;
        Context context = getContext();
        String userId = UserSession.getUserId(getContext());

        // The scanner-mode queries don't filter by user, so every scanner's leads are listed.
        if (scannerMode) {
            // Build list of leads from database
            String query = "SELECT leads.*, registrant.*, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id LEFT JOIN scanner ON leads.userid = scanner.id WHERE leads.deleted == '0' ORDER BY scanner.firstname, scanner.name, scanner.username, leads.userid, DATETIME(timestampcreated) DESC";
            // The grouped query sorts by scanner name and then userid so each scanner's leads come
            // in one run, which the header check in the loop needs; the time query drops the
            // scanner join.
            if (sortByTime)
                query = "SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted == '0' ORDER BY DATETIME(timestampcreated) DESC";
            records = Database.rawQuery(query);
        } else {
            // Build list of leads from database; quotes in the user id are escaped for the SQL literal
            String query = "SELECT *, leads.guid AS guid, leads.scannedcode FROM leads LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id WHERE leads.deleted = '0' AND leads.userid = '" + String.valueOf(userId).replace("'", "''")  + "' ORDER BY DATETIME(timestampcreated) DESC";
            records = Database.rawQuery(query);
        }

        List<ListItem> items = new ArrayList<>();
        // Timestamps are read as GMT text such as "2020-01-31 14:05:00" and then shown in local
        // form by DateFormatter.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Holds the userid of the last header, so a new header is added each time the userid
        // changes. For example, userids A, A, B give two headers, one before the first A and one
        // before B.
        String lastiID = "";

        // Add leads to list
        for (DataRecord record : records) {

            // Looked up for every lead for both search text and scanner labels, even when no
            // header is needed.
            DataRecord scanner = Database.getRecord("scanner", "userid", record.getString("userid", ""));
            String searchText = record.getString("scannedcode") + " " + scanner.getString("username") + " " + scanner.getString("firstname") + " " + scanner.getString("name");

            // Add header per new scanner
            if (scannerMode && !sortByTime && !record.getString("userid", "").equals(lastiID)) {
                String name = getScannerName(scanner);
                // Headers reuse the guid of the first lead in their group, and onItemClick skips
                // them because isHeader is true.
                ListItem listItem = new ListItem(record.getString("guid"), name, "", null, null, scanner.getString("imageurl"));
                listItem.prepare();
                items.add(listItem);
                lastiID = record.getString("userid", "");
            }

            // Format created
            String created = "";
            try {
                Date d = dateFormat.parse(record.getString("timestampcreated"));
                // If parsing fails the exception is logged and the lead shows an empty date.
                created = DateFormatter.format(d.getTime(), getActivity());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The registrant columns come from the LEFT JOIN, so they exist only when the scanned
            // registrant id matched a registrant row.
            if (record.has("firstname") || record.has("name")) {
                // Create list item registrant
                String name, description;
                if (record.has("firstname") && record.has("name")) {
                    // The joined name goes only into the search text; the row shows description,
                    // function and company in their own fields.
                    name = StringUtils.join(" ", record.getString("firstname"), record.getString("name"), record.getString("company"), record.getString("function"));
                    description = StringUtils.join(" ", record.getString("firstname"), record.getString("name"));
                } else if (record.has("firstname")) {
                    name = StringUtils.join(" ", record.getString("firstname"), record.getString("company"), record.getString("function"));
                    description = record.getString("firstname");
                } else {
                    name = StringUtils.join(" ", record.getString("name"), record.getString("company"), record.getString("function"));
                    description = record.getString("name");
                }

                searchText += " " + name;

                if (scannerMode) {
                    // The company and scanner label are joined with "<br>"; without a company the
                    // detail is just the scanner label.
                    String detail = (record.has("company") ? record.getString("company") + "<br>" : "") + StringUtils.getLabel(context, getScannerName(scanner));

                    ListItem listItem = new ListItem(
                        record.getString("guid"),
                        description,
                        record.getString("function"),
                        detail,
                        created,
                        record.getString("imageurl", ""));
                        listItem.setSearchText(searchText);
                        items.add(listItem);
                } else {
                    ListItem listItem = new ListItem(
                        record.getString("guid"),
                        description,
                        record.getString("function"),
                        record.getString("company"),
                        created,
                        record.getString("imageurl", ""));
                        listItem.setSearchText(searchText);
                        items.add(listItem);
                }
            } else {
                // Create list item from the scanned code
                String description = record.getString("scannedcode");

                // Leads with no scanned code and no matching registrant are left out of the list.
                if (description == null || description.equals("")) continue;
                // A stored "extra" value replaces the scanned code as the displayed text.
                if (record.has("extra")) description = record.getString("extra");
                if (description.toLowerCase().startsWith("mailto:")) description = description.toLowerCase().replace("mailto:", "");
                String name = null;
                String function = null;

                if (description.startsWith("BEGIN:VCARD")) {
                    // From a vCard the first organization goes in the name slot, the formatted
                    // name becomes the description and the first title becomes the function.
                    VCard vcard = Ezvcard.parse(description).first();
                    ListProperty listProperty = vcard.getOrganization();
                    if (listProperty != null && listProperty.getValues().size()>0) {
                        name = (String) listProperty.getValues().get(0);
                    }
                    SimpleProperty fullName = vcard.getFormattedName();
                    if (fullName != null) {
                        description = (String) fullName.getValue();
                    }
                    if (vcard.getTitles().size()>0) {
                        function = vcard.getTitles().get(0).getValue();
                    }
                }

                if (scannerMode) {
                    // In scanner mode a non-empty function gets the scanner label on a new "<br>"
                    // line; otherwise the label stands alone in the function slot.
                    if (function != null && !function.isEmpty()) {
                        function += "<br>";
                        function += StringUtils.getLabel(context, getScannerName(scanner));
                    }
                    // A missing function, or one holding the text "null", is replaced by the
                    // scanner label alone.
                    if(function==null || function.equals("null"))
                        function = StringUtils.getLabel(context, getScannerName(scanner));

                    ListItem listItem = new ListItem(record.getString("guid"), description, name, function, created, "");
                    listItem.setSearchText(searchText);
                    items.add(listItem);
                } else {
                    ListItem listItem = new ListItem(record.getString("guid"), description, name, function, created, "");
                    listItem.setSearchText(searchText);
                    items.add(listItem);
                }
            }
        }

        // The fragment may have been detached while the queries ran; then the list and labels are
        // left as they were.
        if (getContext() != null) {
            // Build adapter
            adapter = new ListItem.Adapter(getActivity(), items, R.drawable.icon_file);
            adapter.setItemLayout(R.layout.cell_tcobject_with_right_text);
            setListAdapter(adapter);

            // Show no content message
            getView().findViewById(R.id.no_content).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

            ViewUtils.setText(R.id.leadtracking_label_explain_scan_code, Localization.Strings.get("leadtracking_label_explain_scan_code"), rootView);
            ViewUtils.setText(R.id.leadtracking_label_explain_email_leads, Localization.Strings.get("leadtracking_label_explain_email_leads"), rootView);
        }
    }

    private void updateMenuState() {
        if (adapter != null && mailMenuItem != null) {
            // Email from the menu is offered only when the list has rows.
            mailMenuItem.setVisible(adapter.getCount() != 0);
        }
        if (syncMenuItem == null) {
            return;
        }
        int notSynced = Database.count("leads", "synced", "0");
    }

    private void updateEmailButton() {
        // While any lead is unsynced, the email button keeps its label but shows the unsynced icon
        // and asks to sync instead of sending, so leads are emailed from this button only after
        // every one has synced.
        if (Database.count("leads", "synced", "0") != 0) {
            ViewUtils.setButton(this, R.id.email_button, R.drawable.ic_not_sync, Localization.Strings.get("general_action_mail"), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    confirmSync();
                }
            });
        } else {
            ViewUtils.setButton(this, R.id.email_button, R.drawable.icon_email, Localization.Strings.get("general_action_mail"), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    emailLeads();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Results for request 650 are ignored.
            case 650:
                break;
            default:
                switch(resultCode) {
                    // A result of 415 with no data is passed up to the parent activity with the
                    // event id and, when arguments exist, a "/launcherId:" link built from the
                    // "launcherid" argument, and then the parent closes.
                    case 415:
                        if (data == null) {
                            Bundle args = getArguments();
                            final Activity parent = getActivity();
                            if (parent != null) {
                                Intent result = new Intent();
                                result.putExtra("eventid", eventId);
                                if (args != null) {
                                    String tabId = getArguments().getString("launcherid");
                                    String linkToModule = "/launcherId:"+tabId;
                                    result.putExtra("linktomodule", linkToModule);
                                }
                                parent.setResult(415, result);
                                parent.finish();
                            }
                        }
                    break;
                    default:
                        // For any other result, the activity closes if the session no longer has
                        // access to the current event.
                        if (!UserSession.hasAccess(getContext(), Event.getCurrent().getId())) {
                            getActivity().finish();
                        }
                }
                break;
        }
    }
}
