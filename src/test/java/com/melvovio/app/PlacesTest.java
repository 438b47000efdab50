/*
 * Tests for the places module. The map container lists the places that have a position and opens a
 * place from its info window. A place screen shows its details, images, directions and small map.
 * Filtering by category shows each place once with its icon. The map is rendered as plain text in
 * the view tree, a "lat, lng, zoom" line plus one label per place, so AppHost.texts and the
 * withText helpers can read and tap it. Every test runs against its own stub server and opens the
 * module from a freshly started home screen.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.places.PlaceDetailFragment;
import com.melvovio.app.modules.places.PlaceMapContainer;
import com.melvovio.app.modules.places.PlaceMapFragment;
import com.melvovio.app.utils.Navigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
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
     * The fragment in R.id.container. The cast requires a FragmentActivity.
     */
    private static Fragment shown(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown text views with the text, in layout order. */
    private static List<TextView> withText(View v, String text, List<TextView> out) {
        // Only shown TextViews whose whole text equals the string count. The parent is checked
        // before its children, which keeps the results in layout order.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            withText(((ViewGroup) v).getChildAt(i), text, out);
        }
        return out;
    }

    /**
     * Returns the index-th matching view. It throws IndexOutOfBoundsException when there are fewer
     * matches.
     */
    private static TextView row(Activity screen, String text, int index) {
        return withText(screen.getWindow().getDecorView(), text, new ArrayList<>()).get(index);
    }

    /**
     * The first matching view in the dialog's window, or IndexOutOfBoundsException if none.
     */
    private static TextView row(Dialog dialog, String text) {
        return withText(dialog.getWindow().getDecorView(), text, new ArrayList<>()).get(0);
    }

    @Test
    public void placesMapShowsThePlacesAndATappedInfoWindowOpensThePlace() {
        Activity places = SpeakersTest.openModule(AppHost.start("8210"), "Places");
        assertTrue(shown(places) instanceof PlaceMapContainer);
        // The places under the module with a position, by title; the camera takes them all in.
        assertEquals(Arrays.asList("Places", "51.50190, -0.12380, zoom 11.0", "Green Café", "Riverside Hotel", "Summit Venue"), AppHost.texts(places));

        // The first match is the place on the map. Tapping it shows an info window whose title is
        // the second match, and tapping that opens the place.
        row(places, "Riverside Hotel", 0).performClick();
        row(places, "Riverside Hotel", 1).performClick();
        Activity place = AppHost.follow(places);
        assertTrue(shown(place) instanceof PlaceDetailFragment);
        // The detail fragment receives the place id, 801, as its "id" argument.
        assertEquals("801", shown(place).getArguments().getString("id"));
        assertEquals("Place", ((androidx.appcompat.app.AppCompatActivity) place).getSupportActionBar().getTitle());

        // Finishing the detail screen makes the next follow return the screen opened by the
        // following tap.
        place.finish();
        row(places, "Green Café", 0).performClick();
        row(places, "Green Café", 1).performClick();
        assertEquals("Green Café", ((TextView) AppHost.follow(places).findViewById(R.id.naamEvent)).getText().toString());
    }

    @Test
    public void placeShowsItsDetailsImagesDirectionsAndMap() {
        Activity home = AppHost.start("8210");
        // As the places map opens it.
        Intent i = new Intent();
        // The place id, set as the map's info window would pass it.
        i.putExtra("id", "801");
        Navigator.open((FragmentActivity) home, i, Navigator.PLACE_DETAIL, "Place");
        Activity place = AppHost.follow(home);
        List<String> texts = AppHost.texts(place);
        // The detail texts in order are the title, the name, the address, the small map line, the
        // name again, Directions and Images. The description follows.
        assertEquals(Arrays.asList("Place", "Riverside Hotel", "1 River Street, London", "51.50550, -0.07540, zoom 12.0", "Riverside Hotel", "Directions", "Images"), texts.subList(0, 7));
        assertTrue(texts.toString(), texts.get(7).startsWith("Four-star hotel by the river. Book a room"));

        // Images starts Gallery with the image URLs joined by commas, the place's own image first
        // and a trailing comma at the end.
        SpeakersTest.click(place, "Images");
        Intent gallery = Shadows.shadowOf(place).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(server.url() + "images/place.png," + server.url() + "images/news1.png,", gallery.getStringExtra("urls"));

        // A tap on the small map asks before handing the address to a maps app.
        SpeakersTest.click(place, "51.50550, -0.07540, zoom 12.0");
        row(ShadowDialog.getLatestDialog(), "Open the route in a maps app?");
        row(ShadowDialog.getLatestDialog(), "Yes").performClick();
        Intent chooser = Shadows.shadowOf(place).getNextStartedActivity();
        Intent directions = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("google.navigation:q=1 River Street, London", directions.getData().toString());
    }

    @Test
    public void categoriesShowEachOfTheirPlacesOnceWithItsOwnIconOrTheCommonOne() {
        Activity places = SpeakersTest.openModule(AppHost.start("8210"), "Places");
        // The map fragment sits in the container's child fragment manager under containerId.
        // setGroupNames limits it to those groups, and follow returns the refreshed screen.
        PlaceMapFragment map = (PlaceMapFragment) shown(places).getChildFragmentManager().findFragmentById(PlaceMapContainer.containerId);
        map.setGroupNames(new ArrayList<>(Arrays.asList("Hotels", "Food")));
        places = AppHost.follow(places);
        // With only Hotels and Food, Summit Venue drops out and the camera recentres on the two
        // remaining places.
        assertEquals(Arrays.asList("Places", "51.50635, -0.10150, zoom 12.0", "Green Café", "Riverside Hotel"), AppHost.texts(places));
        // The two icon widths, 24 and 28, tell a place's own category icon from the common one.
        assertEquals(24, row(places, "Green Café", 0).getCompoundDrawables()[0].getIntrinsicWidth());
        assertEquals(28, row(places, "Riverside Hotel", 0).getCompoundDrawables()[0].getIntrinsicWidth());

        // Clearing the group names brings back all three places, each listed once.
        map.setGroupNames(null);
        places = AppHost.follow(places);
        assertEquals(Arrays.asList("Green Café", "Riverside Hotel", "Summit Venue"), AppHost.texts(places).subList(2, 5));
    }
}
