/*
 * Robolectric tests for the news module (tabs, feeds, the detail screen, sharing, the photo
 * viewer, and the offline and empty messages). They also cover the web modules: page load with
 * session cookies, link routing, downloads, in-app links and the voting page's JavaScript
 * callbacks. The last area is the caching of appearance images when an event loads. Every test
 * runs against its own stub server and opens modules by tapping the home list through tap. Loading
 * is asynchronous, so the waiting helpers step the main looper with AppHost.idle a bounded number
 * of times before they give up. The static helpers tap, find and shown are package-visible and are
 * reused by other test classes.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.news.NewsDetailFragment;
import com.melvovio.app.modules.news.NewsFragment;
import com.melvovio.app.modules.news.TabsFragment;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.modules.webmodules.WebModuleFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.localization.ActionBarBackground;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class NewsWebTest {
    /**
     * A new stub server for each test, assigned in serve and stopped in stop.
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

    /**
     * Native graphics mode gives real text layout, so the tab labels' line counts and heights
     * below are measured values rather than zeros.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsTabsFeedsAndDetail() {
        FragmentActivity news = (FragmentActivity) tap(AppHost.start("8210"), "News");
        // The feed loads asynchronously, so the test waits until the first headline appears in the
        // view tree.
        AppHost.waitFor(() -> AppHost.texts(news).contains("Solar Summit opens its doors"));
        List<String> texts = AppHost.texts(news);
        // The first five texts are the module title twice, the other two tab labels and the first
        // headline.
        assertEquals(Arrays.asList("News", "News", "Twitter", "Facebook", "Solar Summit opens its doors"), texts.subList(0, 5));
        // each tab's label shows whole inside the tab strip, on one line beside its icon
        com.google.android.material.tabs.TabLayout tabs = news.findViewById(R.id.viewTab);
        // Forces measure and layout so getLineCount and getHeight reflect the real tab strip.
        AppHost.layout(news);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView label = (TextView) tabs.getTabAt(i).getCustomView();
                // A label fails if it wraps onto a second line or is taller than the strip. The
                // failure message names the label and its line count.
                assertTrue(label.getText() + ": " + label.getLineCount() + " lines", label.getLineCount() == 1 && label.getHeight() <= tabs.getHeight());
        }
        // ViewPager also creates the page next to the current one, so the second tab's first post
        // is already in the view tree.
        assertTrue(texts.contains("Doors open at 9! See you at #SolarSummit @solarnews"));

        ViewPager pager = find(news.getWindow().getDecorView(), ViewPager.class);
        // The third tab is a web page that loads the server's social page.
        pager.setCurrentItem(2);
        AppHost.idle();
        assertEquals(server.url() + "pages/social.html", shadowOf(find(pager, WebView.class)).getLastLoadedUrl());

        pager.setCurrentItem(1);
        AppHost.idle();
        // For a position that already exists, instantiateItem returns the existing fragment, so
        // its RecyclerView can be reached. Clicking the first post starts ACTION_VIEW on that
        // post's URL.
        RecyclerView tweets = find(((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView(), RecyclerView.class);
        tweets.getChildAt(0).performClick();
        Intent tweet = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/solarsummit/status/1863000000000000001", tweet.getDataString());

        pager.setCurrentItem(0);
        AppHost.idle();
        // Tapping the first news item opens the detail screen in a new activity.
        find(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView(), RecyclerView.class).getChildAt(0).performClick();
        FragmentActivity detail = (FragmentActivity) AppHost.follow(news);
        assertTrue(shown(detail) instanceof NewsDetailFragment);
        // Detail texts come in this order: module title, headline, date, then the body.
        assertTrue(String.join("|", AppHost.texts(detail)).startsWith("News|Solar Summit opens its doors|Dec 1|"
                + "Welcome to Solar Summit 2026. Registration opens at 8:00 in the main foyer."));
        // The picture URL is stored as the ImageView's tag, so it can be checked without loading
        // an image.
        assertEquals(server.url() + "images/news1.png", detail.findViewById(R.id.ivPicture).getTag());

        // Storage permissions are granted first so the share action runs without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Selecting this menu item starts the share. The chooser arrives asynchronously, hence
        // waitForStart.
        shown(detail).onOptionsItemSelected(new RoboMenuItem(434));
        Intent share = waitForStart(detail);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text starts with the headline, a space and a newline.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith("Solar Summit opens its doors \n"));
    }

    @Test
    public void newsPictureOpensInThePhotoViewerWithItsTitle() {
        FragmentActivity news = (FragmentActivity) tap(AppHost.start("8210"), "News");
        ViewPager pager = find(news.getWindow().getDecorView(), ViewPager.class);
        // Opens the first item's detail without waiting for the feed, relying on the first row
        // being present right after the screen opens.
        find(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView(), RecyclerView.class).getChildAt(0).performClick();
        Activity detail = AppHost.follow(news);
        detail.findViewById(R.id.ivPicture).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer's pager holds the article's single picture, and the overlay shows the
        // headline as its caption.
        assertEquals(1, find(viewer.getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
        assertEquals("Solar Summit opens its doors", ((TextView) viewer.findViewById(R.id.photoOverlayMessageText)).getText().toString());
    }

    @Test
    public void newsOfflineAndWithoutItemsShowTheirMessages() {
        FragmentActivity news = (FragmentActivity) tap(AppHost.start("8210"), "News");
        // Keeps the last NewsFragment among the child fragments of the shown fragment. It stays
        // null if there is none.
        NewsFragment feed = null;
        for (Fragment f : shown(news).getChildFragmentManager().getFragments()) {
            feed = f instanceof NewsFragment ? (NewsFragment) f : feed;
        }
        ConnectivityManager cm = (ConnectivityManager) news.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device offline. The feed then shows the offline message
        // and hides its list.
        shadowOf(cm).setActiveNetworkInfo(null);
        feed.reloadData();
        assertEquals("No internet connection.", message(feed));
        assertEquals(View.GONE, feed.getView().findViewById(R.id.rv_data).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The server is stopped and the news table emptied, so the reload finds neither remote nor
        // stored items.
        server.stop();
        DatabaseHelper.execute("DELETE FROM news", null);
        feed.reloadData();
        // The reload is asynchronous. The test steps the looper up to 50 times until the empty
        // message appears.
        for (int i = 0; i < 50 && !"No content available yet.".equals(message(feed)); i++) {
            AppHost.idle();
        }
        assertEquals("No content available yet.", message(feed));
    }

    @Test
    public void webModuleLoadsItsPageWithCookiesAndRoutesLinks() throws Exception {
        // Logs in through ApiClient against the stub server and starts a user session from the
        // response's "data" object, so the web module sees a signed-in user.
        List<NameValuePair> login = Arrays.<NameValuePair>asList(new BasicNameValuePair("eventid", "8210"),
                new BasicNameValuePair("email", "ann@example.com"), new BasicNameValuePair("password", "sun"));
        Context app = RuntimeEnvironment.getApplication();
        UserSession.start(app, new JSONObject(ApiClient.post("login", login, app)).getJSONObject("data"));
        FragmentActivity web = (FragmentActivity) tap(AppHost.start("8210"), "Event website");
        assertTrue(shown(web) instanceof WebModuleFragment);
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        String page = server.url() + "pages/index.html";
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        String cookies = CookieManager.getInstance().getCookie(page);
        // The page's cookies must carry os, udid and the user id. The failure message prints the
        // whole cookie string.
        assertTrue(cookies, cookies.contains("os=android") && cookies.contains("udid=") && cookies.contains("tc_myuser_id=1"));
        // Captures the time cookie's digits so the expected hash can be rebuilt from them.
        Matcher time = Pattern.compile("tc_myuser_time=(\\d+)").matcher(cookies);
        assertTrue(time.find());
        // The hash cookie must equal DisplayUtils.hash of the fixed literal followed by that
        // captured time.
        assertTrue(cookies.contains("tc_myuser_hash=" + DisplayUtils.hash("1SALT_PLACEHOLDER" + time.group(1))));

        WebViewClient client = shadowOf(view).getWebViewClient();
        String hotel = server.url() + "pages/social.html?venue=hotel:5";
        // A link to the module's own server page is consumed and loaded in the same WebView with
        // "&nonavbar" appended. No activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(view, hotel));
        assertEquals(hotel + "&nonavbar", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        // A tel: link becomes an ACTION_DIAL intent, and a mailto: link an intent that carries the
        // same URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+441632960123"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", shadowOf(web).getNextStartedActivity().getDataString());

        // The download listener hands the file to an activity typed with the reported MIME type,
        // here application/pdf.
        shadowOf(view).getDownloadListener().onDownloadStart(server.url() + "pages/programme.pdf", "", "", "application/pdf", 150);
        assertEquals("application/pdf", shadowOf(web).getNextStartedActivity().getType());

        // A "path:" link is routed to an in-app screen chosen by its launcherId and detailId. The
        // user is signed in, so exactly one activity starts and no sign-in screen follows.
        assertTrue(client.shouldOverrideUrlLoading(view, "path:launcherId:100/detailId:n2"));
        Intent link = shadowOf(web).getNextStartedActivity();
        assertNull("no sign-in over the link of a user with access", shadowOf(web).getNextStartedActivity());
        // Opens the routed intent as a real activity. Idling lets its detail content load.
        Activity detail = AppHost.open(link);
        AppHost.idle();
        assertTrue(AppHost.texts(detail).contains("Keynote: the grid in 2030"));

        // A market: link is handed on unchanged, and the web screen finishes afterwards.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.solar"));
        assertEquals("market://details?id=com.example.solar", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(web.isFinishing());
    }

    @Test
    public void webLinkToAnAttendeeOnlyOnTheServerOpensThem() {
        FragmentActivity web = (FragmentActivity) tap(AppHost.start("8210"), "Event website");
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        // Dan registered after this device loaded the event
        DatabaseHelper.execute("DELETE FROM registrant WHERE id = '4'", null);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "path:launcherId:122/detailId:4"));
        // The routed screen starts asynchronously, so the test waits for its intent before opening
        // it.
        Activity attendee = AppHost.open(waitForStart(web));
        AppHost.idle();
        assertTrue(AppHost.texts(attendee).toString(), AppHost.texts(attendee).contains("Dan Dorsey"));
    }

    @Test
    public void webVotingPageAndItsCallbacks() throws Exception {
        FragmentActivity voting = (FragmentActivity) tap(AppHost.start("8210"), "Live voting");
        assertTrue(shown(voting) instanceof VotingWebModuleFragment);
        WebView view = find(voting.getWindow().getDecorView(), WebView.class);
        // The voting page loads with the event id as a query parameter, and reload is invoked
        // exactly once.
        assertEquals(server.url() + "pages/voting?eventid=8210", shadowOf(view).getLastLoadedUrl());
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // Inserts a local poll row so that voteSubmitted has a record to mark.
        ContentValues poll = new ContentValues();
        poll.put("id", "p1");
        poll.put("eventid", "8210");
        DatabaseHelper.insert("votingpolls", poll);
        // The page script reaches the fragment through the interface registered as
        // "androidJsInterface". The test calls its methods reflectively, as that script would.
        Object js = shadowOf(view).getJavascriptInterface("androidJsInterface");
        call(js, "voteSubmitted", "{\"obj\":{\"id\":\"p1\"}}");
        // voteSubmitted reads obj.id from its JSON argument and sets that poll's isvotesubmitted
        // to "1".
        assertEquals("1", DatabaseHelper.getRecord("votingpolls", "id", "p1").get("isvotesubmitted"));

        // alreadyVoted shows its dialog from a posted task, so the looper is idled before the
        // check.
        call(js, "alreadyVoted", "{\"obj\":{\"id\":\"p1\"}}");
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You have already voted in this poll."));
    }

    @Test
    public void eventLoadCachesTheAppearanceImagesOfAPhone() {
        Activity home = AppHost.start("8210");
        // Event load caches the phone appearance images: the header appears on disk and the tablet
        // splash does not.
        File header = cached(server.url() + "images/header.png");
        // Waits up to 100 looper steps for the asynchronous download.
        for (int i = 0; i < 100 && !header.exists(); i++) {
            AppHost.idle();
        }
        assertTrue(header.exists());
        assertFalse(cached(server.url() + "images/splash_tablet.png").exists());

        // The action bar background bitmap spans the full display width and is filled with the
        // configured colour.
        Bitmap bar = new ActionBarBackground().createBitmap(home);
        assertEquals(home.getResources().getDisplayMetrics().widthPixels, bar.getWidth());
        assertEquals(Color.parseColor("#1565C0"), bar.getPixel(0, 0));
    }

    /**
     * Mirrors the cache file name: "img-" plus the hex of the URL's hashCode. A negative hash
     * prints as its unsigned form, for example -1 becomes "ffffffff".
     */
    private static File cached(String url) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "img-" + Integer.toHexString(url.hashCode()));
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the string,
     * ignoring case.
     */
    private static boolean hasText(View v, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * getMethod finds only public methods. setAccessible is still needed when the interface
     * object's class itself is not public, or invoke throws IllegalAccessException.
     */
    private static void call(Object js, String name, String data) throws Exception {
        Method m = js.getClass().getMethod(name, String.class);
        m.setAccessible(true);
        m.invoke(js, data);
    }

    /**
     * Returns null while the empty view is hidden, so callers can poll until a message shows.
     */
    private static String message(NewsFragment feed) {
        View empty = feed.getView().findViewById(R.id.ll_empty_view);
        return empty.getVisibility() == View.VISIBLE ? ((TextView) empty.findViewById(R.id.tv_message)).getText().toString() : null;
    }

    /**
     * Idles before each check, up to 100 times, and returns the first started intent. If nothing
     * starts, it throws AssertionError.
     */
    private static Intent waitForStart(Activity activity) {
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("nothing started");
    }

    /**
     * The fragment in R.id.container, or null if none is attached.
     */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the home screen's module with the title and returns the screen it opens. */
    static Activity tap(Activity home, String title) {
        // Takes the first ListView found depth-first in the window. Home list items are compared
        // with the title by equals, so they must be the title strings themselves.
        ListView list = find(home.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Passes the laid-out child at position i as the clicked view. AppHost.follow then
                // returns the activity that the click started.
                list.performItemClick(list.getChildAt(i), i, i);
                return AppHost.follow(home);
            }
        }
        throw new AssertionError("no module " + title);
    }

    /**
     * Pre-order depth-first search that returns v itself when it matches. It returns null only if
     * no view in the subtree has the type.
     */
    static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
