/*
 * Shows poll cards in a RecyclerView and decides for each poll, from its dates and its timed,
 * locked, anonymous and show-results flags, whether it is open, closed or not started, and which
 * labels and buttons to show. A poll that has not started gets a countdown. A java.util.Timer
 * posts a tick to the main Handler every second, and that tick recomputes the state of each queued
 * holder. It then either refreshes the countdown or, once a poll has started, rebinds the whole
 * list. Clicks first check connectivity, then use the button's label to choose between voting
 * (login needed) and results, opened either as a web-module URL or as a native screen through
 * Navigator. The timer runs until stopTimer or release is called; for module type "103" it is
 * never started.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.modules.webmodules.WebModuleFragment;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ErrorMessages;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * One adapter instance is the click listener for every button it binds and tells them apart by
 * view id in onClick, so a single listener object serves every row.
 */
public class VotingPollAdapter extends RecyclerView.Adapter<VotingPollAdapter.PollItem> implements View.OnClickListener {

    private FragmentActivity activity;
    private Context context;

    /**
     * Held by reference, not copied: clearPolls empties this same object, and updatePolls empties
     * it before swapping in the new list.
     */
    private List<PollObject> polls;

    /**
     * useWebModules is read once in the constructor from whether module "110" is enabled. It
     * decides whether the vote and result screens open as web-module URLs or as native screens.
     */
    private boolean useAgendaButton, useWebModules;
    /**
     * Compared case-insensitively with "103" and "10" to choose the card layout, the dots row and
     * whether the refresh timer starts.
     */
    private String moduleType;
    /**
     * Assigned in onAttachedToRecyclerView; onClick reads its layout manager and uses it as the
     * Snackbar anchor.
     */
    private RecyclerView recyclerView;

    /**
     * A Handler built without a Looper binds to the thread that constructs the adapter, so the
     * TimerTask's background thread only posts here and all view changes in tickRunnable run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holders currently showing a start countdown. onBindViewHolder adds them and the contains
     * check keeps each holder at most once; tickRunnable walks this list every second.
     */
    private volatile List<PollItem> pendingItems = new ArrayList<>();
    /**
     * Held weakly so the adapter does not keep the listener alive; each use checks that get() is
     * still non-null.
     */
    private WeakReference<PollVoteListener> voteListenerRef;
    /**
     * Null when the module type is "103" or after stopTimer has run; otherwise it holds the Timer
     * started in the constructor.
     */
    private Timer refreshTimer;

    public VotingPollAdapter(List<PollObject> polls, PollVoteListener listener, FragmentActivity activity, String moduleType, boolean useAgendaButton) {
        this.polls = polls;
        this.context = activity;
        this.activity = activity;
        this.moduleType = moduleType;
        // module type 103 gets no refresh timer
        if(!moduleType.equalsIgnoreCase("103")) {
            // The timer starts before the remaining fields are set, which does no harm because the
            // first tick is posted 1000 ms later and runs on the handler's thread.
            startTimer();
        }
        this.useAgendaButton = useAgendaButton;
        voteListenerRef = new WeakReference<>(listener);
        // Read once here, so a later change to module "110" reaches only a newly built adapter.
        useWebModules = EventUtils.isModuleEnabled("110");

    }

    /**
     * Timer.schedule with a delay and a period runs the task first after 1000 ms and then 1000 ms
     * after each run, on the Timer's own thread. It only posts tickRunnable, so no view is touched
     * off the handler's thread.
     */
    private void startTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(tickRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * Returns the base adapter's default, RecyclerView.NO_ID, for every position.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Parses poll dates of the form yyyy-MM-dd HH:mm:ss with a literal space and a fixed English
     * locale. It reads the event record on every call, so each tick costs one database lookup per
     * pending holder.
     */
    private DateFormat createDateFormat() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        // When the event has no timezone, stored times are read as UTC. Otherwise the event's
        // zone applies.
        String zone = Database.getRecord("events", "id", Event.getInstance().getId()).getString("timezone");
        // An empty or missing zone falls back to UTC. A zone id that TimeZone does not recognise
        // yields GMT, so an unknown name also gives UTC-equivalent times.
        if (!StringUtils.isNotEmpty(zone))
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            dateFormat.setTimeZone(TimeZone.getTimeZone(zone));
        return dateFormat;
    }

    /**
     * Handles every button that onBindViewHolder registers. Offline, it shows a Snackbar and does
     * nothing else; online, it dispatches on the view id with the poll taken from the button's
     * tag.
     */
    @Override
    public void onClick(View view) {
        if (NetworkUtils.isConnected(context)) {
            // The main button of a not-started poll gets a null tag when bound, so a click on it
            // ends here.
            if (view.getTag() == null)
                return;
            PollObject poll = (PollObject) view.getTag();
            // The cast holds because setOnClickListener(this) is only called on Button views.
            Button button = (Button) view;

            switch (view.getId()) {

                // The results link always opens results, whatever its text says.
                case R.id.button_view_result:
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    llm.findFirstVisibleItemPosition();
                    openResults(poll);

                    break;
                case R.id.button_vote_now:
                case R.id.button_vote_now_or_view_result_agenda:
                case R.id.button_vote_now_or_view_result:
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                    // The choice rests on the label text, which must match the labels
                    // buildPollState sets. Text equal to the vote or vote-now label, ignoring
                    // case, leads to voting; anything else, such as the view-result label, opens
                    // results. For example, an active, locked, anonymous poll with show-results
                    // "0" shows voteNowLabel and so takes the vote path.
                    if (button.getText().toString().equalsIgnoreCase(Localization.getString(ErrorMessages.voteLabel)) || button.getText().toString().equalsIgnoreCase(Localization.getString(ErrorMessages.voteNowLabel))) {
                        // A logged-out user is sent to the listener's onLoginRequired; if the
                        // listener has been collected, the click does nothing.
                        if (UserSession.isLoggedIn()) {
                            openVoteNow(poll);
                        } else if (voteListenerRef != null && voteListenerRef.get() != null) {
                            voteListenerRef.get().onLoginRequired();
                        }
                    } else {
                        openResults(poll);
                    }

                    break;
            }

        } else {
            // The Snackbar needs recyclerView, so it relies on onAttachedToRecyclerView having
            // already run.
            Snackbar.make(recyclerView, Localization.getString(ErrorMessages.NO_CONNECTION), Snackbar.LENGTH_LONG).show();

        }
    }

    /**
     * For module type 103 no timer exists, and after one call the field is null; in both cases
     * this does nothing.
     */
    public void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Removes only the ticks already queued on the handler. The timer posts a new tick a second
     * later, so ticking stops for good only when stopTimer is called as well.
     */
    public void stopTicking() {
        handler.removeCallbacks(tickRunnable);
    }

    /** Shows no polls; the list given earlier is emptied. */
    public void clearPolls() {
        polls.clear();
        notifyDataSetChanged();
    }

    public void clearItems() {
        clearPolls();
    }

    /** Stops the countdown timer and its queued ticks. */
    public void release() {
        stopTimer();
        stopTicking();
    }

    /**
     * Same as release: cancels the timer and drops queued ticks.
     */
    public void detach() {
        release();
    }

    /** Queued ticks are dropped while the list scrolls; the timer queues new ones. */
    public void onListScrolled() {
        stopTicking();
    }

    /**
     * For each pending holder, takes the poll from itemView's tag, which only the not-started bind
     * branch sets, and recomputes its state with the current clock. While the poll is still
     * "notStarted" the countdown text is refreshed. Otherwise the whole list is rebound, which
     * sends that holder through the started branch, and queued ticks are dropped until the timer's
     * next post.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            for (PollItem holder : pendingItems) {
                synchronized (holder) {
                    PollObject poll = (PollObject) holder.itemView.getTag();
                    PollState state = buildPollState(poll);

                    if (state.getStatus().equalsIgnoreCase("notStarted")) {
                        holder.showCountdown(holder, true);
                    } else {
                        // Rebinding every row is what switches a card from countdown to open or
                        // closed; stopTicking after it removes ticks still queued on the handler.
                        notifyDataSetChanged();
                        stopTicking();
                    }
                }

            }
        }
    };

    /**
     * With web modules on, takes mobileurl from the launcher row of module "110" for the current
     * event and inserts a results path before the query. Otherwise it starts the native poll
     * screen with the poll's id and the poll object as extras.
     */
    private void openResults(PollObject poll) {
        if (useWebModules) {
            String url = Database.query("launchers", "eventid = ? AND moduletypeid = ?", new String[]{Event.getInstance().getId(), "110"}).getString("mobileurl", "");

            // String.replace swaps every "?", so "base?lang=en" for poll 42 becomes
            // "base/votingpollresults/42?lang=en"; a URL with no "?" stays unchanged.
            url = url.replace("?", "/votingpollresults/" + poll.getId() + "?");

            WebModuleFragment.WebModuleIntentBuilder builder = new WebModuleFragment.WebModuleIntentBuilder(activity, VotingWebModuleFragment.class, url);
            builder.withCloseButton();
            builder.hideNavBar();
            Intent intent = builder.build();

            Navigator.start(activity, intent, Navigator.RESULTS, poll.getTitle());
        } else {
            Intent intent = new Intent();
            intent.putExtra("pollid", poll.getId());
            intent.putExtra("poll", poll);
            // The native results screen is titled with the localized poll label, not the poll's
            // own title.
            Navigator.start(activity, intent, Navigator.POLL, Localization.getString(ErrorMessages.pollTitle));
        }
    }

    /**
     * Same routing as openResults, but the web path inserts "/votenow/<id>" and starts
     * VotingWebModuleFragment directly, while the native path uses Navigator.VOTE with the poll's
     * title.
     */
    private void openVoteNow(PollObject poll) {
        if (useWebModules) {

            String url = Database.query("launchers", "eventid = ? AND moduletypeid = ?", new String[]{Event.getInstance().getId(), "110"}).getString("mobileurl", "");

            // Example: "base?x=1" for poll 7 becomes "base/votenow/7?x=1"; each "?" in the URL
            // gets the segment.
            url = url.replace("?", "/votenow/" + poll.getId() + "?");

            WebModuleFragment.WebModuleIntentBuilder builder = new WebModuleFragment.WebModuleIntentBuilder(activity, VotingWebModuleFragment.class, url);
            builder.withCloseButton();
            builder.hideNavBar();
            Intent intent = builder.build();
            Navigator.start(activity, intent, VotingWebModuleFragment.class, poll.getTitle());
        } else {
            Intent intent = new Intent();
            intent.putExtra("pollid", poll.getId());
            intent.putExtra("poll", poll);
            Navigator.start(activity, intent, Navigator.VOTE, poll.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so onClick can reach the layout manager and anchor its Snackbar.
        this.recyclerView = recyclerView;
    }

    /**
     * Inflated without attaching to the parent, which only supplies layout params; all per-view
     * lookups and theming happen once per holder in the PollItem constructor.
     */
    @Override
    public PollItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.polls_item, parent, false);
        ViewUtils.setTextColor(R.id.tv_poll_time, Localization.getColor("buttonBackgroundColor"), itemView);
        PollItem pollItem = new PollItem(itemView);
        return pollItem;
    }

    /**
     * Binds one card from a fresh buildPollState result. A not-started poll gets a grey, inert
     * button and joins the countdown queue; a started one gets its status, vote count, avatars and
     * actions. Because holders are recycled, each branch resets every view it may have changed in
     * the other.
     */
    @Override
    public void onBindViewHolder(final PollItem holder, int position) {

        final PollObject poll = polls.get(position);
        List<Participant> participants = poll.getParticipants();

        holder.titleText.setText(poll.getTitle());

        PollState pollState = buildPollState(poll);
        // 8 is the value of View.GONE. For modules "103" and "10" hidden parts use INVISIBLE
        // instead, which keeps their space rather than collapsing it.
        int pollViewVisibility = 8;
        if (moduleType.equalsIgnoreCase("103")
                || moduleType.equalsIgnoreCase("10")) {
            pollViewVisibility = View.INVISIBLE;
            // The dots row appears only with more than one poll, for example three bullets for
            // three polls.
            if (polls.size() > 1)
                updateDots(holder, position);
        }

        // Only timed polls whose start lies ahead reach this branch; see buildPollState.
        if (pollState.getStatus().equalsIgnoreCase("notStarted")) {
            holder.statusText.setVisibility(pollViewVisibility);
            holder.timeText.setVisibility(View.VISIBLE);
            holder.participantCountText.setVisibility(pollViewVisibility);
            holder.participantImagesLayout.setVisibility(pollViewVisibility);

            //Set text and style
            holder.voteNowAndResultLayout.setVisibility(View.GONE);
            holder.voteOrResultButton.setVisibility(View.VISIBLE);
            holder.voteOrResultButton.setText(Localization.getString(ErrorMessages.voteLabel));
            // The disabled colour for fill and a 1-pixel stroke marks the button as inactive; the
            // started branch later repaints it with stroke 0.
            GradientDrawable drawable = (GradientDrawable) holder.voteOrResultButton.getBackground();
            drawable.setColor(ContextCompat.getColor(context, R.color.disable_button));
            drawable.setStroke(1, ContextCompat.getColor(context, R.color.disable_button));

            // The itemView tag is where tickRunnable and showCountdown find the poll. The button's
            // tag and listener are cleared so that a click cannot vote before the start.
            holder.itemView.setTag(poll);
            holder.voteOrResultButton.setTag(null);
            holder.voteOrResultButton.setOnClickListener(null);
            holder.setPoll(poll);
            // Draws the countdown at once, so the text appears before the first timer tick a
            // second later.
            holder.showCountdown(holder, true);

            if (!pendingItems.contains(holder)) {
                pendingItems.add(holder);
            }

        } else {

            // Started or closed poll: the countdown line is hidden and the status label from
            // PollState is shown.
            holder.timeText.setVisibility(pollViewVisibility);

            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(pollState.getStatusText());

            // Integer.parseInt throws NumberFormatException if the participant count is not a
            // plain integer, and that would abort the bind.
            if (Integer.parseInt(poll.getParticipantCount()) > 0) {
                holder.participantCountText.setVisibility(View.VISIBLE);
                holder.participantCountText.setText(poll.getParticipantCount() + " " + Localization.getString(ErrorMessages.votesLabel));
            } else {
                holder.participantCountText.setVisibility(pollViewVisibility);
            }

            // Avatars are shown only when showParticipants is "1" and at least one participant is
            // listed, so the switch never sees zero.
            if (poll.getShowParticipants().equalsIgnoreCase("1") && participants.size() > 0) {

                int participantsSize = participants.size();
                holder.participantImagesLayout.setVisibility(View.VISIBLE);
                // For 1 to 5 participants exactly that many slots become visible and the rest are
                // hidden; more than five falls through default to the block below.
                switch (participantsSize) {
                    case 1:
                        holder.personOne.setVisibility(View.VISIBLE);
                        loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);

                        holder.personTwo.setVisibility(View.GONE);
                        holder.personThree.setVisibility(View.GONE);
                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.personOne.setVisibility(View.VISIBLE);
                        loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);
                        loadParticipant(participants.get(1), holder.imageTwo, holder.initialsTwo);

                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.GONE);
                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);
                        loadParticipant(participants.get(1), holder.imageTwo, holder.initialsTwo);
                        loadParticipant(participants.get(2), holder.imageThree, holder.initialsThree);

                        holder.personFour.setVisibility(View.GONE);
                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        holder.personFour.setVisibility(View.VISIBLE);
                        loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);
                        loadParticipant(participants.get(1), holder.imageTwo, holder.initialsTwo);
                        loadParticipant(participants.get(2), holder.imageThree, holder.initialsThree);
                        loadParticipant(participants.get(3), holder.imageFour, holder.initialsFour);

                        holder.personFive.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.personOne.setVisibility(View.VISIBLE);
                        holder.personTwo.setVisibility(View.VISIBLE);
                        holder.personThree.setVisibility(View.VISIBLE);
                        holder.personFour.setVisibility(View.VISIBLE);
                        holder.personFive.setVisibility(View.VISIBLE);
                        loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);
                        loadParticipant(participants.get(1), holder.imageTwo, holder.initialsTwo);
                        loadParticipant(participants.get(2), holder.imageThree, holder.initialsThree);
                        loadParticipant(participants.get(3), holder.imageFour, holder.initialsFour);
                        loadParticipant(participants.get(4), holder.imageFive, holder.initialsFive);
                        break;
                    default:
                        break;
                }
                // With more than five participants, the first five fill all five slots.
                if (participantsSize > 5) {
                    holder.personOne.setVisibility(View.VISIBLE);
                    holder.personTwo.setVisibility(View.VISIBLE);
                    holder.personThree.setVisibility(View.VISIBLE);
                    holder.personFour.setVisibility(View.VISIBLE);
                    holder.personFive.setVisibility(View.VISIBLE);
                    loadParticipant(participants.get(0), holder.imageOne, holder.initialsOne);
                    loadParticipant(participants.get(1), holder.imageTwo, holder.initialsTwo);
                    loadParticipant(participants.get(2), holder.imageThree, holder.initialsThree);
                    loadParticipant(participants.get(3), holder.imageFour, holder.initialsFour);
                    loadParticipant(participants.get(4), holder.imageFive, holder.initialsFive);
                }

                // The extra dots text appears only when the total count exceeds five while the
                // list holds exactly five. A count of "12" with 5 listed shows it; a count of "12"
                // with 7 listed hides it.
                if (Integer.parseInt(poll.getParticipantCount()) > 5 && participantsSize == 5) {
                    holder.dotsText.setVisibility(View.VISIBLE);
                } else {
                    holder.dotsText.setVisibility(View.GONE);
                }

            } else {
                holder.participantImagesLayout.setVisibility(pollViewVisibility);
            }

            // hideActions overrides showMainButton and showLinks, and hides both the main button
            // and the link pair.
            if (!pollState.hideActions) {

                if (pollState.showMainButton) {
                    holder.voteOrResultButton.setVisibility(View.VISIBLE);
                    holder.voteOrResultButton.setText(pollState.getButtonText());
                    // The listener is attached only here, since the not-started branch cleared it.
                    holder.voteOrResultButton.setOnClickListener(this);

                    GradientDrawable drawable = (GradientDrawable) holder.voteOrResultButton.getBackground();
                    int color = Localization.getColor("buttonBackgroundColor");
                    // A recycled holder may still carry the grey 1-pixel stroke from the
                    // not-started branch; stroke 0 and the theme colour restore the normal look.
                    drawable.setColor(color);
                    drawable.setStroke(0, color);
                } else {
                    holder.voteOrResultButton.setVisibility(View.GONE);
                }

                // Only an active, locked, anonymous poll with show-results "1" sets showLinks,
                // giving separate vote-now and view-result buttons.
                if (pollState.showLinks) {
                    holder.voteNowAndResultLayout.setVisibility(View.VISIBLE);
                    holder.voteNowButton.setOnClickListener(this);
                    holder.viewResultButton.setOnClickListener(this);
                } else {
                    holder.voteNowAndResultLayout.setVisibility(View.GONE);
                }

            } else {
                holder.voteNowAndResultLayout.setVisibility(View.GONE);
                holder.voteOrResultButton.setVisibility(View.GONE);
            }

            // Tags are set even on hidden buttons, so onClick always finds the poll for whichever
            // button is visible.
            holder.voteOrResultButton.setTag(poll);
            holder.voteNowButton.setTag(poll);
            holder.viewResultButton.setTag(poll);

            // Runs last so it overrides every participant visibility chosen above when web modules
            // are on.
            if (useWebModules) {
                holder.participantCountText.setVisibility(View.GONE);
                holder.participantImagesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the dot row on every bind: one TextView holding an HTML bullet per poll, all light
     * grey, then the dot at currentPosition in the nav-bar colour. Example: 3 polls bound at
     * position 1 give three bullets with the middle one highlighted.
     */
    private void updateDots(PollItem holder, int currentPosition) {
        holder.dots = new TextView[polls.size()];
        LinearLayout linearLayout = holder.dotsLayout;
        linearLayout.removeAllViews();
        for (int i = 0; i < holder.dots.length; i++) {
            holder.dots[i] = new TextView(context);
            holder.dots[i].setText(Html.fromHtml("&#8226;"));
            holder.dots[i].setTextSize(35);
            holder.dots[i].setTextColor(Color.parseColor("#EEEEEE"));
            linearLayout.addView(holder.dots[i]);
        }

        if (holder.dots.length > 0) {
            holder.dots[currentPosition].setTextColor(Localization.getColor("navbarColor"));
        }
    }

    /**
     * A blank or null image URL shows initials at once. Otherwise the image view is shown and the
     * loader's onError callback swaps it back to initials, so a failed download never leaves an
     * empty slot.
     */
    private void loadParticipant(final Participant participant, final RoundedImageView imageView, final TextView initialsView) {

        if (participant.getImageUrl() != null && participant.getImageUrl().trim().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);

            ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    //NOP
                }

                @Override
                public void onError() {
                    imageView.setVisibility(View.GONE);
                    initialsView.setVisibility(View.VISIBLE);
                    initialsView.setText(StringUtils.getInitials(participant.getFirstName(), participant.getLastName()));
                }
            };

            ImageLoader.load(participant.getImageUrl(), imageView, callback);
        } else {
            imageView.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);

            initialsView.setText(StringUtils.getInitials(participant.getFirstName(), participant.getLastName()));
        }
    }

    /**
     * Works out open, closed or not-started from the poll's dates and timed flag, then picks the
     * button, label and action visibility from the locked, show-results and anonymous flags. Any
     * field not set keeps its default: false, or null for text.
     */
    private PollState buildPollState(PollObject poll) {
        String startDateStr = poll.getStartDate();
        String endDateStr = poll.getEndDate();
        boolean devMode;
        boolean expired, active;
        long startTime, endTime;

        DateFormat formatter = createDateFormat();
        Date startDate = null, endDate = null;

        // The all-zero date string in either field skips the date comparison; the timed flag alone
        // then decides.
        if (!startDateStr.equalsIgnoreCase("0000-00-00 00:00:00") && !endDateStr.equalsIgnoreCase("0000-00-00 00:00:00")) {
            try {
                startDate = formatter.parse(startDateStr);
                endDate = formatter.parse(endDateStr);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            startTime = startDate.getTime();
            endTime = endDate.getTime();

            // Example in the event's zone: for start 10:00 and end 11:00, now 10:30 makes the poll
            // active, now 11:30 makes it expired, and now 09:30 leaves both false. Since && binds
            // tighter than ||, reaching the start instant exactly is enough on its own to make the
            // poll active.
            long currentTime = System.currentTimeMillis();

            //Timed poll
            if (!poll.getTimed().equalsIgnoreCase("0")) {
                //start time is now, or start time has passed and end time has not passed
                if (startTime == currentTime || currentTime - startTime > 0 && endTime - currentTime > 0) {
                    active = true;
                    expired = false;

                } else if (currentTime - endTime > 0) {//end time has passed
                    expired = true;
                    active = false;

                } else { //start time hasn't come yet
                    expired = false;
                    active = false;
                }

            } else {
                // An untimed poll with real dates counts as expired whatever the clock says.
                expired = true;
                active = false;
            }

        } else {
            // Without dates, a timed poll stays open and an untimed one counts as expired.
            if (!poll.getTimed().equalsIgnoreCase("0")) {
                expired = false;
                active = true;
            } else {
                expired = true;
                active = false;
            }

        }

        // A show-results value of "1" sets devMode, which decides below whether results can be
        // viewed.
        devMode = poll.getShowResults().equalsIgnoreCase("1");

        boolean locked = poll.isLocked().equalsIgnoreCase("1");

        boolean anonymous = poll.isAnonymous().equalsIgnoreCase("1");

        PollState pollState = new PollState();
        // Only the third branch of the timed comparison leaves both flags false, so only there
        // does the status become "notStarted". The tick and bind code compare these strings
        // case-insensitively.
        pollState.setStatus(active ? "open" : expired ? "close" : "notStarted");

        // In an active, unlocked poll, non-anonymous polls always get a vote button. Anonymous
        // polls get a view-result button when devMode is set, and no actions when it is not.
        if (active) {

            if (!locked) {
                if (devMode) {
                    if (anonymous) {
                        pollState.setShowMainButton(true);
                        pollState.setButtonText(Localization.getString(ErrorMessages.viewResultLabel));
                        pollState.setStatusText(Localization.getString(ErrorMessages.statusLabel));
                    } else {
                        pollState.setShowMainButton(true);
                        pollState.setButtonText(Localization.getString(ErrorMessages.voteLabel));
                        pollState.setStatusText(Localization.getString(ErrorMessages.optionLabel));
                    }
                } else if (!devMode) {
                    if (anonymous) {
                        pollState.setShowMainButton(false);
                        pollState.setHideActions(true);
                        pollState.setStatusText(Localization.getString(ErrorMessages.statusLabel));
                    } else {
                        pollState.setShowMainButton(true);
                        pollState.setButtonText(Localization.getString(ErrorMessages.voteLabel));
                        pollState.setStatusText(Localization.getString(ErrorMessages.optionLabel));
                    }
                }
            } else {
                // When locked with devMode, anonymous polls show the vote-now and view-result link
                // pair instead of the main button; non-anonymous polls keep the vote button.
                if (devMode) {
                    if (anonymous) {
                        pollState.setShowMainButton(false);
                        pollState.setShowLinks(true);
                        pollState.setStatusText(Localization.getString(ErrorMessages.statusLabel));
                    } else {
                        pollState.setShowMainButton(true);
                        pollState.setButtonText(Localization.getString(ErrorMessages.voteLabel));
                        pollState.setStatusText(Localization.getString(ErrorMessages.optionLabel));
                    }
                } else if (!devMode) {
                    // Locked without devMode always shows the main button. Anonymous polls are
                    // labelled vote-now and others vote, and both labels lead to voting in
                    // onClick.
                    pollState.setShowMainButton(true);
                    if (anonymous) {
                        pollState.setStatusText(Localization.getString(ErrorMessages.statusLabel));
                        pollState.setButtonText(Localization.getString(ErrorMessages.voteNowLabel));
                    } else {
                        pollState.setStatusText(Localization.getString(ErrorMessages.optionLabel));
                        pollState.setButtonText(Localization.getString(ErrorMessages.voteLabel));
                    }
                }
            }


        } else if (expired) {

            // Expired with devMode shows a view-result button; without devMode all actions are
            // hidden. In both cases anonymous polls get the not-started label and others the
            // closed label.
            if (devMode) {
                //Button : Result
                pollState.setShowMainButton(true);
                pollState.setButtonText(Localization.getString(ErrorMessages.viewResultLabel));
                if (anonymous) {
                    pollState.setStatusText(Localization.getString(ErrorMessages.notStartedLabel));
                } else {
                    pollState.setStatusText(Localization.getString(ErrorMessages.closedLabel));
                }
            } else if (!devMode) {
                //Hide buttons
                pollState.setShowMainButton(false);
                pollState.setHideActions(true);
                if (anonymous) {
                    pollState.setStatusText(Localization.getString(ErrorMessages.notStartedLabel));
                } else {
                    pollState.setStatusText(Localization.getString(ErrorMessages.closedLabel));
                }
            }

        }
        return pollState;
    }

    /**
     * The old list object is emptied before the reference moves to the new one, so a caller still
     * holding the old list finds it cleared.
     */
    public void updatePolls(List<PollObject> polls) {
        this.polls.clear();
        this.polls = polls;
        notifyDataSetChanged();
    }

    /**
     * Same as updatePolls.
     */
    public void setItems(List<PollObject> polls) {
        updatePolls(polls);
    }

    /**
     * A non-static inner class, because its constructor reads the adapter's useAgendaButton and
     * moduleType to choose views and layout.
     */
    public class PollItem extends RecyclerView.ViewHolder {

        /**
         * Set only for not-started polls; the countdown reads the poll from itemView's tag
         * instead.
         */
        private PollObject poll;

        private TextView titleText, timeText, statusText, participantCountText, dotsText, livePollingText;
        private Button voteOrResultButton, voteNowButton, viewResultButton;

        private LinearLayout voteNowAndResultLayout, participantImagesLayout, dotsLayout;
        private LinearLayout pollItemLayout;
        private CardView cardView;
        /**
         * Rebuilt by updateDots on every bind for modules "103" and "10".
         */
        private TextView[] dots;

        /**
         * Five fixed avatar slots; each is an included layout holding a rounded image and an
         * initials view, found by the same inner ids.
         */
        private View personOne, personTwo, personThree, personFour, personFive;
        private RoundedImageView imageOne, imageTwo, imageThree, imageFour, imageFive;
        private TextView initialsOne, initialsTwo, initialsThree, initialsFour, initialsFive;

        /**
         * Looks up and themes every view once per created holder, so onBindViewHolder only changes
         * content and visibility.
         */
        public PollItem(View itemView) {
            super(itemView);
            pollItemLayout = (LinearLayout) itemView.findViewById(R.id.linear_poll_item);
            dotsLayout = (LinearLayout) itemView.findViewById(R.id.ll_dots_inside);
            livePollingText = (TextView) itemView.findViewById(R.id.tv_live_polling);
            cardView = (CardView) itemView.findViewById(R.id.card_view_polls);
            cardView.setBackgroundResource(R.drawable.poll_top_background);
            titleText = (TextView) itemView.findViewById(R.id.tv_poll_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_poll_time);
            statusText = (TextView) itemView.findViewById(R.id.tv_poll_status);
            participantCountText = (TextView) itemView.findViewById(R.id.tv_poll_participant_count);
            // useAgendaButton picks which of two layout buttons becomes the main vote-or-result
            // button; onClick treats both ids the same way.
            if (useAgendaButton) {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result_agenda);

            } else {
                voteOrResultButton = (Button) itemView.findViewById(R.id.button_vote_now_or_view_result);

            }
            voteNowButton = (Button) itemView.findViewById(R.id.button_vote_now);
            viewResultButton = (Button) itemView.findViewById(R.id.button_view_result);

            voteNowAndResultLayout = (LinearLayout) itemView.findViewById(R.id.linear_vote_now_and_view_result);
            participantImagesLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_participant_images);

            personOne = itemView.findViewById(R.id.people_pic_one);
            imageOne = (RoundedImageView) personOne.findViewById(R.id.rounded_image_participant);
            initialsOne = (TextView) personOne.findViewById(R.id.tv_profile_initial);
            personTwo = itemView.findViewById(R.id.people_pic_two);
            imageTwo = (RoundedImageView) personTwo.findViewById(R.id.rounded_image_participant);
            initialsTwo = (TextView) personTwo.findViewById(R.id.tv_profile_initial);
            personThree = itemView.findViewById(R.id.people_pic_three);
            imageThree = (RoundedImageView) personThree.findViewById(R.id.rounded_image_participant);
            initialsThree = (TextView) personThree.findViewById(R.id.tv_profile_initial);
            personFour = itemView.findViewById(R.id.people_pic_four);
            imageFour = (RoundedImageView) personFour.findViewById(R.id.rounded_image_participant);
            initialsFour = (TextView) personFour.findViewById(R.id.tv_profile_initial);
            personFive = itemView.findViewById(R.id.people_pic_five);
            imageFive = (RoundedImageView) personFive.findViewById(R.id.rounded_image_participant);
            initialsFive = (TextView) personFive.findViewById(R.id.tv_profile_initial);

            dotsText = (TextView) itemView.findViewById(R.id.tv_dots);

            itemView.findViewById(R.id.separator);

            // Module "103" makes the card fill its parent (-1 is MATCH_PARENT), shows the dots and
            // the live-polling header, centres the texts and paints the card white. Module "10"
            // only fills the parent and shows the dots.
            if (moduleType.equalsIgnoreCase("103")) {
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                dotsLayout.setVisibility(View.VISIBLE);
                livePollingText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams fs = (RelativeLayout.LayoutParams) livePollingText.getLayoutParams();
                fs.addRule(RelativeLayout.CENTER_HORIZONTAL, (int) RelativeLayout.TRUE);
                livePollingText.setLayoutParams(fs);
                livePollingText.setGravity(Gravity.CENTER_HORIZONTAL);
                titleText.setGravity(Gravity.CENTER_HORIZONTAL);
                statusText.setAlpha(0.5f);
                statusText.setGravity(Gravity.CENTER_HORIZONTAL);
                participantCountText.setGravity(Gravity.CENTER_HORIZONTAL);
                cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (moduleType.equalsIgnoreCase("10")) {
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                dotsLayout.setVisibility(View.VISIBLE);
                cardView.setBackgroundResource(R.drawable.poll_top_background);
            } else {
                cardView.setBackgroundResource(R.drawable.poll_top_background);
            }

            // The casts require each button's background to be a GradientDrawable shape; any other
            // drawable would throw ClassCastException here.
            GradientDrawable voteOrResultBtnBackground = (GradientDrawable) voteOrResultButton.getBackground();
            GradientDrawable voteNowBtnBackground = (GradientDrawable) voteNowButton.getBackground();
            GradientDrawable viewResultBtnBackground = (GradientDrawable) viewResultButton.getBackground();
            int bgColor = Localization.getColor("buttonBackgroundColor");
            voteOrResultBtnBackground.setColor(bgColor);
            voteOrResultBtnBackground.setStroke(0, bgColor);
            voteNowBtnBackground.setColor(bgColor);
            voteNowBtnBackground.setStroke(0, bgColor);
            viewResultBtnBackground.setColor(bgColor);
            viewResultBtnBackground.setStroke(0, bgColor);
            // These fixed labels feed onClick's label test: the vote-now text leads to voting, and
            // the view-result text goes to results.
            voteNowButton.setText(Localization.getString(ErrorMessages.voteNowLabel));
            viewResultButton.setText(Localization.getString(ErrorMessages.viewResultLabel));

            ViewUtils.applyTheme(titleText);
            ViewUtils.applyTheme(timeText);
            ViewUtils.applyTheme(statusText);
            ViewUtils.applyTheme(participantCountText);
            ViewUtils.applyTheme(dotsText);
            ViewUtils.applyTheme(livePollingText);

            livePollingText.setText(Localization.getString(ErrorMessages.livePollingLabel));
            livePollingText.setAlpha(0.5f);

            // Text colours come from the localized theme keys, applied after applyTheme so these
            // colours are the ones that stay.
            ViewUtils.setTextColor(R.id.tv_poll_title, Localization.getColor("textcolor"), itemView);
            ViewUtils.setTextColor(R.id.tv_poll_time, Localization.getColor("buttonBackgroundColor"), itemView);
            ViewUtils.setTextColor(R.id.tv_poll_status, Localization.getColor("textcolor"), itemView);
            ViewUtils.setTextColor(R.id.tv_poll_participant_count, Localization.getColor("textcolor"), itemView);
            ViewUtils.setTextColor(R.id.tv_dots, Localization.getColor("textcolor"), itemView);
            ViewUtils.setTextColor(R.id.tv_live_polling, Localization.getColor("textcolor"), itemView);

            ViewUtils.setBackgroundColor(R.id.separator, Localization.getColor("cellSeparator"), itemView);

            ViewUtils.applyButtonTheme(R.id.button_vote_now, Localization.getColor("textcolorButtons"), voteNowButton);
            ViewUtils.applyButtonTheme(R.id.button_view_result, Localization.getColor("textcolorButtons"), viewResultButton);
            ViewUtils.applyButtonTheme(R.id.button_vote_now_or_view_result, Localization.getColor("textcolorButtons"), voteOrResultButton);
            ViewUtils.applyButtonTheme(R.id.button_vote_now_or_view_result_agenda, Localization.getColor("textcolorButtons"), voteOrResultButton);


        }

        public void setPoll(PollObject poll) {
            this.poll = poll;
        }

        /**
         * Reads the poll from itemView's tag, not from the poll field, and measures milliseconds
         * from now until the start. With toStart true only the start string is filled.
         * startInMillis is computed before the end parse fails into the catch, and it is then
         * copied into endInMillis for display.
         */
        public void showCountdown(PollItem holder, boolean toStart) {

            PollObject poll = (PollObject) holder.itemView.getTag();
            String startDateStr = "", endDateStr = "";

            if (toStart) {
                startDateStr = poll.getStartDate();
            } else {
                endDateStr = poll.getEndDate();
                timeText.setVisibility(View.GONE);
            }

            long startInMillis = 0, endInMillis = 0;

            DateFormat formatter = createDateFormat();

            try {
                Date startDate = formatter.parse(startDateStr);
                startInMillis = startDate.getTime() - System.currentTimeMillis();

                Date endDate = formatter.parse(endDateStr);
                endInMillis = endDate.getTime() - System.currentTimeMillis();

            } catch (ParseException e) {
                endInMillis = 0;
            }

            // With toStart the displayed value is the time left until the start.
            if (toStart) {
                endInMillis = startInMillis;
            }

            // Nothing is drawn once the start has passed, so the last text stays until
            // tickRunnable triggers a rebind.
            if (startInMillis > 0) {
                showCountdown(endInMillis);
            }
        }

        /**
         * Splits the remainder into days, hours, minutes and seconds, each less the larger units.
         * Example: 90,061,000 ms gives day 1, hours 25 minus 24 = 1, minutes 1501 minus 1500 = 1
         * and seconds 90061 minus 90060 = 1. The text is the time-left label, " 1 ", the day
         * label, then "01:01:01". Zero or a negative value leaves the text unchanged.
         */
        private void showCountdown(long milliseconds) {
            if (milliseconds > 0) {
                int day = (int) TimeUnit.MILLISECONDS.toDays(milliseconds);
                long hours = TimeUnit.MILLISECONDS.toHours(milliseconds) - (day * 24);
                long minute = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - (TimeUnit.MILLISECONDS.toHours(milliseconds) * 60);
                long second = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - (TimeUnit.MILLISECONDS.toMinutes(milliseconds) * 60);

                String timeStr = String.format("%02d:%02d:%02d", hours, minute, second);
                String timeLeft = Localization.getString(ErrorMessages.timeLeftLabel);
                String remainingTime = timeLeft;
                String dayStr = "";
                // More than one day uses the plural label and exactly one the singular; with zero
                // days the label is followed directly by the time, for example "00:05:00".
                if (day > 0) {
                    if (day > 1) {
                        dayStr = Localization.getString(ErrorMessages.daysLabel);
                    } else if (day == 1) {
                        dayStr = Localization.getString(ErrorMessages.dayLabel);
                    }
                    remainingTime += " " + day + " " + dayStr + " ";
                    remainingTime = remainingTime + timeStr;
                    // Html.fromHtml turns any markup in the localized label into plain text before
                    // DisplayUtils.formatText runs.
                    remainingTime = DisplayUtils.formatText(Html.fromHtml(remainingTime).toString());
                    timeText.setText(remainingTime);
                } else {
                    remainingTime = remainingTime + " " + timeStr;
                    remainingTime = DisplayUtils.formatText(Html.fromHtml(remainingTime).toString());
                    timeText.setText(remainingTime);
                }
            }
        }


    }

    /**
     * Result of buildPollState. status is "open", "close" or "notStarted", and the texts stay null
     * where buildPollState sets nothing, as for not-started polls, whose bind branch reads none of
     * them.
     */
    private class PollState {
        private String statusText, status;
        private String buttonText;
        /**
         * All three flags default to false; onBindViewHolder checks hideActions first, and it
         * overrides the other two.
         */
        private boolean showLinks, hideActions, showMainButton;

        protected PollState() {

        }

        public void setHideActions(boolean hideActions) {
            this.hideActions = hideActions;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setShowMainButton(boolean show) {
            this.showMainButton = show;
        }

        public String getStatus() {
            return status;
        }


        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setShowLinks(boolean showLinks) {
            this.showLinks = showLinks;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

    }

}
