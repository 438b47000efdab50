/*
 * Checks the app's start and its help screens under Robolectric. One test builds the launcher with
 * no event server running and expects the splash over the event-loading fragment. The other serves
 * the stub event server, starts event 8210 and opens help screens through Navigator, counting the
 * texts each one shows.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.eventload.LoadEventFragment;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Navigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private EventServer server;

    /**
     * Only the navigator test starts a server, and the splash test needs none answering, so server
     * can still be null here.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherShowsSplashWhileNoServerAnswers() {
        BaseLauncher launcher = Robolectric.buildActivity(BaseLauncher.class).setup().get();
        // Lets queued work run before the screen is checked.
        AppHost.idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadEventFragment);
        assertEquals(View.GONE, launcher.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void navigatorOpensHelpInBaseActivity() throws Exception {
        server = AppHost.serve();
        FragmentActivity home = (FragmentActivity) AppHost.start("8210");

        // The first text is the title handed to Navigator.open; the help screen for the lead role
        // adds ten more.
        List<String> lead = help(home, "lead", false);
        assertEquals("Help", lead.get(0));
        assertEquals(11, lead.size());
        assertEquals("Use Wi-Fi", lead.get(1));
        assertEquals("Manual input", lead.get(9));

        List<String> moderator = help(home, "moderator", true);
        assertEquals(13, moderator.size());
        assertEquals("Like", moderator.get(1));
        assertEquals("Answered", moderator.get(11));

        // An unrecognised screen name still opens a BaseActivity, but it shows just one text.
        assertEquals(1, help(home, "nothing", true).size());
    }

    /**
     * Puts the screen name and like flag in an Intent, opens HelpFragment through Navigator,
     * follows the activity that starts, checks that it is a BaseActivity and returns its visible
     * texts.
     */
    private static List<String> help(FragmentActivity from, String screen, boolean showLike) {
        Intent i = new Intent();
        i.putExtra("screen", screen);
        i.putExtra("showlike", showLike);
        Navigator.open(from, i, HelpFragment.class, "Help");
        Activity shown = AppHost.follow(from);
        assertTrue(shown instanceof BaseActivity);
        return AppHost.texts(shown);
    }
}
