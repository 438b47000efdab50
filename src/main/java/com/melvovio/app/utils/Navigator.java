package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens screens. A target is a fragment's or an activity's class (or class name); a fragment is
 * shown in a {@link BaseActivity}, with the intent's extras as its arguments and the title in the
 * action bar. The constants name the screens that the app's links open.
 */
public final class Navigator {
    private static final String TAG = "Navigator";

    /** The request code of the for-result forms that name none. */
    private static final int DEFAULT_REQUEST = 0;

    /**
     * Screens are loaded by name with Class.forName. A class moved or renamed without updating its
     * constant opens nothing; only a log line shows it.
     */
    private static final String SCREENS = "com.melvovio.app.modules.";

    public static final String SESSION_DETAIL = SCREENS + "session.SessionDetailFragment";
    /**
     * Many constants are aliases of one screen. Changing the screen behind one changes it for all
     * of its aliases.
     */
    public static final String SESSION = SESSION_DETAIL;
    public static final String REQUEST_SESSION = SESSION_DETAIL;
    public static final String REQUEST_SESSION_DETAIL = SESSION_DETAIL;
    /**
     * A class name, not a number, despite the name.
     */
    public static final String REQUEST_CODE = SESSION_DETAIL;
    public static final String REQUEST_SPEAKER_SESSIONS = SCREENS + "session.SessionListFragment";
    public static final String REQUEST_SESSION_LIST = REQUEST_SPEAKER_SESSIONS;
    public static final String SPEAKER_DETAIL = SCREENS + "speakerdetail.SpeakerDetailFragment";
    public static final String SPEAKER_LIST = SCREENS + "speakerdetail.SpeakerListFragment";
    public static final String SPEAKER_PROFILE = SCREENS + "questions.QuestionListFragment";
    public static final String REQUEST_ASK_SPEAKER = SPEAKER_PROFILE;
    public static final String TYPE_LIST = SPEAKER_PROFILE;
    public static final String ANONYMOUS_QUESTION = SCREENS + "questions.AskQuestionFragment";
    public static final String REQUEST_ASK_QUESTION = ANONYMOUS_QUESTION;
    public static final String REQUEST_ASK = ANONYMOUS_QUESTION;
    public static final String REQUEST_ASK_ANONYMOUS = ANONYMOUS_QUESTION;
    public static final String NOTES = SCREENS + "notes.NotesFragment";
    public static final String REQUEST_NOTES = NOTES;
    public static final String REQUEST_SPEAKER_LIST = NOTES;
    public static final String ATTENDEE_DETAIL = SCREENS + "attendee2.AttendeeDetailFragment";
    public static final String ATTENDEE = ATTENDEE_DETAIL;
    public static final String REGISTRANT = ATTENDEE_DETAIL;
    public static final String TYPE_ATTENDEE = ATTENDEE_DETAIL;
    public static final String TYPE_DETAIL = SCREENS + "leaderboard.UserDetailFragment";
    public static final String TYPE_INFO = SCREENS + "leaderboard.LeaderBoardInfoFragment";
    public static final String TYPE_FORM = SCREENS + "activityfeed.FeedAttendeeFragment";
    public static final String VCARD = SCREENS + "attendee.AttendeeDetailFragment";
    public static final String LEAD = SCREENS + "attendee.LeadDetailFragment";
    public static final String SESSION_ATTENDEES = SCREENS + "attendee.AttendeeListFragment";
    public static final String SCAN = SCREENS + "attendee.LeadScanActivity";
    public static final String SCANNER = SCREENS + "checkin.scancode.ScannerActivity";
    public static final String scanAction = SCANNER;
    public static final String WEB = SCREENS + "webmodules.WebModuleFragment";
    public static final String PRIVACY = WEB;
    public static final String PRIVACY_REQUEST = WEB;
    public static final String OTHER = WEB;
    public static final String RESULTS = SCREENS + "webmodules.VotingWebModuleFragment";
    public static final String FLOORPLAN = SCREENS + "floorplan.FloorPlanFragment";
    public static final String TYPE_MAP = FLOORPLAN;
    public static final String TYPE_PICK = SCREENS + "mapexhibitors.ExhibitorListFragment";
    public static final String TYPE_SEARCH = SCREENS + "lists.GroupListFragment";
    public static final String ANIMATION = TYPE_SEARCH;
    public static final String EXHIBITOR = SCREENS + "exhibitors.ExhibitorDetailFragment";
    public static final String CATALOG = SCREENS + "catalog.CatalogDetailFragment";
    public static final String CATALOG_DETAIL = CATALOG;
    public static final String SCAVENGER_HUNT = SCREENS + "scavengerhunt.ScavengerHuntFragment";
    public static final String PLACE_DETAIL = SCREENS + "places.PlaceDetailFragment";
    public static final String PERSONAL_INFO = SCREENS + "profile.EditProfileFragment";
    public static final String INTERESTS = SCREENS + "profile.InterestsFragment";
    public static final String STATUS = SCREENS + "profile.StatusFragment";
    public static final String TRAVEL_DETAILS = SCREENS + "traveldetails.TravelDetailsFragment";
    public static final String SETTINGS = SCREENS + "settings.SettingsFragment";
    public static final String PUSH_REQUEST = SCREENS + "settings.PushSettingsFragment";
    public static final String PAGE = SCREENS + "settings.LauncherPermissionsFragment";
    public static final String CHAT = SCREENS + "conversation.ConversationFragment";
    public static final String TARGET_CONVERSATION = CHAT;
    public static final String REQUEST_CONVERSATION = CHAT;
    public static final String REQUEST_NEW_CHAT = SCREENS + "conversationparticipants.CreateGroupFragment";
    public static final String PARTICIPANTS_REQUEST = SCREENS + "conversationparticipants.AddParticipantsFragment";
    public static final String MESSAGE_DETAIL = SCREENS + "messages.MessageDetailFragment";
    public static final String POLL = SCREENS + "voting.PollAnswerFragment";
    public static final String POLL_REQUEST = POLL;
    public static final String VOTE = SCREENS + "voting.PollQuestionFragment";
    public static final String LAUNCHER = SCREENS + "lists.ImageListFragment";
    public static final String REQUEST_DECLINE = SCREENS + "meetings.DeclineMeetingFragment";
    public static final String RESULT_CODE = SCREENS + "form.FormSuccessFragment";

    /** Where a screen opens: in a new host activity. */
    public enum Target {
        Activity
    }

    /** How a screen opens: as a child activity of the current one. */
    public enum Transition {
        ActivityChild
    }

    /** Where a screen opens: in a new host activity. */
    public enum ScreenType {
        Activity
    }

    /** The screen an in-app link leads to: its target, its extras and a request code (-1: none). */
    public static class PathTarget {
        public String type;
        public Intent intent;
        public int requestCode;

        public PathTarget(String type, Intent intent, int requestCode) {
            this.type = type;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The screen of each module type (launchers.moduletypeid) whose screen is built. */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        MODULES.put("1", SCREENS + "news.TabsFragment");
        MODULES.put("2", TYPE_PICK);
        MODULES.put("15", SCREENS + "lists.ImageGridFragment");
        MODULES.put("19", SCREENS + "contactdetail.DiscoverContactsFragment");
        MODULES.put("40", SPEAKER_LIST);
        MODULES.put("42", SCREENS + "favorites.FavoritesFragment");
        MODULES.put("44", SCREENS + "form.FormFragment");
        MODULES.put("54", SCREENS + "places.PlaceMapContainer");
        MODULES.put("65", SCREENS + "messages.MessagesFragment");
        MODULES.put("70", SCREENS + "conversationparticipants.NewChatFragment");
        MODULES.put("72", FLOORPLAN);
        MODULES.put("90", SCREENS + "profile.MyProfileFragment");
        MODULES.put("91", SCREENS + "attendee.LeadTrackingFragment");
        MODULES.put("92", SCAVENGER_HUNT);
        MODULES.put("97", PUSH_REQUEST);
        MODULES.put("104", SCREENS + "leaderboard.LeaderboardFragment");
        MODULES.put("105", SCREENS + "voting.PollsFragment");
        MODULES.put("106", SPEAKER_LIST);
        MODULES.put("110", RESULTS);
        MODULES.put("101", SCREENS + "inbox.ConversationListFragment");
    }

    private Navigator() {
    }

    /**
     * Opens a module of the home screen: its screen gets the launcher's id, event, module type and
     * URL, the event as its scope (type "eventid", typeid the event's id), and its title; it opens
     * for a result, which the home screen gets. A module without a screen opens nothing.
     */
    public static void openModule(FragmentActivity activity, DataRecord launcher) {
        // a web module (displaytype "web") shows its mobileurl
        String target = "web".equals(launcher.get("displaytype")) ? WEB : MODULES.get(launcher.get("moduletypeid"));
        // Logged and ignored, so tapping such a module does nothing visible.
        if (target == null) {
            Log.e(TAG, "no screen for module type " + launcher.get("moduletypeid"));
            return;
        }
        Intent i = new Intent();
        i.putExtra("launcherid", launcher.get("id"));
        i.putExtra("eventid", launcher.get("eventid"));
        // The scope pair: the screen reads "type" as the kind of scope and "typeid" as its id,
        // here the launcher's event.
        i.putExtra("type", "eventid");
        i.putExtra("typeid", launcher.get("eventid"));
        i.putExtra("moduletypeid", launcher.get("moduletypeid"));
        i.putExtra("url", launcher.get("mobileurl"));
        // Request code 0 opens for a result, so the result reaches the home screen's shown
        // fragment or the home activity.
        start(activity, i, target, launcher.get("title"), DEFAULT_REQUEST);
    }

    public static void open(FragmentActivity activity, Intent intent, String target, String title) {
        // -1 opens without a result.
        start(activity, intent, target, title, -1);
    }

    public static void open(FragmentActivity activity, Intent intent, Class<?> target, String title) {
        open(activity, intent, target.getName(), title);
    }

    /**
     * Opens the target in a new host activity; without animation unless animated.
     */
    public static void open(FragmentActivity activity, Intent intent, String target, String title, Target where, boolean animated) {
        open(activity, intent, target, title);
        if (!animated && activity != null) {
            // Called after the start, so it replaces the new screen's enter animation. (0, 0)
            // means none.
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Opens a link's target; with a request code of 0 or more, for a result. */
    public static void open(FragmentActivity activity, Intent intent, String target, int requestCode) {
        // No title, so a hosted fragment gets no "title" extra.
        start(activity, intent, target, null, requestCode);
    }

    public static void navigate(FragmentActivity activity, Intent intent, String target, String title) {
        open(activity, intent, target, title);
    }

    public static void navigate(FragmentActivity activity, Intent intent, Class<?> target, String title) {
        open(activity, intent, target, title);
    }

    public static void navigate(FragmentActivity activity, Intent intent, String target, String title, Transition transition, boolean animated) {
        open(activity, intent, target, title, Target.Activity, animated);
    }

    public static void navigate(Fragment fragment) {
        // Despite its name, this goes back; it opens nothing.
        goBack(fragment);
    }

    public static void start(FragmentActivity activity, Intent intent, String target, String title) {
        open(activity, intent, target, title);
    }

    public static void start(FragmentActivity activity, Intent intent, Class<?> target, String title) {
        open(activity, intent, target, title);
    }

    public static void startActivity(FragmentActivity activity, Intent intent, String target, String title) {
        open(activity, intent, target, title);
    }

    public static void startInTarget(FragmentActivity activity, Intent intent, String target, String title, Target where, boolean animated) {
        open(activity, intent, target, title, where, animated);
    }

    public static void openPage(FragmentActivity activity, Intent intent, String target, String title) {
        open(activity, intent, target, title);
    }

    public static void openScreen(FragmentActivity activity, Intent intent, String target, String title, ScreenType where, boolean animated) {
        open(activity, intent, target, title, Target.Activity, animated);
    }

    /**
     * Opens the screen for a result with request code 0, which the opener's onActivityResult
     * receives.
     */
    public static void openScreen(FragmentActivity activity, Intent intent, Class<?> target, String title) {
        startForResult(activity, intent, target.getName(), title, DEFAULT_REQUEST);
    }

    /**
     * Opens the target for a result: the result reaches onActivityResult of the fragment shown in
     * the activity's container, or else of the activity.
     */
    public static void startForResult(FragmentActivity activity, Intent intent, String target, String title, int requestCode) {
        start(activity, intent, target, title, requestCode);
    }

    /** For a result, with request code 0. */
    public static void startForResult(FragmentActivity activity, Intent intent, String target, String title) {
        startForResult(activity, intent, target, title, DEFAULT_REQUEST);
    }

    public static void openForResult(FragmentActivity activity, Intent intent, String target, String title) {
        startForResult(activity, intent, target, title, DEFAULT_REQUEST);
    }

    public static void startActivityForResult(FragmentActivity activity, Intent intent, String target, String title, int requestCode) {
        startForResult(activity, intent, target, title, requestCode);
    }

    public static void startActivityForResult(FragmentActivity activity, Intent intent, String target, String title) {
        startForResult(activity, intent, target, title, DEFAULT_REQUEST);
    }

    public static void navigateForResult(FragmentActivity activity, Intent intent, String target, String title, int requestCode) {
        startForResult(activity, intent, target, title, requestCode);
    }

    /**
     * Closes the activity with RESULT_OK and the data, and shows the target screen with the data
     * in its place.
     */
    public static void finishWithResult(FragmentActivity activity, Intent data, String target, String title) {
        if (activity == null) {
            return;
        }
        // The target is opened while the activity is still alive. The data serves as both the new
        // screen's extras and the result. setResult must come before finish for the result to be
        // delivered.
        open(activity, data, target, title);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Starts the target's activity, or a BaseActivity hosting the target fragment; with a request
     * code of 0 or more, for a result.
     */
    private static void start(FragmentActivity activity, Intent intent, String target, String title, int requestCode) {
        // A null activity or target does nothing, without a log line.
        if (activity == null || target == null) {
            return;
        }
        Class<?> clazz = load(target);
        if (clazz == null) {
            return;
        }
        // A copy, so setClass and the added extras leave the caller's intent as it was.
        Intent i = intent == null ? new Intent() : new Intent(intent);
        // Activities start directly. Any other class is handed to BaseActivity by name, and
        // createFragment rebuilds it from there.
        if (Activity.class.isAssignableFrom(clazz)) {
            i.setClass(activity, clazz);
        } else {
            i.setClass(activity, BaseActivity.class);
            i.putExtra("clazz", clazz.getName());
            // Only hosted fragments get the title. An activity target gets none, and a null title
            // is not put at all.
            if (title != null) {
                i.putExtra("title", title);
            }
        }
        if (requestCode >= 0) {
            // Starting from the fragment in R.id.container sends the result to that fragment's
            // onActivityResult rather than the activity's.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // A fragment that is not added throws IllegalStateException when starting for a
            // result. So a missing, detached or leaving fragment falls back to the activity.
            if (shown != null && shown.isAdded() && !shown.isRemoving()) {
                shown.startActivityForResult(i, requestCode);
            } else {
                activity.startActivityForResult(i, requestCode);
            }
        } else {
            activity.startActivity(i);
        }
    }

    private static Class<?> load(String target) {
        try {
            // Runs the class's static initializer on first load. An unknown name is logged and
            // gives null.
            return Class.forName(target);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "no screen " + target);
            return null;
        }
    }

    /**
     * The fragment named by the intent's "clazz", with the intent's extras as its arguments; null
     * when there is no such fragment.
     */
    public static Fragment createFragment(FragmentActivity activity, Intent intent) {
        Class<?> clazz = load(intent.getStringExtra("clazz"));
        // A name that loads but is not a Fragment gives null rather than a ClassCastException.
        if (clazz == null || !Fragment.class.isAssignableFrom(clazz)) {
            return null;
        }
        // A copy of all extras, so "clazz", "title" and the scope extras also end up among the
        // fragment's arguments.
        Bundle args = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        // With the default factory, the class needs a public no-argument constructor, or
        // instantiate throws.
        Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(), clazz.getName());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the fragment's screen: back to the previous fragment of its activity, or the activity
     * closes.
     */
    public static void goBack(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Only the fragment's own manager's back stack counts. A fragment not added, or with
        // nothing stacked, closes the whole activity.
        if (fragment.isAdded() && fragment.getParentFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getParentFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    public static void closeFragment(Fragment fragment) {
        goBack(fragment);
    }

    public static void close(Fragment fragment) {
        goBack(fragment);
    }

    public static void back(Fragment fragment) {
        goBack(fragment);
    }

    public static void finish(Fragment fragment) {
        goBack(fragment);
    }

    public static void popFragment(Fragment fragment) {
        goBack(fragment);
    }

    /**
     * Takes the fragment off its screen; a screen that it alone makes up closes.
     */
    public static void remove(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded()) {
            return;
        }
        FragmentManager manager = fragment.getParentFragmentManager();
        // Only the container's fragment with nothing on the back stack makes up the screen alone.
        // Other fragments, e.g. children or stacked ones, are just removed.
        if (fragment.getId() == R.id.container && manager.getBackStackEntryCount() == 0) {
            activity.finish();
        } else {
            // Allowed after the state is saved, but then the removal can be lost when the activity
            // is restored.
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void hideKeyboard(Fragment fragment) {
        ViewUtils.hideKeyboard(fragment.getActivity());
    }

    /**
     * Shows the screen anew in the fragment's place: a new instance with its current arguments, so
     * that it reads its filter and data again.
     */
    public static void openFilter(FragmentActivity activity, Fragment fragment) {
        if (activity == null || !fragment.isAdded()) {
            return;
        }
        // A new instance through the fragment factory. Its arguments are copied, so the old and
        // new fragment do not share one Bundle.
        Fragment fresh = activity.getSupportFragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(), fragment.getClass().getName());
        fresh.setArguments(fragment.getArguments() == null ? null : new Bundle(fragment.getArguments()));
        // Replaces in the same container id. As with remove, a commit after the state is saved may
        // be lost on restore.
        fragment.getParentFragmentManager().beginTransaction().replace(fragment.getId(), fresh).commitAllowingStateLoss();
    }

    /**
     * Back to the launcher's home screen: the screens above it close (a new launcher loads the
     * event when none is open).
     */
    public static void openHome(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // CLEAR_TOP with SINGLE_TOP: an open BaseLauncher in the task keeps its instance and
        // receives onNewIntent, and the activities above it finish. Otherwise a new one starts.
        activity.startActivity(new Intent(activity, BaseLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static void openLobby(Fragment fragment) {
        openHome(fragment);
    }
}
