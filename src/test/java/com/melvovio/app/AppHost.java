/*
 * Drives app tests under Robolectric. serve starts a local EventServer and PubNubServer from the
 * stubs folders and writes their addresses into the settings preferences that ApiClient's baseUrl
 * reads. start opens the launcher, and follow keeps idling the main looper and opening every
 * activity the shown one starts, until the screen stays quiet. open records each controller it
 * builds in screens, so that recreate can find it and end can destroy it. answer and allow play
 * the part of an app returning a result and of the permission dialog.
 */
package com.melvovio.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.modules.eventload.LoadEventFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.EventServer;
import stub.PubNubServer;

/**
 * Runs the app under Robolectric as a device would: the event server stand-in on this machine,
 * the launcher, background work and the main looper let to settle, and each activity that the
 * shown one starts started in turn.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The PubNub stand-in of the last serve(). */
    public static PubNubServer pubnub;

    /** The app of the last serve(), ended (its chat client closed) when the next test serves. */
    private static android.app.Application app;

    /** The screens that open() has shown in this test, until end(). */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Starts the event server stand-in and the PubNub stand-in (in place of the last one) and points
     * the app's settings at them.
     */
    public static EventServer serve() throws IOException {
        // Only forgets the earlier test's screens; end() is what destroys them.
        screens.clear();
        EventServer server = new EventServer(new File("stubs/server")).start();
        if (pubnub != null) {
            pubnub.stop();
        }
        // The previous Application is ended only when it differs from the current one, so the app
        // under test is never terminated here.
        if (app != null && app != RuntimeEnvironment.getApplication()) {
            app.onTerminate();
        }
        app = RuntimeEnvironment.getApplication();
        pubnub = new PubNubServer(new File("stubs/pubnub")).start();
        // commit is synchronous, so both addresses are written before serve returns.
        settings().edit().putString("server", server.url()).putString("pubnub", pubnub.origin()).commit();
        return server;
    }

    /**
     * Ends the screens that the test has shown, as a closed app's end: their loaders and tasks
     * still running then reach no screen of a later test.
     */
    public static void end() {
        // Newest first, so a screen is torn down before the one that started it. Screens that are
        // already destroyed are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        screens.clear();
    }

    public static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Starts the app with the given event configured, and returns the screen it settles on. */
    public static Activity start(String eventId) {
        // Written synchronously before the launcher is opened.
        settings().edit().putString("eventid", eventId).commit();
        return start();
    }

    public static Activity start() {
        return follow(open(new Intent(RuntimeEnvironment.getApplication(), BaseLauncher.class)));
    }

    /**
     * Runs the app until the shown activity has been quiet for a second: not loading its event and
     * starting no other. An activity it starts becomes the shown one.
     */
    public static Activity follow(Activity activity) {
        // quietUntil moves a second ahead whenever something happens. giveUp caps the whole run at
        // 20 s, after which whatever activity is shown is returned without failing.
        long quietUntil = System.currentTimeMillis() + 1000;
        long giveUp = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < giveUp) {
            idle();
            // getNextStartedActivity consumes the intent, so each start is opened only once.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The new activity becomes the one that is watched; the old one stays in screens.
                activity = open(next);
                quietUntil = System.currentTimeMillis() + 1000;
            } else if (loading(activity)) {
                quietUntil = System.currentTimeMillis() + 1000;
            } else if (System.currentTimeMillis() > quietUntil) {
                break;
            }
        }
        return activity;
    }

    private static boolean loading(Activity activity) {
        if (activity.isFinishing() || !(activity instanceof FragmentActivity)) {
            return false;
        }
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // Loading means that the activity's R.id.container holds a LoadEventFragment.
        return f instanceof LoadEventFragment;
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            // The intent must name its component. An implicit intent has a null component and
            // throws here.
            Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts, resumes and shows the activity, so the screen is in the
            // state a user would see.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(clazz, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the screen that open() showed anew, as turning the device does, and gives the new one. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                // The same controller keeps the new activity, so screens goes on tracking it.
                return screen.recreate().get();
            }
        }
        throw new IllegalArgumentException("not opened by open(): " + activity);
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long giveUp = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that already holds never idles the looper.
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            idle();
        }
    }

    /** Runs the main looper, giving background threads a moment. */
    public static void idle() {
        // Two passes around a short sleep: the first runs queued main-thread work, the sleep lets
        // background threads post their results, and the second delivers those results.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is invisible or gone hides its whole subtree, so its children are not
        // visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Buttons and edit texts count too, because they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Lays the window out anew at the device's size (320x470), as the user sees it. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics size = activity.getResources().getDisplayMetrics();
        // Measured and laid out by hand at the display metrics' size, so that views report real
        // sizes to tests and to screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.widthPixels, size.heightPixels);
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a size of zero, which a decor view has before
        // any layout. Call layout first to get a real image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device app (a stand-in of stubs/device) that the activity has started for a result runs,
     * and its result comes back to the activity.
     */
    public static void answer(Activity activity) {
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
        // The activity must have started something for a result, or started is null and the next
        // steps fail.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Also takes the next plain started-activity entry, so a later follow does not open it a
        // second time.
        shadow.getNextStartedActivity();
        android.content.pm.ResolveInfo app = activity.getPackageManager().resolveActivity(started.intent, 0);
        // The package manager resolves the implicit intent to a registered activity, and the
        // intent is made explicit so that open can load that class.
        Intent intent = new Intent(started.intent).setClassName(app.activityInfo.packageName, app.activityInfo.name);
        Activity device = open(intent);
        // The result code and data that the device activity set during its setup go back as the
        // answer to the original request.
        shadow.receiveResult(started.intent, Shadows.shadowOf(device).getResultCode(), Shadows.shadowOf(device).getResultIntent());
        idle();
    }

    /** The user allows the permissions that the activity has asked for last (in the system's dialog). */
    public static void allow(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Drains the pending started activities so that follow does not open them as screens.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        // Granting on the application shadow makes later permission checks succeed as well, not
        // only this callback.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
    }
}
