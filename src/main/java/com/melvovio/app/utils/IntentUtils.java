/*
 * Builds implicit intents for dialling, mail, browsing, PDFs, maps, tweets and calendar inserts,
 * and sends every one through start. start adds FLAG_ACTIVITY_NEW_TASK for contexts that are not
 * activities and logs, rather than crashing, when no app takes the intent. The many methods with
 * the same purpose delegate to a few of them: call, sendEmail and openUrl.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Hands things over to the device's other apps: the dialler, mail, the browser, maps, a PDF
 * viewer, the calendar.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Opens the dialler with the number; the host fragment, when given, starts it. */
    public static void call(Activity activity, String number, Fragment host) {
        // Uri.encode escapes characters such as '#' or spaces that would break the tel: URI.
        // ACTION_DIAL only opens the dialler with the number filled in, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        if (host != null) {
            // requireActivity throws when the host is detached; activity is ignored whenever a
            // host is given.
            start(host.requireActivity(), intent);
        } else {
            start(activity, intent);
        }
    }

    public static void callNumber(Activity activity, String number, Fragment host) {
        call(activity, number, host);
    }

    public static void callPhone(Activity activity, String number, Fragment host) {
        call(activity, number, host);
    }

    public static void dial(Activity activity, String number, Fragment host) {
        call(activity, number, host);
    }

    /** Opens a new mail to the address. */
    public static void sendEmail(Context context, String address) {
        // ACTION_SENDTO with a mailto: URI is offered only to apps that handle mail.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void mail(Activity activity, String address) {
        sendEmail(activity, address);
    }

    /** Opens the address in the browser (or the app that takes it). */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrl(Fragment fragment, String url) {
        openUrl(fragment.getActivity(), url);
    }

    public static void openExternalUrl(Context context, String url) {
        openUrl(context, url);
    }

    public static void openDocument(Activity activity, String url) {
        openUrl(activity, url);
    }

    public static void openPdf(Context context, String url) {
        // Giving the MIME type lets apps that declare application/pdf take the URL even when it
        // has no .pdf ending.
        start(context, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"));
    }

    /** Shows the address in the maps app. */
    public static void openMap(Activity activity, String address) {
        // geo:0,0?q= asks the maps app to search for the address instead of showing a coordinate.
        // For example, "Town Hall" becomes geo:0,0?q=Town%20Hall.
        openUrl(activity, "geo:0,0?q=" + Uri.encode(address));
    }

    /** Opens a new tweet with the text. */
    public static void tweet(Activity activity, String text) {
        // Goes through openUrl, so either a browser or an app that handles the link can take it.
        openUrl(activity, "https://twitter.com/intent/tweet?text=" + Uri.encode(text));
    }

    /**
     * Opens a new calendar entry; start and end are "yyyy-MM-dd HH:mm:ss" in the device's zone
     * (another form leaves the time for the user to set).
     */
    public static void addToCalendar(Activity activity, String start, String end, String title, String description, String location, boolean allDay) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        // Locale.ENGLISH makes parsing independent of the device locale. The pattern has no zone,
        // so parse reads the time in the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            // No time is set unless both are given. If start parses but end does not, only the
            // begin time stays on the intent.
            if (start != null && end != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, format.parse(start).getTime());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, format.parse(end).getTime());
            }
        } catch (ParseException e) {
            // no usable time: the calendar app asks for it
        }
        start(activity, intent);
    }

    /** Starts the other app; nothing happens when the device has none for it. */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // An activity started from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; other failures still propagate.
            Log.w("IntentUtils", "No app for " + intent);
        }
    }
}
