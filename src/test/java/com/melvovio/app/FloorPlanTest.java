/*
 * Robolectric tests that drive the floor plan screen against a stub event server. Each test starts
 * the app for event 8210, opens the "Floor plan" module and taps the ImageViewTouch plan at map
 * coordinates, which onScreen turns into screen points through the view's current matrix. The
 * helpers read back what the taps produced: the marker views in a container, the texts of the
 * latest dialog, the action bar title, and the screen a tap opened. That screen comes from the
 * next started intent, or else from the last Navigator log line. Every interaction is followed by
 * settle, so loading finishes before the assertions run.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.floorplan.FloorPlanFragment;
import com.melvovio.app.modules.lists.GroupListFragment;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    /**
     * Assigned anew before every test by serve and stopped after it by stop.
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

    /** Lets the plan's image, markers and route points load. */
    static void settle() {
        // A fixed count of eight AppHost.idle calls, with no check that loading has ended, so a
        // load needing more passes would still be pending when the callers assert.
        for (int i = 0; i < 8; i++) {
            AppHost.idle();
        }
    }

    /** The plan's screen position of a map point (the sample maps are 4 times their first image). */
    static float[] onScreen(Activity floor, float mapX, float mapY) {
        // Map points are divided by 4 to reach the first image's pixels, then mapped through the
        // plan's image matrix, so the result follows the current zoom and pan; e.g. map point
        // (120, 80) becomes image point (30, 20) before mapping.
        float[] p = {mapX / 4, mapY / 4};
        ((ImageViewTouch) floor.findViewById(R.id.floorplan)).getImageViewMatrix().mapPoints(p);
        return p;
    }

    /** Taps the plan at a map point; with a second tap right after, a double tap. */
    static void tapMap(Activity floor, float mapX, float mapY, boolean twice) {
        ImageViewTouch image = floor.findViewById(R.id.floorplan);
        float[] p = onScreen(floor, mapX, mapY);
        long t = SystemClock.uptimeMillis();
        // Each pass sends DOWN, then UP 50 ms later at the same point; a second pass starts 150 ms
        // after the first, close enough to count as the double tap that the zoom check relies on.
        for (int i = 0; i < (twice ? 2 : 1); i++, t += 150) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        // Settling here lets the pins or opened screens appear before the caller inspects them.
        settle();
    }

    /** The markers in the container: their names, or their text. */
    static List<String> markers(Activity floor, int container) {
        ViewGroup g = floor.findViewById(container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View m = g.getChildAt(i);
            // Text views give their text, as with group counts; other markers give their content
            // description, and String.valueOf turns a missing description into "null" rather than
            // failing.
            out.add(m instanceof TextView ? ((TextView) m).getText().toString() : String.valueOf(m.getContentDescription()));
        }
        return out;
    }

    /**
     * The screen the last tap opened: the started activity's fragment and id, or the fragment
     * that Navigator was asked for but the build lacks.
     */
    static String opened(Activity screen) {
        // A started activity wins: its "clazz" and "id" extras are joined by a space, and callers
        // split on that space to compare only the first word.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            return next.getStringExtra("clazz") + " " + next.getStringExtra("id");
        }
        // Without a started activity, the last Navigator log message is used with its "no screen "
        // prefix removed; if Navigator has logged nothing, the index -1 makes this throw.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Navigator");
        return logs.get(logs.size() - 1).msg.replace("no screen ", "");
    }

    static String title(Activity screen) {
        // String.valueOf turns a missing title into "null"; a screen that is not an
        // AppCompatActivity, or that has no support action bar, fails here instead.
        return String.valueOf(((AppCompatActivity) screen).getSupportActionBar().getTitle());
    }

    /** Picks the exhibitor as the route's start (from) or end (to) in the exhibitor picker. */
    static void pick(Activity floor, int field, String exhibitor) {
        // Clicking the field starts the picker, which AppHost.follow opens. After the exhibitor is
        // tapped there, the picker's result code and intent are handed to the floor plan
        // explicitly with receiveResult, keyed by the picker's own intent.
        floor.findViewById(field).performClick();
        Activity picker = AppHost.follow(floor);
        SpeakersTest.tap(picker, exhibitor);
        Shadows.shadowOf(floor).receiveResult(picker.getIntent(), Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        settle();
    }

    static List<String> dialogTexts() {
        // Only the most recent dialog is read, and its texts come in view-tree order, which the
        // session list test indexes by position.
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only shown, non-empty text views count, so hidden or blank labels do not shift the
        // positions the tests index into.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // The loop condition also tests the type, so a leaf view ends the recursion without a
        // separate branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void floorPlanShowsItsImageMarkersSharperImagesWhenZoomedAndItsSubMap() {
        Activity floor = SpeakersTest.openModule(AppHost.start("8210"), "Floor plan");
        settle();
        assertTrue(((FragmentActivity) floor).getSupportFragmentManager().findFragmentById(R.id.container) instanceof FloorPlanFragment);
        assertEquals("Ground floor", title(floor));
        ImageViewTouch image = floor.findViewById(R.id.floorplan);
        // The first image is 200 px wide; with the factor of 4 in onScreen, the map spans 800
        // units.
        assertEquals(200, image.getDrawable().getIntrinsicWidth());

        // A tap near SunPower (120, 80) shows its pin there: the marker's bottom centre on the point.
        tapMap(floor, 130, 90, false);
        // A single pin named after the exhibitor is expected, though the tap landed 10 units off
        // in each axis.
        assertEquals(Arrays.asList("SunPower Ltd"), markers(floor, R.id.markerscontainer));
        View pin = ((ViewGroup) floor.findViewById(R.id.markerscontainer)).getChildAt(0);
        // its 100dp box
        int half = (int) (100 * floor.getResources().getDisplayMetrics().density) / 2;
        float[] at = onScreen(floor, 120, 80);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pin.getLayoutParams();
        // The pin's left margin plus half its box must fall on the point's screen x within 1 px;
        // only the horizontal position is checked.
        assertEquals(at[0], lp.leftMargin + half, 1);

        // The first floor lies in the ground floor at (720, 520): a tap there opens it.
        tapMap(floor, 720, 520, false);
        // The sub-map opens as a new activity, while the ground floor activity stays usable for
        // the zoom check below.
        Activity first = AppHost.follow(floor);
        settle();
        assertEquals("First floor", title(first));
        assertEquals(200, ((ImageViewTouch) first.findViewById(R.id.floorplan)).getDrawable().getIntrinsicWidth());

        // Zoomed in twice as far, the plan takes its sharper image of zoom 1.5; the pin stays on its point.
        tapMap(floor, 120, 80, true);
        // A double tap brings the zoom to 2, within 0.01, and the drawable width doubles from 200
        // to 400 px.
        assertEquals(2, image.getZoom(), 0.01);
        assertEquals(400, image.getDrawable().getIntrinsicWidth());
        // The point and the pin's layout params are read again after the zoom, because the earlier
        // values describe the unzoomed plan.
        at = onScreen(floor, 120, 80);
        lp = (RelativeLayout.LayoutParams) ((ViewGroup) floor.findViewById(R.id.markerscontainer)).getChildAt(0).getLayoutParams();
        assertEquals(at[0], lp.leftMargin + half, 1);
    }

    @Test
    public void tappedMarkersOpenTheExhibitorOrTheSessionsAtThatSpot() {
        Activity floor = SpeakersTest.openModule(AppHost.start("8210"), "Floor plan");
        settle();
        // A tap at (110, 70), 10 units from SunPower at (120, 80), shows its pin; clicking it must
        // open an exhibitor screen.
        tapMap(floor, 110, 70, false);
        ((ViewGroup) floor.findViewById(R.id.markerscontainer)).getChildAt(0).performClick();
        assertEquals(Navigator.EXHIBITOR, opened(floor).split(" ")[0]);

        // Two sessions share the main stage (600, 400): a list of both, under their day.
        tapMap(floor, 590, 410, false);
        List<String> texts = dialogTexts();
        // Indices 3 and 7 lie between the checked groups and are not asserted.
        assertEquals(Arrays.asList("Main stage", "Jun 12, 2026", "9:30 AM"), texts.subList(0, 3));
        assertEquals(Arrays.asList("Solar storage today", "Émile Dubois, Maria Lopez", "11:00 AM"), texts.subList(4, 7));
        assertEquals(Arrays.asList("Grid futures", "Maria Lopez"), texts.subList(8, 10));
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view_session);
        // The adapter holds three items for the two sessions; the laid-out child at index 2 is
        // clicked and must lead to a session detail.
        assertEquals(3, rows.getAdapter().getItemCount());
        rows.getChildAt(2).performClick();
        assertEquals(Navigator.SESSION_DETAIL, opened(floor).split(" ")[0]);
    }

    @Test
    public void routeRunsFromTheStartUpTheStairsToTheEndOnTheNextFloor() {
        Activity home = AppHost.start("8210");
        // the map's size may be stored with decimals
        DatabaseHelper.execute("UPDATE map SET width = ?, height = ? WHERE id = ?", new String[]{"800.0", "600.0", "1"});
        Activity floor = SpeakersTest.openModule(home, "Floor plan");
        settle();
        // openNavigate reveals the route picker; both ends are then filled through the exhibitor
        // picker before navigate is pressed.
        floor.findViewById(R.id.openNavigate).performClick();
        assertEquals(View.VISIBLE, floor.findViewById(R.id.routepicker).getVisibility());
        pick(floor, R.id.from, "SunPower");
        pick(floor, R.id.to, "VoltStore");
        // Picked by "SunPower", the start field shows the full name "SunPower Ltd".
        assertEquals("SunPower Ltd", ((TextView) floor.findViewById(R.id.start)).getText().toString());
        assertEquals("VoltStore", ((TextView) floor.findViewById(R.id.end)).getText().toString());

        // Pin A at SunPower; VoltStore is upstairs: an arrow at the stairs (700, 500) leads there.
        floor.findViewById(R.id.navigate).performClick();
        // Container A holds the start pin. Container B, whose end is on another floor, holds an
        // arrow whose marker text names that floor.
        assertEquals(Arrays.asList("SunPower Ltd"), markers(floor, R.id.routeacontainer));
        assertEquals(Arrays.asList("First floor"), markers(floor, R.id.routebcontainer));
        View arrow = ((ViewGroup) floor.findViewById(R.id.routebcontainer)).getChildAt(0);
        float[] stairs = onScreen(floor, 700, 500);
        // The arrow's top margin plus 40 dp must equal the stairs' screen y within 1 px, so the
        // point 40 dp below the arrow's top sits on the stairs.
        assertEquals(stairs[1], ((RelativeLayout.LayoutParams) arrow.getLayoutParams()).topMargin + 40 * floor.getResources().getDisplayMetrics().density, 1);

        // Upstairs the route goes on: an arrow back down at the stairs, pin B at VoltStore.
        arrow.performClick();
        Activity first = AppHost.follow(floor);
        settle();
        assertEquals("First floor", title(first));
        // On the first floor the roles swap: container A holds an arrow back to the ground floor,
        // and container B holds the end pin.
        assertEquals(Arrays.asList("Ground floor"), markers(first, R.id.routeacontainer));
        assertEquals(Arrays.asList("VoltStore"), markers(first, R.id.routebcontainer));
    }

    @Test
    public void routeWithoutEndsOrWithoutPathsBetweenThemIsNotDrawn() {
        Activity home = AppHost.start("8210");
        // The stairs are closed: nothing joins the floors.
        DatabaseHelper.execute("DELETE FROM indoor_routing_paths WHERE id = ?", new String[]{"p3"});
        Activity floor = SpeakersTest.openModule(home, "Floor plan");
        settle();
        floor.findViewById(R.id.openNavigate).performClick();
        // Navigate with no ends picked already yields the route error dialog, which is dismissed
        // before the second attempt.
        floor.findViewById(R.id.navigate).performClick();
        assertTrue(dialogTexts().contains("The route could not be calculated."));
        ShadowDialog.getLatestDialog().dismiss();

        pick(floor, R.id.from, "SunPower");
        pick(floor, R.id.to, "VoltStore");
        floor.findViewById(R.id.navigate).performClick();
        assertTrue(dialogTexts().contains("The route could not be calculated."));
        // With both ends picked but the stairs path deleted, neither route container gets a
        // marker, so no partial route is drawn.
        assertEquals(0, ((ViewGroup) floor.findViewById(R.id.routeacontainer)).getChildCount());
        assertEquals(0, ((ViewGroup) floor.findViewById(R.id.routebcontainer)).getChildCount());
    }

    /** Up navigation as the system does it: the screen above comes back with the up intent. */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        /**
         * Robolectric fills this with the activity the shadow stands in for, so the up intent is
         * started from that activity and that same activity is finished.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Starting the intent records it as the activity's next started one, so a later
            // AppHost.follow can open the screen above; returning true reports the navigation as
            // done.
            activity.startActivity(upIntent);
            activity.finish();
            return true;
        }
    }

    @Test
    @Config(shadows = UpNavigation.class)
    public void chosenCategoriesShowTheirExhibitorsAndCountsOnTheMapsInside() {
        Activity floor = SpeakersTest.openModule(AppHost.start("8210"), "Floor plan");
        settle();
        SpeakersTest.click(floor, "Categories");
        Activity groups = AppHost.follow(floor);
        assertTrue(((FragmentActivity) groups).getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupListFragment);
        ((CheckBox) ((ListView) groups.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        Shadows.shadowOf(groups).clickMenuItem(64);
        // The menu click must have started a screen, since follow opens it, and that screen is
        // filtered to the checked category.
        Activity filtered = AppHost.follow(groups);
        settle();

        // Storage's one exhibitor is upstairs: the first floor's spot counts it.
        assertEquals("Storage", title(filtered));
        assertEquals(View.VISIBLE, filtered.findViewById(R.id.clearFilter).getVisibility());
        assertEquals(Arrays.asList("1"), markers(filtered, R.id.groupcontainer));
        tapMap(filtered, 720, 520, false);
        Activity first = AppHost.follow(filtered);
        settle();
        // Inside the sub-map the filter carries over, and the exhibitor itself is named among the
        // group markers.
        assertTrue(markers(first, R.id.groupcontainer).contains("VoltStore"));

        // Cancel drops the choice.
        first.findViewById(R.id.clearFilter).performClick();
        settle();
        // Clearing keeps the same screen with the floor's title back, hides the clear button and
        // removes every group marker.
        assertEquals("First floor", title(first));
        assertEquals(View.GONE, first.findViewById(R.id.clearFilter).getVisibility());
        assertEquals(0, ((ViewGroup) first.findViewById(R.id.groupcontainer)).getChildCount());
    }
}
