package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melvovio.app.ApiCallbacks;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The event's digital pass (events.androiddigitalpass, its address): downloaded into the app's
 * files, then opened in the device's wallet app.
 */
public final class PassDownloader {
    private PassDownloader() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "digitalpass.pkpass");
    }

    /** Downloads the pass; the listener hears the start, then the end or the error (its text). */
    public static void download(Context context, final String url, final ApiCallbacks.ChannelsLoadListener listener) {
        // Every download writes this same file, so a later pass replaces the earlier one, and
        // openWallet always opens the last one downloaded.
        final File file = file(context);
        final Handler main = new Handler(Looper.getMainLooper());
        // Called on the caller's thread before the worker starts, so the listener hears onStart
        // before onFinish or onError.
        listener.onStart();
        // The download runs off the main thread because Android refuses network access on the main
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String error = null;
            try (InputStream in = new URL(url).openStream()) {
                // Without REPLACE_EXISTING, Files.copy throws when a pass is already stored, so
                // every download after the first would fail.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                error = "";
            }
            // The lambda below needs an effectively final copy of the outcome.
            final String failed = error;
            // The outcome is posted to the main thread so the listener can update views.
            main.post(() -> {
                if (failed == null) {
                    listener.onFinish();
                } else {
                    listener.onError(failed);
                }
            });
        });
    }

    /** Opens the downloaded pass in the wallet app. */
    public static void openWallet(Context context) {
        // The file is shared through a content URI, because another app cannot read this app's
        // private files by path. getUriForFile throws IllegalArgumentException when no
        // FileProvider with this authority covers the file.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file(context)), "application/vnd.apple.pkpass");
        // The read grant lets the wallet app open the URI. NEW_TASK is needed because the context
        // may not be an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
