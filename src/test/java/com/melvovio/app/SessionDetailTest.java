/*
 * Tests the session detail screen against a stub event server that each test starts and stops. A
 * session is reached either from its speaker's Sessions link (storageSession) or from an inbox
 * notification (notifiedSession). Some tests sign in with SpeakersTest.signIn before opening it.
 * Results are checked on the screen through texts, star descriptions and sub-session rows, and in
 * the app's database through persprog and myagenda rows. Helpers from AppHost, SpeakersTest and
 * FavoritesTest open screens, follow started intents and answer dialogs.
 */
package com.melvovio.app;

import static com.melvovio.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Navigator;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailTest {
    /**
     * Stub server for the current test. One test edits its events table before the app starts.
     */
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    @After
    public void stop() {
        // The app host is ended first, and only then is the stub server stopped.
        AppHost.end();
        server.stop();
    }

    /** "Solar storage today", opened from its speaker Émile Dubois (from the agenda, as the event has one). */
    private static Activity storageSession() {
        // Taps the speaker entry, then the speaker's Sessions link. follow returns the session
        // detail screen that link starts.
        Activity emile = SpeakersTest.tap(SpeakersTest.openModule(AppHost.start("8210"), "Speakers"), "Émile");
        SpeakersTest.click(emile, "Sessions");
        return AppHost.follow(emile);
    }

    /** The session of the inbox's notification ("Battery lab"), signed in as Ann. */
    private static Activity notifiedSession() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity inbox = SpeakersTest.openModule(AppHost.start("8210"), "Inbox");
        // The stored message count reaching one shows that the inbox has been synchronised, before
        // the test moves on to the screen the inbox started.
        waitFor(() -> DatabaseHelper.count("conversationmessage", "messagebody", "The keynote moved to Hall B.") == 1);
        Activity shown = AppHost.follow(inbox);
        // One second of looper time runs delayed tasks on the shown screen, so the message can be
        // clicked.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        SpeakersTest.click(shown, "The keynote moved to Hall B.");
        return AppHost.follow(shown);
    }

    /**
     * The screen as it starts again, with its own intent, once the server has answered (another
     * screen started meanwhile is not that answer).
     */
    private static Activity restarted(Activity session) {
        // Each started intent that is not this screen again is dropped, and the wait goes on.
        // filterEquals ignores extras, so the clazz and id extras are compared as well. The
        // screen's own intent must carry both, or the comparison throws.
        waitFor(() -> {
            Intent next = Shadows.shadowOf(session).peekNextStartedActivity();
            Intent own = session.getIntent();
            if (next != null && !(next.filterEquals(own) && own.getStringExtra("clazz").equals(next.getStringExtra("clazz")) && own.getStringExtra("id").equals(next.getStringExtra("id")))) {
                Shadows.shadowOf(session).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        // Follows the matching intent, which gives the new instance of the screen.
        return AppHost.follow(session);
    }

    private static String star(Activity session) {
        // The star's content description shows the agenda state. String.valueOf turns a missing
        // description into "null".
        return String.valueOf(session.findViewById(R.id.iv_agenda).getContentDescription());
    }

    private static boolean onProgramme(String sessionId) {
        // True only when exactly one persprog row ties attendee 1 to the session.
        return DatabaseHelper.count("persprog", "attendeeid = '1' AND sessionid", sessionId) == 1;
    }

    /** The sub-session rows: each row's name and, when shown, its tag or star's description. */
    private static List<String> rows(Activity session) {
        List<String> out = new ArrayList<>();
        // The row container is found three parents above the first tv_session_name, so this
        // depends on how deeply the row layout nests that view.
        ViewGroup rows = (ViewGroup) session.findViewById(R.id.tv_session_name).getParent().getParent().getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            ViewGroup tags = row.findViewById(R.id.tag_container);
            View star = row.findViewById(R.id.image_view_star_my_agenda);
            // Each entry is the name plus one state. The first tag is used when tags are shown,
            // otherwise the star's description when the star is shown, otherwise "-". A closed row
            // gives its tag, and a meeting row with neither gives "-".
            out.add(((TextView) row.findViewById(R.id.tv_session_name)).getText() + " " + (tags.getChildCount() > 0 && tags.isShown()
                    ? ((TextView) tags.getChildAt(0)).getText() : star.isShown() ? star.getContentDescription() : "-"));
        }
        return out;
    }

    private static View row(Activity session, String name) {
        ViewGroup rows = (ViewGroup) session.findViewById(R.id.tv_session_name).getParent().getParent().getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the first row with that exact name. The failure message lists every row's
            // state.
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_session_name)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(session));
    }

    private static boolean dialogShows(View v, String text) {
        // Walks the view tree depth-first and stops at the first text containing the substring.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (dialogShows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void speakerOpensTheSessionWithItsDetailsAndLinks() {
        Activity session = storageSession();
        List<String> texts = AppHost.texts(session);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Solar storage today", "Jun 12, 2026", "9:30 AM - 10:15 AM GMT", "Émile Dubois, Maria Lopez",
                "Website", "Main stage", "Add to calendar", "programme.pdf", "Level: Beginner", "Images", "Sub-sessions")));
        // the event has polls modules: the poll list takes a layout of its own, the cells the window's width
        AppHost.layout(session);
        // The inner R.id.container sits inside the view of the fragment in the outer container.
        // The test checks that it is 320 px wide and that the poll title within it is wider than
        // 200.
        View cells = ((androidx.fragment.app.FragmentActivity) session).getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.container);
        assertEquals(320, cells.getWidth());
        assertTrue(cells.findViewById(R.id.tv_poll_title).getWidth() > 200);

        SpeakersTest.click(session, "Main stage");
        Intent floor = Shadows.shadowOf(session).getNextStartedActivity();
        assertEquals(Navigator.FLOORPLAN, floor.getStringExtra("clazz"));
        // The floor plan link passes the session's id, 401, so that the map can show that
        // session's room.
        assertEquals("401", floor.getStringExtra("sessionid"));
        SpeakersTest.click(session, "Émile Dubois, Maria Lopez");
        assertEquals(Navigator.SPEAKER_LIST, Shadows.shadowOf(session).getNextStartedActivity().getStringExtra("clazz"));
        SpeakersTest.click(session, "programme.pdf");
        // The document intent is read only after AppHost.allow(session) has run for the screen.
        AppHost.allow(session);
        Intent document = Shadows.shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertTrue(document.getDataString().endsWith("pages/programme.pdf"));
        SpeakersTest.click(session, "Images");
        Intent gallery = Shadows.shadowOf(session).getNextStartedActivity();
        assertEquals("com.melvovio.app.modules.Gallery", gallery.getComponent().getClassName());
        // The gallery receives its image URLs as one string in which each URL ends with a comma.
        assertTrue(gallery.getStringExtra("urls").endsWith("images/news1.png,"));
    }

    @Test
    public void starPutsTheSessionOnMyAgendaOnTheServerAndTakesItOffAfterAsking() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        assertEquals("Add to my agenda", star(session));

        session.findViewById(R.id.iv_agenda).performClick();
        // Adding to the agenda is stored as a persprog row once the server answers, so the test
        // waits for it.
        waitFor(() -> onProgramme("401"));
        assertEquals("Remove from my agenda", star(session));

        session.findViewById(R.id.iv_agenda).performClick();
        // Removing asks for confirmation first. The row goes only after "Yes".
        FavoritesTest.answerDialog(null, "Yes");
        waitFor(() -> !onProgramme("401"));
        assertEquals("Add to my agenda", star(session));
    }

    @Test
    public void notificationOpensASessionToRegisterForAndUnregisterFrom() throws Exception {
        Activity session = notifiedSession();
        List<String> texts = AppHost.texts(session);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Battery lab", "Registration required", "Register")));
        assertFalse(texts.contains("Unregister"));

        SpeakersTest.click(session, "Register");
        // Registering restarts the screen with its own intent, and the registration is then in
        // persprog.
        session = restarted(session);
        assertTrue(onProgramme("405"));
        texts = AppHost.texts(session);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Registered", "Unregister")));

        SpeakersTest.click(session, "Unregister");
        session = restarted(session);
        assertFalse(onProgramme("405"));
        assertTrue(AppHost.texts(session).contains("Register"));
    }

    @Test
    public void meetingInvitationIsAcceptedOnTheServer() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        row(session, "Meeting with VoltStore").performClick();
        Activity meeting = AppHost.follow(session);
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.confirmationbuttons).getVisibility());

        SpeakersTest.click(meeting, "Accept");
        waitFor(() -> meeting.findViewById(R.id.confirmationbuttons).getVisibility() == View.GONE);
        // Accepting hides the confirmation buttons and stores "confirmed" as the meeting status in
        // the local persprog row.
        assertEquals("confirmed", DatabaseHelper.getRecord("persprog", "attendeeid = '1' AND sessionid", "407").get("meetingstatus"));
        // the server keeps the answer: a second one is refused
        String again = ApiClient.post("meeting/respond", new ArrayList<>(Arrays.asList(new BasicNameValuePair("eventid", "8210"), new BasicNameValuePair("sessionid", "407"),
                new BasicNameValuePair("token", meeting.getSharedPreferences("session", 0).getString("token", "")))), meeting);
        assertTrue(again, again.contains("has been answered"));
    }

    @Test
    public void signingInFromMyProfileBringsTheMeetingInvitation() {
        // With "loginenabled" as the event's permissions, the My profile screen offers Sign in
        // before the app starts.
        server.table("events").get(0).getAsJsonObject().addProperty("permissions", "loginenabled");
        Activity profile = SpeakersTest.openModule(AppHost.start("8210"), "My profile");
        SpeakersTest.click(profile, "Sign in");
        Activity login = AppHost.follow(profile);
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("sun");
        login.findViewById(R.id.submit).performClick();
        Activity emile = SpeakersTest.tap(SpeakersTest.openModule(AppHost.follow(login), "Speakers"), "Émile");
        SpeakersTest.click(emile, "Sessions");
        Activity session = AppHost.follow(emile);
        row(session, "Meeting with VoltStore").performClick();
        // Signing in from the profile, rather than before start, still loads the meeting
        // invitation with its confirmation buttons.
        assertEquals(View.VISIBLE, AppHost.follow(session).findViewById(R.id.confirmationbuttons).getVisibility());
    }

    @Test
    public void declinedInvitationIsSentFromItsScreen() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        row(session, "Meeting with VoltStore").performClick();
        Activity meeting = AppHost.follow(session);
        SpeakersTest.click(meeting, "Decline");
        // Decline opens a second screen, whose own Decline button sends the answer. The test waits
        // until that screen finishes.
        Activity decline = AppHost.follow(meeting);
        SpeakersTest.click(decline, "Decline");
        waitFor(decline::isFinishing);
        assertEquals("declined", DatabaseHelper.getRecord("persprog", "attendeeid = '1' AND sessionid", "407").get("meetingstatus"));
    }

    @Test
    public void sessionActionsOpenTheirScreens() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        // The container's list holds exactly one item.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) SpeakersTest.find(session.findViewById(R.id.container), androidx.recyclerview.widget.RecyclerView.class)).getAdapter().getItemCount());
        SpeakersTest.click(session, "No ratings yet");
        assertEquals("com.melvovio.app.modules.rating.RatingReviewFragment", Shadows.shadowOf(session).getNextStartedActivity().getStringExtra("clazz"));
        SpeakersTest.click(session, "Ask a question");
        assertEquals(Navigator.REQUEST_ASK, FloorPlanTest.opened(session).split(" ")[0]);
        SpeakersTest.click(session, "Session Chat");
        Intent chat = Shadows.shadowOf(session).getNextStartedActivity();
        assertEquals(Navigator.CHAT, chat.getStringExtra("clazz"));
        // The chat screen opens with id 300, not the session's id.
        assertEquals("300", chat.getStringExtra("id"));
        SpeakersTest.click(session, "Remove from conference bag");
        // Tapping the conference bag action flips its label at once.
        assertTrue(AppHost.texts(session).contains("Add to conference bag"));
        Shadows.shadowOf(session).clickMenuItem(498);
        // Menu item 498 starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(session).getNextStartedActivity().getAction());
    }

    @Test
    public void subSessionsListTheirStateAndTheirStarsPutThemOnMyAgenda() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        // One entry per sub-session, in screen order, with the state each row shows.
        assertEquals(Arrays.asList("Cell chemistry Add to my agenda", "Storage economics Add to my agenda", "Meeting with VoltStore -",
                "Closed clinic Closed", "Inverter workshop Add to my agenda"), rows(session));

        row(session, "Cell chemistry").findViewById(R.id.image_view_star_my_agenda).performClick();
        waitFor(() -> onProgramme("411"));
        assertEquals("Cell chemistry Remove from my agenda", rows(session).get(0));

        row(session, "Cell chemistry").performClick();
        Intent child = Shadows.shadowOf(session).getNextStartedActivity();
        assertEquals(Navigator.SESSION_DETAIL, child.getStringExtra("clazz"));
        assertEquals("411", child.getStringExtra("id"));
        // After starring, the intent for the sub-session's own screen carries myagenda "1".
        assertEquals("1", child.getStringExtra("myagenda"));
    }

    @Test
    public void overlappingSessionReplacesTheOneOnMyAgendaOnceConfirmed() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        session.findViewById(R.id.iv_agenda).performClick();
        waitFor(() -> onProgramme("401"));

        row(session, "Cell chemistry").findViewById(R.id.image_view_star_my_agenda).performClick();
        // The overlapping sub-session goes onto the agenda only after "Yes". The parent session
        // then leaves it, so the parent's star reads "Add" again.
        FavoritesTest.answerDialog(null, "Yes");
        waitFor(() -> onProgramme("411") && !onProgramme("401"));
        assertEquals("Add to my agenda", star(session));
    }

    @Test
    public void fullSessionIsRefusedAndNothingIsSent() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        row(session, "Inverter workshop").performClick();
        Activity full = AppHost.follow(session);
        full.findViewById(R.id.iv_agenda).performClick();
        // The star on a full session starts a screen, which is followed before the toast is read.
        // Nothing reaches persprog.
        AppHost.follow(full);
        assertEquals("Full", ShadowToast.getTextOfLatestToast());
        assertFalse(onProgramme("406"));
    }

    @Test
    public void fullSubSessionRefusedByTheServerShowsItIsFull() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity session = storageSession();
        row(session, "Inverter workshop").performClick();
        Activity full = AppHost.follow(session);
        // the last place went after the app had the event
        DatabaseHelper.execute("UPDATE sessions SET isfull = '0' WHERE id = '406'", null);
        full.findViewById(R.id.iv_agenda).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("maximum capacity"));
        assertTrue(AppHost.texts(full).toString(), AppHost.texts(full).contains("Full"));
        assertFalse(onProgramme("406"));
    }

    @Test
    public void registrationRefusedByTheServerShowsItsMessage() throws Exception {
        // Dan takes the last place once the app has the event
        Activity session = notifiedSession();
        SpeakersTest.signIn("dan@example.com", "moon");
        // Signed in as another user, the test takes the last place directly on the server. A reply
        // with a "data" field shows the registration went through.
        String taken = ApiClient.post("session/register", new ArrayList<>(Arrays.asList(new BasicNameValuePair("eventid", "8210"), new BasicNameValuePair("sessionid", "405"),
                new BasicNameValuePair("token", session.getSharedPreferences("session", 0).getString("token", "")))), session);
        assertTrue(taken, taken.contains("\"data\""));
        // Signing back in as the first user leaves the session screen opened earlier in place, and
        // the server now holds no free place on it.
        SpeakersTest.signIn("ann@example.com", "sun");

        SpeakersTest.click(session, "Register");
        // The refusal comes in a dialog, so the test waits until the latest dialog contains the
        // capacity text, then closes it with OK.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogShows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "maximum capacity"));
        FavoritesTest.answerDialog(null, "OK");
        assertFalse(onProgramme("405"));
    }

    @Test
    public void localAgendaKeepsTheSessionOnTheDeviceWithoutSigningIn() {
        Activity session = storageSession();
        android.content.ContentValues local = new android.content.ContentValues();
        // With localagenda set to "1" for the event, the star saves into the device's myagenda
        // table and needs neither sign-in nor the server.
        local.put("localagenda", "1");
        DatabaseHelper.update("personalsettings", local, "eventid = ?", new String[]{"8210"});
        session.findViewById(R.id.iv_agenda).performClick();
        AppHost.idle();
        assertEquals(1, DatabaseHelper.count("myagenda", "sessionid", "401"));
        assertEquals("Remove from my agenda", star(session));

        // a full sub-session is refused, and the screen takes touches again
        row(session, "Inverter workshop").findViewById(R.id.image_view_star_my_agenda).performClick();
        AppHost.idle();
        assertEquals(0, DatabaseHelper.count("myagenda", "sessionid", "406"));
        // The screen blocks touches while it handles the star, and the flag must be cleared again
        // after the refusal.
        assertEquals(0, session.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void serverAgendaAsksToSignInFirst() {
        Activity session = storageSession();
        session.findViewById(R.id.iv_agenda).performClick();
        // Without local agenda and without sign-in, the star starts the Login screen, and the star
        // keeps its "Add" description.
        assertEquals(Login.class.getName(), Shadows.shadowOf(session).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Add to my agenda", star(session));
    }
}
