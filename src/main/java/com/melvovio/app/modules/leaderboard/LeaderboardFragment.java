/*
 * Shows a paged leaderboard. The first three records fill fixed header slots with a picture or
 * initials, a name and points, and each later record becomes a row of a RecyclerView whose adapter
 * reads the fragment's list shifted by three. A LeaderboardLoadTask fetches a window of records at
 * an offset off the main thread and hands it to onDataLoaded, which replaces the held list and
 * rebinds. Swipe-to-refresh calls loadData(false) and scrolling to the end calls loadData(true).
 * loadAtOffset turns Position values into the next offset, and one task is kept at a time.
 */
package com.melvovio.app.modules.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppPrefs;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the click listener for the header pictures, the header initials and the list rows, whose
 * tags carry the DataRecord to open, and as the swipe-refresh listener.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Last non-empty window returned by the loader; indexes 0 to 2 fill the header and index 3
     * onward backs the list. Each load replaces it rather than appending to it.
     */
    private List<DataRecord> records;
    /**
     * Registrant id of the signed-in user, read in onCreate; used to find and highlight that
     * user's row.
     */
    private String userId;
    /**
     * Position of the user's row found on the first load, stored as records index minus two.
     */
    private int myPosition;
    /**
     * Theme text colour read in onCreateView and handed to the adapter for row text.
     */
    private int textColor;

    /**
     * The single load in flight; startLoadTask cancels any previous task before replacing it.
     */
    private LeaderboardLoadTask loadTask;

    private RecyclerView recyclerView;
    private LeaderboardAdapter adapter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    //Top three views
    private View picFrame1;
    private View picFrame2;
    private View picFrame3;

    //Top three views
    private RoundedImageView picture1;
    private RoundedImageView picture2;
    private RoundedImageView picture3;

    private TextView initial1;
    private TextView initial2;
    private TextView initial3;

    private TextView name1;
    private TextView name2;
    private TextView name3;

    private TextView points1;
    private TextView points2;
    private TextView points3;

    /**
     * Offset of the last requested load. The initial -1 marks the first load, which alone triggers
     * the scroll to the user's own row in onDataLoaded.
     */
    private int offset = -1;

    /**
     * Set when the user starts dragging and cleared once an end-of-list load fires, so each drag
     * triggers at most one load.
     */
    private boolean loadMore;
    /**
     * Scratch values from the last downward scroll, compared to tell when the last item is in
     * view.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;

    /**
     * Limits the no-connection toast to once per fragment instance.
     */
    private boolean noConnectionShown = false;

    /**
     * Swaps the list for the empty view with the localized instruction text; does nothing when the
     * view is gone, as when a load finishes after onDestroyView.
     */
    private void showEmptyState() {

        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
        getView().findViewById(R.id.view_loading).setVisibility(View.GONE);

        ((TextView) getView().findViewById(R.id.tv_message)).setText(Localization.Strings.get("leaderboard_label_instruction_text"));
    }


    /**
     * Opens the info screen under the localized info title; reached from the menu item added in
     * onCreateOptionsMenu.
     */
    private void showInfo() {
        Navigator.open(getActivity(), new Intent(), Navigator.TYPE_INFO,
                Localization.Strings.get("aroundme_label_info"), Navigator.Target.Activity, true);
    }

    /**
     * Derives the next offset from the Position of one held record and starts a task for it. With
     * more than three records, a scroll load (isRefresh true) reads the last record and starts at
     * its position. A swipe refresh reads the first list row, index 3, and starts 25 before it,
     * floored at zero: Position 40 gives offset 15, and Position 10 gives 0. With one to three
     * records the last record is used, and with none the offset is 0.
     */
    private synchronized void loadAtOffset(boolean isRefresh) {

        int offset = 0;

        if (records != null && !records.isEmpty()) {
            int size = records.size();

            DataRecord lastRecord = null;

            if (1 == size) {
                lastRecord = records.get(0);
            } else if (3 >= size) {
                lastRecord = records.get(size - 1);
            } else {
                if (isRefresh) {
                    lastRecord = records.get(size - 1);
                } else {
                    lastRecord = records.get(3);
                }
            }

            int position = 0;
            try {
                // A missing or non-numeric Position aborts the load, because Integer.valueOf
                // throws NumberFormatException for null as well. For a swipe refresh the spinner
                // is stopped first so it does not keep spinning.
                position = Integer.valueOf(lastRecord.values.get("Position"));
            } catch (NumberFormatException ex) {
                if (!isRefresh)
                    swipeRefresh.setRefreshing(false);
                return;
            }


            if (isRefresh) {
                offset = position;
            } else {
                if ((position - 25) < 0) {
                    offset = 0;
                } else {
                    offset = position - 25;
                }
            }
        }

        Logger.PackageMate.error("TC : Leaderboard", "Offsets : " + this.offset + " : " + offset);

        // Skips only when the same offset is already being fetched; a different offset cancels the
        // running task inside startLoadTask.
        if (this.offset == offset && loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.PackageMate.error("TC : Leaderboard", "Already loading data so skip");
            return;
        }

        this.offset = offset;
        startLoadTask(offset, isRefresh);
    }

    /**
     * isRefresh true means the end-of-list load, shown by the progress bar; false means swipe
     * refresh, shown by the layout's own spinner.
     */
    private void hideLoading(boolean isRefresh) {
        if (isRefresh) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar != null)
                swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling means onPostExecute will not bind into the destroyed views. Nulling the field
        // lets onActivityCreated start a fresh load when the retained instance gets a new view.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onClick(View v) {

        // Only views tagged with a DataRecord open a detail; header slots that no load has tagged
        // yet do nothing.
        if (v.getTag() instanceof DataRecord) {
            openDetail((DataRecord) v.getTag());
        }

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh loads the window before the current first list row rather than reloading
        // from the top.
        loadData(false);
    }

    private void openDetail(DataRecord rec) {
        // Details open when the user is signed in or when the login mode is anything other than
        // "loginenabled"; otherwise the tap is only logged.
        if (AppPrefs.UserSession.isLoggedIn(getContext()) || !AppPrefs.UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            Intent intent = new Intent();
            // The detail screen receives the record's RegistrantId under the key id.
            intent.putExtra("id", rec.values.get("RegistrantId"));

            Navigator.open(getActivity(), intent, Navigator.TYPE_DETAIL, Localization.Strings.get("attendee_title_detail"));

        } else {
            Logger.PackageMate.error("TC: Leaderboard","No permission for details");
        }
    }

    private void loadData(boolean isRefresh) {

        // A running task takes precedence: the new request is dropped and its indicator hidden, so
        // a swipe during a scroll load stops the spinner at once.
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            Logger.PackageMate.error("Leaderboard","Skip Loading already loading : " + isRefresh);
            hideLoading(isRefresh);
            return;
        }

        loadAtOffset(isRefresh);

        // The load is still attempted while offline; the toast appears on the first offline
        // request only.
        if (!noConnectionShown && !NetworkUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), Localization.Strings.get("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            noConnectionShown = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps records, adapter and loadTask across configuration changes,
        // while onCreateView rebuilds the views.
        setRetainInstance(true);

        //Load data for first time
        startLoadTask(offset, false);

        // The session values are read through the application context; the id may be absent, and
        // row matching checks it for emptiness.
        userId = AppPrefs.UserSession.getUserValues(getContext().getApplicationContext()).get("id");

        if (getArguments() != null) {
            Analytics.Tracker.track("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics2.track(this, Analytics2.buildEvent("104", "list", null));

        // A retained instance gets a new view after a configuration change: rebind what was
        // loaded, or load again when no task is pending or running.
        if (records != null && !records.isEmpty()) {
            onDataLoaded(records, false, offset);
        } else if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            startLoadTask(offset, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_leader);

        textColor = Localization.Strings.getColor("textcolor");

        rootView.findViewById(R.id.rl_top_leader).setBackgroundColor(Localization.Strings.getColor("navbarColor"));

        // The first-place picture gets a 4 dp white ring and second and third get a 2 dp ring; the
        // stroke is set only when the background is a GradientDrawable.
        int frameSize1 = DisplayUtils.dpToPx(4f, getContext());
        int frameSize2 = DisplayUtils.dpToPx(2f, getContext());

        picFrame1 = rootView.findViewById(R.id.view_profile_pic1);
        Drawable msg = picFrame1.getBackground();
        if (msg instanceof GradientDrawable) {
            GradientDrawable edit = (GradientDrawable) msg;
            edit.setStroke(frameSize1, Color.WHITE);
        }

        picFrame2 = rootView.findViewById(R.id.view_profile_pic2);
        msg = picFrame2.getBackground();
        if (msg instanceof GradientDrawable) {
            GradientDrawable edit = (GradientDrawable) msg;
            edit.setStroke(frameSize2, Color.WHITE);
        }

        picFrame3 = rootView.findViewById(R.id.view_profile_pic3);
        msg = picFrame3.getBackground();
        if (msg instanceof GradientDrawable) {
            GradientDrawable edit = (GradientDrawable) msg;
            edit.setStroke(frameSize2, Color.WHITE);
        }

        //Top three views
        picture1 = (RoundedImageView) rootView.findViewById(R.id.iv_profile_picture1);
        picture2 = (RoundedImageView) rootView.findViewById(R.id.iv_profile_picture2);
        picture3 = (RoundedImageView) rootView.findViewById(R.id.iv_profile_picture3);

        picture1.setOnClickListener(this);
        picture2.setOnClickListener(this);
        picture3.setOnClickListener(this);

        name1 = (TextView) rootView.findViewById(R.id.tv_name1);
        name2 = (TextView) rootView.findViewById(R.id.tv_name2);
        name3 = (TextView) rootView.findViewById(R.id.tv_name3);

        points1 = (TextView) rootView.findViewById(R.id.tv_point1);
        points2 = (TextView) rootView.findViewById(R.id.tv_point2);
        points3 = (TextView) rootView.findViewById(R.id.tv_point3);

        // Placeholder points until onDataLoaded binds real values.
        points1.setText("0 " + Localization.Strings.get("general_label_points_short", "pt"));
        points2.setText("0 " + Localization.Strings.get("general_label_points_short", "pt"));
        points3.setText("0 " + Localization.Strings.get("general_label_points_short", "pt"));

        initial1 = (TextView) rootView.findViewById(R.id.tv_profile_initial1);
        initial2 = (TextView) rootView.findViewById(R.id.tv_profile_initial2);
        initial3 = (TextView) rootView.findViewById(R.id.tv_profile_initial3);

        initial1.setOnClickListener(this);
        initial2.setOnClickListener(this);
        initial3.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        ViewUtils.applyFont((ViewGroup) rootView);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 77 is the id given to the info item in onCreateOptionsMenu; the two must match.
        if (item.getItemId() == 77) {
            showInfo();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, 77, 0, Localization.Strings.get("aroundme_label_info"));

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_info, Localization.Strings.getColor("navigationColor")));

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Replaces any existing task, cancelling it with interruption, then runs a new one. onCreate
     * and onActivityCreated call this directly, bypassing the running-task and offset checks in
     * loadData.
     */
    private void startLoadTask(int offset, boolean isRefresh) {

        Logger.PackageMate.error("TC : Leaderboard", "Loading data from offset : " + offset);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LeaderboardLoadTask(this, isRefresh, offset);
        loadTask.execute();
    }

    /**
     * Runs on the main thread after a load and when a retained instance rebinds. A null or empty
     * result keeps any list already shown and shows the empty state only when nothing was loaded
     * before; any other result replaces the held list. The header views from onCreateView must
     * already be bound.
     */
    private void onDataLoaded(List<DataRecord> records, boolean isRefresh, int offset) {

        if (records == null || records.isEmpty()) {
            if (this.records == null || this.records.isEmpty()) {
                showEmptyState();
            }
            return;
        }

        this.records = records;

        int size = records.size();

        Logger.PackageMate.error("TC : Leaderboard", "Got size of record : " + size);

        // Three or fewer records fill only the header slots that have data, then show the empty
        // state in place of the list, because the list holds records from index 3 on.
        if (3 >= size) {

            switch (size) {
                case 3:
                    picture1.setTag(records.get(0));
                    initial1.setTag(records.get(0));
                    bindUser(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"),
                            records.get(0).values.get("Points"), picture1, name1, points1, initial1);

                    // The spoken description joins first and last name and passes the fixed rank
                    // 1, 2 or 3 with the points to the localized format string.
                    String c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}),
                            1, records.get(0).values.get("Points"));

                    picFrame1.setContentDescription(c);
                    name1.setContentDescription(c);
                    points1.setContentDescription(c);

                    picture2.setTag(records.get(1));
                    initial2.setTag(records.get(1));
                    bindUser(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"),
                            records.get(1).values.get("Points"), picture2, name2, points2, initial2);

                    c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}),
                            2, records.get(1).values.get("Points"));

                    picFrame2.setContentDescription(c);
                    name2.setContentDescription(c);
                    points2.setContentDescription(c);

                    picture3.setTag(records.get(2));
                    initial3.setTag(records.get(2));
                    bindUser(records.get(2).values.get("ImageUrl"), records.get(2).values.get("FirstName"), records.get(2).values.get("Name"),
                            records.get(2).values.get("Points"), picture3, name3, points3, initial3);

                    c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(2).values.get("FirstName"), records.get(2).values.get("Name")}),
                            3, records.get(2).values.get("Points"));

                    picFrame3.setContentDescription(c);
                    name3.setContentDescription(c);
                    points3.setContentDescription(c);

                    break;

                case 2:
                    picture1.setTag(records.get(0));
                    initial1.setTag(records.get(0));
                    bindUser(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"),
                            records.get(0).values.get("Points"), picture1, name1, points1, initial1);

                    c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}),
                            1, records.get(0).values.get("Points"));

                    picFrame1.setContentDescription(c);
                    name1.setContentDescription(c);
                    points1.setContentDescription(c);

                    picture2.setTag(records.get(1));
                    initial2.setTag(records.get(1));
                    bindUser(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"),
                            records.get(1).values.get("Points"), picture2, name2, points2, initial2);

                    c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}),
                            2, records.get(1).values.get("Points"));

                    picFrame2.setContentDescription(c);
                    name2.setContentDescription(c);
                    points2.setContentDescription(c);

                    break;

                case 1:
                    picture1.setTag(records.get(0));
                    initial1.setTag(records.get(0));
                    bindUser(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"),
                            records.get(0).values.get("Points"), picture1, name1, points1, initial1);

                    c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}),
                            1, records.get(0).values.get("Points"));

                    picFrame1.setContentDescription(c);
                    name1.setContentDescription(c);
                    points1.setContentDescription(c);

                    break;
            }

            showEmptyState();
            return;
        }

        //Top Three users: Draw functionality
        picture1.setTag(records.get(0));
        initial1.setTag(records.get(0));
        bindUser(records.get(0).values.get("ImageUrl"), records.get(0).values.get("FirstName"), records.get(0).values.get("Name"),
                records.get(0).values.get("Points"), picture1, name1, points1, initial1);

        String c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(0).values.get("FirstName"), records.get(0).values.get("Name")}),
                1, records.get(0).values.get("Points"));

        picFrame1.setContentDescription(c);
        name1.setContentDescription(c);
        points1.setContentDescription(c);

        picture2.setTag(records.get(1));
        initial2.setTag(records.get(1));
        bindUser(records.get(1).values.get("ImageUrl"), records.get(1).values.get("FirstName"), records.get(1).values.get("Name"),
                records.get(1).values.get("Points"), picture2, name2, points2, initial2);

        c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(1).values.get("FirstName"), records.get(1).values.get("Name")}),
                2, records.get(1).values.get("Points"));

        picFrame2.setContentDescription(c);
        name2.setContentDescription(c);
        points2.setContentDescription(c);

        picture3.setTag(records.get(2));
        initial3.setTag(records.get(2));
        bindUser(records.get(2).values.get("ImageUrl"), records.get(2).values.get("FirstName"), records.get(2).values.get("Name"),
                records.get(2).values.get("Points"), picture3, name3, points3, initial3);

        c = String.format(Localization.Strings.get("leaderboard_label_user_info_android"), StringUtils.join(new String[]{records.get(2).values.get("FirstName"), records.get(2).values.get("Name")}),
                3, records.get(2).values.get("Points"));

        picFrame3.setContentDescription(c);
        name3.setContentDescription(c);
        points3.setContentDescription(c);

        // When the view is gone, revealing the list is skipped, but the header binding above has
        // already run.
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
        }

        // Each bind sets a new layout manager, so stack-from-end starts unset again.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Triggers the next page: once a drag has started, a downward scroll that brings the last
        // item into view calls loadData(true).
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (loadMore) {

                        // Example: 10 rows visible with the first visible at position 40 and 50
                        // items in total gives 50 >= 50, so the load starts.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            loadMore = false;
                            loadData(true);
                        }
                    }
                }
            }
        });

        // The adapter is created once, and the divider is added once per list view. Adding the
        // divider again on later loads would stack decorations.
        if (adapter == null) {
            //Create adapter
            adapter = new LeaderboardAdapter(this, textColor);
        }
        if (recyclerView.getAdapter() != adapter) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        //Code is written to get own profile information
        //Change list position accordingly
        if (offset < 0) {
            DataRecord dataRecord;
            // Searches list rows only, from index 3. A user at records index 10 gets myPosition 8,
            // and the list scrolls to adapter position 6, records index 9, which is one row above
            // the user's row at adapter position 7.
            for (int i = 3; i < size; i++) {
                dataRecord = records.get(i);
                if (!StringUtils.isEmpty(userId) && dataRecord.values.get("RegistrantId").equals(userId)) {
                    myPosition = i - 2;
                    break;
                }
            }

            // Both checks reduce to myPosition above 4, so the list scrolls only when the user's
            // row lies past records index 6.
            if (myPosition > 0 && 4 < myPosition) {
                layoutManager.scrollToPosition(myPosition - 2);
            }
        }

        // After a swipe refresh from an offset above 3, the new layout manager lays the list out
        // from its bottom.
        if (!isRefresh && 3 < offset) {
            layoutManager.setStackFromEnd(true);
        }

    }

    /**
     * Fills one header slot. The name is the first and second name joined by a space, with empty
     * parts skipped, and the points get the localized short suffix. Without an image URL the
     * picture is hidden and initials are shown; with one, the image loader fills the picture.
     */
    private void bindUser(String url, String fName, String secondName, String points, RoundedImageView picture,
                          TextView name, TextView txtPoints, TextView initial) {

        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(fName)) {
            builder.append(fName);
            builder.append(" ");
        }

        if (!StringUtils.isEmpty(secondName)) {
            builder.append(secondName);
        }

        name.setText(builder);
        txtPoints.setText(points + Localization.Strings.get("general_label_points_short", "pt"));

        if (StringUtils.isEmpty(url)) {
            picture.setVisibility(View.GONE);
            initial.setVisibility(View.VISIBLE);
            initial.setText(StringUtils.initials(fName, secondName));
        } else {
            picture.setVisibility(View.VISIBLE);
            ImageLoader.load(picture, url);
        }
    }

    /**
     * Shows records from index 3 on: row p reads records index p + 3, and the count is the records
     * size minus 3. The fragment is held weakly, so once it is collected there are no rows and
     * binding does nothing.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderboardViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {

            if (fragmentRef.get() == null) {
                return;
            }

            DataRecord record = fragmentRef.get().records.get(position + 3);

            holder.rank.setText(record.values.get("Position"));
            holder.points.setText(record.values.get("Points"));

            String fName = record.values.get("FirstName");
            String sName = record.values.get("Name");

            StringBuilder builder = new StringBuilder();

            if (!StringUtils.isEmpty(fName)) {
                builder.append(fName);
                builder.append(" ");
            }

            if (!StringUtils.isEmpty(sName)) {
                builder.append(sName);
            }

            holder.name.setText(builder.toString());

            String imageUrl = record.values.get("ImageUrl");

            // Treats the literal string "null" as no image, as well as null and empty, and falls
            // back to initials.
            if (imageUrl != null && !imageUrl.isEmpty() && !"null".equals(imageUrl)) {
                holder.picture.setVisibility(View.VISIBLE);
                holder.initial.setVisibility(View.GONE);
                ImageLoader.load(holder.picture, record.values.get("ImageUrl"));
            } else {
                holder.picture.setVisibility(View.GONE);
                holder.initial.setVisibility(View.VISIBLE);
                holder.initial.setText(StringUtils.initials(fName, sName));
            }

            // Highlights the signed-in user's row. Every other row is set back to white, which
            // matters because holders are recycled.
            if (!StringUtils.isEmpty(fragmentRef.get().userId) && record.values.get("RegistrantId").equals(fragmentRef.get().userId)) {
                holder.itemView.setBackgroundColor(Localization.Strings.getColor("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // Clicks go to the fragment's onClick, which opens the tagged record.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(record);

            // Unlike the header, the spoken rank here is the record's own Position value.
            holder.itemView.setContentDescription(String.format(Localization.Strings.get("leaderboard_label_user_info_android"),
                    builder.toString(), record.values.get("Position"), record.values.get("Points")));

        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() != null && fragmentRef.get().records != null) {
                // Subtracts the three records shown in the header.
                return fragmentRef.get().records.size() - 3;
            }

            return 0;
        }


    }

    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {


        private TextView rank;
        private TextView points;
        private TextView name;
        private TextView initial;
        private RoundedImageView picture;

        /**
         * Looks up the row views once and applies the app font and theme text colour, so binding
         * only has to set content.
         */
        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);
            rank = (TextView) itemView.findViewById(R.id.tv_rank);
            points = (TextView) itemView.findViewById(R.id.tv_points);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            initial = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            picture = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            picture.setIconType(1);

            ViewUtils.applyFont((ViewGroup) itemView);

            rank.setTextColor(textColor);
            points.setTextColor(textColor);
            name.setTextColor(textColor);
            initial.setTextColor(textColor);
        }
    }

    /**
     * Loads one window off the main thread. isRefresh and offset are fixed when the task is
     * created and passed back to onDataLoaded, so each result is bound with the request that
     * produced it. The fragment is held weakly.
     */
    private static class LeaderboardLoadTask extends AsyncTask<Integer, Void, List<DataRecord>> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean isRefresh;
        private int offset;

        private LeaderboardLoadTask(LeaderboardFragment fragment, boolean isRefresh, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.isRefresh = isRefresh;
            this.offset = offset;
        }

        @Override
        protected List<DataRecord> doInBackground(Integer... params) {

            LeaderboardLoader loader = new LeaderboardLoader();
            // Hands the application context to the loader, so the background work keeps no
            // reference to the activity.
            return loader.load(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        /**
         * An end-of-list load shows the progress bar; a swipe refresh hides it, because the swipe
         * layout shows its own spinner.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                if (fragmentRef.get().progressBar != null) {
                    if (isRefresh) {
                        fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                    } else {
                        fragmentRef.get().progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(List<DataRecord> records) {
            super.onPostExecute(records);
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().onDataLoaded(records, isRefresh, offset);

            //Hide loading indicators once loading is done
            if (isRefresh) {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                }
            } else {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        /**
         * Runs instead of onPostExecute after a cancel. Any result is still passed to
         * onDataLoaded, where a null or empty one leaves the current list in place.
         */
        @Override
        protected void onCancelled(List<DataRecord> dataRecords) {
            super.onCancelled(dataRecords);
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().onDataLoaded(dataRecords, isRefresh, offset);

            //Hide loading indicators
            if (fragmentRef.get().progressBar != null) {
                if (isRefresh) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                } else {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }
    }


}
