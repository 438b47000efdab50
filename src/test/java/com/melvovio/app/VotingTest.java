package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.modules.voting.PollAnswerFragment;
import com.melvovio.app.views.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class VotingTest {
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pollsListShowsEachPollsStateAndAsksToSignInToVote() {
        Activity polls = module(AppHost.start("8210"), "Polls");
        List<String> texts = AppHost.texts(polls);
        assertTrue(texts.containsAll(List.of("Energy outlook 2030", "Choose an option", "Vote", "Best panel of the day", "Closed", "View results")));
        Activity shown = click(polls, "Vote");
        assertEquals(Login.class, shown.getClass());
    }

    @Test
    public void answerPollOneQuestionAtATimeThenSeeResults() {
        Activity polls = memberPolls();
        Activity vote = click(polls, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("1 of 3", "How was the keynote?", "Great", "Good", "Weak")));
        click(vote, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("Please choose an answer.", "1 of 3")));
        click(vote, "Good");
        click(vote, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("2 of 3", "Which picture fits the talk?")));
        RecyclerView options = vote.findViewById(R.id.recycler_view_options);
        assertEquals(View.VISIBLE, options.getChildAt(0).findViewById(R.id.image_view_option).getVisibility());
        options.getChildAt(0).performClick();
        click(vote, "Vote");
        click(vote, "Yes");
        click(vote, "Vote");
        confirm("OK");
        Activity results = settle(vote);
        assertTrue(vote.isFinishing());
        assertTrue(((BaseActivity) results).getSupportFragmentManager().findFragmentById(R.id.container) instanceof PollAnswerFragment);
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 3", "How was the keynote?", "2 votes", "Great", "Good", "Weak")));
        assertEquals(View.VISIBLE, results.findViewById(R.id.pie_chart_view).getVisibility());
    }

    @Test
    public void resultsPageThroughQuestionsWithTheServersShares() {
        Activity results = click(memberPolls(), "View results");
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 2", "Membership value?", "3 votes", "66.7%", "High", "33.3%", "Low")));
        assertFalse(results.findViewById(R.id.button_previous).isClickable());
        click(results, "Next");
        assertTrue(AppHost.texts(results).containsAll(List.of("2 of 2", "Preferred forum month?", "4 votes", "75%", "May", "25%", "October")));
        assertFalse(results.findViewById(R.id.button_next).isClickable());
        click(results, "Previous");
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 2", "Membership value?")));
    }

    @Test
    public void secondAnswerToAQuestionIsRefusedAndAPollResumesAfterItsAnswers() {
        Activity polls = memberPolls();
        Activity first = click(polls, "Vote");
        Activity second = click(polls, "Vote");
        click(first, "Good");
        click(first, "Vote");
        click(second, "Great");
        click(second, "Vote");
        assertTrue(AppHost.texts(second).containsAll(List.of("You have already answered this question.", "1 of 3")));
        assertTrue(AppHost.texts(click(polls, "Vote")).containsAll(List.of("2 of 3", "Which picture fits the talk?")));
    }

    @Test
    public void rateAndReviewASpeakerThenSeeItsRatings() {
        Activity home = AppHost.start("8210");
        Activity rate = rate(home, false);
        assertTrue(AppHost.texts(rate).containsAll(List.of("Maria Lopez", "Head of Research, Sunworks", "0 of 5 stars", "Your review")));
        assertEquals(View.GONE, rate.findViewById(R.id.iv_post_anonymously).getVisibility());
        Shadows.shadowOf(rate).clickMenuItem(777);
        assertEquals("Please give at least one star.", ShadowToast.getTextOfLatestToast());

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_review)).setText("Clear and useful");
        Shadows.shadowOf(rate).clickMenuItem(777);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof ConfirmDialog); i++) {
            AppHost.idle();
        }
        assertTrue(AppHost.texts(rate).contains("4 of 5 stars"));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your feedback was sent.") != null);
        confirm("OK");
        assertTrue(rate.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(rate).getResultCode());
        assertEquals("1", Shadows.shadowOf(rate).getResultIntent().getStringExtra("KEY_TYPE"));
        assertEquals("4.0", DatabaseHelper.getRecord("ratings", "ratingid", "301").get("ownrating"));

        Activity again = rate(home, true);
        ((RatingBar) again.findViewById(R.id.ratingBar)).setRating(5);
        Shadows.shadowOf(again).clickMenuItem(777);
        Activity detail = waitForNext(again);
        assertEquals("You have already rated this.", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        assertTrue(AppHost.texts(detail).containsAll(List.of("4.3 of 5 (3 ratings)", "Reviews", "Clear and useful")));
    }

    @Test
    public void ratingScreenShowsOnlyWhatItIsAllowed() {
        Activity home = AppHost.start("8210");
        new RatingRequest().show(home, "Rate", "2", "401", "", "Solar storage today", "", "", true, false, true, false, false, false, false);
        Activity session = AppHost.follow(home);
        assertTrue(AppHost.texts(session).containsAll(List.of("Solar storage today", "0 of 5 stars", "Post anonymously")));
        assertEquals(View.GONE, session.findViewById(R.id.view_user_profile).getVisibility());
        assertEquals(View.GONE, session.findViewById(R.id.et_review).getVisibility());
        new RatingRequest().show(home, "Rate", "2", "401", "", "Solar storage today", "", "", false, false, true, false, false, false, false);
        assertTrue(AppHost.follow(home).isFinishing());
    }

    private static Activity waitForNext(Activity activity) {
        for (int i = 0; i < 500 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
            AppHost.idle();
        }
        return AppHost.follow(activity);
    }

    /** Opens the rating screen for speaker 301 as the speaker screens do, with the event's settings. */
    private static Activity rate(Activity from, boolean showDetail) {
        new RatingRequest().show(from, "Rate speakers", "1", "301", "", "Maria Lopez", "Sunworks", "Head of Research", true, true, false, false, showDetail, true, true);
        return AppHost.follow(from);
    }

    /** Signs in on the private event and opens its polls. */
    private static Activity memberPolls() {
        Activity login = AppHost.start("8211");
        ((EditText) login.findViewById(R.id.email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.submit).performClick();
        return module(AppHost.follow(login), "Polls");
    }

    private static Activity module(Activity home, String title) {
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        return AppHost.follow(home);
    }

    /** Taps the shown view with the text (or the list row that holds it). */
    private static Activity click(Activity activity, String text) {
        View v = text(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        return settle(activity);
    }

    /** Runs the app until the screen's loading bar is gone, or follows the screen that it opens. */
    private static Activity settle(Activity activity) {
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
                return AppHost.follow(activity);
            }
            View loading = activity.findViewById(R.id.pb_loading);
            if (i >= 2 && (loading == null || !loading.isShown())) {
                break;
            }
        }
        return activity;
    }

    private static void confirm(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        text(dialog.getWindow().getDecorView(), button).performClick();
        AppHost.idle();
    }

    private static View text(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
