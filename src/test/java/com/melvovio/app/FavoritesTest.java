/*
 * Robolectric tests of the conference bag module: its tabs of favourites by kind, opening and
 * long-press removal of items, adding items by scanning codes, and mailing the bag to an address.
 * Each test opens the module from the home screen, switches tabs through the PagerSlidingTabStrip
 * and reads the ListView of the page that is shown. Dialogs are found through ShadowDialog and
 * answered by button text. A scan is played by opening the scanner the screen started, typing the
 * code and handing its result back. What reached the server is read from the EventServer's
 * personal and sentmails tables.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.checkin.scancode.ScannerActivity;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.PagerSlidingTabStrip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Set before every test and stopped after it; its tables are where the sent favourites and
     * mails are checked.
     */
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
        // the "Other" tab is there on devices with a camera
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the app until its background work (the sync) is done. */
    private static void settle() {
        // A fixed number of idle passes is taken as enough for the sync that follows a change.
        for (int i = 0; i < 25; i++) {
            AppHost.idle();
        }
    }

    /** Opens the module from the home screen; what was started before is forgotten. */
    private static Activity open(Activity home) {
        Activity bag = SpeakersTest.openModule(home, "Conference bag");
        // Each pass pops one entry from the for-result queue and one from the plain queue, so a
        // later scan reads only what it started itself.
        while (Shadows.shadowOf(bag).getNextStartedActivityForResult() != null) {
            Shadows.shadowOf(bag).getNextStartedActivity();
        }
        return bag;
    }

    /** Shows the tab's page (a tap on the tab) and returns its list. */
    private static ListView page(Activity bag, int tab) {
        // The strip's first child holds the tab views in order.
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) bag.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        AppHost.idle();
        Fragment host = ((FragmentActivity) bag).getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // The page shown is the child fragment that is added and has its user-visible hint
            // set.
            if (f.isAdded() && f.getUserVisibleHint()) {
                return f.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** The rows of the tab's list: headers as themselves, items as their title. */
    private static List<String> rows(Activity bag, int tab) {
        ListView list = page(bag, tab);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Headers such as a day are plain objects written with String.valueOf; items are
            // written as their title.
            out.add(o instanceof ListItem ? ((ListItem) o).getTitle() : String.valueOf(o));
        }
        return out;
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ListItem && title.equals(((ListItem) o).getTitle())) {
                return i;
            }
        }
        // An AssertionError names the title when no item row has it.
        throw new AssertionError("no row " + title);
    }

    private static List<String> tabs(Activity bag) {
        // The first text on the screen is skipped and the next six are taken as the tab labels.
        return AppHost.texts(bag).subList(1, 7);
    }

    /**
     * Depth-first collection into the given list, which is also returned so calls can be chained.
     */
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

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (TextView t : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /** Types into the latest dialog's field (when given) and taps its button with that text. */
    static void answerDialog(String input, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (input != null) {
            // The input goes into the first EditText of the dialog.
            views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(input);
        }
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (button.equals(b.getText().toString())) {
                b.performClick();
                AppHost.idle();
                return;
            }
        }
        // The error lists the dialog's texts, to show what was on screen instead.
        throw new AssertionError("no button " + button + " in " + dialogTexts());
    }

    /** The scanner that the screen has started reads the code, and its result comes back. */
    private static void scan(Activity bag, String code) {
        // Both queues are popped; the for-result entry keeps the intent that receiveResult needs
        // later.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(bag).getNextStartedActivityForResult();
        Shadows.shadowOf(bag).getNextStartedActivity();
        Activity scanner = AppHost.open(started.intent);
        assertTrue(scanner instanceof ScannerActivity);
        // SpeakersTest.find gives the scanner's first EditText and Button: the code is typed, then
        // confirmed.
        SpeakersTest.find(scanner.getWindow().getDecorView(), EditText.class).setText(code);
        SpeakersTest.find(scanner.getWindow().getDecorView(), Button.class).performClick();
        // The scanner's result is delivered to the bag by hand, and settle lets the resulting sync
        // finish.
        Shadows.shadowOf(bag).receiveResult(started.intent, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        settle();
    }

    /** The favourites that the app has sent the server for the address, as "table_value/tableid deleted". */
    private List<String> kept(String email) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : server.table("personal")) {
            JsonObject r = e.getAsJsonObject();
            // Only rows with a deviceid and the given email count, each written as kind/id and
            // deleted flag, for example attendees/3 1 after a removal.
            if (r.has("deviceid") && r.get("email").getAsString().equals(email)) {
                out.add(r.get("table_value").getAsString() + "/" + r.get("tableid").getAsString() + " " + r.get("deleted").getAsString());
            }
        }
        return out;
    }

    @Test
    public void bagListsEachKindOpensItemsAndRemovesOneOnLongPress() {
        Activity home = AppHost.start("8210");
        Activity bag = open(home);
        // The labels come from tabs, which needs all six tabs, hence the camera flag set in serve.
        assertEquals(Arrays.asList("Agenda", "Exhibitors", "Attendees", "My agenda", "Catalog", "Other"), tabs(bag));
        // the removed session is left out; sessions come under their day
        assertEquals(Arrays.asList("Jun 12, 2026", "Solar storage today"), rows(bag, 0));
        assertEquals(Arrays.asList("SunPower Ltd", "VoltStore"), rows(bag, 1));
        assertEquals(Arrays.asList("Cleo Chen"), rows(bag, 2));
        assertEquals(Arrays.asList("Inverter X2", "Monitoring app"), rows(bag, 4));
        // a scanned vCard shows its name
        assertEquals(Arrays.asList("https://example.com/brochure", "Jane Doe"), rows(bag, 5));

        ListView sessions = page(bag, 0);
        // Position 1 is the first session, since position 0 is its day header.
        sessions.performItemClick(null, 1, 1);
        // FloorPlanTest.opened describes the navigation target; its first word is compared with
        // the session detail constant.
        assertEquals(Navigator.SESSION_DETAIL, FloorPlanTest.opened(bag).split(" ")[0]);
        ListView others = page(bag, 5);
        others.performItemClick(null, 0, 0);
        Intent web = Shadows.shadowOf(bag).getNextStartedActivity();
        assertEquals(Navigator.OTHER, web.getStringExtra("clazz"));
        assertEquals("https://example.com/brochure", web.getStringExtra("url"));

        // a long press asks, then takes the attendee out; the server gets the removal
        ListView attendees = page(bag, 2);
        // The long-press listener is called directly, with the position looked up by title and no
        // view.
        attendees.getOnItemLongClickListener().onItemLongClick(attendees, null, position(attendees, "Cleo Chen"), 0);
        assertTrue(dialogTexts().contains("Remove this item from your favourites?"));
        answerDialog(null, "Yes");
        // The row leaves the adapter at once; the sync to the server only follows in settle.
        assertEquals(0, attendees.getAdapter().getCount());
        settle();
        assertEquals(0, DatabaseHelper.count("personal", "synced", "0"));
        // After settle no local row is left unsynced, and the server holds the removal with
        // deleted flag 1.
        assertEquals(Arrays.asList("attendees/3 1"), kept(""));

        // opened again, the empty list says how to fill it
        bag = open(home);
        // The empty view sits in the page's parent, next to the list.
        assertEquals(View.VISIBLE, ((View) page(bag, 2).getParent()).findViewById(R.id.emptycontainer).getVisibility());
        assertTrue(AppHost.texts(bag).contains("Nothing here yet: add items with the star on their page, or scan their code."));
    }

    @Test
    public void bagIsMailedToTheAddressAskedForBeforeTheFirstScan() {
        Activity bag = open(AppHost.start("8210"));
        // With no address stored, the add button asks for one before any scan.
        bag.findViewById(R.id.add_button).performClick();
        assertTrue(dialogTexts().contains("Which e-mail address should your scans go to?"));
        // no address: the dialog stays and nothing is scanned
        answerDialog("", "OK");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, Shadows.shadowOf(bag).peekNextStartedActivityForResult());
        answerDialog("kim@example.com", "OK");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The accepted address is stored in the user session.
        assertEquals("kim@example.com", UserSession.getEmail(bag));

        scan(bag, "/exhibitors/603");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Added to your Conference bag."));
        answerDialog(null, "OK");
        // The scanned exhibitor is appended after the existing ones.
        assertEquals(Arrays.asList("SunPower Ltd", "VoltStore", "Off-map Co"), rows(bag, 1));
        assertEquals(Arrays.asList("exhibitors/603 0"), kept("kim@example.com"));

        // Menu item 649 mails the bag and confirms with a dialog.
        Shadows.shadowOf(bag).clickMenuItem(649);
        assertTrue(dialogTexts().contains("Your conference bag is on its way to your inbox."));
        settle();
        // The newest sentmails row is the one just sent; its confbag field lists the scanned
        // item's title.
        JsonObject mail = server.table("sentmails").get(server.table("sentmails").size() - 1).getAsJsonObject();
        assertEquals("kim@example.com", mail.get("email").getAsString());
        assertEquals("Off-map Co", mail.get("confbag").getAsString());

        // an emptied bag is not sent
        answerDialog(null, "OK");
        // Marking every favourite deleted straight in the database makes the next mailing find an
        // empty bag.
        DatabaseHelper.execute("UPDATE personal SET deleted = '1'", null);
        Shadows.shadowOf(bag).clickMenuItem(649);
        assertTrue(dialogTexts().contains("Nothing here yet: add items with the star on their page, or scan their code."));
    }

    @Test
    public void scannedCodesJoinTheirListWhereAllowed() {
        // An address is set first, so adding scans without asking for one.
        UserSession.setEmail(RuntimeEnvironment.getApplication(), "kim@example.com");
        Activity bag = open(AppHost.start("8210"));
        // the sessions module allows the bag where the agenda module no longer does: one is enough
        DatabaseHelper.execute("UPDATE launchers SET allowaddtoconfbag = ? WHERE id = ?", new String[]{"0", "123"});
        bag.findViewById(R.id.add_button).performClick();
        scan(bag, "/sessions/402");
        answerDialog(null, "OK");
        assertEquals(Arrays.asList("Jun 12, 2026", "Solar storage today", "Grid futures"), rows(bag, 0));

        // a session that doesn't allow it is left out, without a word
        bag.findViewById(R.id.add_button).performClick();
        // A session that is not allowed adds no row and raises no dialog.
        scan(bag, "/sessions/403");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Jun 12, 2026", "Solar storage today", "Grid futures"), rows(bag, 0));

        // any other code is kept as it is, once
        for (int i = 0; i < 2; i++) {
            bag.findViewById(R.id.add_button).performClick();
            scan(bag, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Sam Lee\r\nEND:VCARD");
            answerDialog(null, "OK");
        }
        assertEquals(Arrays.asList("https://example.com/brochure", "Jane Doe", "Sam Lee"), rows(bag, 5));
        // Only entries added under this address are listed.
        assertEquals(Arrays.asList("sessions/402 0", "other/0 0"), kept("kim@example.com"));
    }

    @Test
    public void scanWithoutAnAddressAsksForOneAndSendsTheBagAgainUnderIt() {
        Activity bag = open(AppHost.start("8210"));
        // The fragment's onActivityResult is called directly with a SCAN_RESULT, as if the scanner
        // had returned.
        Fragment favorites = ((FragmentActivity) bag).getSupportFragmentManager().findFragmentById(R.id.container);
        favorites.onActivityResult(650, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "/catalog/702"));
        assertTrue(dialogTexts().contains("Your e-mail address"));
        // An invalid address is refused with a toast, and the scanned item is not added.
        answerDialog("kim@", "OK");
        assertEquals("Invalid e-mail address", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Inverter X2", "Monitoring app"), rows(bag, 4));

        favorites.onActivityResult(650, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "/catalog/702"));
        answerDialog("kim@example.com", "OK");
        // After a valid address, settle lets the app resend every favourite under it.
        settle();
        // every favourite went to the server again, under the new address
        assertEquals(10, kept("kim@example.com").size());
        assertTrue(kept("kim@example.com").contains("catalog/702 0"));
    }
}
