/*
 * Static device checks: whether a network is connected, whether the app holds a permission,
 * whether a view exists and the tablet resource flag. Every connectivity method ends in
 * isConnected(Context), which asks ConnectivityManager for the active network.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.TCApplication;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.tablet);
    }

    /** Whether the device has a connected network. */
    public static boolean isConnected(Context context) {
        // A null context falls back to the application instance, so the no-argument forms work
        // without a screen.
        ConnectivityManager cm = (ConnectivityManager) (context == null ? TCApplication.getInstance() : context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No system service, no active network, or an active network that is still connecting all
        // give false.
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isConnected(null);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline() {
        return isConnected(null);
    }

    /** Whether the app holds the permission, named without its prefix, e.g. "CAMERA". */
    public static boolean hasPermission(Context context, String name) {
        // "CAMERA" becomes "android.permission.CAMERA"; a name that already carries the prefix
        // would get it twice.
        return ContextCompat.checkSelfPermission(context, "android.permission." + name) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the screen's view has not been made yet. */
    public static boolean isNull(View view) {
        return view == null;
    }

    public static boolean isViewNull(View view) {
        return isNull(view);
    }
}
