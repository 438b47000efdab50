/*
 * Robolectric tests that drive the profile, interests, status, travel details, settings,
 * notifications and device settings screens against a stub event server. They check both what each
 * screen shows and what reaches the server's tables or the local database. A fresh server is
 * started before each test, and the registrant is signed in through the login endpoint before any
 * screen opens. Screens are reached by tapping visible text through SpeakersTest and AppHost
 * helpers. Server rows are read back through the table view of the EventServer. Small private
 * helpers build JSON rows and read labels, list titles, menus and texts from views.
 */
package com.melvovio.app;

import static com.melvovio.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.aventri.solarmediaevents8210.R;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Extras;
import com.melvovio.app.views.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.EventServer;

/** My profile and its parts, the settings and the device settings, on the sample event signed in as Ann. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    /**
     * Replaced before every test and stopped after it. Tests add, change and remove its table rows
     * to set up what the app loads next.
     */
    private EventServer server;

    /**
     * The server must be serving before signIn, because signIn posts straight to the login
     * endpoint and builds the session from the answer.
     */
    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
        SpeakersTest.signIn("ann@example.com", "sun");
    }

    /**
     * JUnit runs this after every test, failed ones included, so no test leaves its server
     * running.
     */
    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void myProfileShowsWhatTheServerHas() {
        Activity home = AppHost.start("8210");
        // The row is added after the app has started but before the profile opens. The wait below
        // expects the new interest to be appended after the two existing ones, joined by commas.
        server.table("interests").add(row("id", "990", "eventid", "8210", "registrantid", "1", "name", "Hydrogen", "isdeleted", "0"));
        Activity profile = SpeakersTest.openModule(home, "My profile");
        waitFor(() -> AppHost.texts(profile).contains("Solar, Storage, Hydrogen"));
        assertTrue(AppHost.texts(profile).containsAll(List.of("Ann Archer", "Engineer", "Sunworks", "Personal info", "REG-0001", "Status",
                "Ready to meet", "Travel details", "Settings", "Allow notifications", "Privacy")));
        // Checks only that some barcode image was set, not its content.
        assertNotNull(((ImageView) profile.findViewById(R.id.barcode)).getDrawable());
    }

    @Test
    public void editProfileSavesFieldsAndPhotoToTheServer() {
        Activity home = AppHost.start("8210");
        Activity edit = open(SpeakersTest.openModule(home, "My profile"), "Personal info");
        assertEquals("Engineer", text(edit, R.id.et_function));
        ((EditText) edit.findViewById(R.id.et_function)).setText("Lead engineer");
        edit.findViewById(R.id.picture).performClick();
        // Chooses the first entry of the dialog that tapping the picture opens. The two AppHost
        // calls after it take the screen through what follows that choice, before the image view
        // is checked.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.allow(edit);
        AppHost.answer(edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image).getVisibility());
        // After menu item 769 the screen finishes and the server's registrant row holds the new
        // function and image, so it acts as the save action here.
        Shadows.shadowOf(edit).clickMenuItem(769);
        waitFor(edit::isFinishing);
        assertEquals("Lead engineer", ann().get("function").getAsString());
        // Only the tail of the image URL is compared, leaving the rest of the address unchecked.
        assertTrue(ann().get("imageurl").getAsString().endsWith("images/profile-1-1.png"));
        // Reopening the profile shows that the saved function is what the profile now shows.
        assertTrue(AppHost.texts(SpeakersTest.openModule(home, "My profile")).contains("Lead engineer"));
    }

    @Test
    public void editProfileRefusesABadEmailAndTheServerAnEmptyName() {
        Activity edit = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Personal info");
        ((EditText) edit.findViewById(R.id.et_email)).setText("ann at example");
        // The bad address is refused with a toast and no dialog opens, so this check happens
        // before any request.
        Shadows.shadowOf(edit).clickMenuItem(769);
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) edit.findViewById(R.id.et_email)).setText("");
        ((EditText) edit.findViewById(R.id.et_firstname)).setText("");
        // With the e-mail cleared and the first name empty, the save goes to the server and is
        // refused there. The screen stays open and the server keeps the old first name.
        Shadows.shadowOf(edit).clickMenuItem(769);
        // Waits for a count of two because the toast from the bad e-mail is still counted.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Ann", ann().get("firstname").getAsString());
    }

    @Test
    public void interestsAreAddedAndDeletedDownToTheEmptyState() {
        Activity interests = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Interests");
        assertEquals(List.of("Solar", "Storage"), labels(interests));
        EditText field = interests.findViewById(R.id.et_interests);
        // The empty part between the commas adds nothing, so the entry appends exactly two
        // interests, in typed order, both on screen and on the server.
        field.setText("Hydrogen, , Wind");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> labels(interests).equals(List.of("Solar", "Storage", "Hydrogen", "Wind")));
        assertEquals(List.of("Solar", "Storage", "Hydrogen", "Wind"), serverInterests());

        // Menu item 1 puts the chips into a mode where each label gains a trailing X and tapping a
        // chip deletes it.
        Shadows.shadowOf(interests).clickMenuItem(1);
        assertEquals("Solar      X", labels(interests).get(0));
        // Deletes the first chip four times. Here left is the count expected after each delete: 3,
        // 2, 1, 0. At zero the box holds three labels instead, which the asserts below show are
        // disabled suggestions.
        for (int left = 3; left >= 0; left--) {
            ((FlexboxLayout) interests.findViewById(R.id.flexbox)).getChildAt(0).performClick();
            // A copy of the loop variable, because the lambda may only capture effectively final
            // locals.
            int count = left;
            waitFor(() -> serverInterests().size() == count && labels(interests).size() == (count == 0 ? 3 : count));
        }
        assertEquals(List.of("Solar power", "Batteries", "Mobility"), labels(interests));
        assertFalse(((FlexboxLayout) interests.findViewById(R.id.flexbox)).getChildAt(0).isEnabled());
        // Together with the visible field, this shows the empty state still lets the user type new
        // interests.
        assertEquals("Add your interests so that people with the same ones find you.", text(interests, R.id.empty_center_msg));
        assertEquals(View.VISIBLE, field.getVisibility());
    }

    @Test
    public void interestsAlreadyHeldAreRefusedWithOneMessage() {
        Activity interests = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Interests");
        EditText field = interests.findViewById(R.id.et_interests);
        // The first part differs from a held interest only in case, and the second matches
        // exactly. Both are refused and the server list stays as it was.
        field.setText("solar, Storage");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Extra idling gives any further toasts time to appear, so a count of one shows both
        // refusals share a single message.
        for (int i = 0; i < 20; i++) {
            AppHost.idle();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You already have the interest"));
        assertEquals(List.of("Solar", "Storage"), serverInterests());
    }

    @Test
    public void statusIsPickedOrTypedAndSaved() {
        Activity home = AppHost.start("8210");
        Activity status = open(SpeakersTest.openModule(home, "My profile"), "Status");
        // The toolbar has no item 1 until a status is chosen. Picking one fills the text field and
        // adds that item.
        assertNull(menu(status).findItem(1));
        SpeakersTest.click(status, "Busy");
        AppHost.idle();
        assertEquals("Busy", text(status, R.id.editText));
        assertNotNull(menu(status).findItem(1));
        ((EditText) status.findViewById(R.id.editText)).setText("At the storage booth");
        Shadows.shadowOf(status).clickMenuItem(1);
        waitFor(status::isFinishing);
        // The typed text replaces the picked one, and it lands in the first row of the mood table.
        assertEquals("At the storage booth", server.table("mood").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(AppHost.texts(SpeakersTest.openModule(home, "My profile")).contains("At the storage booth"));
    }

    @Test
    public void travelDetailsShowTheRegistrantsHotelAndFlights() {
        Activity travel = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Travel details");
        // Travel data arrives after the screen opens, so the test waits before reading any text.
        waitFor(() -> AppHost.texts(travel).contains("Riverside Hotel"));
        List<String> texts = AppHost.texts(travel);
        assertTrue(texts.containsAll(List.of("Check-in", "Check-out", "Madrid to London", "London to Madrid", "Iberia", "IB3166", "IB3167",
                "A shuttle leaves the hotel for the venue at 8:00 each morning.")));
        // The hotel is listed before the flights, and the outbound flight before the return.
        assertTrue(texts.indexOf("Riverside Hotel") < texts.indexOf("Madrid to London"));
        assertTrue(texts.indexOf("Madrid to London") < texts.indexOf("London to Madrid"));
        assertFalse(texts.contains("Station Inn"));
    }

    @Test
    public void travelDetailsThatTheServerDroppedGoAndTheEmptyStateShows() {
        Activity profile = SpeakersTest.openModule(AppHost.start("8210"), "My profile");
        Activity travel = open(profile, "Travel details");
        waitFor(() -> AppHost.texts(travel).contains("Riverside Hotel"));
        // Each remove(0) drops the current first row, so these calls empty the front of the table
        // while the first screen is still open.
        server.table("traveldetails").remove(0);
        server.table("traveldetails").remove(0);
        server.table("traveldetails").remove(0);
        server.table("traveldetails").remove(0);
        // Finishing the first screen makes the reopen build a new one. That reload must leave no
        // local travel rows for registrant 1.
        travel.finish();
        Activity again = open(profile, "Travel details");
        waitFor(() -> AppHost.texts(again).contains("No travel details yet."));
        assertEquals(0, DatabaseHelper.count("traveldetails", "registrantid", "1"));
    }

    @Test
    public void settingsBringChatUpToDateOpenPrivacyAndChangeTheLanguage() {
        Activity profile = SpeakersTest.openModule(AppHost.start("8210"), "My profile");
        Activity settings = open(profile, "Settings");
        assertTrue(AppHost.texts(settings).containsAll(List.of("Language", "English", "Distances", "Kilometers", "Privacy", "Allow notifications", "Version 1.0")));

        // The chat rows are added while settings is open. Turning the switch off and on again
        // leaves it checked and brings conversation 79 into the local database.
        server.table("conversation").add(row("id", "79", "eventid", "8210", "name", "Installers", "pubnubchannelid", "conv-79"));
        server.table("conversationparticipant").add(row("conversationid", "79", "registrantid", "1", "eventid", "8210", "status", "joined"));
        SwitchCompat chat = settings.findViewById(R.id.switchView);
        assertTrue(chat.isChecked());
        chat.performClick();
        chat.performClick();
        waitFor(() -> DatabaseHelper.count("conversation", "id", "79") == 1);
        assertTrue(chat.isChecked());

        SpeakersTest.click(settings, "Privacy");
        Activity privacy = AppHost.follow(settings);
        assertTrue(privacy.getIntent().getStringExtra("url").endsWith("privacy.html"));

        SpeakersTest.click(settings, "Language");
        // Picking the second language finishes settings with result code 415 and the
        // languageChanged extra, while the profile under it stays open.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.idle();
        assertTrue(settings.isFinishing());
        assertEquals(415, Shadows.shadowOf(settings).getResultCode());
        assertTrue(Shadows.shadowOf(settings).getResultIntent().getBooleanExtra(Extras.languageChanged, false));
        assertFalse(profile.isFinishing());
        // A restarted app shows the module and labels in French, so the language choice outlasts
        // the screens that made it.
        Activity again = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Réglages");
        assertTrue(AppHost.texts(again).containsAll(List.of("Langue", "Français", "Autoriser les notifications")));
    }

    @Test
    public void settingsSignOutThenOfferToSignIn() {
        // Adding loginenabled to the event's permissions makes a Sign in entry appear in settings
        // once the user has signed out.
        server.table("events").get(0).getAsJsonObject().addProperty("permissions", "loginenabled");
        Activity settings = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Settings");
        SpeakersTest.click(settings, "Sign out");
        confirm("Yes");
        assertFalse(UserSession.isLoggedIn());
        // Confirming sign-out leads from settings to a new home screen, which the rest of the test
        // starts from.
        Activity home = AppHost.follow(settings);
        Activity again = open(SpeakersTest.openModule(home, "My profile"), "Settings");
        SpeakersTest.click(again, "Sign in");
        Activity login = AppHost.follow(again);
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("sun");
        login.findViewById(R.id.submit).performClick();
        Activity signedIn = AppHost.follow(login);
        assertTrue(UserSession.isLoggedIn());
        // After signing in again through the login screen, the entry reads Sign out again.
        assertEquals("Sign out", text(open(SpeakersTest.openModule(signedIn, "My profile"), "Settings"), R.id.logouttxt));
    }

    @Test
    public void allowPushOffInSettingsIsKeptOnTheServerAndOnReopening() {
        Activity profile = SpeakersTest.openModule(AppHost.start("8210"), "My profile");
        Activity settings = open(profile, "Settings");
        ((SwitchCompat) settings.findViewById(R.id.switchView)).performClick();
        // Turning push off is sent to the server, where the first pushtoken row gets enabled set
        // to "0".
        waitFor(() -> server.table("pushtoken").get(0).getAsJsonObject().get("enabled").getAsString().equals("0"));
        settings.finish();
        // A new settings screen opens with the switch off, so the state is read back rather than
        // reset to on.
        assertFalse(((SwitchCompat) open(profile, "Settings").findViewById(R.id.switchView)).isChecked());
    }

    @Test
    public void pushSwitchFlipsBackWhenTheServerFailsOrOffline() {
        Activity settings = open(SpeakersTest.openModule(AppHost.start("8210"), "My profile"), "Settings");
        SwitchCompat push = settings.findViewById(R.id.switchView);
        // With the server stopped, the switch shows off at once and flips back on when the request
        // fails.
        server.stop();
        push.performClick();
        assertFalse(push.isChecked());
        waitFor(push::isChecked);

        // With no active network the switch never changes and a toast asks for a connection, so
        // this check comes before any request.
        Shadows.shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        push.performClick();
        assertTrue(push.isChecked());
        assertEquals("Please check your connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushSettingsTurnAnEventsPushOffOnTheServer() {
        Activity push = SpeakersTest.openModule(AppHost.start("8210"), "Notifications");
        ListView list = push.findViewById(android.R.id.list);
        // One row per event in the app, each with its own push switch.
        assertEquals(List.of("Closed Expo", "Members Forum 2026", "Solar Summit 2026"), rowTitles(list));
        // The third row's push state is found below under event id 8210.
        View solar = list.getChildAt(2);
        ((SwitchCompat) solar.findViewById(R.id.switchView)).performClick();
        // While the request runs, the row hides its switch and shows a loading indicator. The two
        // swap back when it ends.
        assertEquals(View.VISIBLE, solar.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals(View.GONE, solar.findViewById(R.id.switchView).getVisibility());
        waitFor(() -> solar.findViewById(R.id.switchView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, solar.findViewById(R.id.loadingIndicator).getVisibility());
        // The change is kept both on the server and in the local pushtoken record.
        assertEquals("0", server.table("pushtoken").get(0).getAsJsonObject().get("enabled").getAsString());
        assertEquals("0", DatabaseHelper.getRecord("pushtoken", "eventid", "8210").get("enabled"));
    }

    @Test
    public void pushForAnEventWithoutTokenRegistersFirst() {
        Activity push = SpeakersTest.openModule(AppHost.start("8210"), "Notifications");
        // The second row's event has no push token on the server yet, and its local record is
        // under event id 8211.
        View forum = ((ListView) push.findViewById(android.R.id.list)).getChildAt(1);
        ((SwitchCompat) forum.findViewById(R.id.switchView)).performClick();
        waitFor(() -> forum.findViewById(R.id.switchView).getVisibility() == View.VISIBLE);
        String token = DatabaseHelper.getRecord("pushtoken", "eventid", "8211").get("token");
        JsonObject kept = server.table("pushtoken").get(1).getAsJsonObject();
        // The server row id joins the device token and the event id with a hyphen. For example, a
        // token abc gives abc-8211, and deviceid holds the bare token.
        assertEquals(token + "-8211", kept.get("id").getAsString());
        assertEquals(token, kept.get("deviceid").getAsString());
        assertEquals("0", kept.get("enabled").getAsString());
        assertEquals("0", DatabaseHelper.getRecord("pushtoken", "eventid", "8211").get("enabled"));
    }

    @Test
    public void deviceSettingsPageOpensWhenAModuleNeedsTheInternetOffline() {
        // The network is cut before the app starts, so start lands on the device settings page
        // instead of the event.
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity page = AppHost.start("8210");
        assertEquals("Settings", page.getTitle().toString());
        assertTrue(AppHost.texts(page).contains("This event needs an internet connection."));
        assertEquals(View.GONE, page.findViewById(R.id.pager).getVisibility());
        SpeakersTest.click(page, "Wi-Fi settings");
        // The Wi-Fi button starts the system Wi-Fi settings action rather than an app screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceSettingsPageHasAPageForEachServiceThatIsOff() {
        // The launcher requires location, and both location and network are off, so two services
        // are missing.
        server.table("launchers").get(0).getAsJsonObject().addProperty("locationservicesrequired", "1");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity page = AppHost.start("8210");
        androidx.viewpager.widget.ViewPager pager = page.findViewById(R.id.viewerpager);
        // Two pages, one per missing service, and the view with id pager must also hold two
        // children.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) page.findViewById(R.id.pager)).getChildCount());
        // The location button is on the second page. click only matches shown views, so the pager
        // must move there first.
        pager.setCurrentItem(1);
        AppHost.idle();
        SpeakersTest.click(page, "Location settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(page).getNextStartedActivity().getAction());
    }

    /** The screen that tapping the text opens. */
    private static Activity open(Activity screen, String text) {
        SpeakersTest.click(screen, text);
        return AppHost.follow(screen);
    }

    /**
     * Looks through the touchable views of the latest dialog, which must be a ConfirmDialog, for a
     * TextView whose text equals the label. It taps that view and idles, and fails if no view
     * matches.
     */
    private static void confirm(String button) {
        View dialog = ((ConfirmDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        for (View v : dialog.getTouchables()) {
            if (v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
                v.performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    /**
     * Returns the server's registrant row with id 1, read at call time, so tests call it after a
     * save to see what was stored.
     */
    private JsonObject ann() {
        for (JsonElement e : server.table("registrant")) {
            if (e.getAsJsonObject().get("id").getAsString().equals("1")) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no Ann");
    }

    /**
     * Names of registrant 1's interests not marked deleted, in table order. Deletions are checked
     * through the isdeleted flag rather than by removed rows.
     */
    private List<String> serverInterests() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : server.table("interests")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("registrantid").getAsString().equals("1") && o.get("isdeleted").getAsString().equals("0")) {
                names.add(o.get("name").getAsString());
            }
        }
        return names;
    }

    /**
     * Arguments alternate key and value. For example, row("id", "990") gives {"id":"990"}, and an
     * odd count throws on the last key.
     */
    private static JsonObject row(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /**
     * Casts each flexbox child to TextView, so any other child type throws. The result follows
     * child order.
     */
    private static List<String> labels(Activity interests) {
        FlexboxLayout box = interests.findViewById(R.id.flexbox);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Reads only the list's current child views, not every adapter item, so rows not laid out are
     * missed.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    private static android.view.Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
