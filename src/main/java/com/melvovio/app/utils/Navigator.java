package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens screens. A target is a fragment's or an activity's class (or class name); a fragment is
 * shown in a {@link BaseActivity}, with the intent's extras as its arguments and the title in the
 * action bar.
 */
public final class Navigator {
    private static final String TAG = "Navigator";

    /** The screen of each module type (launchers.moduletypeid) whose screen is built. */
    private static final Map<String, String> MODULES = new HashMap<>();

    private Navigator() {
    }

    /**
     * Opens a module of the home screen: its screen gets the launcher's id, event, type and URL,
     * and its title. A module without a screen opens nothing.
     */
    public static void openModule(FragmentActivity activity, DataRecord launcher) {
        String target = MODULES.get(launcher.get("moduletypeid"));
        if (target == null) {
            Log.e(TAG, "no screen for module type " + launcher.get("moduletypeid"));
            return;
        }
        Intent i = new Intent();
        i.putExtra("launcherid", launcher.get("id"));
        i.putExtra("eventid", launcher.get("eventid"));
        i.putExtra("typeid", launcher.get("moduletypeid"));
        i.putExtra("url", launcher.get("mobileurl"));
        open(activity, i, target, launcher.get("title"));
    }

    public static void open(FragmentActivity activity, Intent intent, String target, String title) {
        start(activity, intent, target, title, -1);
    }

    public static void open(FragmentActivity activity, Intent intent, Class<?> target, String title) {
        start(activity, intent, target.getName(), title, -1);
    }

    /**
     * Starts the target's activity, or a BaseActivity hosting the target fragment; with a request
     * code of 0 or more, for a result.
     */
    private static void start(FragmentActivity activity, Intent intent, String target, String title, int requestCode) {
        if (activity == null || target == null) {
            return;
        }
        Class<?> clazz = load(target);
        if (clazz == null) {
            return;
        }
        Intent i = intent == null ? new Intent() : new Intent(intent);
        if (Activity.class.isAssignableFrom(clazz)) {
            i.setClass(activity, clazz);
        } else {
            i.setClass(activity, BaseActivity.class);
            i.putExtra("clazz", clazz.getName());
            i.putExtra("title", title);
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(i, requestCode);
        } else {
            activity.startActivity(i);
        }
    }

    private static Class<?> load(String target) {
        try {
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
        if (clazz == null || !Fragment.class.isAssignableFrom(clazz)) {
            return null;
        }
        Bundle args = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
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
        if (fragment.isAdded() && fragment.getParentFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getParentFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }
}
