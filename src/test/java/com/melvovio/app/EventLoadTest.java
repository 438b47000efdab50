/*
 * Robolectric tests that start the app for an event id against a fresh stub event server, then
 * check which screen comes up and what ended up in the database and the localized strings. The
 * public event opens its launcher at once; the private one goes through Login, and from there to
 * account activation or password recovery depending on the account the server answers for. The
 * submit helper fills whichever fields a test gives, taps submit and returns the screen that
 * follows, so a refused submit returns the same screen.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class EventLoadTest {
    /**
     * Set in serve before each test and stopped after it, so no test sees another test's server.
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
    public void startLoadsEventAndShowsItsModulesInOrder() {
        // Event 8210 needs no sign-in, so the first screen shown is already a launcher.
        Activity shown = AppHost.start("8210");
        assertTrue(shown instanceof BaseLauncher);
        List<String> texts = AppHost.texts(shown);
        // The event title comes first, then the module titles in the order the server lists them.
        assertEquals(Arrays.asList("Solar Summit 2026", "News", "Exhibitors", "Catalog"), texts.subList(0, 4));
        // Loading one event stores more than one event row for the app; the suspended-event test
        // relies on 8212 being stored this way.
        assertEquals(3, DatabaseHelper.count("events", "appid", "1"));
        assertEquals("Like", Localization.Strings.get("help_label_like_title"));
    }

    @Test
    public void chosenLanguageLoadsItsStrings() {
        // commit writes the language synchronously, so the start that follows already reads it and
        // loads the French strings.
        AppHost.settings().edit().putString("language", "fr").commit();
        AppHost.start("8210");
        assertEquals("[fr] Like", Localization.Strings.get("help_label_like_title"));
    }

    @Test
    public void privateEventAsksToSignInThenOpens() {
        // Event 8211 is private, so starting it shows Login instead of a launcher.
        Activity login = AppHost.start("8211");
        assertEquals(Login.class, login.getClass());
        Activity shown = submit(login, "alice@example.com", null, "secret");
        assertTrue(shown instanceof BaseLauncher);
        assertEquals("Members Forum 2026", AppHost.texts(shown).get(0));
    }

    @Test
    public void wrongPasswordIsRefused() {
        Activity login = AppHost.start("8211");
        Activity shown = submit(login, "alice@example.com", null, "guess");
        // A refused sign-in opens nothing, so the screen that follows is the login screen itself,
        // now showing the error text.
        assertEquals(login, shown);
        assertTrue(AppHost.texts(shown).contains("Wrong e-mail or password"));
    }

    @Test
    public void accountToActivateOpensActivationThenTheEvent() {
        Activity activate = submit(AppHost.start("8211"), "bob@example.com", null, "secret");
        assertEquals(ActivateAccountActivity.class, activate.getClass());
        // This account only needs its activation code, so the password field is hidden; a wrong
        // code keeps the screen and shows an error.
        assertEquals(View.GONE, activate.findViewById(R.id.password).getVisibility());
        assertEquals(activate, submit(activate, null, "0000", null));
        assertTrue(AppHost.texts(activate).contains("Wrong activation code"));
        assertTrue(submit(activate, null, "1234", null) instanceof BaseLauncher);
    }

    @Test
    public void activationWithPasswordRecoverySetsThePassword() {
        Activity activate = submit(AppHost.start("8211"), "carol@example.com", null, "secret");
        assertEquals(ActivateAccountActivity.class, activate.getClass());
        // This account must also choose a password during activation. Clearing the session
        // preferences forces a new sign-in, which succeeds with the new password.
        assertTrue(submit(activate, null, "5678", "sunny") instanceof BaseLauncher);
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit().clear().commit();
        Activity login = AppHost.start("8211");
        assertTrue(submit(login, "carol@example.com", null, "sunny") instanceof BaseLauncher);
    }

    @Test
    public void passwordRecoveryOpensLoginToSetANewPassword() {
        Activity recovery = submit(AppHost.start("8211"), "dave@example.com", null, "secret");
        assertEquals(Login.class, recovery.getClass());
        // In recovery mode the e-mail field is hidden and only a new password is sent.
        assertEquals(View.GONE, recovery.findViewById(R.id.email).getVisibility());
        assertTrue(submit(recovery, null, null, "fresh") instanceof BaseLauncher);
    }

    @Test
    public void suspendedEventOpensLoginAndClearsItsData() {
        AppHost.start("8210");
        // 8212 was stored while 8210 loaded; starting it removes only its own row and leaves its
        // strings empty.
        assertEquals(1, DatabaseHelper.count("events", "id", "8212"));
        Activity login = AppHost.start("8212");
        assertEquals(Login.class, login.getClass());
        assertEquals(0, DatabaseHelper.count("events", "id", "8212"));
        assertEquals(1, DatabaseHelper.count("events", "id", "8210"));
        assertEquals("", Localization.Strings.get("help_label_like_title"));
    }

    @Test
    public void eventOfAnotherRegistrantHasNoAccess() {
        AppHost.start("8210");
        // Signs in on 8210's login, so the session belongs to an account without access to 8211;
        // starting 8211 then stops at Login and stores no launchers for it.
        Activity login = AppHost.open(Login.newIntent(RuntimeEnvironment.getApplication()).putExtra("eventid", "8210"));
        assertTrue(submit(login, "ann@example.com", null, "sun") instanceof BaseLauncher);
        Activity denied = AppHost.start("8211");
        assertEquals(Login.class, denied.getClass());
        assertFalse(DatabaseHelper.count("launchers", "eventid", "8211") > 0);
    }

    /** Fills in the shown fields that are given and submits. */
    private static Activity submit(Activity screen, String email, String code, String password) {
        // A null argument leaves that field untouched, which lets screens with hidden fields be
        // submitted with only the fields they show.
        if (email != null) {
            ((EditText) screen.findViewById(R.id.email)).setText(email);
        }
        if (code != null) {
            ((EditText) screen.findViewById(R.id.code)).setText(code);
        }
        if (password != null) {
            ((EditText) screen.findViewById(R.id.password)).setText(password);
        }
        screen.findViewById(R.id.submit).performClick();
        return AppHost.follow(screen);
    }
}
