/*
 * Robolectric tests for lead tracking, self-service check-in cells and the scavenger hunt, each
 * run against a fresh stub event server. Tests sign in first when needed, start event 8210, then
 * open a module from the home list through module, which runs the module screen under an
 * ActivityController so the test can pause and resume it. The helpers read the UI back as row
 * titles, dialog texts and icon resources, and settle runs posted work repeatedly. The helper call
 * asks the server directly, as the signed-in user, so each test can check what a tap stored on the
 * server and not only what the screen shows.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.attendee.LeadScanActivity;
import com.melvovio.app.modules.checkin.scancode.CheckinActions;
import com.melvovio.app.modules.checkin.scancode.CheckinManager;
import com.melvovio.app.modules.checkin.scancode.ScannerActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.scavengerhunt.ScavengerHuntItem;
import com.melvovio.app.modules.user.dialogs.UserInfoDialog;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.views.Cell;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LeadsHuntTest {
    /**
     * Reassigned by the check-in test after it stops and restarts the server, so the After method
     * stops whichever server is current.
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

    /** Taps the home screen's module and starts its screen, whose lifecycle the test then drives. */
    private static ActivityController<BaseActivity> module(Activity home, String title) {
        // The module list in the home window; its adapter items are compared as title strings.
        ListView modules = SpeakersTest.find(home.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < modules.getCount(); i++) {
            if (title.equals(modules.getItemAtPosition(i))) {
                // The click only records the started intent. That intent is then run as a
                // BaseActivity through a controller already set up to resumed, and the test keeps
                // that controller.
                modules.performItemClick(null, i, i);
                ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup();
                settle();
                return screen;
            }
        }
        // A title that matches no row fails the test, with the missing title in the message.
        throw new AssertionError("no module " + title);
    }

    private static void settle() {
        // Idles a fixed ten rounds, so that work posted by earlier work, such as a screen reload
        // after a server reply, also runs; it does not wait until the queue is empty.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
    }

    /** The titles of the list's rows. */
    private static List<String> titles(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // ListItem rows give their title and any other row its string form, so rows of plain
            // strings also compare by text.
            out.add(o instanceof ListItem ? ((ListItem) o).getTitle() : String.valueOf(o));
        }
        return out;
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Reads only the most recent dialog. Buttons are TextViews, so their labels are included,
        // in depth-first layout order.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views whose text is empty are skipped, so blank labels do not appear in the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the button of the latest dialog with that text. */
    private static void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first button in layout order whose label matches is clicked; if none matches, the
        // error lists the dialog's texts.
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (text.equals(b.getText().toString())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text + " in " + dialogTexts());
    }

    /** The views of the type in the tree, in layout order. */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The signed-in user's call to the event server, with the current event. */
    private static JSONObject call(String endpoint, String... pairs) throws Exception {
        // The session's login parameters for app "1" and event 8210, plus the event id, so calls
        // act as the signed-in user.
        List<NameValuePair> params = UserSession.getLoginParams(RuntimeEnvironment.getApplication(), "1", "8210");
        params.add(new BasicNameValuePair("eventid", "8210"));
        // Extra arguments are read as name and value pairs, so call("x", "scope", "session") adds
        // scope=session. An odd count makes pairs[i + 1] run past the array and throw.
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        // The reply must be a JSON object, or the JSONObject constructor throws and fails the
        // test.
        return new JSONObject(ApiClient.post(endpoint, params, RuntimeEnvironment.getApplication()));
    }

    /** Types the code into the scanner stand-in and scans it. */
    private static void scan(Activity scanner, String code) {
        // The scanner screen offers a text field and a button in place of a camera, so a code is
        // entered by typing it and pressing the button.
        SpeakersTest.find(scanner.getWindow().getDecorView(), EditText.class).setText(code);
        SpeakersTest.find(scanner.getWindow().getDecorView(), Button.class).performClick();
    }

    @Test
    public void leadTrackingScansSyncsAndMailsLeads() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        // Signing in comes before start, so the module opens with the user's leads and does not
        // redirect to Login.
        ActivityController<BaseActivity> leads = module(AppHost.start("8210"), "Lead tracking");
        // the user's leads, newest first: another user's and deleted ones are left out
        assertEquals(Arrays.asList("Ben Baker", "https://example.com/brochure", "Jane Doe"), titles(leads.get()));

        // The add button opens the lead scanner, and menu item 1 there opens its help screen.
        leads.get().findViewById(R.id.add_button).performClick();
        Activity scanner = AppHost.follow(leads.get());
        assertTrue(scanner instanceof LeadScanActivity);
        Shadows.shadowOf(scanner).clickMenuItem(1);
        List<String> help = AppHost.texts(AppHost.follow(scanner));
        assertTrue(help.toString(), help.containsAll(Arrays.asList("Use Wi-Fi", "Manual input", "Type the code when it won't scan.")));
        scan(scanner, "REG-0003");
        // A successful scan closes the scanner straight away.
        assertTrue(scanner.isFinishing());

        // Pausing and resuming makes the list reload, which puts the new lead first; it is still
        // stored locally with synced 0.
        leads.pause().resume();
        settle();
        assertEquals(Arrays.asList("Cleo Chen", "Ben Baker", "https://example.com/brochure", "Jane Doe"), titles(leads.get()));
        assertEquals(1, DatabaseHelper.count("leads", "synced", "0"));

        // while a lead is not synced, the mail button asks to sync
        leads.get().findViewById(R.id.email_button).performClick();
        assertTrue(dialogTexts().contains("Some leads are not synced yet."));
        // Sync now sends the waiting lead, after which no local row is left unsynced and the
        // server returns it with an empty extra and deleted 0.
        tapDialogButton("Sync now");
        settle();
        assertEquals(0, DatabaseHelper.count("leads", "synced", "0"));
        JSONArray stored = call("leads/sync").getJSONObject("data").getJSONArray("leads");
        assertTrue(stored.toString(), stored.toString().contains("\"scannedcode\":\"REG-0003\",\"extra\":\"\",\"deleted\":\"0\""));

        // With every lead synced, the same button sends the mail at once without asking.
        leads.get().findViewById(R.id.email_button).performClick();
        settle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Your leads have been sent by e-mail."));
    }

    /** The shown texts, trimmed. */
    private static List<String> shown(Activity screen) {
        List<String> out = new ArrayList<>();
        for (String t : AppHost.texts(screen)) {
            out.add(t.trim());
        }
        return out;
    }

    /** Taps the list row with that title and returns the screen it opens. */
    private static Activity open(Activity screen, String title) {
        List<String> rows = titles(screen);
        ListView list = screen.findViewById(android.R.id.list);
        // The title must be one of the rows; the same index is passed as both position and id.
        list.performItemClick(null, rows.indexOf(title), rows.indexOf(title));
        return AppHost.follow(screen);
    }

    @Test
    public void leadOpensAsRegistrantVCardOrScannedText() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity leads = module(AppHost.start("8210"), "Lead tracking").get();

        Activity registrant = open(leads, "Ben Baker");
        List<String> texts = shown(registrant);
        // A lead whose code belongs to a registrant opens as an attendee card with initials,
        // contact details and the booth and interests fields.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Attendee", "BB", "Ben Baker", "Sales Director, VoltStore", "Ben sells home batteries.",
                "ben@example.com", "+441632960002", "United Kingdom", "1 Market Street, Leeds", "Booth", "B4", "Interests", "Storage, grids")));
        SpeakersTest.click(registrant, "+441632960002");
        // Tapping the phone number starts a tel: intent, with the leading plus encoded as %2B.
        assertEquals("tel:%2B441632960002", Shadows.shadowOf(registrant).getNextStartedActivity().getDataString());
        // a link result without data goes back to the opener as a link to this detail
        ((FragmentActivity) registrant).getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(0, 415, null);
        assertEquals(415, Shadows.shadowOf(registrant).getResultCode());
        // The returned result keeps the same code 415 and carries, as linktomodule, the path of
        // this lead's detail.
        assertEquals("/launcherId:112/detailId:2", Shadows.shadowOf(registrant).getResultIntent().getStringExtra("linktomodule"));
        assertTrue(registrant.isFinishing());

        // A lead scanned from a contact card opens as a contact with both phone numbers, and a
        // scanned link opens as a plain lead showing the scanned text.
        texts = shown(open(leads, "Jane Doe"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Contact", "JD", "Jane Doe", "Buyer, Acme Solar", "jane@example.com", "+441632960099", "+441632960100")));

        texts = shown(open(leads, "https://example.com/brochure"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Lead", "https://example.com/brochure")));
    }

    @Test
    public void leadTrackingNeedsSignInAndAMailAddress() throws Exception {
        // Without a session the module does not open its list and shows Login.
        assertTrue(SpeakersTest.openModule(AppHost.start("8210"), "Lead tracking") instanceof Login);

        SpeakersTest.signIn("ann@example.com", "sun");
        // With the session's e-mail emptied, the mail button first asks for an address; an invalid
        // one keeps the dialog open, and a valid one is saved to the session before the mail goes
        // out.
        UserSession.setEmail(RuntimeEnvironment.getApplication(), "");
        Activity leads = module(AppHost.start("8210"), "Lead tracking").get();
        leads.findViewById(R.id.email_button).performClick();
        assertTrue(dialogTexts().contains("Which e-mail address should your leads go to?"));
        SpeakersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("not an address");
        tapDialogButton("OK");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SpeakersTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("sales@example.com");
        tapDialogButton("OK");
        settle();
        assertTrue(dialogTexts().contains("Your leads have been sent by e-mail."));
        assertEquals("sales@example.com", UserSession.getEmail(leads));
    }

    /** Adds the check-in cell of the event (or session) to a new container of the screen. */
    private static LinearLayout checkinCell(FragmentActivity screen, String sessionId) {
        LinearLayout container = new LinearLayout(screen);
        // The container starts hidden; the check-in code makes it visible only when it adds a
        // cell, which the test asserts for the event scope.
        container.setVisibility(View.GONE);
        ((ViewGroup) screen.findViewById(R.id.container)).addView(container);
        // A null session id asks for the event's own check-in cell, and a session id asks for that
        // session's cell.
        CheckinActions.addCheckinView(container, "8210", sessionId, screen, false, true, false);
        return container;
    }

    private static String cellText(LinearLayout container) {
        // The check-in cell is the container's first child, and its label shows the action a tap
        // will take.
        return ((Cell) container.getChildAt(0)).textView.getText().toString();
    }

    @Test
    public void checkinTogglesEventAndSessionCheckinOnTheServer() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        FragmentActivity home = (FragmentActivity) AppHost.start("8210");
        LinearLayout event = checkinCell(home, null);
        assertEquals(View.VISIBLE, event.getVisibility());
        assertEquals("Check in", cellText(event));
        // A tap checks the registrant in with the server, so the label flips to Check out and the
        // check-in manager reports the code as checked in.
        event.getChildAt(0).performClick();
        settle();
        assertEquals("Check out", cellText(event));
        assertTrue(new CheckinManager(home, "event", "8210").isCheckedIn("REG-0001"));
        // already checked in: the tap checks out
        event.getChildAt(0).performClick();
        settle();
        assertEquals("Check in", cellText(event));
        assertFalse(new CheckinManager(home, "event", "8210").isCheckedIn("REG-0001"));

        LinearLayout session = checkinCell(home, "401");
        session.getChildAt(0).performClick();
        settle();
        assertEquals("Check out", cellText(session));
        // Session 402 keeps its own state, so checking in to 401 does not change its cell.
        assertEquals("Check in", cellText(checkinCell(home, "402")));
        // The server confirms the session check-in for the user's registration code.
        assertEquals("1", call("checkin/checkin", "scope", "session", "scopeid", "401", "scancode", "REG-0001").getJSONObject("data").getString("checkedin"));

        // With the server down, a tap shows the connection error and the cell keeps its previous
        // state; a new server is started before the test goes on.
        server.stop();
        session.getChildAt(0).performClick();
        settle();
        assertTrue(dialogTexts().contains("No internet connection."));
        assertEquals("Check out", cellText(session));
        server = AppHost.serve();

        // no cell without self-service for the scope, or signed out
        DatabaseHelper.execute("UPDATE checkinsettings SET selfservicesessioncheckin = '0'", null);
        // With session self-service turned off, a session gets no cell while the event still gets
        // one; after logout, no cell is added at all.
        assertEquals(0, checkinCell(home, "401").getChildCount());
        assertEquals(1, checkinCell(home, null).getChildCount());
        UserSession.logout(home);
        assertEquals(0, checkinCell(home, null).getChildCount());
    }

    /** Taps the hunt's scan button, and scans the code with the scanner it opens. */
    private static void huntScan(Activity hunt, String code) {
        // The add button starts the scanner. The test runs that intent itself and hands the
        // scanner's result back to the hunt, as the hunt would get it from a real scan.
        hunt.findViewById(R.id.add_button).performClick();
        Intent scanning = Shadows.shadowOf(hunt).getNextStartedActivity();
        Activity scanner = AppHost.open(scanning);
        scan(scanner, code);
        Shadows.shadowOf(hunt).receiveResult(scanning, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        settle();
    }

    /** The image resource each row of the hunt shows. */
    private static List<Integer> huntIcons(Activity hunt) {
        ListView list = hunt.findViewById(android.R.id.list);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh, with no view to reuse, and reads which drawable resource its
            // icon was made from.
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.icon);
            out.add(Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return out;
    }

    @Test
    public void scavengerHuntCollectsItemsUntilCongratulations() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        BaseActivity hunt = module(AppHost.start("8210"), "Scavenger hunt").get();
        // the hunt's images, shown on the first visit
        Intent gallery = Shadows.shadowOf(hunt).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(server.url() + "images/product.png," + server.url() + "images/logo.png", gallery.getStringExtra("urls"));
        assertTrue(shown(hunt).contains("Find the three products on the show floor and scan their codes."));
        assertEquals(View.GONE, hunt.findViewById(R.id.progressBar).getVisibility());
        ListView list = hunt.findViewById(android.R.id.list);
        assertEquals("Battery pack", ((ScavengerHuntItem) list.getAdapter().getItem(1)).title);
        // Before anything is found, each of the three rows shows the trophy icon.
        assertEquals(Arrays.asList(R.drawable.scavenger_throphy, R.drawable.scavenger_throphy, R.drawable.scavenger_throphy), huntIcons(hunt));

        huntScan(hunt, "HUNT-BATTERY");
        // Only the found item's row switches to the checked icon.
        assertEquals(Arrays.asList(R.drawable.scavenger_throphy, R.drawable.scavenger_checked, R.drawable.scavenger_throphy), huntIcons(hunt));
        huntScan(hunt, "NOPE");
        // An unknown code and a repeated find each only show a toast, and the server still records
        // just one item.
        assertEquals("No item has this code.", ShadowToast.getTextOfLatestToast());
        huntScan(hunt, "HUNT-BATTERY");
        assertEquals("You have already found this one.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, call("scavengerhunt/status").getJSONObject("data").getJSONArray("items").length());

        huntScan(hunt, "HUNT-INVERTER");
        // Two of the three items found opens nothing yet; the third opens the congratulations page
        // as a web module whose URL carries the app and device ids.
        assertEquals(null, Shadows.shadowOf(hunt).getNextStartedActivity());
        huntScan(hunt, "HUNT-APP");
        Intent congratulations = Shadows.shadowOf(hunt).getNextStartedActivity();
        assertEquals("com.melvovio.app.modules.webmodules.WebModuleFragment", congratulations.getStringExtra("clazz"));
        assertTrue(congratulations.getStringExtra("url"), congratulations.getStringExtra("url").startsWith(server.url() + "pages/hunt.html?appid=1&deviceid="));
        assertEquals(3, call("scavengerhunt/status").getJSONObject("data").getJSONArray("items").length());

        // Menu item 16 opens the hunt's gallery again.
        Shadows.shadowOf(hunt).clickMenuItem(16);
        assertEquals(Gallery.class.getName(), Shadows.shadowOf(hunt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupedScavengerHuntKeepsWhatANestedHuntFinds() throws Exception {
        SpeakersTest.signIn("ann@example.com", "sun");
        Activity home = AppHost.start("8210");
        // Item 703 goes into group 542 and every other item into 541, so the module opens on a
        // list of groups.
        DatabaseHelper.execute("UPDATE scavengerhuntitems SET groupid = CASE id WHEN '703' THEN '542' ELSE '541' END", null);
        BaseActivity groups = module(home, "Scavenger hunt").get();
        // Takes the gallery intent off the queue, so the next started activity read is the nested
        // hunt.
        Shadows.shadowOf(groups).getNextStartedActivity();
        ListView list = groups.findViewById(android.R.id.list);
        assertEquals("Hardware", ((ScavengerHuntItem) list.getAdapter().getItem(0)).title);
        list.performItemClick(null, 0, 0);
        Activity hunt = AppHost.open(Shadows.shadowOf(groups).getNextStartedActivity());
        settle();
        // A find in the nested hunt is stored on the server and counted as already found on a
        // repeat scan, as in the flat hunt.
        huntScan(hunt, "HUNT-BATTERY");
        assertEquals(1, call("scavengerhunt/status").getJSONObject("data").getJSONArray("items").length());
        huntScan(hunt, "HUNT-BATTERY");
        assertEquals("You have already found this one.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scavengerHuntAsksASignInBeforeScanningAndKeepsFoundItems() throws Exception {
        // Without a session, the scan button asks for a sign-in in a user info dialog before any
        // scanner opens.
        BaseActivity hunt = module(AppHost.start("8210"), "Scavenger hunt").get();
        assertEquals(Gallery.class.getName(), Shadows.shadowOf(hunt).getNextStartedActivity().getComponent().getClassName());
        hunt.findViewById(R.id.add_button).performClick();
        Dialog who = ShadowDialog.getLatestDialog();
        assertTrue(who instanceof UserInfoDialog);
        List<EditText> fields = views(who.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("ann@example.com");
        fields.get(1).setText("wrong");
        tapDialogButton("Sign in");
        settle();
        // A wrong password keeps the dialog open and starts no scanner; the correct one closes it
        // and goes straight on to the scanner.
        assertTrue(dialogTexts().contains("Wrong e-mail or password"));
        assertEquals(null, Shadows.shadowOf(hunt).getNextStartedActivity());
        fields.get(1).setText("sun");
        tapDialogButton("Sign in");
        settle();
        assertFalse(who.isShowing());
        assertEquals(ScannerActivity.class.getName(), Shadows.shadowOf(hunt).getNextStartedActivity().getComponent().getClassName());

        // items found elsewhere are marked on the next visit; the images show only once
        call("scavengerhunt/collect", "itemid", "703");
        hunt = module(AppHost.start("8210"), "Scavenger hunt").get();
        assertEquals(null, Shadows.shadowOf(hunt).getNextStartedActivity());
        assertEquals(Arrays.asList(R.drawable.scavenger_throphy, R.drawable.scavenger_throphy, R.drawable.scavenger_checked), huntIcons(hunt));
    }
}
