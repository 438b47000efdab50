/*
 * Shows a swipe-refreshable list of voting polls. A load is started when the view is created, on
 * every onResume and on each online swipe, by starting a new PollsLoadTask bound to this fragment.
 * onLoadFinished handles results for loader id 200001: it stops the progress indicators, accepts
 * only an error-free "200" or "dbsuccess" status, drops inactive or hidden polls and hands the
 * rest to a VotingPollAdapter. View references are cleared in onDestroyView, but the adapter lives
 * until onDestroy, so a later load re-attaches the same adapter to a newly created RecyclerView.
 */
package com.melvovio.app.modules.voting;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ErrorMessages;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;

import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, PollVoteListener
{
    private View rootView;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private VotingPollAdapter adapter;
    /**
     * Each successful load replaces this with the response's list, and filtering removes entries
     * from that same list object.
     */
    private List<PollObject> polls = new ArrayList<>();
    private LinearLayout noContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);
        initViews();
        setupRefresh();
        return rootView;
    }

    private void initViews()
    {
        recyclerView = rootView.findViewById(R.id.recycle_view_polls);
        loadingBar = rootView.findViewById(R.id.pb_loading);
        emptyText = rootView.findViewById(R.id.tv_polls_not_available);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        // Layout manager with a slower smooth scroll
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            // Replaces the default smooth scroll with a scroller whose speed comes from
            // MILLISECONDS_PER_INCH.
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                    private static final float MILLISECONDS_PER_INCH = 300f;
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return null;
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The scroll time per pixel is 300 divided by the screen dpi. At 480 dpi
                        // that is 0.625 ms per pixel, so a 1000-pixel scroll takes about 625 ms.
                        return MILLISECONDS_PER_INCH / (float)displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);

        noContentView = rootView.findViewById(R.id.view_no_content);
        noContentView.setVisibility(View.GONE);

        emptyText.setText(Localization.Strings.getString("activityfeed_label_no_content_yet"));

        recyclerView.setNestedScrollingEnabled(false);
    }

    private void setupRefresh()
    {
        // Only this first load shows the progress bar, while loads from a swipe or from onResume
        // rely on the refresh spinner or show nothing.
        loadPolls(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // When offline, no load is started: the spinner is stopped at once and a
                // no-connection snackbar is shown.
                if (NetworkUtils.isNetworkAvailable(getActivity()))
                    loadPolls(false);
                else
                {
                    refreshLayout.setRefreshing(false);
                    Snackbar.make(rootView, Localization.Strings.getString(ErrorMessages.NO_CONNECTION), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadPolls(boolean isShowLoader)
    {
        if (isShowLoader)
            loadingBar.setVisibility(View.VISIBLE);

        new PollsLoadTask(PollsFragment.this).start();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Optional input for the loader comes from the "votingRequestObject" parcelable. Null args
        // give null input operations.
        AsyncInputOperations inputOperations = args != null ? args.getParcelable("votingRequestObject") : null;
        return new ApiLoader<>(getActivity(), new PollsLoadTask(PollsFragment.this), inputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data)
    {
        // Results that arrive after onDestroyView nulled rootView are ignored, since every view
        // reference below would be null.
        if(loader.getId() == 200001 && rootView != null){
            loadingBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            VotingResponseObject responseObject = null;
            // A null result counts as a failure: a snackbar is shown and the current list and
            // adapter are left unchanged.
            if (data != null){
                responseObject = (VotingResponseObject)(data);
            } else {
                Snackbar.make(rootView, Localization.Strings.getString(ErrorMessages.LOADING_FAILED), Snackbar.LENGTH_LONG).show();
            }

            if(responseObject != null) {
                // A failure snackbar needs either a null status or a non-null error. A non-null
                // status other than "200" or "dbsuccess", with no error, changes nothing and shows
                // no message.
                if (responseObject.getStatus() != null && responseObject.getError() == null) {
                    if (responseObject.getStatus().equalsIgnoreCase("200")||responseObject.getStatus().equalsIgnoreCase("dbsuccess")) {
                        polls = responseObject.getPolls();
                        if (polls.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            noContentView.setVisibility(View.GONE);

                            // Drop polls with either flag set to "0"
                            List<PollObject> pollObjects = new ArrayList<>();
                            pollObjects.addAll(polls);
                            for (PollObject pollObject : pollObjects) {
                                if (pollObject.getActive().equalsIgnoreCase("0")) {
                                    polls.remove(pollObject);
                                } else if (pollObject.getVisible().equalsIgnoreCase("0")) {
                                    polls.remove(pollObject);
                                }
                            }
                            // The existing adapter gets the new list. It is set on the
                            // RecyclerView again only when that view no longer holds it, as
                            // happens after the view is recreated.
                            if (adapter != null) {
                                adapter.updatePolls(polls);
                                if (recyclerView.getAdapter() != adapter)
                                    recyclerView.setAdapter(adapter);
                            } else {
                                adapter = new VotingPollAdapter(polls, PollsFragment.this, getActivity(), "105", false);
                                recyclerView.setAdapter(adapter);
                            }
                        } else if (polls.size() == 0) {

                            recyclerView.setVisibility(View.INVISIBLE);
                            noContentView.setVisibility(View.VISIBLE);

                            // Once disabled, swipe refresh is not re-enabled anywhere in this
                            // class. After that, only onResume reloads.
                            refreshLayout.setEnabled(false);
                        }
                    }
                } else {
                    Snackbar.make(rootView, Localization.Strings.getString(ErrorMessages.LOADING_FAILED), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        emptyText = null;
        recyclerView = null;
        loadingBar = null;
        refreshLayout = null;
        contentView = null;
        rootView = null;
        noContentView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is cleared and released only here, after the view is gone, because it
        // outlives view recreation.
        if(adapter != null) {
            adapter.clearPolls();
            adapter.release();
        }
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The launcher property is set before every resume reload, and only when the arguments
        // carry "launcherid".
        if (getArguments() != null && getArguments().containsKey("launcherid")) {
            Analytics.Tracker.setProperty("launcher", getArguments().getString("launcherid", null));
        }
        loadPolls(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String eventId = getArguments().getString("eventid");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list analytics event is sent each time instance state is saved, not when the polls
        // are shown.
        Analytics2.track(this, Analytics2.buildEvent("105","list",null));
    }

}
