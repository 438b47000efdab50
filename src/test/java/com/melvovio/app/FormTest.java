/*
 * Runs the form module end to end under Robolectric against a stub event server. Each test starts
 * the app, opens a module from the home list, fills fields screen by screen through the real
 * views, and then checks what the screens show and the JSON submissions the server recorded. The
 * private helpers walk the view tree, find a field on the shown screen by its label, and drive the
 * pickers, dialogs and gallery result. Steps that click navigation, picker or dialog buttons then
 * call AppHost.idle or AppHost.follow, so queued work and started screens are handled before the
 * next assertion.
 */
package com.melvovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aventri.solarmediaevents8210.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.app.modules.form.FormFieldView;
import com.melvovio.app.modules.launcher.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stub.EventServer;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
    /**
     * A new server is made before each test and stopped after it, so the submission counts
     * asserted below start from zero in every test.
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
    public void guestFillsEveryScreenAndSubmitsAnonymously() {
        // AppHost.start takes the event id, and open returns the screen that tapping the module
        // starts.
        Activity form = open(AppHost.start("8210"), "Feedback form");
        List<String> texts = AppHost.texts(form);
        assertTrue(texts.contains("Screen 1 of 3"));
        assertTrue(texts.containsAll(List.of("About you", "Tell us who you are", "Your name*", "E-mail*", "How did you hear about us?*", "We keep your answers private.")));
        type(form, "Your name", "Ann Archer");
        type(form, "E-mail", "ann@example.com");
        choose(form, "How did you hear about us?", "Other");
        ((EditText) field(form, "How did you hear about us?").findViewById(R.id.et_other)).setText("A poster");
        next(form, "Your visit");
        assertTrue(AppHost.texts(form).containsAll(List.of("Screen 2 of 3", "Your day at the summit")));

        choose(form, "Which parts did you attend?", "Keynotes");
        choose(form, "Which parts did you attend?", "Expo");
        field(form, "Best day").findViewById(R.id.et_input).performClick();
        // The single-choice field opens a list dialog, and performItemClick(null, 1, 1) picks its
        // second row.
        ListView days = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        days.performItemClick(null, 1, 1);
        field(form, "Arrival date").findViewById(R.id.et_input).performClick();
        // DatePickerDialog months count from zero, so 5 selects the sixth month.
        setDate(2026, 5, 3);
        field(form, "Arrival time").findViewById(R.id.et_input).performClick();
        setTime(9, 30);
        // This field opens a date dialog and then a time dialog, so setDate and setTime must run
        // in this order.
        field(form, "Next visit").findViewById(R.id.et_input).performClick();
        setDate(2027, 5, 2);
        setTime(10, 0);
        field(form, "Keep me informed").performClick();
        // The picture flow needs the three AppHost steps below, in this order, before the image
        // view becomes visible.
        field(form, "A photo of your day").findViewById(R.id.ll_picture_field_info).performClick();
        AppHost.allow(form);
        AppHost.answer(form);
        AppHost.follow(form);
        assertEquals(View.VISIBLE, field(form, "A photo of your day").findViewById(R.id.iv_image_field).getVisibility());
        // Going back a screen and forward again checks that answers survive navigation: the
        // checkbox stays selected after the round trip.
        form.findViewById(R.id.bt_prev).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(form).contains("Screen 1 of 3"));
        next(form, "Your visit");
        assertTrue(field(form, "Keep me informed").findViewById(R.id.cb_field).isSelected());
        next(form, "Anything else?");

        // The comments field already holds text that this test never typed.
        assertEquals("Great event!", ((EditText) field(form, "Comments").findViewById(R.id.et_input)).getText().toString());
        // On the last screen Next is hidden and the submit button carries the form's own label.
        assertEquals(View.GONE, form.findViewById(R.id.bt_next).getVisibility());
        assertEquals("Send feedback", ((Button) form.findViewById(R.id.bt_submit)).getText().toString());
        assertTrue(AppHost.texts(form).contains("Post anonymously"));
        form.findViewById(R.id.ll_post_anonymous).performClick();
        form.findViewById(R.id.bt_submit).performClick();
        Activity done = AppHost.follow(form);
        assertTrue(AppHost.texts(done).containsAll(List.of("Thank you for your feedback!", "Done")));

        assertEquals(1, server.submissions().size());
        JsonObject sent = server.submissions().get(0).getAsJsonObject();
        // Posting anonymously sends an empty registrant id, while the signed-in test expects "1".
        assertEquals("", sent.get("registrantid").getAsString());
        Map<String, List<JsonObject>> answers = answers(sent.getAsJsonArray("answers"));
        // The typed name comes back form-encoded, with its space turned into "+".
        assertEquals("Ann+Archer", answers.get("6013").get(0).get("value").getAsString());
        assertEquals("A poster", answers.get("6015").get(0).get("value").getAsString());
        // An "Other" answer carries both the typed text as value and the id of the chosen option.
        assertEquals("7003", answers.get("6015").get(0).get("optionid").getAsString());
        // Each ticked option of a multi-choice field is sent as its own answer entry, so two ticks
        // give two entries under one field id.
        assertEquals(2, answers.get("6021").size());
        assertEquals("Day 2", answers.get("6022").get(0).get("value").getAsString());
        assertTrue(answers.get("6025").get(0).has("TimeInMillis"));
        assertEquals("1", answers.get("6027").get(0).get("value").getAsString());
        assertTrue(answers.get("6026").get(0).get("value").getAsString().startsWith("iVBOR"));
        assertEquals("Yes", answers.get("6032").get(0).get("value").getAsString());
    }

    @Test
    public void requiredFieldsAndAWrongEmailKeepTheScreen() {
        Activity form = open(AppHost.start("8210"), "Feedback form");
        Button next = form.findViewById(R.id.bt_next);
        // Next stays disabled while any required field on the screen is empty.
        assertFalse(next.isEnabled());
        type(form, "Your name", "Ann Archer");
        type(form, "E-mail", "ann@example");
        choose(form, "How did you hear about us?", "Other");
        // Picking "Other" is not enough: Next waits for its text box to be filled too.
        assertFalse(next.isEnabled());
        ((EditText) field(form, "How did you hear about us?").findViewById(R.id.et_other)).setText("A poster");
        assertTrue(next.isEnabled());
        next.performClick();
        AppHost.idle();
        // The malformed address passes the enablement check, so it is rejected only when Next is
        // clicked, and the screen does not change.
        assertTrue(AppHost.texts(form).containsAll(List.of("Screen 1 of 3", "INVALID E-MAIL ADDRESS")));
        type(form, "E-mail", "ann@example.com");
        next(form, "Your visit");
        // The second screen has required fields still empty, so Next is disabled; clicking it
        // anyway keeps screen 2 and shows the REQUIRED marker.
        assertFalse(next.isEnabled());
        next.performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(form).containsAll(List.of("Screen 2 of 3", "REQUIRED")));
    }

    @Test
    public void signedInUserTakesTheBranchAndMaySubmitOnce() {
        Activity home = AppHost.start("8210");
        Activity login = open(home, "Workshop sign-up");
        // Opening this module without a session leads to the Login screen instead of the form.
        assertEquals(Login.class, login.getClass());
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("sun");
        login.findViewById(R.id.submit).performClick();
        // After signing in, following the login screen returns the home screen used for the later
        // opens.
        home = AppHost.follow(login);
        Activity first = open(home, "Workshop sign-up");
        // Two copies of the form are opened before either submits, to test that only one
        // submission is accepted.
        Activity second = open(home, "Workshop sign-up");
        assertEquals(View.GONE, second.findViewById(R.id.tv_indicator).getVisibility());
        choose(second, "Track", "Solar");
        next(second, "Your details");
        // Choosing "Solar" makes the next screen "Your details", skipping the screen that only the
        // "Wind" branch shows.
        assertFalse(AppHost.texts(second).contains("Wind workshops"));
        type(second, "Company", "Sunworks");
        assertEquals("Submit", ((Button) second.findViewById(R.id.bt_submit)).getText().toString());
        second.findViewById(R.id.bt_submit).performClick();
        assertTrue(AppHost.texts(AppHost.follow(second)).contains("See you at the workshop!"));
        assertEquals("1", server.submissions().get(0).getAsJsonObject().get("registrantid").getAsString());

        choose(first, "Track", "Wind");
        // In the first copy, choosing "Wind" leads to the "Wind workshops" screen before "Your
        // details".
        next(first, "Wind workshops");
        field(first, "Wind workshop").findViewById(R.id.et_input).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
        next(first, "Your details");
        type(first, "Company", "Sunworks");
        first.findViewById(R.id.bt_submit).performClick();
        AppHost.follow(first);
        // The second submit is refused: the server still holds one submission and a dialog reports
        // the form as already filled.
        assertEquals(1, server.submissions().size());
        assertTrue(dialogTexts().contains("You have already filled in this form."));

        Activity again = open(home, "Workshop sign-up");
        assertTrue(dialogTexts().contains("You have already filled in this form."));
        tap(ShadowDialog.getLatestDialog(), "OK");
        // After the form has been filled once, reopening it shows the same dialog, and pressing OK
        // finishes that screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void offlineAnswersAreKeptAndSentWhenTheNetworkIsBack() {
        Activity home = AppHost.start("8210");
        Activity form = open(home, "Feedback form");
        type(form, "Your name", "Ann Archer");
        type(form, "E-mail", "ann@example.com");
        choose(form, "How did you hear about us?", "Newsletter");
        next(form, "Your visit");
        field(form, "Best day").findViewById(R.id.et_input).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
        next(form, "Anything else?");
        form.findViewById(R.id.ll_post_anonymous).performClick();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // Clearing the active network makes the app treat the device as offline; the old value is
        // kept in wifi to restore later.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        form.findViewById(R.id.bt_submit).performClick();
        AppHost.idle();
        assertTrue(dialogTexts().contains("You are offline: your answers will be sent once you are back online."));
        tap(ShadowDialog.getLatestDialog(), "OK");
        assertTrue(AppHost.texts(AppHost.follow(form)).contains("Thank you for your feedback!"));
        // While offline the thank-you screen is still shown, but nothing reaches the server.
        assertEquals(0, server.submissions().size());

        Shadows.shadowOf(network).setActiveNetworkInfo(wifi);
        // Restoring the network and sending the connectivity broadcast lets the app send the
        // stored answers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The upload is not synchronous, so idle is repeated up to 100 times until one submission
        // arrives.
        for (int i = 0; i < 100 && server.submissions().size() == 0; i++) {
            AppHost.idle();
        }
        assertEquals(1, server.submissions().size());
        // Reopening the form shows the earlier answers again, here the typed name.
        assertEquals("Ann Archer", ((EditText) field(open(home, "Feedback form"), "Your name").findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargePictureIsShrunkInACopyAndOneThatDoesNotDecodeIsIgnored() throws Exception {
        Activity form = open(AppHost.start("8210"), "Feedback form");
        type(form, "Your name", "Ann Archer");
        type(form, "E-mail", "ann@example.com");
        choose(form, "How did you hear about us?", "Newsletter");
        next(form, "Your visit");
        View picture = field(form, "A photo of your day");
        File broken = new File(form.getFilesDir(), "broken.png");
        // 3 << 20 is 3,145,728 zero bytes, a large file that does not decode as an image.
        Files.write(broken.toPath(), new byte[3 << 20]);
        picture.findViewById(R.id.ll_picture_field_info).performClick();
        AppHost.allow(form);
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions are collected instead of failing the test, and the previous handler
        // is put back once loading ends, so the test can assert that nothing was thrown.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        pick(form, broken);
        // Waits until the loading spinner is gone, since decoding does not finish within the pick.
        AppHost.waitFor(() -> picture.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
        // A file that fails to decode leaves the image hidden.
        assertEquals(View.GONE, picture.findViewById(R.id.iv_image_field).getVisibility());

        Bitmap noise = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise the same on every run. Random pixels barely compress, so
        // the PNG is large.
        Random random = new Random(1);
        for (int i = 0; i < 1000 * 1000; i++) {
            // Pixel i goes to column i % 1000, row i / 1000, so i = 1001 sets (1, 1). The
            // 0xFF000000 bits keep every pixel opaque.
            noise.setPixel(i % 1000, i / 1000, 0xFF000000 | random.nextInt(0x1000000));
        }
        File photo = new File(form.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] original = Files.readAllBytes(photo.toPath());
        // 2 << 20 is 2,097,152 bytes, so the picture is at least 2 MiB and large enough for the
        // form to shrink.
        assertTrue(original.length >= 2 << 20);
        picture.findViewById(R.id.ll_picture_field_info).performClick();
        // On this second pick the field shows a list dialog instead of going through
        // AppHost.allow, and its first row is taken.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
        pick(form, photo);
        AppHost.waitFor(() -> picture.findViewById(R.id.iv_image_field).getVisibility() == View.VISIBLE);
        // The file on disk is byte for byte unchanged, so any shrinking works on a copy.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
    }

    /** The gallery that the form started answers the file. */
    private static void pick(Activity form, File file) {
        ShadowActivity shadow = Shadows.shadowOf(form);
        // Takes the next activity the form started for a result, here the gallery request, and
        // answers it as if the file had been chosen.
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the form handle the result before the caller checks the field.
        AppHost.idle();
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Buttons are TextViews too, so button labels appear in the list alongside the message.
        for (TextView text : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            out.add(text.getText().toString());
        }
        return out;
    }

    private static void tap(Dialog dialog, String label) {
        // Clicks every button whose text equals the label exactly, then idles so the dialog's
        // effects run.
        for (Button button : find(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
        AppHost.idle();
    }

    /**
     * Groups the submitted answers by formfieldid, keeping their order within each group, so a
     * field with several entries maps to a list of them.
     */
    private static Map<String, List<JsonObject>> answers(JsonArray array) {
        Map<String, List<JsonObject>> out = new HashMap<>();
        for (JsonElement e : array) {
            out.computeIfAbsent(e.getAsJsonObject().get("formfieldid").getAsString(), k -> new ArrayList<>()).add(e.getAsJsonObject());
        }
        return out;
    }

    /** Taps the home screen's module with the title, and returns the screen it opens. */
    private static Activity open(Activity home, String title) {
        // Takes the first ListView under the home window as the module list, and compares each
        // item's string form with the title.
        ListView list = find(home.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        return AppHost.follow(home);
    }

    /** The field of the shown form screen whose label is the text (a required one's ends in "*"). */
    private static View field(Activity form, String label) {
        ViewGroup screens = form.findViewById(R.id.fl_form_screen);
        // Only the last child of the screen container is searched, as the screen now shown; fields
        // are tried in depth-first order, and the first match wins.
        for (FormFieldView field : find(screens.getChildAt(screens.getChildCount() - 1), FormFieldView.class)) {
            for (TextView text : find(field, TextView.class)) {
                // The regex strips one trailing "*", so "Your name*" matches "Your name". Only
                // label or checkbox-value texts count, so other texts inside a field are ignored.
                if (text.getText().toString().replaceAll("\\*$", "").equals(label)
                        && (text.getId() == R.id.tv_label || text.getId() == R.id.tv_check_box_value)) {
                    return field;
                }
            }
        }
        // The error lists every text of the screen to show which labels were there.
        throw new AssertionError("No field " + label + " in " + AppHost.texts(form));
    }

    private static void type(Activity form, String label, String text) {
        ((EditText) field(form, label).findViewById(R.id.et_input)).setText(text);
    }

    /** Taps the option row of the field (for "Other", its row). */
    private static void choose(Activity form, String label, String option) {
        View field = field(form, label);
        if (option.equals("Other")) {
            field.findViewById(R.id.ll_other).performClick();
            return;
        }
        for (TextView text : find(field, TextView.class)) {
            // Option text is matched like field labels, and the view two levels above the text is
            // the tappable option row.
            if (text.getId() == R.id.tv_check_box_value && text.getText().toString().replaceAll("\\*$", "").equals(option)) {
                ((View) text.getParent().getParent()).performClick();
            }
        }
    }

    private static void next(Activity form, String title) {
        // Asserting Next is enabled first makes the helper fail on a blocked screen, rather than
        // on the missing title afterwards.
        assertTrue(form.findViewById(R.id.bt_next).isEnabled());
        form.findViewById(R.id.bt_next).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(form).contains(title));
    }

    private static void setDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // Pressing the positive button applies the value, as a user would; updateDate alone only
        // moves the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static void setTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The walk is pre-order: root first, then each child subtree in index order, so results
        // follow layout order.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
