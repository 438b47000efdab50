/*
 * Shows a scavenger-hunt list for one launcher, and optionally one group, and lets the user scan
 * codes to collect its items. Items are read from ScavengerHuntRepository on an io thread and
 * shown through the inner ArrayAdapter. The scan button opens a scanner with request code 650, and
 * onActivityResult looks the scanned code up. For an uncollected item, collectByCode updates the
 * row, writes the scan off the main thread, then showCongratulations checks whether the group is
 * complete. onViewCreated must create huntRepository before the loads start, and the load
 * subscriptions are disposed in onDestroy.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.user.dialogs.UserInfoDialog;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ScavengerHuntFragment extends BaseListFragment {
    /**
     * Row from the "launchers" table matching the launcherid argument, set in onCreate; read for
     * eventid, description and splashscreenurl.
     */
    private DataRecord launcher;
    private ProgressBar progressBar;
    /**
     * Created in onViewCreated; list taps, scan results and both loads use it, so they rely on
     * that having run first.
     */
    private ScavengerHuntRepository huntRepository;
    /**
     * Stays null until loadItems receives a non-empty list; collectByCode and showCongratulations
     * return early while it is null.
     */
    private ScavengerHuntAdapter adapter;
    private CompositeDisposable disposables = new CompositeDisposable();
    private String launcherId;
    /**
     * Comes from the "groupid" argument and scopes item loading, completion checks and code
     * lookups.
     */
    private String groupId;

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The request code 650 is what onActivityResult matches to recognise the scanner's result.
     */
    private void launchScanner() {
        Intent intent = new Intent();
        Navigator.navigateForResult(getActivity(), intent, Navigator.SCANNER,
                Localization.getString("scan_title_scan"), 650);
    }

    /**
     * Finds the code among the items already loaded into the adapter, updates the row, then
     * records the scan in the repository.
     */
    private void collectByCode(final String code) {
        if (adapter == null)
            return;

        final int position = adapter.findPosition(code);

        if (position == -1) {
            // no result found
            return;
        }

        // The row changes before the repository write, so the user sees the result without waiting
        // for the io thread.
        collectItem(position);

        final ScavengerHuntItem item = adapter.getItem(position);
        // markScanned runs on io, and showCongratulations runs on the main thread only after it
        // returns, so the completion check sees the new scan; the true value only gives the
        // Observable an item to emit.
        Observable.fromCallable(() -> {
            huntRepository.markScanned(launcher.get("eventid"),
                    item.id);
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> showCongratulations());
    }

    /**
     * Marks the in-memory item as scanned and refreshes its row, either by a fade animation or by
     * a redraw.
     */
    public void collectItem(int position) {
        final ScavengerHuntItem item = adapter.getItem(position);
        if (item == null)
            return;

        // Only emptiness is tested later: any non-empty value makes getView draw the checked icon.
        item.scanned = "0";

        final View view = adapter.getVisibleView(position);

        // An off-screen row has no child view to animate, so notifyDataSetChanged lets getView
        // draw the checked icon when the row comes back into view.
        if (view == null) {
            adapter.notifyDataSetChanged();
        } else {
            // start animation

            TextView txt = view
                    .findViewById(R.id.initial);
            final ImageView trophy = view.findViewById(R.id.icon);
            // Fades the initial text out and the trophy in over one second; the checked drawable
            // is set on the trophy as it fades in.
            txt.animate().alpha(0).setDuration(1000);
            trophy.setAlpha(0);
            trophy.setVisibility(View.VISIBLE);
            trophy.animate().alpha(1).setDuration(1000);
            trophy.setImageResource(R.drawable.scavenger_checked);
        }
    }

    /**
     * Reads the items for groupId on io and, on the main thread, replaces the adapter with one
     * built from the new list.
     */
    public void loadItems() {
        Observable.fromCallable(() -> {
            List<ScavengerHuntItem> scavengerHuntItems;

            scavengerHuntItems = huntRepository.getItems(groupId);
            return scavengerHuntItems;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<List<ScavengerHuntItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<ScavengerHuntItem> items) {
                        // For a null or empty list the adapter keeps its earlier value, which is
                        // null on a first load, so the list stays empty and scans find nothing to
                        // collect.
                        if (items == null || items.isEmpty()) {
                            Logger.Debug.log("Scavenger Hunt", "No items found");
                        } else {
                            // Both branches build the same adapter; hasGroups matters again in
                            // onListItemClick, where it decides whether a tap opens a group.
                            if (huntRepository.hasGroups()) {
                                showNestedItems(items);
                            } else {
                                showItems(items);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Acts only when the repository reports the group complete: it tracks the completion, then
     * prefers congratulationsurl over congratulationstext.
     */
    private void showCongratulations() {
        if (adapter == null)
            return;
        // This header comes from the "scavengerhunt" table keyed by launcherid, not from the
        // launcher record.
        DataRecord header = DatabaseHelper.getFirst("scavengerhunt",
                "launcherid", launcherId);

        if (huntRepository.isCompleted(groupId)) {
            Analytics.Tracker.trackAction("scavengerhuntcomplete", getSourceType(),
                    getSourceId(), groupId);
            if (header.has("congratulationsurl")) {
                Intent intent = new Intent();
                String pubUrl = header.get("congratulationsurl");
                // The separator depends on an existing query: "page?lang=en" becomes
                // "page?lang=en&appid=…&deviceid=…", while "page" becomes
                // "page?appid=…&deviceid=…".
                final String url = pubUrl + (pubUrl.contains("?") ? "&" : "?") + "appid=" + Logger.APP_ID + "&deviceid="
                        + DeviceUtils.getDeviceId(getActivity());

                intent.putExtra("url", url);
                Navigator.navigate(getActivity(), intent, Navigator.WEB,
                        Localization.getString("catalog_title_detail"));
            } else if (header.has("congratulationstext")) {
                AlertDialogs.showMessage(getActivity(), false, "",
                        header.get("congratulationstext"));
            }
        }
    }

    /**
     * Opens the splash gallery at most once per eventid; the shown flag is saved before the
     * activity starts.
     */
    private void showSplashScreen() {
        DataRecord header = launcher;
        if (header.has("splashscreenurl") && !huntRepository.isSplashShown(header.getValue("eventid",false))) {
            huntRepository.setSplashShown(header.getValue("eventid", false), true);
            Intent intent = new Intent(getActivity(), Gallery.class);
            intent.putExtra("urls", header.get("splashscreenurl"));
            intent.putExtra("showClose", true);
            startActivity(intent);
        }
    }

    private void loadEventStatus() {
        // Syncs the event status on io with a new repository instance; the returned string decides
        // whether items reload.
        Observable.fromCallable(() -> new ScavengerHuntRepository()
                .syncStatus(launcher.get("eventid")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(String status) {
                // An empty status skips the reload and congratulations; onComplete still hides the
                // progress bar.
                if (StringUtils.isEmpty(status))
                    return;
                // Only "SUCCESS" reloads items, but any non-empty status runs showCongratulations.
                // Because loadItems is asynchronous, that check sees whatever adapter is already
                // set.
                if ("SUCCESS".equals(status)) {
                    loadItems();
                }
                showCongratulations();
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {
                // The progress bar is hidden here and in onError.
                hideProgress();
            }
        });
    }

    private void showNestedItems(List<ScavengerHuntItem> items) {
        adapter = new ScavengerHuntAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    private void showItems(List<ScavengerHuntItem> items) {

        adapter = new ScavengerHuntAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    /**
     * Nested mode is set by onListItemClick when it opens a group as a new instance of this
     * screen.
     */
    private String getSourceType() {
        if (getArguments().getBoolean("isNested", false)) {
            return "group";
        }
        return "launcher";
    }

    /**
     * In nested mode each call also records a group view before returning groupId.
     */
    private String getSourceId() {
        if (getArguments().getBoolean("isNested", false)) {
            Analytics.Tracker.trackView("group", groupId);
            return groupId;
        } else {
            return getArguments().getString("launcherid");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing stops the pending loadItems and loadEventStatus callbacks from touching this
        // fragment after it is destroyed.
        disposables.dispose();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Arguments must be present here: launcherid selects the launcher record and groupid
        // scopes every repository query.
        Bundle args = getArguments();
        launcherId = args.getString("launcherid");
        launcher = DatabaseHelper.getFirst("launchers", "id", launcherId);
        groupId = args.getString("groupid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view recreation; a reused view is detached from its old parent first,
        // because a view can have only one parent.
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // 16 is the id onCreateOptionsMenu gives the info item; the base handler still runs
        // afterwards.
        if (item.getItemId() == 16) {
            Intent myIntent = new Intent(getActivity(), Gallery.class);
            myIntent.putExtra("urls", launcher.get("splashscreenurl"));
            myIntent.putExtra("showClose", true);
            startActivity(myIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        DataRecord header = launcher;
        // The info item exists only when a splash URL exists, so id 16 always has a URL to open.
        if (header.has("splashscreenurl")) {
            MenuItem myItem = menu.add(0, 16, 0,
                    Localization.getString("scavengerhunt_action_info"));
            myItem.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_info,
                    Localization.getColor("navigationColor")));
            myItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With groups, a tap opens this screen again for that group with isNested set; otherwise
        // it opens the catalog detail for the item's id.
        ScavengerHuntItem item = (ScavengerHuntItem) l.getItemAtPosition(position);
        if (huntRepository.hasGroups()) {
            Intent intent = new Intent();
            intent.putExtra("groupid", item.id);
            intent.putExtra("isNested", true);
            intent.putExtra("launcherid", launcherId);

            Navigator.navigate(getActivity(), intent, Navigator.SCAVENGER_HUNT,
                    item.title);

        } else {

            Intent intent = new Intent();
            intent.putExtra("id", item.id);
            Navigator.navigate(getActivity(), intent, Navigator.CATALOG_DETAIL,
                    Localization.getString("catalog_title_detail"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The progress bar must be found here, before loadEventStatus can hide it.
        progressBar = view.findViewById(R.id.progressBar);

        Analytics2.trackScreen(this, Analytics2.screenOf("92", "list", null));

        TextView description = view.findViewById(R.id.description);
        DataRecord header = launcher;
        if (header.has("description")) {
            description.setText(header.get("description"));
        } else {
            description.setVisibility(View.GONE);
        }

        ImageView addButton = view.findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.getPaint().setColor(Localization.getColor("navbarColor"));
        // The QR icon is tinted only on a white navbar colour, so it stays visible on the oval
        // background; otherwise the layout's own drawable stays.
        if (Localization.getColor("navbarColor") == Color.WHITE) {
            Drawable drawable = ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_qr,
                    Localization.getColor("navigationColor"));
            addButton.setImageDrawable(drawable);
        }
        addButton.setBackground(shape);
        addButton.setContentDescription(Localization
                .getString("general_action_scan"));
        addButton.setOnClickListener(v -> {
            // A logged-in user scans directly. With no user id, a UserInfoDialog opens and the
            // scan starts only if its callback finds an id. With an id but no login, the scan
            // starts directly.
            if (UserSession.isLoggedIn(TCApplication.getInstance()
                    .getApplicationContext())) {
                launchScanner();
            } else if (StringUtils.isEmpty(UserSession.getUserId(TCApplication.getInstance()
                    .getApplicationContext()))) {
                new UserInfoDialog(v.getContext(), () -> {
                    if (!StringUtils.isEmpty(UserSession.getUserId(TCApplication.getInstance()
                            .getApplicationContext()))) {
                        launchScanner();
                    }
                }, "").show();
            } else {
                launchScanner();
            }
        });

        // The repository must exist before loadItems and loadEventStatus run; the two loads then
        // run at the same time.
        huntRepository = new ScavengerHuntRepository();
        loadItems();

        loadEventStatus();
        // Runs after the loads start, so the gallery opens on top while the list fills in.
        showSplashScreen();
        Analytics.Tracker.trackView(getSourceType(), getSourceId());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only 650, the scanner's code, is handled here; every other request goes to the base
        // class.
        if (requestCode == 650) {
            if (intent != null && !StringUtils.isEmpty(intent.getStringExtra("SCAN_RESULT"))) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                Analytics.Tracker.trackAction("scannedscavengerhunt", getSourceType(),
                        getSourceId(), scanResult);

                Logger.Debug.log("Scavenger Hunt", "Scan code : " + scanResult);
                // The repository lookup, not the adapter, picks the outcome: an empty id means an
                // unknown code, an empty scanned value means not yet collected, and anything else
                // means already collected.
                ScavengerHuntItem result = huntRepository
                        .findByCode(groupId, scanResult);
                if (StringUtils.isEmpty(result.id)) {
                    // no result found
                    Toast.makeText(
                            getActivity(),
                            Localization
                                    .getString("scavengerhunt_label_no_results_for_this_code"),
                            	Toast.LENGTH_SHORT).show();

                } else if (StringUtils.isEmpty(result.scanned)) {
                    // not collected yet

                    collectByCode(scanResult);

                } else {
                    // already collected
                    Toast.makeText(
                            getActivity(),
                            Localization
                                    .getString("scavengerhunt_label_already_scanned"),
                            	Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private class ScavengerHuntAdapter extends ArrayAdapter<ScavengerHuntItem> {
        public ScavengerHuntAdapter(Context context, List<ScavengerHuntItem> accolades) {
            // Passing 0 as the resource is fine because getView inflates its own cell layout.
            super(context, 0, accolades);
        }

        /**
         * Checks every item in order, skipping those without a code, and returns the first exact
         * match or -1. For codes [null, "A", "B"], "B" gives 2.
         */
        public int findPosition(String code) {

            int count = getCount();

            for (int i = 0; i < count; i++) {

                ScavengerHuntItem item = getItem(i);

                if (StringUtils.isEmpty(item.code))
                    continue;

                if (item.code.equals(code)) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused, and each field is set on every call, so a reused
            // row never keeps another item's icon.
            ScavengerHuntItem userItem = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.cell_tcobject_square, parent, false);
            }
            TextView textView = convertView
                    .findViewById(R.id.text);
            TextView textView2 = convertView
                    .findViewById(R.id.sub1);
            TextView textView3 = convertView
                    .findViewById(R.id.sub2);
            ImageView imageView = convertView.findViewById(R.id.icon);

            textView.setText(userItem.title);

            textView2.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);

            imageView.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(userItem.scanned)) {
                imageView.setImageResource(R.drawable.scavenger_throphy);
            } else {
                imageView.setImageResource(R.drawable.scavenger_checked);
            }

            return convertView;
        }

        /**
         * Turns an adapter position into a child index by subtracting the first visible position:
         * with first visible 5, position 7 gives child 2, while position 3 gives -2 and returns
         * null.
         */
        public View getVisibleView(int position) {

            int firstPosition = getListView().getFirstVisiblePosition();

            int wantedChild = position - firstPosition;

            return wantedChild >= 0 && wantedChild < getListView().getChildCount()
                    ? getListView().getChildAt(wantedChild)
                    : null;
        }
    }
}
