/*
 * Walks the user through one poll's questions one at a time and submits each answer. onCreateView
 * reads the "pollid" and "poll" arguments and starts loader 200002, which combines an API request
 * with a local database query. When that loader finishes, the screen jumps to the first question
 * after the last answered one and binds its options through PollOptionsAdapter, which reports the
 * chosen option back through setSelectedAnswerId. Vote submits that answer through loader 200003.
 * On success the screen moves to the next question; after the last one it shows the poll's
 * message, if any, and then leaves through openResults. currentIndex, totalQuestions, questions
 * and selectedAnswerId are the state shared across these callbacks.
 */
package com.melvovio.app.modules.voting;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.ErrorMessages;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, OnOptionSelectedListener {

    private View rootView;
    private TextView questionView, questionNumberView;
    private RecyclerView recyclerView;
    private PollOptionsAdapter optionsAdapter;
    private String pollId;
    private List<PollQuestionObject> questions = new ArrayList<>();
    private int currentIndex = 0, totalQuestions;
    private Button voteButton;
    private TextView noPollsView;
    private ProgressBar loadingView;
    private PollObject poll;
    private RelativeLayout questionLayout;

    private String selectedAnswerId;
    /**
     * Message 2 is queued rather than handled inline, so openResults runs after the current dialog
     * or loader callback has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                openResults();
            }
        }
    };

    /**
     * Must run before setupViews, which styles and listens on the views found here.
     */
    private void initViews() {
        questionView = (TextView) rootView.findViewById(R.id.tv_poll_question);
        questionNumberView = (TextView) rootView.findViewById(R.id.tv_question_number);
        voteButton = (Button) rootView.findViewById(R.id.button_vote);
        loadingView = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        noPollsView = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        questionLayout =  (RelativeLayout)rootView.findViewById(R.id.rel_poll_question);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_options);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        noPollsView.setVisibility(View.GONE);
        noPollsView.setText(Localization.getString(ErrorMessages.NO_POLLS));
        voteButton.setText(Localization.getString(ErrorMessages.VOTE));
    }

    /**
     * Starts the question load, then styles the views; the vote button's background must be a
     * GradientDrawable or the cast fails.
     */
    private void setupViews() {
        loadQuestions(pollId);
        ViewUtils.applyFont(questionView);
        ViewUtils.applyTextColor(R.id.tv_poll_question, Localization.getColor("textcolor"), rootView);
        ViewUtils.applyFont(questionNumberView);
        ViewUtils.applyTextColor(R.id.tv_question_number, Localization.getColor("textcolor"), rootView);
        ViewUtils.applyButtonTextColor(R.id.button_vote, Localization.getColor("textcolorButtons"), voteButton);
        voteButton.setOnClickListener(this);
        GradientDrawable drawable = (GradientDrawable) voteButton.getBackground();
        int color = Localization.getColor("buttonBackgroundColor");
        drawable.setColor(color);
        drawable.setStroke(1, color);
    }

    /**
     * Pops this fragment first. The results activity is launched only when the poll status is "1";
     * otherwise the user just returns to the previous screen.
     */
    private void openResults() {
        Navigator.popFragment(this);
        Intent i = new Intent();
        i.putExtra("pollid", poll.getId());
        i.putExtra("poll", poll);
        if (poll.getStatus().equalsIgnoreCase("1")) {
            Navigator.startActivityForResult(getActivity(), i, Navigator.POLL_REQUEST, poll.getTitle());
        }
    }

    /**
     * Hides the question area behind the spinner until onLoadFinished for loader 200002 shows it
     * again.
     */
    private void loadQuestions(String pollId) {
        questionLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        List<ParcelableNameValuePair> pairs = new ArrayList<ParcelableNameValuePair>();
        pairs.add(new ParcelableNameValuePair("eventid", Event.getInstance().getEventId()));
        pairs.add(new ParcelableNameValuePair("pollid", pollId));
        pairs.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), Event.getInstance().getEventId())));
        // The device's ANDROID_ID is sent as "udid" with each request.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        pairs.add(new ParcelableNameValuePair("udid", android_id));

        VotingRequestObject votingRequestObject = new VotingRequestObject(pairs, true);
        AsyncInputOperations operations = new AsyncInputOperations(200002, votingRequestObject);
        // sqlEscapeString quotes the poll id and escapes any quotes inside it, so the id stays a
        // single SQL literal.
        String query = "Select * from votingpollquestions where votingpollid = " + DatabaseUtils.sqlEscapeString(pollId);
        operations.setQuery(query);

        Bundle b = new Bundle();
        b.putParcelable("votingRequestObject", operations);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // initLoader would reuse an existing loader with its old arguments, so restartLoader
            // is used when one exists to pick up the new bundle; forceLoad starts the load in
            // either case.
            if (activity.getSupportLoaderManager().getLoader(200002) == null) {
                activity.getSupportLoaderManager().initLoader(200002, b, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().restartLoader(200002, b, this).forceLoad();
            }
        }
    }


    /**
     * The cleared references let onLoadFinished detect, through the null rootView, results that
     * arrive after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        voteButton = null;
        loadingView = null;
        questionView = null;
        questionNumberView = null;
        recyclerView = null;
        questionLayout = null;
        noPollsView = null;
        optionsAdapter = null;
        rootView = null;
        baseView = null;
    }

    @Override
    public void onClick(View v) {
        // Checks in order: an option must be chosen, then the network must be available; only then
        // is the current question submitted.
        if (v.getId() == R.id.button_vote) {
            if (selectedAnswerId == null) {
                Snackbar.make(rootView, Localization.getString(ErrorMessages.SELECT_OPTION), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                Snackbar.make(rootView, Localization.getString(ErrorMessages.NO_NETWORK), Snackbar.LENGTH_LONG).show();
                return;
            }
            // Clamps to zero as a guard, so the question list is never indexed with a negative
            // value.
            int currentQuestion = currentIndex >= 0 ? currentIndex : 0;
            submitAnswer(questions.get(currentQuestion));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll_question, container, false);
        // Arguments are required; a fragment created without them fails here.
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        initViews();
        setupViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics2.track(this,
                Analytics2.createEvent("105", "detail", getArguments().getString("pollid"))
        );
    }

    /**
     * Called by PollOptionsAdapter with the tapped option's id, or null when the user unchecks it.
     */
    @Override
    public void setSelectedAnswerId(String answerId) {
        this.selectedAnswerId = answerId;
    }

    /**
     * Builds the counter from a zero-based index; for example index 1 of size 3 reads "2 <OF> 3".
     * A new adapter is created for each question, so its initial selection comes only from the
     * options' checked flags.
     */
    private void showQuestion(List<PollQuestionObject> pollQuestionObjects, int index, int size) {
        questionNumberView.setText(index + 1 + " " + Localization.getString(ErrorMessages.OF) + " " + size);
        List<Option> options = new ArrayList<>();
        PollQuestionObject pollQuestionObject;
        pollQuestionObject = pollQuestionObjects.get(index);
        options = pollQuestionObject.getOptions();
        questionView.setText(pollQuestionObjects.get(index).getQuestion());
        optionsAdapter = new PollOptionsAdapter(options, getActivity(), getActivity(), this);
        recyclerView.setAdapter(optionsAdapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Returns the position just after the last question whose answered flag is "1". For example,
     * four questions flagged 1,1,0,0 give 1 + 1 = 2. If nothing is answered the result is 0, and
     * if all four are answered the computed 4 equals the size, so the poll restarts at 0.
     */
    private int findAnsweredIndex(List<PollQuestionObject> pollQuestionObjects) {
        List<PollQuestionObject> answeredList = new ArrayList<>();
        int answeredIndex = 0;
        for (PollQuestionObject object : pollQuestionObjects) {
            if (object.getAnswered().equalsIgnoreCase("1")) {
                answeredIndex = pollQuestionObjects.indexOf(object) + 1;
            }
        }
        if (answeredIndex == pollQuestionObjects.size()) {
            return 0;
        } else {
            return answeredIndex;
        }
    }

    /**
     * Sends the poll, question and selected answer ids under loader 200003, reusing or restarting
     * it for the same reason as loadQuestions.
     */
    private void submitAnswer(PollQuestionObject object) {
        questionLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> pairs = new ArrayList<>();
        pairs.add(new ParcelableNameValuePair("eventid", Event.getInstance().getEventId()));
        pairs.add(new ParcelableNameValuePair("votingpollid", pollId));//voting poll id
        pairs.add(new ParcelableNameValuePair("votingpollquestionid", object.getId()));//voting poll question id
        pairs.add(new ParcelableNameValuePair("votingpollquestionanswerid", selectedAnswerId));//voting poll question answer id
        pairs.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(getActivity(), Event.getInstance().getEventId())));
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        pairs.add(new ParcelableNameValuePair("udid", android_id));
        VotingRequestObject votingRequestObject = new VotingRequestObject(pairs, true);
        AsyncInputOperations operations = new AsyncInputOperations(200003, votingRequestObject);

        Bundle b = new Bundle();
        b.putParcelable("votingRequestObject", operations);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity.getSupportLoaderManager().getLoader(200003) == null) {
                activity.getSupportLoaderManager().initLoader(200003, b, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().restartLoader(200003, b, this).forceLoad();
            }
        }
    }

    /**
     * Both loader ids share this loader type; the request comes from the args bundle, and a
     * missing bundle passes null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("votingRequestObject");
        }
        return new ApiLoader<>(getActivity(), new PollsLoadTask(this), asyncInputOperations);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The view was destroyed before the load finished, so there is nothing to update.
        if (rootView == null) {
            return;
        }
        switch (loader.getId()) {
            case 200002:
                loadingView.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                if (data != null) {
                    VotingResponseObject object = (VotingResponseObject) data;
                    // A result counts as successful only with a non-null status, no error, and a
                    // status of "200" or "dbsuccess"; anything else shows a load failure.
                    if (object.getStatus() != null && object.getError() == null) {
                        if (object.getStatus().equalsIgnoreCase("200") || object.getStatus().equalsIgnoreCase("dbsuccess")) {
                            questions = object.getData();
                            // An empty question list replaces the question area with the "no
                            // polls" message.
                            if (questions.size() > 0) {
                                totalQuestions = questions.size();
                                int answeredIndex = findAnsweredIndex(questions);
                                currentIndex = answeredIndex;
                                showQuestion(questions, answeredIndex, totalQuestions);
                            } else if (questions.size() == 0) {
                                questionLayout.setVisibility(View.GONE);
                                noPollsView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Snackbar.make(rootView, Localization.getString(ErrorMessages.LOAD_FAILED), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // In this error branch the vote button is also hidden, so the user cannot
                        // submit against the failed load.
                        Snackbar.make(rootView, Localization.getString(ErrorMessages.LOAD_FAILED), Snackbar.LENGTH_LONG).show();
                        voteButton.setVisibility(View.GONE);
                    }

                }
                break;

            case 200003:
                questionLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                if (data != null) {
                    final VotingResponseObject object = (VotingResponseObject) data;
                    // Only status "200" counts as an accepted answer.
                    if ("200".equalsIgnoreCase(object.getStatus())) {
                        // The last question has been answered, for example currentIndex 2 with
                        // totalQuestions 3, so the poll ends here instead of advancing.
                        if (currentIndex == totalQuestions - 1) {
                            if (!StringUtils.isEmpty(poll.getMessage())) {
                                // The results screen opens only after the user confirms the poll
                                // message.
                                AlertDialogs.showDialog(getActivity(), false, "", poll.getMessage(), Localization.getString(ErrorMessages.OK), new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(View v, ConfirmDialog dialog) {
                                        dialog.dismiss();
                                        questionLayout.setVisibility(View.GONE);
                                        loadingView.setVisibility(View.GONE);
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            } else {
                                questionLayout.setVisibility(View.GONE);
                                loadingView.setVisibility(View.GONE);
                                handler.sendEmptyMessage(2);
                            }
                            return;
                        }
                        // Advances to the next question and clears the stored answer, so the next
                        // vote requires a fresh tap.
                        currentIndex++;
                        if (currentIndex < totalQuestions) {
                            showQuestion(questions, currentIndex, totalQuestions);
                        }
                        setSelectedAnswerId(null);
                    } else {
                        // The server's error text is looked up through Localization if one is
                        // present, otherwise the generic failure is shown; the current question
                        // stays on screen so the user can vote again.
                        Snackbar.make(rootView, Localization.getString(object.getError() != null ? object.getError() : ErrorMessages.LOAD_FAILED), Snackbar.LENGTH_LONG).show();
                    }

                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
