/*
 * Drives the voting and rating screens end to end under Robolectric, against a stub event server
 * that starts before each test and stops after it. Private helpers find views by their visible
 * text and tap the nearest clickable ancestor. They run the app until a loading bar goes, or
 * follow the activity it starts. Public event 8210 is used for web polls and ratings, and private
 * event 8211, signed in through memberPolls, for native polls and results.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.rating.RatingRequest;
import com.melvovio.app.modules.voting.PollAnswerFragment;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.utils.DatabaseHelper;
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
        // serve() runs before every test, so server is set here unless serve threw.
        server.stop();
    }

    @Test
    public void pollsListShowsEachPollsStateAndVotesOnTheWebOnceSignedIn() throws Exception {
        // Signed out, the list still shows each poll's title, its state and its button: Vote for
        // the open poll and View results for the closed one.
        Activity polls = SpeakersTest.openModule(AppHost.start("8210"), "Polls");
        List<String> texts = AppHost.texts(polls);
        assertTrue(texts.containsAll(List.of("Energy outlook 2030", "Choose an option", "Vote", "Best panel of the day", "Closed", "View results")));
        // Voting needs an account, so with none the tap opens Login instead of a poll.
        Activity shown = click(polls, "Vote");
        assertEquals(Login.class, shown.getClass());

        // Once signed in, the same buttons open the web voting screen on the server's pages, with
        // the poll id (81 or 82) in the path and the event id as a query.
        SpeakersTest.signIn("ann@example.com", "sun");
        assertEquals(server.url() + "pages/voting/votenow/81?eventid=8210", webPage(click(polls, "Vote")));
        assertEquals(server.url() + "pages/voting/votingpollresults/82?eventid=8210", webPage(click(polls, "View results")));
    }

    @Test
    public void answerPollOneQuestionAtATimeThenSeeResults() {
        Activity polls = memberPolls();
        Activity vote = click(polls, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("1 of 3", "How was the keynote?", "Great", "Good", "Weak")));
        // Voting with nothing chosen shows a hint and stays on question 1.
        click(vote, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("Please choose an answer.", "1 of 3")));
        click(vote, "Good");
        click(vote, "Vote");
        assertTrue(AppHost.texts(vote).containsAll(List.of("2 of 3", "Which picture fits the talk?")));
        // The second question's options carry pictures, so the first row is tapped directly, since
        // click() can only find views by their text.
        RecyclerView options = vote.findViewById(R.id.recycler_view_options);
        assertEquals(View.VISIBLE, options.getChildAt(0).findViewById(R.id.image_view_option).getVisibility());
        options.getChildAt(0).performClick();
        click(vote, "Vote");
        click(vote, "Yes");
        click(vote, "Vote");
        // Voting on the last question brings a dialog, and OK finishes the vote screen and starts
        // a BaseActivity holding PollAnswerFragment, which settle follows.
        confirm("OK");
        Activity results = settle(vote);
        assertTrue(vote.isFinishing());
        assertTrue(((BaseActivity) results).getSupportFragmentManager().findFragmentById(R.id.container) instanceof PollAnswerFragment);
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 3", "How was the keynote?", "2 votes", "Great", "Good", "Weak")));
        assertEquals(View.VISIBLE, results.findViewById(R.id.pie_chart_view).getVisibility());
    }

    @Test
    public void resultsPageThroughQuestionsWithTheServersShares() {
        // The closed poll pages through two questions with the shares the server gives, for
        // example 66.7% High and 33.3% Low of 3 votes.
        Activity results = click(memberPolls(), "View results");
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 2", "Membership value?", "3 votes", "66.7%", "High", "33.3%", "Low")));
        // Previous is not clickable on the first question and Next is not clickable on the last,
        // so paging stops at both ends.
        assertFalse(results.findViewById(R.id.button_previous).isClickable());
        click(results, "Next");
        assertTrue(AppHost.texts(results).containsAll(List.of("2 of 2", "Preferred forum month?", "4 votes", "75%", "May", "25%", "October")));
        assertFalse(results.findViewById(R.id.button_next).isClickable());
        click(results, "Previous");
        assertTrue(AppHost.texts(results).containsAll(List.of("1 of 2", "Membership value?")));
    }

    @Test
    public void secondAnswerIsRefusedAPollResumesAfterItsAnswersAndOfflineShowsTheStoredQuestions() {
        // Two vote screens open on the same poll before either answers, so the second answer to
        // question 1 is refused and that screen stays on 1 of 3.
        Activity polls = memberPolls();
        Activity first = click(polls, "Vote");
        Activity second = click(polls, "Vote");
        click(first, "Good");
        click(first, "Vote");
        click(second, "Great");
        click(second, "Vote");
        assertTrue(AppHost.texts(second).containsAll(List.of("You have already answered this question.", "1 of 3")));
        // A vote screen opened afterwards resumes at question 2, after the answered one.
        assertTrue(AppHost.texts(click(polls, "Vote")).containsAll(List.of("2 of 3", "Which picture fits the talk?")));

        server.stop();
        // With the server stopped, the stored questions are shown from question 1 again.
        assertTrue(AppHost.texts(click(polls, "Vote")).containsAll(List.of("1 of 3", "How was the keynote?", "Great")));
    }

    @Test
    public void rateAndReviewSpeakersFromTheRatingModule() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity list = SpeakersTest.openModule(AppHost.start("8210"), "Rate speakers");

        Activity maria = SpeakersTest.tap(list, "Maria");
        assertTrue(AppHost.texts(maria).containsAll(List.of("Maria Lopez", "Head of Research, Sunworks", "0 of 5 stars")));
        assertEquals(View.GONE, maria.findViewById(R.id.et_review).getVisibility());
        // Menu item 777 sends the rating, and with no stars chosen it only shows a toast.
        Shadows.shadowOf(maria).clickMenuItem(777);
        assertEquals("Please give at least one star.", ShadowToast.getTextOfLatestToast());
        ((RatingBar) maria.findViewById(R.id.ratingBar)).setRating(5);
        assertTrue(AppHost.texts(maria).contains("5 of 5 stars"));
        // Five stars get the already-rated toast, yet the screen still finishes and opens the
        // ratings list, where Maria has 4.5 of 5 over 2 ratings.
        Shadows.shadowOf(maria).clickMenuItem(777);
        Activity ratings = waitForNext(maria);
        assertEquals("You have already rated this.", ShadowToast.getTextOfLatestToast());
        assertTrue(maria.isFinishing());
        assertTrue(AppHost.texts(ratings).containsAll(List.of("Maria Lopez", "4.5 of 5 (2 ratings)")));

        Activity emile = SpeakersTest.tap(list, "Émile");
        // Émile's screen takes reviews only: the rating bar is hidden, and sending empty text only
        // shows a toast.
        assertEquals(View.GONE, emile.findViewById(R.id.ratingBar).getVisibility());
        Shadows.shadowOf(emile).clickMenuItem(777);
        assertEquals("Please write a review.", ShadowToast.getTextOfLatestToast());
        ((EditText) emile.findViewById(R.id.et_review)).setText("Great demo");
        Shadows.shadowOf(emile).clickMenuItem(777);
        // Idles at most 500 times until the confirmation dialog appears.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof ConfirmDialog); i++) {
            AppHost.idle();
        }
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your feedback was sent.") != null);
        confirm("OK");
        // OK returns RESULT_OK with KEY_TYPE "1", and stored review 302 records registrant 1.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(emile).getResultCode());
        assertEquals("1", Shadows.shadowOf(emile).getResultIntent().getStringExtra("KEY_TYPE"));
        assertEquals("1", DatabaseHelper.getRecord("reviews", "reviewid", "302").get("registrantid"));
        assertTrue(AppHost.texts(waitForNext(emile)).containsAll(List.of("Reviews", "Clear and useful.", "Great demo (Ann Archer)")));
    }

    @Test
    public void ratingScreenShowsOnlyWhatItIsAllowed() {
        Activity home = AppHost.start("8210");
        // The boolean flags decide what the rating screen may show; this set shows the title, the
        // stars and the anonymous option but hides the profile and the review box.
        new RatingRequest().show(home, "Rate", "2", "401", "", "Solar storage today", "", "", true, false, true, false, false, false, false);
        Activity session = AppHost.follow(home);
        assertTrue(AppHost.texts(session).containsAll(List.of("Solar storage today", "0 of 5 stars", "Post anonymously")));
        assertEquals(View.GONE, session.findViewById(R.id.view_user_profile).getVisibility());
        assertEquals(View.GONE, session.findViewById(R.id.et_review).getVisibility());
        // With the first flag false instead, the screen that opens finishes at once.
        new RatingRequest().show(home, "Rate", "2", "401", "", "Solar storage today", "", "", false, false, true, false, false, false, false);
        assertTrue(AppHost.follow(home).isFinishing());
    }

    /** The page that a web voting screen loaded. */
    private static String webPage(Activity web) {
        assertTrue(((BaseActivity) web).getSupportFragmentManager().findFragmentById(R.id.container) instanceof VotingWebModuleFragment);
        return Shadows.shadowOf(SpeakersTest.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    private static Activity waitForNext(Activity activity) {
        // Unlike settle, this ignores the loading bar and waits only for a started activity.
        for (int i = 0; i < 500 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
            AppHost.idle();
        }
        return AppHost.follow(activity);
    }

    /** Signs in on the private event and opens its polls. */
    private static Activity memberPolls() {
        // Event 8211 opens on the login form; submitting leads to the event's home, which is
        // followed before Polls is opened.
        Activity login = AppHost.start("8211");
        ((EditText) login.findViewById(R.id.email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.submit).performClick();
        return SpeakersTest.openModule(AppHost.follow(login), "Polls");
    }

    /** Taps the shown view with the text (or the list row that holds it). */
    private static Activity click(Activity activity, String text) {
        // Takes the first visible TextView with exactly this text, then climbs to an ancestor with
        // a click listener, stopping at a RecyclerView's direct child so that a list row gets the
        // tap.
        View v = text(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        return settle(activity);
    }

    /** Runs the app until the screen's loading bar is gone, or follows the screen that it opens. */
    private static Activity settle(Activity activity) {
        // After each idle, a newly started activity is followed at once; otherwise the loop ends
        // when no loading bar is shown.
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
                return AppHost.follow(activity);
            }
            View loading = activity.findViewById(R.id.pb_loading);
            // Rounds 0 and 1 never stop, which gives a request time to show its loading bar before
            // the bar's absence counts as done.
            if (i >= 2 && (loading == null || !loading.isShown())) {
                break;
            }
        }
        // If all 500 rounds pass with the bar still shown, the same activity comes back anyway.
        return activity;
    }

    private static void confirm(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        text(dialog.getWindow().getDecorView(), button).performClick();
        AppHost.idle();
    }

    /**
     * Depth-first search in child order; a hidden view and everything under it is skipped, and
     * null means no match.
     */
    private static View text(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text matches by its
        // characters.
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
}
