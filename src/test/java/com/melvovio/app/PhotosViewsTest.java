/*
 * Tests for four pieces of UI. These are the PhotoViewer dialog driven through a PhotoHost, the
 * Gallery activity configured by intent extras, HtmlDescriptionView's collapse and expand
 * behaviour and link handling, and LabeledTabView's badge and content description. The viewer and
 * gallery load images from the stub server started for each test. The two views are built directly
 * inside bare activities.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.common.Photo;
import com.melvovio.app.modules.photos.PhotoHost;
import com.melvovio.app.modules.photos.PhotoViewer;
import com.melvovio.app.views.HtmlDescriptionView;
import com.melvovio.app.views.tabs.LabeledTabView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import io.reactivex.disposables.CompositeDisposable;
import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosViewsTest {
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

    @Test
    public void photoViewerOpensAtThePhotoSwipesAndShares() {
        // A bare activity holds three thumbnails, which the viewer pairs with the three photos by
        // position.
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ImageView[] thumbs = new ImageView[3];
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            row.addView(thumbs[i] = new ImageView(activity));
        }
        activity.setContentView(row);
        final CompositeDisposable disposable = new CompositeDisposable();
        // The host gives the viewer its activity, its CompositeDisposable and the thumbnail at
        // each position. A position above 2 throws ArrayIndexOutOfBoundsException.
        PhotoHost host = new PhotoHost() {
            public Activity getActivity() {
                return activity;
            }

            public CompositeDisposable getDisposable() {
                return disposable;
            }

            public ImageView imageViewAt(int position) {
                return thumbs[position];
            }
        };
        ArrayList<Photo> photos = new ArrayList<>(Arrays.asList(new Photo(server.url() + "images/news1.png", "Hall A"),
                new Photo(server.url() + "images/news2.png", "Keynote"), new Photo(server.url() + "images/news3.png", "Terrace")));

        // Opening at index 1 shows the second photo's caption and hides that photo's thumbnail
        // with INVISIBLE.
        new PhotoViewer(host, true).showPhotos(photos, 1);
        Dialog viewer = ShadowDialog.getLatestDialog();
        ViewPager pager = NewsWebTest.find(viewer.getWindow().getDecorView(), ViewPager.class);
        TextView message = viewer.findViewById(R.id.photoOverlayMessageText);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Keynote", message.getText().toString());
        assertEquals(View.INVISIBLE, thumbs[1].getVisibility());

        // Swiping to index 2 moves the caption on, restores the previous thumbnail and hides the
        // new one.
        pager.setCurrentItem(2);
        AppHost.idle();
        assertEquals("Terrace", message.getText().toString());
        assertEquals(View.VISIBLE, thumbs[1].getVisibility());
        assertEquals(View.INVISIBLE, thumbs[2].getVisibility());

        // The share button starts a chooser asynchronously, so the test polls up to 100 looper
        // steps for it. The shared text is the current photo's caption.
        viewer.findViewById(R.id.photoOverlayShareButton).performClick();
        Intent share = null;
        for (int i = 0; i < 100 && share == null; i++) {
            AppHost.idle();
            share = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("Terrace", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryShowsTheChosenPhotoWithItsMessageAndCloses() {
        Intent i = new Intent();
        // URLs are comma-separated and messages are separated by ";;", each with a trailing
        // separator. The pager still has two pages, so a trailing empty entry does not make a
        // page.
        i.putExtra("urls", server.url() + "images/news1.png," + server.url() + "images/news2.png,");
        i.putExtra("messages", "Hall A;;Keynote;;");
        // index 1 opens on the second photo, and showClose adds the close button.
        i.putExtra("index", 1);
        i.putExtra("showClose", true);
        Gallery gallery = Robolectric.buildActivity(Gallery.class, i).setup().get();
        ViewPager pager = NewsWebTest.find(gallery.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppHost.texts(gallery).contains("Keynote"));
        pager.setCurrentItem(0);
        assertTrue(AppHost.texts(gallery).contains("Hall A"));

        // The close button is taken as the third child of the pager's parent, so this depends on
        // that layout's child order.
        View close = ((android.view.ViewGroup) pager.getParent()).getChildAt(2);
        close.performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void htmlDescriptionCollapsesLongTextAndOpensLinksOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlDescriptionView description = new HtmlDescriptionView(activity, "<p>Long text</p>");
        activity.setContentView(description);
        View expand = description.findViewById(R.id.expand);
        WebView web = description.findViewById(R.id.webview);

        // A content height of 100 keeps the expand control hidden, while 1000 shows it. Each
        // change is applied on the looper, hence the idle.
        description.setContentHeight(100);
        AppHost.idle();
        assertEquals(View.GONE, expand.getVisibility());
        description.setContentHeight(1000);
        AppHost.idle();
        assertEquals(View.VISIBLE, expand.getVisibility());

        // The first click asks the page to expand through a javascript: URL. expand(1000) marks
        // the view expanded, and two seconds of looper time let that settle, so the next click
        // asks for collapse.
        expand.performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:AventriJSInterface.expand("));
        description.expand(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        expand.performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:AventriJSInterface.collapse("));

        // Following an external link starts exactly one ACTION_VIEW intent with that URL. A second
        // check finds nothing.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/speaker");
        assertEquals("https://example.com/speaker", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void labeledTabShowsItsBadgeAndDescribesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Arguments are the title, whether the badge shows, and the content description. The
        // two-argument form uses the title as the description.
        LabeledTabView tab = new LabeledTabView(activity, "Inbox", true, "Inbox, 2 new");
        assertEquals("Inbox", tab.getTextView().getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.badge).getVisibility());
        assertEquals("Inbox, 2 new", tab.getContentDescription().toString());
        assertTrue(tab.getImageView() != null);
        // hideBadge sets the badge to GONE.
        tab.hideBadge();
        assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
        assertEquals("Inbox", new LabeledTabView(activity, "Inbox").getContentDescription().toString());
    }
}
