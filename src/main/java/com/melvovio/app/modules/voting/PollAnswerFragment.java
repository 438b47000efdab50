/*
 * Displays the results of one voting poll, one question at a time, and refreshes them on a fixed
 * countdown. onCreateView reads the poll id and poll object from the arguments, binds the views,
 * then calls setupViews, which starts the first load and the timer. Each load goes through the
 * shared loader id 200004 and ends in onLoadFinished, which stores the items and draws the
 * question at currentIndex through showItem. The next and previous buttons move currentIndex. When
 * the countdown ends it restarts itself and reloads without the spinner, so the same question is
 * redrawn with fresh numbers.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ErrorMessages;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.network.ApiLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class PollAnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object> , View.OnClickListener {

    private View rootView;
    private String pollId;
    private TextView questionNumberText;
    private TextView questionText;
    private ProgressBar loadingProgress;
    private RelativeLayout answerLayout;
    private RecyclerView optionsRecycler;
    private Button nextButton;
    private Button previousButton;
    private TextView votesText;
    private ProgressBar timerProgressBar;
    private TextView timeCountText;
    /**
     * Length in milliseconds of the next countdown; restartTimer sets it and startTimer reads it,
     * so it must be set before startTimer runs.
     */
    private long remainingMillis;
    /**
     * The countdown now running; restartTimer cancels it before replacing it, so no two timers
     * tick at once.
     */
    private CountDownTimer countDownTimer;
    /**
     * Holds the number of loaded poll items (questions), not options; it bounds navigation and
     * forms the "x of n" label.
     */
    private int optionCount;
    /**
     * Index into pollItems of the shown question; it is not reset on reload, so an auto-refresh
     * redraws the same question.
     */
    private int currentIndex;
    private List<PollItem> pollItems = new ArrayList<>();
    private RecyclerView colorOptionsRecycler;
    private PieChartView pieChart;
    private PollObject pollObject;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; onDestroyView clears its pending reloads.
     */
    private Handler handler = new Handler();
    /**
     * Seconds between automatic refreshes, used both as the timer length and as the progress bar
     * maximum.
     */
    private int durationSeconds = 30;
    private TextView autoRefreshText;

    /**
     * Must run before setupViews, because setupViews and loadPolls use these fields straight away.
     * Both option lists get vertical LinearLayoutManagers, and the "no polls" text is hidden and
     * localized here.
     */
    private void findViews() {
        questionText = rootView.findViewById(R.id.tv_poll_question);
        questionNumberText = rootView.findViewById(R.id.tv_question_number);
        nextButton = rootView.findViewById(R.id.button_next);
        previousButton = rootView.findViewById(R.id.button_previous);
        loadingProgress = rootView.findViewById(R.id.pb_loading);
        TextView notAvailablePolls = rootView.findViewById(R.id.tv_polls_not_available);
        answerLayout = rootView.findViewById(R.id.rel_poll_answer);
        optionsRecycler = rootView.findViewById(R.id.recycler_view_options);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        optionsRecycler.setLayoutManager(linearLayoutManager);
        votesText = rootView.findViewById(R.id.tv_poll_question_votes);
        timerProgressBar = rootView.findViewById(R.id.progressbarCircle);
        timeCountText = rootView.findViewById(R.id.tvTimeCount);
        notAvailablePolls.setVisibility(View.GONE);
        notAvailablePolls.setText(Localization.getString(ErrorMessages.noPollsAvailable));
        nextButton.setText(Localization.getString(ErrorMessages.nextLabel));
        previousButton.setText(Localization.getString(ErrorMessages.previousLabel));
        colorOptionsRecycler = rootView.findViewById(R.id.recycler_view_option_with_color);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(getBaseActivity());
        colorOptionsRecycler.setLayoutManager(colorLayoutManager);
        pieChart = rootView.findViewById(R.id.pie_chart_view);
        autoRefreshText = rootView.findViewById(R.id.tv_auto_refresh);
    }

    /**
     * Starts the first load with the spinner shown, styles and tints the buttons, registers this
     * fragment as their click listener, and starts the first countdown.
     */
    private void setupViews() {
        loadPolls(pollId, true);
        ViewUtils.applyTextStyle(questionText);
        ViewUtils.applyTextStyle(questionNumberText);
        ViewUtils.applyTextStyle(votesText);
        ViewUtils.applyBackgroundColor(R.id.tv_poll_question_votes, Localization.getColor("buttonBackgroundColor"), rootView);
        ViewUtils.applyTextColor(R.id.button_next, Localization.getColor("textcolorButtons"), nextButton);
        tintBackground(nextButton.getBackground(), Localization.getColor("buttonBackgroundColor"));
        nextButton.setOnClickListener(this);

        ViewUtils.applyTextColor(R.id.button_previous, Localization.getColor("textcolorButtons"), previousButton);
        tintBackground(previousButton.getBackground(), Localization.getColor("buttonBackgroundColor"));
        previousButton.setOnClickListener(this);
        restartTimer(durationSeconds);
        autoRefreshText.setText(Localization.getString(ErrorMessages.autoRefreshLabel));
    }

    /**
     * Builds a countdown of remainingMillis that ticks once a second, drives the circular bar and
     * the mm:ss label, and on finish chains into a new countdown plus a quiet reload.
     */
    private void startTimer() {
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The integer division floors, so 29 500 ms left gives 29; the bar's maximum is
                // the full second count set in restartTimer.
                long remaining = millisUntilFinished / 1000;
                ProgressBar progressBar = timerProgressBar;
                progressBar.setProgress((int) remaining);
                long min = remaining / 60;
                long sec = remaining % 60;
                // With 75 seconds left, min is 1 and sec is 15, which gives "01:15".
                String timeString = String.format("%02d", min) + ":" + String.format("%02d", sec);
                timeCountText.setText(timeString);
            }
            @Override
            public void onFinish() {
                // Start the next countdown and refresh the poll results
                restartTimer(durationSeconds);
                Runnable runnable = new Runnable() {
                    public void run() {
                        loadPolls(pollId, false);
                    }
                };
                // The reload runs 100 ms later through the handler and passes false, so the
                // results stay visible and no spinner covers them during the refresh.
                handler.postDelayed(runnable, 100);
            }

        }.start();
    }

    /**
     * Cancels any running countdown, then resets the length and the bar maximum before starting
     * again. For seconds = 30, remainingMillis is 30 000 and the bar runs from 30 down to 0.
     */
    private void restartTimer(int seconds) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        remainingMillis = seconds * 1000;
        timerProgressBar.setMax(seconds);
        startTimer();
    }

    /**
     * Stops the countdown and drops any posted reload, so neither touches views after they are
     * gone. It then nulls the view references; onLoadFinished checks rootView for null to ignore
     * results that arrive later.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        nextButton = null;
        previousButton = null;
        timerProgressBar = null;
        questionText = null;
        questionNumberText = null;
        loadingProgress = null;
        votesText = null;
        timeCountText = null;
        timerProgressBar = null;
        optionsRecycler = null;
        colorOptionsRecycler = null;
        pieChart = null;
        autoRefreshText = null;
        answerLayout = null;
        rootView = null;
        contentView = null;
    }

    /**
     * Moves between questions and keeps the buttons' tint and clickability in step with the
     * position.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_next:
                currentIndex++;
                // With optionCount 3, going from index 1 to 2 shows the last question, and the
                // nested check greys out next and makes it unclickable.
                if (currentIndex < optionCount) {
                    nextButton.setClickable(true);
                    showItem(pollItems, currentIndex, optionCount);
                    previousButton.setClickable(true);
                    tintBackground(previousButton.getBackground(), Localization.getColor("buttonBackgroundColor"));
                    if (currentIndex == optionCount - 1) {
                        tintBackground(nextButton.getBackground(), ContextCompat.getColor(getBaseActivity(), R.color.grey));
                        nextButton.setClickable(false);
                    }
                }
                break;
            case R.id.button_previous:
                // Index 0 is the floor; reaching it greys out the previous button and makes it
                // unclickable, while next is re-enabled and re-tinted on every step back.
                if (currentIndex > 0) {
                    currentIndex--;
                }
                if (currentIndex >= 0) {
                    previousButton.setClickable(true);
                    showItem(pollItems, currentIndex, optionCount);
                    nextButton.setClickable(true);
                    tintBackground(nextButton.getBackground(), Localization.getColor("buttonBackgroundColor"));
                    if (currentIndex == 0) {
                        tintBackground(previousButton.getBackground(), ContextCompat.getColor(getBaseActivity(), R.color.grey));
                        previousButton.setClickable(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records an analytics detail event for the poll id taken from the arguments; this needs
        // the "pollid" argument to be present.
        Analytics2.track(this, Analytics2.buildEvent("105", "detail", getArguments().getString("pollid")));
    }

    /**
     * Builds the request parameters (event id, poll id and language) plus a local database query
     * for the same poll, and starts the loader. isShowProgress is true only for the first load,
     * which hides the answer layout behind the spinner.
     */
    private void loadPolls(String pollId, boolean isShowProgress) {
        if (isShowProgress) {
            answerLayout.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("eventid", Event.getInstance().getId()));
        parameters.add(new ParcelableNameValuePair("votingpollid", pollId));
        parameters.add(new ParcelableNameValuePair("lang", DeviceUtils.getLanguage(getBaseActivity(), Event.getInstance().getId())));
        VotingRequestObject requestObject = new VotingRequestObject(parameters, true);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(200004, requestObject);
        // sqlEscapeString quotes and escapes the id, so the value is inserted into the WHERE
        // clause as a string literal.
        asyncInputOperations.setQuery("Select * from votingpollquestions where votingpollid = " + DatabaseUtils.sqlEscapeString(String.valueOf(pollId)));
        Bundle args = new Bundle();
        args.putParcelable("votingRequestObject", asyncInputOperations);
        // initLoader would reuse an existing loader with its old arguments, so an existing loader
        // is restarted to apply the new bundle. In both branches forceLoad starts the work at
        // once.
        if (getBaseActivity().getSupportLoaderManager().getLoader(200004) != null) {
            getBaseActivity().getSupportLoaderManager().restartLoader(200004, args, this).forceLoad();
        } else {
            getBaseActivity().getSupportLoaderManager().initLoader(200004, args, this).forceLoad();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll_answer, container, false);
        // Both arguments must be set by the caller; pollObject supplies the chart type that
        // showItem reads.
        pollId = getArguments().getString("pollid");
        pollObject = getArguments().getParcelable("poll");
        findViews();
        setupViews();

        return rootView;
    }
    /**
     * SRC_ATOP paints the color over the drawable's opaque pixels and keeps its shape, for example
     * the button's rounded background.
     */
    private void tintBackground(Drawable background, int color) {
        background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Fills the header, question and vote count for one item, then picks the display by the poll's
     * chart type. For position 1 of 5 the label reads "2 <of-label> 5". A "pie" chart type shows
     * the pie chart with a colored legend list; any other type shows the bar list from
     * PollResultAdapter.
     */
    private void showItem(List<PollItem> pollItems, int position, int optionCount) {
        questionNumberText.setText((position + 1) + " " + Localization.getString(ErrorMessages.questionOfLabel) + " " + optionCount);
        List<Option> options = new ArrayList<>();
        options = pollItems.get(position).getOptions();
        questionText.setText(pollItems.get(position).getQuestion());
        votesText.setText((pollItems.get(position).getVotes()) + " " + Localization.getString(ErrorMessages.votesLabel));
        PollResultAdapter webResultAdapter = new PollResultAdapter(options, getBaseActivity(), getBaseActivity());
        OptionAdapter optionAdapter = new OptionAdapter(options, getBaseActivity());
        if (pollObject.getChartType().equalsIgnoreCase("pie")) {
            pieChart.setVisibility(View.VISIBLE);
            pieChart.setContentDescription("Pie Chart");
            colorOptionsRecycler.setVisibility(View.VISIBLE);
            optionsRecycler.setVisibility(View.GONE);
            colorOptionsRecycler.setAdapter(optionAdapter);
            colorOptionsRecycler.setNestedScrollingEnabled(false);
            ArrayList<PieSlice> slices = new ArrayList<>();
            // Each percentage string loses its "%" and is parsed as a float if it has a dot,
            // otherwise as an int. For example "12.5%" gives 12.5 and "40%" gives 40, which
            // becomes 40.0 below.
            for (Option option : options) {
                String stringPercentage = option.getPercentage();
                stringPercentage = stringPercentage.replace("%", "");
                int intValue = 0;
                Float floatPercentage = 0.0f;
                boolean containsDot = stringPercentage.contains(".");
                if (containsDot) {
                    floatPercentage = Float.parseFloat(stringPercentage);
                } else {
                    intValue = Integer.parseInt(stringPercentage);
                }
                if (floatPercentage == 0.0f && intValue > 0) {
                    floatPercentage = (float) intValue;
                }
                // Options at 0% get no slice, so the pie only divides among options that have
                // votes, while the legend still lists every option.
                if (floatPercentage > 0) {
                    slices.add(new PieSlice(floatPercentage, Color.parseColor(option.getColor())));
                }
            }
            pieChart.setData(slices);
            pieChart.animate(true);
        } else {
            pieChart.setVisibility(View.GONE);
            colorOptionsRecycler.setVisibility(View.GONE);
            optionsRecycler.setVisibility(View.VISIBLE);
            optionsRecycler.setAdapter(webResultAdapter);
            optionsRecycler.setNestedScrollingEnabled(false);
        }
    }

    /**
     * Rebuilds the request from the bundle set in loadPolls and hands it, with a PollsLoadTask
     * bound to this fragment, to an ApiLoader.
     */
    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        AsyncInputOperations requestObject = null;
        if (args != null) {
            requestObject = args.getParcelable("votingRequestObject");
        }
        return new ApiLoader<Object>(getBaseActivity(), new PollsLoadTask(this), requestObject);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // Skips results for other loader ids, and results that come back after the view was
        // destroyed.
        if (loader.getId() == 200004 && rootView != null) {
            loadingProgress.setVisibility(View.GONE);
            answerLayout.setVisibility(View.VISIBLE);
            if (data != null) {
                VotingResponseObject response = (VotingResponseObject) data;
                if (response.getStatus() != null && response.getError() == null) {
                    // Only status "200" or "dbsuccess" updates the screen; any other status with
                    // no error leaves the previous content as it is.
                    if (response.getStatus().equalsIgnoreCase("200") || response.getStatus().equalsIgnoreCase("dbsuccess")) {
                        pollItems = (List) response.getItems();
                        if (pollItems.size() > 0) {
                            optionCount = pollItems.size();
                            // Redraws at the kept currentIndex, so a refresh does not jump back to
                            // the first question.
                            showItem(pollItems, currentIndex, optionCount);
                            if (currentIndex == 0) {
                                tintBackground(previousButton.getBackground(), ContextCompat.getColor(getBaseActivity(), R.color.grey));
                                previousButton.setClickable(false);
                            }
                        }
                        // With a single question the navigation buttons are hidden entirely.
                        if (pollItems.size() == 1) {
                            nextButton.setVisibility(View.GONE);
                            previousButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Reached when the status is missing or an error is set; a null result shows
                    // nothing.
                    Snackbar.make(rootView, Localization.getString(ErrorMessages.errorMessage), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }

    /**
     * Legend list for pie charts: each row shows the option's color dot next to its text or image.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        private List<Option> options = new ArrayList<>();

        public OptionAdapter(List<Option> options, Context context) {
            this.options = options;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_result_option_with_color, parent, false);
            OptionViewHolder optionViewHolder = new OptionViewHolder(view);
            return optionViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            Option optionObject = options.get(position);
            // The cast needs the background that OptionViewHolder sets from circle_option_color to
            // inflate as a GradientDrawable. Fill and a 2-pixel stroke both take the option's
            // color.
            GradientDrawable gradientDrawable = (GradientDrawable) holder.colorView.getBackground();
            String hexColor = optionObject.getColor();
            gradientDrawable.setColor(Color.parseColor(hexColor));
            gradientDrawable.setStroke(2, Color.parseColor(hexColor));
            // Options whose type is "text" show text; any other type shows an image, loaded only
            // when the URL is not empty.
            if (optionObject.getType().equalsIgnoreCase("text")) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(optionObject.getText());
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setContentDescription("general_label_image");
                holder.textView.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(optionObject.getImageUrl())) {
                    ImageLoader.load(optionObject.getImageUrl(), holder.imageView);
                }
            }
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            private View colorView;
            private TextView textView;
            private ImageView imageView;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);
                colorView = itemView.findViewById(R.id.image_view_option_color);
                // Sets the circle background in the holder so every bound row can recolor it in
                // onBindViewHolder.
                colorView.setBackgroundResource(R.drawable.circle_option_color);
                textView = itemView.findViewById(R.id.text_view_option);
                imageView = itemView.findViewById(R.id.image_view_option);
            }
        }
    }

}
