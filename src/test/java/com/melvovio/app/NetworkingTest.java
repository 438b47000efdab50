/*
 * Runs the networking module against a stub event server, which is started before each test and
 * stopped after it. Each test signs in through the real login screen and opens the module from the
 * home list. It then reads contact rows through names and row, which lay the RecyclerView out at a
 * fixed size so that every row has a child view. Because loading is asynchronous, checks go
 * through waitFor, which keeps running the main looper until a condition holds or 15 seconds of
 * wall-clock time pass. The server's own state is read with ApiClient posts built from the
 * signed-in session, so those helpers only work after sign-in.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.EventServer;

/** Networking on the sample event, signed in as Ann: her contacts, discovery, a contact's detail, the settings. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private EventServer server;

    @Before
    public void serve() throws Exception {
        // A new server is started for every test, so each test begins from the stub's initial data
        // and not from what an earlier test changed.
        server = AppHost.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void myContactsWithRequestsSearchSortAndRefresh() throws Exception {
        // Without a signed-in user, opening the module lands on the Login screen, not on the
        // contact list.
        assertTrue(SpeakersTest.openModule(AppHost.start("8210"), "Networking") instanceof Login);

        Activity contacts = SpeakersTest.openModule(signInAsAnn(), "Networking");
        RecyclerView list = contacts.findViewById(R.id.recyclerViewMyContact);
        // Contacts arrive asynchronously, so the test waits for four named rows. Section and
        // header rows have no contactName view, so names never counts them.
        waitFor(() -> names(list).size() == 4);
        assertEquals(Arrays.asList("Dan Dorsey", "Iris Ives", "Ben Baker", "Cleo Chen"), names(list));
        assertEquals("Pending requests", ((TextView) list.getChildAt(1).findViewById(R.id.contactSection)).getText().toString());
        // The badge shows the number of pending requests, and the requests screen lists exactly
        // those two people.
        assertEquals("2", text(contacts, R.id.tvContactRequestCount));
        contacts.findViewById(R.id.viewContactRequest).performClick();
        Activity requests = AppHost.follow(contacts);
        assertEquals("Contact requests", requests.getTitle().toString());
        RecyclerView requestList = SpeakersTest.find(requests.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> names(requestList).equals(Arrays.asList("Dan Dorsey", "Iris Ives")));
        // The requests screen is finished so that the following steps act on the contacts screen
        // again.
        requests.finish();

        ((EditText) contacts.findViewById(R.id.searchView)).setText("chen");
        // The filter does not depend on letter case: the lowercase query matches one row whose
        // name is capitalised. No wait is needed here, because names idles the looper itself.
        assertEquals(Arrays.asList("Cleo Chen"), names(list));
        ((EditText) contacts.findViewById(R.id.searchView)).setText("nobody");
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.emptySearchView).getVisibility());
        // The first back press clears the search field and keeps the screen open, and the full
        // list of four rows comes back.
        contacts.onBackPressed();
        assertEquals("", text(contacts, R.id.searchView));
        assertEquals(4, names(list).size());

        row(list, "Dan Dorsey").findViewById(R.id.acceptButton).performClick();
        // Accepting a request moves that person from the pending group to the end of the list. It
        // also hides the row's accept button and lowers the badge from 2 to 1.
        waitFor(() -> names(list).equals(Arrays.asList("Iris Ives", "Ben Baker", "Cleo Chen", "Dan Dorsey")));
        assertEquals(View.GONE, row(list, "Dan Dorsey").findViewById(R.id.acceptButton).getVisibility());
        assertEquals("1", text(contacts, R.id.tvContactRequestCount));
        row(list, "Iris Ives").findViewById(R.id.removeButton).performClick();
        waitFor(() -> names(list).size() == 3);
        // Removing the last pending request leaves three rows, and with no requests left the whole
        // request banner is hidden.
        assertEquals(View.GONE, contacts.findViewById(R.id.viewContactRequest).getVisibility());

        // This menu item opens a list dialog. Picking position 1 reorders the rows and labels the
        // first row of each group through its contactSection view. Rows that continue a group have
        // that view set to GONE.
        shadowOf(contacts).clickMenuItem(android.view.Menu.FIRST + 2);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> names(list).equals(Arrays.asList("Cleo Chen", "Dan Dorsey", "Ben Baker")));
        assertEquals("Sunworks", ((TextView) row(list, "Cleo Chen").findViewById(R.id.contactSection)).getText().toString());
        assertEquals(View.GONE, row(list, "Dan Dorsey").findViewById(R.id.contactSection).getVisibility());

        // Cleo leaves Ann's contacts on another device; pulling the list down shows it
        ApiClient.post("contacts/remove", params("id", "3"), contacts);
        // The removal was posted straight to the server and bypassed the app, so only the refresh
        // listener's reload can make it appear in the list.
        pull(contacts.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> names(list).equals(Arrays.asList("Dan Dorsey", "Ben Baker")));

        // With the server down, the next refresh fails, and the test searches every text in the
        // latest dialog for the connection message.
        server.stop();
        pull(contacts.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please check your connection."));
    }

    @Test
    public void discoverPeopleThenThoseNearby() throws Exception {
        // The cast is needed for getSupportFragmentManager, which is used both to watch fragment
        // creation and to read the fragment shown in the container.
        FragmentActivity contacts = (FragmentActivity) SpeakersTest.openModule(signInAsAnn(), "Networking");
        waitFor(() -> names(contacts.findViewById(R.id.recyclerViewMyContact)).size() == 4);
        List<View> avatars = new ArrayList<>();
        // The callback must be registered before the panel expands, or it would miss the view
        // creation. false limits it to this manager and leaves out child fragment managers.
        contacts.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, Fragment f, View v, android.os.Bundle state) {
                // Only the discover panel's root is watched. Each child added to it is recorded as
                // one avatar, and the cast assumes that root is a ViewGroup.
                if (f instanceof com.melvovio.app.modules.contactdetail.DiscoverPanelFragment) ((android.view.ViewGroup) v).setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                        avatars.add(child);
                    }

                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
            }
        }, false);

        // the user drags the discover button up
        ((com.sothree.slidinguppanel.SlidingUpPanelLayout) contacts.findViewById(R.id.slidingLayout)).setPanelState(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED);
        // Here the loop draws 50 ms of frames instead of only idling, because the panel's
        // expansion advances on drawn frames. It stops once the container shows
        // DiscoveredContactsFragment.
        waitFor(() -> shown(contacts) instanceof com.melvovio.app.modules.contactdetail.DiscoveredContactsFragment, () -> frames(contacts, 50));
        // Three avatars match the three discovered people listed below.
        assertEquals(3, avatars.size());
        RecyclerView discovered = contacts.findViewById(R.id.recyclerViewDiscoveredContact);
        // rowsShown lays the list out at the window's real size. More than one row there means the
        // list has on-screen height, and that the forced layout in names is not the only reason
        // rows exist.
        assertTrue(rowsShown(discovered) > 1);
        assertEquals(Arrays.asList("Gina Gray", "Hugo Hill", "Eve Evans"), names(discovered));
        // Child 0 is the header row, which has a contactHeader view instead of a name.
        assertEquals("Discovered people", ((TextView) discovered.getChildAt(0).findViewById(R.id.contactHeader)).getText().toString());
        waitFor(() -> text(contacts, R.id.tvNearByContactCount).equals("3"));

        // The click swaps the container's content. The list is looked up again afterwards because
        // the fragment rebuilds its views.
        contacts.findViewById(R.id.viewNearByContact).performClick();
        AppHost.idle();
        RecyclerView nearby = contacts.findViewById(R.id.recyclerViewDiscoveredContact);
        assertTrue(rowsShown(nearby) > 1);
        assertEquals(Arrays.asList("Ben Baker", "Gina Gray", "Dan Dorsey"), names(nearby));
        assertEquals("People nearby", ((TextView) nearby.getChildAt(0).findViewById(R.id.contactHeader)).getText().toString());
        // For nearby people, the contactDetail view holds the distance, not the job line.
        assertEquals("10 m", ((TextView) row(nearby, "Gina Gray").findViewById(R.id.contactDetail)).getText().toString());
        ((EditText) contacts.findViewById(R.id.searchView)).setText("a");
        // The query "a" matches all three nearby names. Position 0 of the sort dialog then orders
        // them alphabetically: Ben, Dan, Gina instead of Ben, Gina, Dan.
        shadowOf(contacts).clickMenuItem(android.view.Menu.FIRST + 5);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Ben Baker", "Dan Dorsey", "Gina Gray"), names(nearby));

        contacts.onBackPressed();
        AppHost.idle();
        assertEquals("Discovered people", ((androidx.appcompat.app.AppCompatActivity) contacts).getSupportActionBar().getTitle().toString());
        // one header above the three people, also with the view rebuilt
        assertEquals(4, ((RecyclerView) contacts.findViewById(R.id.recyclerViewDiscoveredContact)).getAdapter().getItemCount());
        contacts.onBackPressed();
        AppHost.idle();
        assertEquals("Networking", ((androidx.appcompat.app.AppCompatActivity) contacts).getSupportActionBar().getTitle().toString());
        // A second back press leaves discovery and returns to the contact list, which loads again.
        waitFor(() -> names(contacts.findViewById(R.id.recyclerViewMyContact)).size() == 4);
    }

    @Test
    public void contactDetailWithChatMailAndPrivateNote() throws Exception {
        // the device has a mail app
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        // A ResolveInfo registered for SENDTO with a mailto URI gives the shadow package manager a
        // handler for mail intents on this device.
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Compose";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail);
        Activity contacts = SpeakersTest.openModule(signInAsAnn(), "Networking");
        RecyclerView list = contacts.findViewById(R.id.recyclerViewMyContact);
        waitFor(() -> names(list).size() == 4);
        row(list, "Ben Baker").performClick();
        Activity ben = AppHost.follow(contacts);
        assertTrue(AppHost.texts(ben).containsAll(Arrays.asList("Ben Baker", "Sales Director at VoltStore", "\"Hungry\"", "Solar", "Notes")));
        EditText note = ben.findViewById(R.id.editText_note);
        // The private note is fetched from the server after the screen opens, so the field is
        // empty at first.
        waitFor(() -> note.getText().toString().equals("Met at the keynote; send the storage slides."));

        ben.findViewById(R.id.image_view_email).performClick();
        // The email icon starts an intent whose data is the contact's mailto URI.
        assertEquals("mailto:ben@example.com", shadowOf(ben).getNextStartedActivity().getDataString());
        ben.findViewById(R.id.image_view_chat).performClick();
        // The chat intent is started only after an asynchronous step. The test peeks until it is
        // present, and only then takes it off the queue.
        waitFor(() -> shadowOf(ben).peekNextStartedActivity() != null);
        Intent chat = shadowOf(ben).getNextStartedActivity();
        assertEquals("com.melvovio.app.modules.conversation.ConversationFragment", chat.getStringExtra("clazz"));
        assertEquals("Ben Baker", chat.getStringExtra("title"));

        note.setText("Slides sent.");
        // Menu item 777 sends the note. After saving, the screen sets RESULT_REFRESH as its result
        // for the list that opened it.
        shadowOf(ben).clickMenuItem(777);
        waitFor(() -> "Slides sent.".equals(serverNotes().get("2")));
        assertEquals("RESULT_REFRESH", shadowOf(ben).getResultIntent().getStringExtra("KEY_RESULT"));
        note.setText("");
        // Saving an empty note deletes the server's entry for contact 2 instead of storing empty
        // text.
        shadowOf(ben).clickMenuItem(777);
        waitFor(() -> !serverNotes().containsKey("2"));

        ben.finish();
        // The contact list is still alive under the finished detail screen. Its rows can be
        // clicked again, and each contact's note is stored under its own id, here 3.
        row(list, "Cleo Chen").performClick();
        Activity cleo = AppHost.follow(contacts);
        ((EditText) cleo.findViewById(R.id.editText_note)).setText("Ask about the booth design.");
        shadowOf(cleo).clickMenuItem(777);
        waitFor(() -> "Ask about the booth design.".equals(serverNotes().get("3")));
    }

    @Test
    public void networkingSettingsSavedOnTheServer() throws Exception {
        Activity home = signInAsAnn();
        android.widget.ListView modules = SpeakersTest.find(home.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < modules.getCount(); i++) {
            if ("Networking".equals(modules.getItemAtPosition(i))) {
                // The module is opened by clicking its entry in the home list, so the screen
                // started next is the one the app itself builds for Networking.
                modules.performItemClick(null, i, i);
            }
        }
        // The screen is built through an ActivityController so that the test can later pause,
        // stop, restart and resume it, as happens while another screen covers it.
        org.robolectric.android.controller.ActivityController<BaseActivity> screen = org.robolectric.Robolectric.buildActivity(BaseActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Activity contacts = screen.get();
        RecyclerView list = contacts.findViewById(R.id.recyclerViewMyContact);
        waitFor(() -> names(list).size() == 4);
        // Before the change, a contact's interests appear on its row.
        assertEquals("Storage", text(row(list, "Dan Dorsey"), R.id.contactInterests));
        shadowOf(contacts).clickMenuItem(android.view.Menu.FIRST + 1);
        Intent toSettings = shadowOf(contacts).getNextStartedActivity();
        // The contact screen is moved to the stopped state while settings is open, as it would be
        // on a device.
        screen.pause().stop();
        Activity settings = AppHost.open(toSettings);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewInterestSetting).getVisibility());
        settings.findViewById(R.id.switchShowInterest).performClick();
        androidx.appcompat.widget.SwitchCompat discoverable = settings.findViewById(R.id.switchDiscoverable);
        assertTrue(discoverable.isChecked());
        // Turning discoverable off sends the settings to the server. A loading dialog shows until
        // the reply arrives, and then the server holds "0" for both switches.
        discoverable.performClick();
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        assertEquals("0", serverSettings().getString("discoverable"));
        assertEquals("0", serverSettings().getString("showinterests"));

        // back on her contacts
        settings.finish();
        // Delivering the result for the settings intent and then restarting the screen makes the
        // contacts screen read the new settings. The discover button and the row interests are
        // then hidden.
        shadowOf(contacts).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        screen.restart().resume();
        AppHost.idle();
        assertEquals(View.GONE, contacts.findViewById(R.id.discoverButton).getVisibility());
        assertEquals(View.GONE, row(list, "Dan Dorsey").findViewById(R.id.contactInterests).getVisibility());
    }

    /**
     * Reads the server's networking settings for the signed-in user. JSON errors become
     * AssertionError, so tests fail without declaring JSONException.
     */
    private static JSONObject serverSettings() {
        try {
            return new JSONObject(ApiClient.post("networking/settings", params(), RuntimeEnvironment.getApplication())).getJSONObject("data");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The signed-in user's notes on the server: contact id to text. */
    private static java.util.Map<String, String> serverNotes() {
        // Maps itemid to text. If the same itemid appears twice, the later row wins. A missing key
        // means the contact has no note.
        java.util.Map<String, String> notes = new java.util.HashMap<>();
        try {
            org.json.JSONArray rows = new JSONObject(ApiClient.post("notes/get", params(), RuntimeEnvironment.getApplication())).getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                notes.put(rows.getJSONObject(i).getString("itemid"), rows.getJSONObject(i).getString("text"));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return notes;
    }

    private static Fragment shown(FragmentActivity screen) {
        // The fragment currently shown in the screen's R.id.container.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The app runs for that long, drawing its frames as a device does (animations run on them). */
    private static void frames(Activity screen, long ms) {
        // The bitmap is at least 1×1, because createBitmap rejects a zero width or height on a
        // window that has not been laid out yet.
        View root = screen.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888));
        // One frame per 16 ms step. With 50 ms, t takes the values 0, 16, 32 and 48, which gives
        // four frames and 64 ms of looper time.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        // A final idle runs the tasks posted while the last frame was drawn.
        AppHost.idle();
    }

    private static Activity signInAsAnn() {
        // The event id is stored before the login screen opens, so sign-in happens for event 8210.
        AppHost.settings().edit().putString("eventid", "8210").commit();
        Activity login = AppHost.open(Login.newIntent(RuntimeEnvironment.getApplication()).putExtra("eventid", "8210"));
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("sun");
        login.findViewById(R.id.submit).performClick();
        // This is the screen the login screen starts after submit: the home screen, where modules
        // are opened.
        return AppHost.follow(login);
    }

    /** The signed-in user's parameters for the event server, and the given ones. */
    private static List<org.apache.http.NameValuePair> params(String... pairs) {
        // The list starts from the session's login parameters, and eventid and the given pairs are
        // added to it.
        List<org.apache.http.NameValuePair> params = UserSession.getLoginParams(RuntimeEnvironment.getApplication(), "1", "8210");
        params.add(new org.apache.http.message.BasicNameValuePair("eventid", "8210"));
        // Arguments alternate between name and value. For example, params("id", "3") adds id=3. An
        // odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new org.apache.http.message.BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return params;
    }

    /** The user pulls the list down: its refresh listener runs. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is private and is normally called only after a touch drag, so it is read
        // through reflection by the field name it has in SwipeRefreshLayout.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) first puts the layout in the state a real pull leaves it in before
        // the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Collects texts depth-first, with a view's own text before its children's texts.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The list's row of the person. */
    private static View row(RecyclerView list, String name) {
        // names is called first so that the list is laid out and all rows exist. Its result is
        // also used in the failure message.
        List<String> names = names(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header and section rows have no contactName view and are skipped.
            TextView shown = list.getChildAt(i).findViewById(R.id.contactName);
            if (shown != null && shown.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names);
    }

    /** How many rows (the header among them) the list shows in the window at the device's size. */
    private static int rowsShown(RecyclerView list) {
        AppHost.idle();
        AppHost.layout((Activity) list.getContext());
        // A list with zero height counts as showing no rows, even if it has children.
        return list.getHeight() > 0 ? list.getChildCount() : 0;
    }

    /** The names of the people in the list's rows, in order. */
    private static List<String> names(RecyclerView list) {
        AppHost.idle();
        // An exact 1080×5000 layout gives the list room to bind every row whatever the window's
        // size, so the child order follows the adapter order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contactName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the app until the condition holds (at most 15 s). */
    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, AppHost::idle);
    }

    private static void waitFor(BooleanSupplier condition, Runnable run) {
        // The deadline is wall-clock time. The condition is checked before the first step, so a
        // condition that already holds returns without running the app.
        long giveUp = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            run.run();
        }
    }
}
