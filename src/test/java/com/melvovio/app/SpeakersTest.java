/*
 * Robolectric tests for the speaker list, speaker detail, following and ratings, and the rating
 * module, each against a fresh stub server. The file also holds static helpers the other test
 * classes reuse. openModule and tap click list items. click finds shown text and taps it. rows
 * renders a list's adapter as strings. signIn starts a session through ApiClient without any
 * screen. Tests that need a user call signIn before starting the app.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.speakerdetail.SpeakerDetailFragment;
import com.melvovio.app.modules.speakerdetail.SpeakerListFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.ListItem;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * Replaced before every test and stopped after it.
     */
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the home screen's module of that title, and returns the screen it shows. */
    static Activity openModule(Activity home, String title) {
        ListView modules = find(home.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < modules.getCount(); i++) {
            if (title.equals(modules.getItemAtPosition(i))) {
                modules.performItemClick(null, i, i);
                return AppHost.follow(home);
            }
        }
        throw new AssertionError("no module " + title);
    }

    /**
     * Depth-first search in child order that also tests v itself. It returns the first view of the
     * type, or null when none is found.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the screen's list: headers as themselves, rows as their title and subtitle. */
    static List<String> rows(Activity screen) {
        Adapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            out.add(o instanceof ListItem ? (((ListItem) o).getTitle() + " " + ((ListItem) o).getSubtitle()) : String.valueOf(o));
        }
        return out;
    }

    /** Taps the list row whose text starts with the given words. */
    static Activity tap(Activity screen, String row) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(row)) {
                list.performItemClick(null, i, i);
                return AppHost.follow(screen);
            }
        }
        throw new AssertionError("no row " + row + " in " + rows);
    }

    /** Taps the view that shows the text (or its nearest tappable parent). */
    static void click(Activity screen, String text) {
        View v = withText(screen.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v == null) {
            throw new AssertionError("nothing to tap for " + text + " in " + AppHost.texts(screen));
        }
        v.performClick();
    }

    /**
     * Exact, whole-text match. Hidden views and views inside hidden parents are skipped through
     * isShown.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Always logs in to event 8210. The session is built from the data object of the JSON answer,
     * and a missing object throws a JSONException.
     */
    static void signIn(String email, String password) throws Exception {
        List<NameValuePair> params = new ArrayList<>(Arrays.asList(new BasicNameValuePair("eventid", "8210"),
                new BasicNameValuePair("email", email), new BasicNameValuePair("password", password)));
        JSONObject answer = new JSONObject(ApiClient.post("login", params, RuntimeEnvironment.getApplication()));
        UserSession.start(RuntimeEnvironment.getApplication(), answer.getJSONObject("data"));
    }

    private static Object fragment(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void speakerListHasLetterHeadersSearchSortGroupsAndOpensSpeaker() {
        Activity list = openModule(AppHost.start("8210"), "Speakers");
        assertTrue(fragment(list) instanceof SpeakerListFragment);
        // By default rows group under the initial of the second name, so Dubois sits under D
        // despite the accented first letter.
        assertEquals(Arrays.asList("A", "Ann Archer", "B", "Tom Baker", "D", "Émile Dubois", "L", "Maria Lopez"), rows(list));

        ListView view = list.findViewById(android.R.id.list);
        ((android.widget.Filterable) view.getAdapter()).getFilter().filter("helio");
        AppHost.idle();
        assertEquals(Arrays.asList("D", "Émile Dubois"), rows(list));

        // After menu item 1 the order follows first names, and É sorts after T, so it gets its own
        // E header at the end.
        Shadows.shadowOf(list).clickMenuItem(1);
        AppHost.idle();
        assertEquals(Arrays.asList("A", "Ann Archer", "M", "Maria Lopez", "T", "Tom Baker", "E", "Émile Dubois"), rows(list));

        // Menu item 531 leaves two speakers, keeping first-name order.
        Shadows.shadowOf(list).clickMenuItem(531);
        AppHost.idle();
        assertEquals(Arrays.asList("M", "Maria Lopez", "E", "Émile Dubois"), rows(list));

        Activity detail = tap(list, "Maria");
        assertTrue(fragment(detail) instanceof SpeakerDetailFragment);
        List<String> texts = AppHost.texts(detail);
        // The texts themselves serve as the failure message, so a failure shows what the screen
        // held.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Maria Lopez", "Head of Research, Sunworks", "+442079460001", "maria@example.com", "Sessions", "Notes", "Ask a question")));
    }

    @Test
    public void speakerDetailShowsInitialsWithoutPhotoAndLeadsEachActionWhereItsCodeSends() {
        Activity list = openModule(AppHost.start("8210"), "Speakers");
        Activity tom = tap(list, "Tom");
        // Without a photo, the image is hidden and the initials of both names show instead.
        assertEquals(View.GONE, tom.findViewById(R.id.image).getVisibility());
        assertEquals("TB", ((TextView) tom.findViewById(R.id.initial)).getText().toString());
        assertEquals(View.GONE, tom.findViewById(R.id.description).getVisibility());
        assertFalse(AppHost.texts(tom).contains("Write a review"));
        tom.finish();

        Activity maria = tap(list, "Maria");
        // With no user signed in, the follow button is hidden and Notes leads to the Login screen.
        assertEquals(View.GONE, maria.findViewById(R.id.tv_status).getVisibility());
        click(maria, "maria@example.com");
        Intent mail = Shadows.shadowOf(maria).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:maria@example.com", mail.getDataString());
        click(maria, "+442079460001");
        assertEquals(Intent.ACTION_DIAL, Shadows.shadowOf(maria).getNextStartedActivity().getAction());
        // Menu item 498 starts a chooser whose inner intent carries the speaker's name as text.
        Shadows.shadowOf(maria).clickMenuItem(498);
        Intent share = Shadows.shadowOf(maria).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Maria Lopez", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(maria, "Notes");
        assertEquals(Login.class.getName(), Shadows.shadowOf(maria).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserFollowsSpeakersAndSeesRatings() throws Exception {
        signIn("ann@example.com", "sun");
        Activity list = openModule(AppHost.start("8210"), "Speakers");

        Activity own = tap(list, "Ann");
        // A signed-in user sees no follow button on their own speaker page.
        assertEquals(View.GONE, own.findViewById(R.id.tv_status).getVisibility());
        own.finish();

        Activity emile = tap(list, "Émile");
        TextView follow = emile.findViewById(R.id.tv_status);
        assertEquals("Unfollow", follow.getText().toString());
        assertTrue(AppHost.texts(emile).contains("Write a review"));
        // Each tap is followed by AppHost.follow before the label is read. After the first tap,
        // the local row for speaker 302 stores Following as "0".
        follow.performClick();
        AppHost.follow(emile);
        assertEquals("Follow", follow.getText().toString());
        assertEquals("0", com.melvovio.app.utils.DatabaseHelper.getRecord("speakers", "id", "302").get("Following"));
        follow.performClick();
        AppHost.follow(emile);
        assertEquals("Unfollow", follow.getText().toString());
        emile.finish();

        Activity maria = tap(list, "Maria");
        // The average and the user's own rating both come from the data loaded for the signed-in
        // user.
        assertEquals("4.5", ((TextView) maria.findViewById(R.id.tv_rating_value)).getText().toString());
        assertEquals("2 ratings, you rated 4", ((TextView) maria.findViewById(R.id.tv_rating_description)).getText().toString());
    }

    @Test
    public void ratingModuleListsRateableSpeakersAndAsksToSignIn() {
        Activity list = openModule(AppHost.start("8210"), "Rate speakers");
        assertEquals(Arrays.asList("A", "Ann Archer", "D", "Émile Dubois", "L", "Maria Lopez"), rows(list));
        ListView view = list.findViewById(android.R.id.list);
        // Position 5 counts headers too: A, Ann, D, Émile, L, Maria, so it taps the last speaker.
        // Without a session this opens Login.
        view.performItemClick(null, 5, 5);
        assertEquals(Login.class.getName(), Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
