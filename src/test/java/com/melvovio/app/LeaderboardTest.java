/*
 * Robolectric tests of the leaderboard module against a stub event server, whose registrant,
 * leaderboard, events and reportedusers tables the tests edit before opening the screen or read
 * afterwards. Each test starts the app for event 8210 and opens "Leaderboard". It checks the
 * podium and ranked rows through AppHost.texts and row backgrounds, the paging driven by a drag to
 * the end and a direct refresh call, and the user detail with its report flow. The helpers find
 * rows by name, map Cell views by their text, and open the next started activity. settle runs 25
 * idle passes after each step, so loads finish before the assertions.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.Navigator;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void settle() {
        // Twenty-five AppHost.idle calls, with no check that loading has ended; a load needing
        // more passes would be unfinished when the tests assert.
        for (int i = 0; i < 25; i++) {
            AppHost.idle();
        }
    }

    /** The ranks of the list's rows that are laid out. */
    private static List<String> ranks(Activity board) {
        RecyclerView list = board.findViewById(R.id.rv_leader);
        List<String> out = new ArrayList<>();
        // Only rows laid out as children are read, so ranks scrolled off screen are absent and
        // index 0 is the top visible row.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_rank)).getText().toString());
        }
        return out;
    }

    /** The list row of the user's name. */
    private static View row(Activity board, String name) {
        RecyclerView list = board.findViewById(R.id.rv_leader);
        // Like ranks, this searches only the laid-out children; a name not on screen throws an
        // AssertionError whose message lists the screen's texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + AppHost.texts(board));
    }

    /** The shown rows (cells) by their text. */
    private static java.util.Map<String, View> cells(View v) {
        java.util.Map<String, View> out = new java.util.HashMap<>();
        // A Cell adds its text view's text and ends the recursion there, so Cells nested inside a
        // Cell are skipped; when two Cells share a text, putAll keeps the one found later.
        if (v instanceof com.melvovio.app.views.Cell) {
            out.put(((com.melvovio.app.views.Cell) v).textView.getText().toString(), v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.putAll(cells(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Opens the screen that the activity has started, and lets it load. */
    private static Activity next(Activity from) {
        // next is null when nothing was started, and that null is passed on to AppHost.open as it
        // is.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Activity screen = AppHost.open(next);
        settle();
        return screen;
    }

    @Test
    public void leaderboardRanksUsersAndOpensOneToReport() throws Exception {
        // The sign-in comes before the app starts, so the board opens as that user and marks the
        // user's own row.
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity board = SpeakersTest.openModule(AppHost.start("8210"), "Leaderboard");
        // the first three on the podium, the others ranked below, the user's own row marked
        assertEquals(Arrays.asList("DD", "Dan Dorsey", "210pt", "BB", "Ben Baker", "340pt", "GG", "Gina Gray", "150pt"), AppHost.texts(board).subList(1, 10));
        // The podium lists second, first and third place by points (210, 340, 150). The ranked
        // rows then give rank, initials, name and points, though Cleo Chen's row shows no initials
        // text.
        assertEquals(Arrays.asList("4", "AA", "Ann Archer", "120", "5", "Cleo Chen", "95", "6", "EE", "Eve Evans", "60"), AppHost.texts(board).subList(10, 21));
        // The signed-in user's row is tinted #FFF3E0, while other rows stay white.
        assertEquals(Color.parseColor("#FFF3E0"), ((ColorDrawable) row(board, "Ann Archer").getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(board, "Cleo Chen").getBackground()).getColor());
        // turned, the board shows the same ranks again
        board = AppHost.recreate(board);
        settle();
        assertEquals(Arrays.asList("4", "AA", "Ann Archer", "120", "5", "Cleo Chen", "95", "6", "EE", "Eve Evans", "60"), AppHost.texts(board).subList(10, 21));

        // Menu item 77 must start a screen whose texts include the points help.
        Shadows.shadowOf(board).clickMenuItem(77);
        Activity info = next(board);
        assertTrue(AppHost.texts(info).contains("How to earn points"));

        // the winner's detail: initials, function and company, country, and the report action
        board.findViewById(R.id.tv_profile_initial1).performClick();
        Intent detail = Shadows.shadowOf(board).getNextStartedActivity();
        assertEquals(Navigator.TYPE_DETAIL + " 2", detail.getStringExtra("clazz") + " " + detail.getStringExtra("id"));
        Activity ben = AppHost.open(detail);
        settle();
        assertEquals(Arrays.asList("BB", "Ben Baker", "Sales Director, VoltStore", "United Kingdom", "Report user"), AppHost.texts(ben).subList(1, 6));
        // Recreating the detail screen must keep the same texts, so the shown user survives the
        // recreation.
        ben = AppHost.recreate(ben);
        settle();
        assertEquals(Arrays.asList("BB", "Ben Baker", "Sales Director, VoltStore", "United Kingdom", "Report user"), AppHost.texts(ben).subList(1, 6));
        // The report action is a Cell found by its text; answerDialog is given the reason to enter
        // and the label of the button that confirms.
        cells(ben.getWindow().getDecorView()).get("Report user").performClick();
        FavoritesTest.answerDialog("Spam in the chat", "Report user");
        settle();
        assertEquals("Thank you. The organisers will look into it.", ShadowToast.getTextOfLatestToast());
        // The first entry in the server's reportedusers table must hold the reported id 2,
        // reporter 1, the typed reason and source 104.
        JsonObject report = server.table("reportedusers").get(0).getAsJsonObject();
        assertEquals(Arrays.asList("2", "1", "Spam in the chat", "104"), Arrays.asList(report.get("reporteduserid").getAsString(),
                report.get("reporterid").getAsString(), report.get("reason").getAsString(), report.get("source").getAsString()));

        // one's own detail has nothing to report
        row(board, "Ann Archer").performClick();
        assertFalse(AppHost.texts(next(board)).contains("Report user"));
    }

    /** Drags the list up until its end shows. */
    private static void dragToEnd(Activity board) {
        RecyclerView list = board.findViewById(R.id.rv_leader);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        // The pointer goes down at y 300 and then moves up in 40 px steps from 290 to -5990, 158
        // moves each 10 ms later than the last, before it lifts at -6000.
        for (int y = 290; y > -6000; y -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, -6000, 0));
        settle();
    }

    @Test
    public void scrollingPagesOnAndPullingPagesBack() {
        // forty more players, above the sample's
        for (int i = 0; i < 40; i++) {
            JsonObject r = new JsonObject();
            // Ids 1000 to 1039 sit apart from the sample's registrants. Points run from 1000 down
            // to 610 in steps of 10, so all forty outscore the sample's best of 340 and Player 1
            // leads.
            r.addProperty("id", String.valueOf(1000 + i));
            r.addProperty("eventid", "8210");
            r.addProperty("firstname", "Player");
            r.addProperty("name", String.valueOf(i + 1));
            server.table("registrant").add(r);
            JsonObject score = new JsonObject();
            score.addProperty("eventid", "8210");
            score.addProperty("registrantid", String.valueOf(1000 + i));
            score.addProperty("points", String.valueOf(1000 - 10 * i));
            server.table("leaderboard").add(score);
        }
        Activity board = SpeakersTest.openModule(AppHost.start("8210"), "Leaderboard");
        RecyclerView list = board.findViewById(R.id.rv_leader);
        // the podium and ranks 4 to 28
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("4", ranks(board).get(0));

        // at the end of the list, the next ranks (29 to 46, the last) follow the podium
        dragToEnd(board);
        // The adapter is replaced rather than appended to: it holds 18 items, 46 minus 28.
        assertEquals(18, list.getAdapter().getItemCount());
        assertEquals("29", ranks(board).get(0));

        // pulled down (the swipe layout's refresh), the 25 ranks before come back, shown from the end
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) board).getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        settle();
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("29", ranks(board).get(ranks(board).size() - 1));
        // After the refresh, the podium's first name is again the top scorer, Player 1 with 1000
        // points.
        assertEquals("Player 1", ((TextView) board.findViewById(R.id.tv_name1)).getText().toString());
    }

    @Test
    public void fewPlayersLeaveTheListToHowToJoinAndNoDetailOpensWhereSignInIsNeeded() {
        // The loop walks backwards, so removing an entry does not shift the indices still to
        // visit; only registrants 2 and 4 keep their scores.
        for (int i = server.table("leaderboard").size() - 1; i >= 0; i--) {
            String id = server.table("leaderboard").get(i).getAsJsonObject().get("registrantid").getAsString();
            if (!id.equals("2") && !id.equals("4")) {
                server.table("leaderboard").remove(i);
            }
        }
        // The event now carries the "loginenabled" permission, and this test signs no one in.
        server.table("events").get(0).getAsJsonObject().addProperty("permissions", "loginenabled");
        Activity board = SpeakersTest.openModule(AppHost.start("8210"), "Leaderboard");
        List<String> texts = AppHost.texts(board);
        // The two remaining scorers fill the podium's first two places, and the next text reads
        // only "0 pt".
        assertEquals(Arrays.asList("DD", "Dan Dorsey", "210pt", "BB", "Ben Baker", "340pt", "0 pt"), texts.subList(1, 8));
        assertEquals("Take part in the event to earn points and climb the leaderboard.", texts.get(texts.size() - 1));
        // With no one ranked below the podium, the list view is gone and the last text on screen
        // is the how-to-join message.
        assertEquals(View.GONE, board.findViewById(R.id.view_leader_board).getVisibility());

        board.findViewById(R.id.tv_profile_initial1).performClick();
        // Clicking the podium winner starts no activity while sign-in is enabled and no one has
        // signed in.
        assertNull(Shadows.shadowOf(board).getNextStartedActivity());
    }
}
