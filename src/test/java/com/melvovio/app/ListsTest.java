/*
 * Robolectric tests that drive the app's list screens against a stub event server, which is
 * started before each test and stopped after it. The screens are a category group list opened as a
 * map caller would open it, an image-grid catalog with a list built from a raw query, and an
 * exhibitor picker that returns its choice. Each test starts the home screen for event 8210
 * through AppHost and opens a screen, either by building the caller's intent for Navigator or by
 * tapping a module. It then checks the fragment in R.id.container and the rows it shows, using the
 * row helpers in SpeakersTest.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.lists.GroupListFragment;
import com.melvovio.app.modules.lists.ImageGridFragment;
import com.melvovio.app.modules.mapexhibitors.ExhibitorListFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.Navigator;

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
public class ListsTest {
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
     * Returns the fragment that occupies R.id.container. The cast requires a FragmentActivity, so
     * a plain Activity screen fails here with ClassCastException.
     */
    private static Object fragment(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void groupsDrillDownAndKeepTheChosenOnesForTheCaller() {
        Activity home = AppHost.start("8210");
        // As the floor plan opens its categories.
        Intent i = new Intent();
        // These extras are what the map screen hands over when it opens its categories.
        i.putExtra("eventid", "8210");
        i.putExtra("callerClazz", Navigator.TYPE_MAP);
        // The type and typeid pair chooses which groups are listed. For parentid 501 the stub data
        // yields the two rows checked below.
        i.putExtra("type", "parentid");
        i.putExtra("typeid", "501");
        i.putExtra("mapid", "1");
        // Opens the search target in its own activity, titled "Categories", with the map given as
        // the caller class.
        Navigator.startInTarget((FragmentActivity) home, i, Navigator.TYPE_SEARCH, "Categories", Navigator.Target.Activity, false);
        Activity groups = AppHost.follow(home);
        assertTrue(fragment(groups) instanceof GroupListFragment);
        // Each row text ends in a trailing space, so the expected strings carry it too.
        assertEquals(Arrays.asList("Solar panels ", "Storage "), SpeakersTest.rows(groups));

        // Storage has no subgroups: it is chosen in place, not opened.
        ListView list = groups.findViewById(android.R.id.list);
        // Position 1 is the Storage row. The null view means only the list's item-click listener
        // runs. No new screen may follow, because a group without subgroups is selected rather
        // than opened.
        list.performItemClick(null, 1, 1);
        assertNull(Shadows.shadowOf(groups).getNextStartedActivity());

        // "Solar panels" has subgroups, so tapping it opens a new screen whose action bar title is
        // the group name.
        Activity panels = SpeakersTest.tap(groups, "Solar panels");
        assertEquals("Solar panels", ((androidx.appcompat.app.AppCompatActivity) panels).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Monocrystalline ", "Thin film "), SpeakersTest.rows(panels));
        ListView sub = panels.findViewById(android.R.id.list);
        ((android.widget.CheckBox) sub.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        // The stored list may start with a comma separator, so the leading comma is stripped
        // before comparing. In the stub data, group:521 is the checked subgroup.
        assertEquals("group:521", RuntimeEnvironment.getApplication().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "").replaceAll("^,", ""));

        // Done takes the caller back to its map, which the subgroup screen was handed on.
        assertEquals("1", panels.getIntent().getStringExtra("mapid"));
    }

    @Test
    public void catalogShowsImageCellsAndQueryListsTheirRows() {
        Activity home = AppHost.start("8210");
        Activity catalog = SpeakersTest.openModule(home, "Catalog");
        // The catalog module renders an ImageGridFragment holding a GridView.
        assertTrue(fragment(catalog) instanceof ImageGridFragment);
        GridView grid = catalog.findViewById(R.id.gridview);
        List<String> titles = new ArrayList<>();
        // Reads the titles from the adapter's items rather than from laid-out cells, so cells
        // outside the visible area count too.
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((ListItem) grid.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("Battery pack", "Inverter X2", "Monitoring app"), titles);
        // Builds a fresh cell for position 0 (Battery pack) with no convertView. That item has no
        // photo, so its icon must be created from placeholder_image.
        ImageView noPhoto = grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
        assertEquals(R.drawable.placeholder_image, Shadows.shadowOf(noPhoto.getDrawable()).getCreatedFromResId());

        // As a session's Q&A launcher opens its speakers.
        Intent i = new Intent();
        // The "query" extra carries raw SQL. It selects the names of the speakers linked to
        // session 401 through speaker_session.
        i.putExtra("query", "SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == '401'");
        Navigator.open((FragmentActivity) home, i, Navigator.LAUNCHER, "Questions");
        Activity names = AppHost.follow(home);
        // Each expected row is a name followed by "null". The query returns only a name column,
        // and the test pins the text exactly as the list renders it.
        assertEquals(Arrays.asList("Lopez null", "Dubois null"), SpeakersTest.rows(names));
    }

    @Test
    public void exhibitorPickerListsMappedExhibitorsAndReturnsTheChosenOne() {
        // Opens the Exhibitors module from a freshly started home screen.
        Activity exhibitors = SpeakersTest.openModule(AppHost.start("8210"), "Exhibitors");
        assertTrue(fragment(exhibitors) instanceof ExhibitorListFragment);
        // Single-letter section headers sit before each alphabetic group. Each exhibitor row shows
        // its name followed by a code.
        assertEquals(Arrays.asList("S", "SunPower Ltd A1", "V", "VoltStore B4"), SpeakersTest.rows(exhibitors));
        SpeakersTest.tap(exhibitors, "VoltStore");
        // Picking a row finishes the picker with RESULT_OK and puts the exhibitor's id in the "id"
        // extra. In the stub data that id is 602 for VoltStore.
        assertTrue(exhibitors.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(exhibitors).getResultCode());
        assertEquals("602", Shadows.shadowOf(exhibitors).getResultIntent().getStringExtra("id"));
    }
}
