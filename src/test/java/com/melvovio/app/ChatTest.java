/*
 * Robolectric tests that drive the app's chat and inbox end to end against an EventServer started
 * for each test and the PubNub endpoint exposed by AppHost.pubnub. Each test signs in or starts
 * the home screen, opens a module by tapping its row, then acts on views and checks rows, started
 * intents, local database records and what reached PubNub or the server. The private helpers walk
 * list views to tap or read rows. Sync, sending and receiving finish on background work, so
 * conditions are polled with waitFor rather than checked once. A test ends by idling, terminating
 * the application and only then stopping the server.
 */
package com.melvovio.app;

import static com.melvovio.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.modules.conversationparticipants.ChatManager;
import com.melvovio.app.modules.inbox.DetailActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.ListItem;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

/** Chat and inbox, signed in on the sample event, messages going through the PubNub SDK and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set before every test by serve and stopped in stop; its url also supplies the image address
     * sent as an image message.
     */
    private EventServer server;

    @Before
    public void serve() throws Exception {
        server = AppHost.serve();
    }

    /** The chat's last calls finish within this test, then the app ends. */
    @After
    public void stop() {
        // The loop idles for 1.5 seconds of wall-clock time rather than a fixed number of passes,
        // so requests the chat started near the end of a test can still complete before the
        // application is terminated and the server is stopped.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
        }
        RuntimeEnvironment.getApplication().onTerminate();
        server.stop();
    }

    @Test
    public void inboxListsNotificationsAndConversationsNewestFirstAndOpensALink() {
        // signedInAsAnn has already waited for all six conversation messages to sync, so the inbox
        // opens on complete data.
        Activity inbox = open(signedInAsAnn(), "Inbox");
        RecyclerView list = inbox.findViewById(R.id.recyclerview);
        // Notifications and conversation messages share one list sorted newest first; only the
        // first four rows are compared.
        assertEquals(Arrays.asList("Lunch is served on the terrace.", "The keynote moved to Hall B.", "Slides are in the shared folder.", "Yes, from 3pm."),
                rowTexts(list, R.id.text).subList(0, 4));
        assertEquals("Solar Summit 2026", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // An unread row shows its indicator; a read row hides it with INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.unreadIndicator).getVisibility());

        // The click helper first advances the main looper by a second, because the inbox drops
        // taps that come too close together.
        click(list.getChildAt(1));
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The row's link becomes the path extra of a DetailActivity intent, and the tap alone
        // marks that message read in the database.
        assertEquals("path:launcherId:120/detailId:405", next.getStringExtra("path"));
        assertEquals("1", DatabaseHelper.getRecord("conversationmessage", "timestamp", "1796990000").get("read"));
    }

    @Test
    public void messageArrivingWhileTheInboxIsOpenShowsInIt() throws Exception {
        Activity inbox = open(signedInAsAnn(), "Inbox");
        // The second client publishes as registrant 2; sync() blocks until the publish returns,
        // and destroy releases that client before the app is checked.
        PubNub ben = client("2");
        ben.publish().channel("conv-302").message(JsonParser.parseString("{\"messageConversationId\": \"302\", \"messageSenderId\": \"2\", \"messageTimestamp\": \"1799000000\","
                + " \"messageBody\": \"New deck attached\", \"pn_apns\": {\"aps\": {\"alert\": {\"title\": \"Ben Baker @ Panel prep\"}}}}")).sync();
        ben.destroy();
        // The message comes in through the app's subscription on another thread, so the test
        // polls; its timestamp is larger than every synced one, so it must become row 0.
        waitFor(() -> rowTexts(inbox.findViewById(R.id.recyclerview), R.id.text).get(0).equals("New deck attached"));
    }

    @Test
    public void messageOpensWithItsTextAndTimeAndIsMarkedRead() {
        Activity inbox = open(signedInAsAnn(), "Inbox");
        // Row 0 is the newest message, the one checked below.
        click(((RecyclerView) inbox.findViewById(R.id.recyclerview)).getChildAt(0));
        Activity detail = AppHost.follow(inbox);
        assertEquals("Lunch is served on the terrace.", ((TextView) detail.findViewById(R.id.textView)).getText().toString());
        assertFalse(((TextView) detail.findViewById(R.id.timestamp)).getText().toString().isEmpty());
        // The message carries no image, so the image view is GONE rather than left empty.
        assertEquals(View.GONE, detail.findViewById(R.id.image).getVisibility());
        assertEquals("1", DatabaseHelper.getRecord("conversationmessage", "timestamp", "1797000000").get("read"));
        // Opening the message also lowers the conversation's stored unread count, which reads back
        // as 2.
        assertEquals("2", DatabaseHelper.getRecord("conversation", "id", "300").get("unreadcount"));
    }

    @Test
    public void messageListShowsTheUsersMessagesAndOpeningOneMarksItRead() {
        // No sign-in here: the messages module works on the event alone, and the extra row is
        // written before the module is opened so it is loaded with the rest.
        Activity home = AppHost.start("8210");
        // a message without a title shows its text
        DatabaseHelper.execute("INSERT INTO messages (id, eventid, appid, read, description, timestampcreated, name) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new String[]{"4", "8210", "1", "0", "Doors open at 8:30.", "2026-12-13 08:00:00", "Organizers"});
        Activity messages = open(home, "Messages");
        List<String> texts = AppHost.texts(messages);
        // AppHost.texts gathers every text on the screen, so a row can match on its title, sender
        // or status line.
        assertTrue(texts.containsAll(Arrays.asList("Registration desk", "Your badge is ready", "ben@example.com", "Meeting request (pending)", "Doors open at 8:30.")));
        assertFalse(texts.contains("Speaker dinner"));
        // The tap marks the message read before the detail screen is followed, which is why the
        // database is checked first.
        tap(messages, "Your badge is ready");
        assertEquals("1", DatabaseHelper.getRecord("messages", "id", "1").get("read"));
        Activity detail = AppHost.follow(messages);
        assertEquals("Pick up your badge at desk 3.", ((TextView) detail.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void newChatSuggestsAndSearchesPeopleAndOpensOrCreatesTheConversation() {
        Activity home = signedInAsAnn();
        Activity chat = open(home, "Chat");
        // Before anything is typed, the screen lists its suggested people.
        assertEquals(Arrays.asList("Ben Baker", "Cleo Chen"), titles(chat));
        search(chat, "gina");
        assertEquals(Arrays.asList("Gina Gray"), titles(chat));
        search(chat, "nobody");
        // A search with no match raises a dialog and shows the no_content view.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Nobody found"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.no_content).getVisibility());

        // Clearing the query brings the full list back, so tap can find the row.
        search(chat, "");
        tap(chat, "Ben Baker");
        Intent conversation = shadowOf(chat).getNextStartedActivity();
        // An existing one-on-one conversation is reused: the intent carries its id 301 instead of
        // a new one.
        assertEquals("301", conversation.getStringExtra("id"));
        assertEquals("Ben Baker", conversation.getStringExtra("title"));

        // A fresh Chat screen is opened because the first one has already started its
        // conversation.
        Activity chat2 = open(home, "Chat");
        search(chat2, "gina");
        tap(chat2, "Gina Gray");
        // Creating a conversation runs in the background; peek leaves the intent queued, so
        // getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(chat2).peekNextStartedActivity() != null);
        conversation = shadowOf(chat2).getNextStartedActivity();
        DataRecord created = DatabaseHelper.getRecord("conversation", "id", conversation.getStringExtra("id"));
        // The new record keeps the other registrant's id, gets two participant rows and has its
        // channel registered for push on the test device.
        assertEquals("6", created.get("one_on_one_registrant_id"));
        assertEquals("Gina Gray", conversation.getStringExtra("title"));
        assertEquals(2, DatabaseHelper.count("conversationparticipant", "conversationid", created.get("id")));
        assertTrue(AppHost.pubnub.pushChannels("device-1").contains(created.get("pubnubchannelid")));
    }

    @Test
    public void groupNeedsANameAndIsCreatedThenRenamedWithNewParticipants() throws Exception {
        Activity chat = open(signedInAsAnn(), "Chat");
        // The group control starts the create screen; AppHost.open builds that screen from the
        // intent, because Robolectric does not start it by itself.
        chat.findViewById(R.id.group_chat_control).performClick();
        Intent toCreate = shadowOf(chat).getNextStartedActivity();
        Activity create = AppHost.open(toCreate);
        // Menu.FIRST is the save item, hidden while the name is empty and shown once text is
        // entered.
        assertFalse(menu(create).findItem(Menu.FIRST).isVisible());
        ((EditText) create.findViewById(R.id.conversation_name)).setText("Booth crew");
        assertTrue(menu(create).findItem(Menu.FIRST).isVisible());
        shadowOf(create).clickMenuItem(Menu.FIRST);
        // Saving finishes in the background and ends by finishing the screen; its result is then
        // handed to the chat screen by hand, since Robolectric does not deliver results between
        // activities.
        waitFor(create::isFinishing);
        shadowOf(chat).receiveResult(toCreate, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        Activity conversation = AppHost.follow(chat);
        String id = conversation.getIntent().getStringExtra("id");
        assertEquals("Booth crew", DatabaseHelper.getRecord("conversation", "id", id).get("name"));

        // On the conversation screen Menu.FIRST opens the edit screen, prefilled with the current
        // name.
        shadowOf(conversation).clickMenuItem(Menu.FIRST);
        Activity edit = AppHost.follow(conversation);
        EditText name = edit.findViewById(R.id.conversation_name);
        assertEquals("Booth crew", name.getText().toString());
        // An empty name is refused with a toast, and the edit screen stays open.
        name.setText("");
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        assertEquals("Please fill in a name", ShadowToast.getTextOfLatestToast());
        name.setText("Booth team");

        edit.findViewById(R.id.add_participant_control).performClick();
        Intent toAdd = shadowOf(edit).getNextStartedActivity();
        Activity add = AppHost.open(toAdd);
        tap(add, "Ben Baker");
        // Menu item 1 on the add screen sets its result, which is passed back to the edit screen
        // by hand like the create result above.
        shadowOf(add).clickMenuItem(1);
        shadowOf(edit).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The participant list then holds the signed-in registrant followed by the one just added.
        assertEquals(Arrays.asList("Ann Archer", "Ben Baker"), titles(edit));
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        waitFor(edit::isFinishing);

        assertEquals("Booth team", DatabaseHelper.getRecord("conversation", "id", id).get("name"));
        assertEquals(2, DatabaseHelper.count("conversationparticipant", "conversationid", id));
        // Reading the conversation back from the server as registrant 2 shows that the rename was
        // posted, not just stored locally.
        JsonObject onServer = JsonParser.parseString(ApiClient.get("conversation/get", Arrays.asList(new BasicNameValuePair("eventid", "8210"),
                new BasicNameValuePair("registrantid", "2")), null)).getAsJsonObject();
        assertTrue(onServer.toString().contains("\"name\":\"Booth team\""));
    }

    @Test
    public void messagesGoThroughPubNubBothWays() throws Exception {
        Activity home = signedInAsAnn();
        // After sign-in the device is registered for push on every conversation channel plus the
        // personal channel, in this order.
        assertEquals("[conv-300, conv-301, conv-302, pers-1]", AppHost.pubnub.pushChannels("device-1").toString());
        // The stored last-message date equals the newest synced timestamp; it is parsed as a
        // double so the comparison does not depend on how the number is formatted in the text
        // column.
        assertEquals(1797000000.0, Double.parseDouble(DatabaseHelper.getRecord("registrant", "id", "1").get("pubnubchannellastmessagedate")), 0);
        assertEquals("Slides are in the shared folder.", DatabaseHelper.getRecord("conversation", "id", "302").get("lastmessage"));

        Activity chat = open(home, "Chat");
        tap(chat, "Ben Baker");
        Activity conversation = AppHost.follow(chat);
        ((EditText) conversation.findViewById(R.id.message_input)).setText("See you at 3");
        conversation.findViewById(R.id.send).performClick();
        // A sent message appears on the screen prefixed with the sender's name.
        waitFor(() -> AppHost.texts(conversation).contains("Ann Archer: See you at 3"));
        // Index 2 of conv-301's history is read as the message just sent, and its sender id is the
        // signed-in registrant's plain id.
        JsonObject sent = AppHost.pubnub.history("conv-301").get(2).getAsJsonObject();
        assertEquals("See you at 3", sent.get("messageBody").getAsString());
        assertEquals("1", sent.get("messageSenderId").getAsString());
        // Own messages are stored as already read.
        assertEquals("1", DatabaseHelper.getRecord("conversationmessage", "messagebody", "See you at 3").get("read"));

        // An image message sets the conversation's last message to a camera sign followed by the
        // caption.
        ChatManager.sendImageMessage((TCActivity) conversation, "301", server.url() + "images/splash.png", "Our booth");
        waitFor(() -> DatabaseHelper.getRecord("conversation", "id", "301").get("lastmessage", "").equals("📷 Our booth"));
        // After a payload message, the last-message column holds the conversation's title, the
        // same text the intent above carried as title.
        ChatManager.sendPayloadMessage((TCActivity) conversation, "301", "path:launcherId:112/detailId:2");
        waitFor(() -> DatabaseHelper.getRecord("conversation", "id", "301").get("lastmessage", "").equals("Ben Baker"));

        PubNub ben = client("2");
        // The timestamp is the current time in seconds, so this message is newer than everything
        // stored; the pn_gcm alert carries the title the notification must show.
        ben.publish().channel("conv-302").message(JsonParser.parseString("{\"messageConversationId\": \"302\", \"messageSenderId\": \"2\", \"messageTimestamp\": \""
                + System.currentTimeMillis() / 1000 + "\", \"messageBody\": \"New deck attached\", \"pn_apns\": {\"aps\": {\"alert\": {\"title\": \"Ben Baker @ Panel prep\"},"
                + " \"payload\": {\"conversationid\": \"302\", \"eventid\": \"8210\"}}}, \"pn_gcm\": {\"data\": {\"alert\":"
                + " {\"title\": \"Ben Baker @ Panel prep\", \"body\": \"New deck attached\", \"messageSenderId\": \"2\"}}}}")).sync();
        ben.destroy();
        // The unread count reaching 2 shows that the received message has been stored, so the
        // record below exists.
        waitFor(() -> "2".equals(DatabaseHelper.getRecord("conversation", "id", "302").get("unreadcount")));
        DataRecord received = DatabaseHelper.getRecord("conversationmessage", "messagebody", "New deck attached");
        assertEquals("0", received.get("read"));
        assertEquals("Ben Baker", received.get("name"));
        assertEquals("New deck attached", DatabaseHelper.getRecord("conversation", "id", "302").get("lastmessage"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification must be posted, titled from the push payload.
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("Ben Baker @ Panel prep", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // Posting an edit whose registrants list leaves out registrant 1 removes them from
        // conversation 302; loadChannels must then drop that channel from push.
        List<NameValuePair> leave = new ArrayList<>(UserSession.getLoginParams(home, "1", "8210"));
        leave.addAll(Arrays.asList(new BasicNameValuePair("eventid", "8210"), new BasicNameValuePair("id", "302"),
                new BasicNameValuePair("name", "Panel prep"), new BasicNameValuePair("registrants", "[2,3]")));
        ApiClient.post("conversation/edit", leave, home);
        ChatManager.loadChannels(home);
        waitFor(() -> !AppHost.pubnub.pushChannels("device-1").contains("conv-302"));
    }

    @Test
    public void encryptedEventSendsCiphertextAndStoresPlainText() {
        // Event 8211 encrypts its messages; the wait makes sure conversation 311 has synced before
        // the chat opens.
        Activity home = signIn("8211", "alice@example.com", "secret");
        waitFor(() -> DatabaseHelper.count("conversation", "id", "311") == 1);
        Activity chat = open(home, "Chat");
        tap(chat, "Dave Dale");
        Activity conversation = AppHost.follow(chat);
        ((EditText) conversation.findViewById(R.id.message_input)).setText("The budget is approved");
        conversation.findViewById(R.id.send).performClick();
        waitFor(() -> DatabaseHelper.count("conversationmessage", "conversationid", "311") == 1);
        JsonObject sent = AppHost.pubnub.history("conv-311").get(0).getAsJsonObject();
        // What is published differs from the plain body and the plain sender id, while the local
        // copy keeps both in plain form.
        assertNotEquals("The budget is approved", sent.get("messageBody").getAsString());
        assertNotEquals("11", sent.get("messageSenderId").getAsString());
        DataRecord stored = DatabaseHelper.getRecord("conversationmessage", "conversationid", "311");
        assertEquals("The budget is approved", stored.get("messagebody"));
        assertEquals("11", stored.get("senderid"));
    }

    /** Signs Ann in on 8210 and waits until her chat has caught up: the home screen. */
    private static Activity signedInAsAnn() {
        // Six conversation messages and a last message on conversation 302 are taken as the point
        // where the chat sync has finished.
        Activity home = signIn("8210", "ann@example.com", "sun");
        waitFor(() -> DatabaseHelper.count("conversationmessage") == 6 && DatabaseHelper.count("conversation", "id", "302") == 1
                && DatabaseHelper.getRecord("conversation", "id", "302").has("lastmessage"));
        return home;
    }

    private static Activity signIn(String eventId, String email, String password) {
        // The event id is stored in settings with commit, so it is written before Login opens; the
        // Login intent carries it as well.
        AppHost.settings().edit().putString("eventid", eventId).commit();
        Activity login = AppHost.open(Login.newIntent(RuntimeEnvironment.getApplication()).putExtra("eventid", eventId));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        // follow returns the screen that Login started after a successful sign-in.
        return AppHost.follow(login);
    }

    /** Taps the module on the home screen and returns its screen. */
    private static Activity open(Activity home, String module) {
        tap(home, module);
        return AppHost.follow(home);
    }

    /** Taps the row of the screen's list that shows the text. */
    private static void tap(Activity screen, String text) {
        AdapterView<?> list = list(screen);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A row matches when the item is the text itself or a ListItem whose title or subtitle
            // equals it; performItemClick takes the child's index relative to the first visible
            // position.
            if (item.equals(text) || item instanceof ListItem && (text.equals(((ListItem) item).getTitle()) || text.equals(((ListItem) item).getSubtitle()))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppHost.idle();
                return;
            }
        }
        // A failed search throws an AssertionError that names the missing row.
        throw new AssertionError("no row " + text);
    }

    private static List<String> titles(Activity screen) {
        AdapterView<?> list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item must be a ListItem; titles are trimmed before comparison.
            titles.add(((ListItem) list.getItemAtPosition(i)).getTitle().trim());
        }
        return titles;
    }

    private static AdapterView<?> list(Activity screen) {
        View list = screen.findViewById(android.R.id.list);
        // Screens that use the android.R.id.list ListView return it; the others return the first
        // child of their container.
        return list != null ? (ListView) list : (AdapterView<?>) ((ViewGroup) screen.findViewById(R.id.container)).getChildAt(0);
    }

    /** Taps the inbox row, a second after the last tap (the inbox ignores taps closer than that). */
    private static void click(View row) {
        // Advancing the main looper's clock by a second keeps consecutive taps apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.performClick();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first: a view's own text comes before its children's texts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are read, so the result covers laid-out rows, not the whole
            // adapter.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Types the text into the screen's search field and waits for the search to end. */
    private static void search(Activity screen, String text) {
        ((SearchView) menu(screen).findItem(R.id.search).getActionView()).setQuery(text, false);
        BaseFragment shown = (BaseFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> !shown.progressDialog.isShowing());
    }

    /** A PubNub client of the registrant, on the stand-in. */
    private static PubNub client(String registrantId) {
        // The client uses the app's own keys and the registrant id as uuid; the origin is
        // AppHost.pubnub's, and setSecure(false) makes it connect over plain HTTP.
        PNConfiguration c = new PNConfiguration();
        c.setSubscribeKey(RuntimeEnvironment.getApplication().getString(R.string.pubnub_subscribe_key));
        c.setPublishKey(RuntimeEnvironment.getApplication().getString(R.string.pubnub_publish_key));
        c.setUuid(registrantId);
        c.setOrigin(AppHost.pubnub.origin());
        c.setSecure(false);
        return new PubNub(c);
    }
}
