/*
 * Wraps a callback's work in a FutureTask run on AsyncTask.THREAD_POOL_EXECUTOR and tracks it by
 * task id in the running map, so that isRunning and cancel can find it. onTaskStarted runs first,
 * on the caller's thread, and then the work runs in the background. When the task is done, the
 * outcome is posted to the main looper: the dialog closes, the entry is removed, and the callback
 * gets onTaskCancelled or onTaskComplete, unless getContext() is null by then. The callback's
 * default methods pass each step along its alternative names.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs a callback's work for a task id on a background thread, and hands the result back on the
 * main thread while the callback still has a context (a fragment that is gone gets nothing).
 */
public final class BackgroundTaskUtil {
    /**
     * Keyed by task id, so a second task with the same id replaces the first in the map, and
     * cancel then reaches only the newer one.
     */
    private static final Map<String, Future<?>> running = new ConcurrentHashMap<>();

    private BackgroundTaskUtil() {
    }

    /**
     * The callback of a task. Its implementers name the same steps differently, so each step has
     * several names: each default hands on to the next name, and the first one an implementer
     * overrides is the one that runs.
     */
    public interface BackgroundTaskCallback {
        Context getContext();

        default Object runTask(String taskId, Object input) {
            return doInBackground(taskId, input);
        }

        default Object doInBackground(String taskId, Object input) {
            return handleAction(taskId, input);
        }

        default Object handleAction(String taskId, Object input) {
            return runInBackground(taskId, input);
        }

        default Object runInBackground(String taskId, Object input) {
            return resolveOption(taskId, input);
        }

        default Object resolveOption(String taskId, Object input) {
            // The end of the work chain: a callback that overrides none of these names yields null
            // as its result.
            return null;
        }

        default void onTaskStarted(String taskId) {
            onTaskStart(taskId);
        }

        default void onTaskStart(String taskId) {
            onPreExecute(taskId);
        }

        default void onPreExecute(String taskId) {
        }

        default void onTaskProgress(String taskId, Object progress) {
            onProgressUpdate(taskId, progress);
        }

        default void onProgressUpdate(String taskId, Object progress) {
        }

        default void onTaskComplete(String taskId, Object result) {
            onTaskFinished(taskId, result);
        }

        default void onTaskFinished(String taskId, Object result) {
            onTaskResult(taskId, result);
        }

        default void onTaskResult(String taskId, Object result) {
            onPostExecute(taskId, result);
        }

        default void onPostExecute(String taskId, Object result) {
            onPushResult(taskId, result);
        }

        default void onPushResult(String taskId, Object result) {
            // onPushResult hands every result on unconditionally, so this chain reaches
            // onPushTaskFailed for successful results as well.
            onPushTaskFailed(taskId, result);
        }

        default void onPushTaskFailed(String taskId, Object result) {
        }

        default void onTaskCancelled(String taskId) {
        }
    }

    public static void execute(final BackgroundTaskCallback callback, final String taskId, final Object input) {
        executeWithProgress(callback, taskId, input, null);
    }

    /** Runs the task with a progress dialog showing the text until it is done (none when null). */
    public static void executeWithProgress(final BackgroundTaskCallback callback, final String taskId, final Object input, String progressText) {
        // ProgressDialog.show needs a context, so there is no dialog when there is no context,
        // even if text is given. The last argument makes the dialog indeterminate.
        final ProgressDialog dialog = progressText == null || callback.getContext() == null ? null
                : ProgressDialog.show(callback.getContext(), "", progressText, true);
        final Handler main = new Handler(Looper.getMainLooper());
        FutureTask<Object> task = new FutureTask<Object>(() -> callback.runTask(taskId, input)) {
            @Override
            protected void done() {
                // done runs on the thread that finished or cancelled the task. Posting moves the
                // dismissal and all callbacks to the main thread.
                main.post(() -> {
                    // The two-argument remove drops the entry only while it still maps to this
                    // task, so a newer task with the same id stays registered.
                    running.remove(taskId, this);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Checked after the dialog is dismissed, so a callback that has lost its
                    // context still gets its dialog closed but receives no callback.
                    if (callback.getContext() == null) {
                        return;
                    }
                    if (isCancelled()) {
                        callback.onTaskCancelled(taskId);
                        return;
                    }
                    try {
                        callback.onTaskComplete(taskId, get());
                    } catch (InterruptedException | ExecutionException e) {
                        callback.onTaskComplete(taskId, null);
                    }
                });
            }
        };
        // Runs on the caller's thread before the task is submitted, so it always comes before any
        // completion callback.
        callback.onTaskStarted(taskId);
        // Registered before execute, so isRunning is true from the moment the work can start. done
        // removes the entry later, on the main looper.
        running.put(taskId, task);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    public static void execute(Object owner, BackgroundTaskCallback callback, String taskId, Object input) {
        execute(callback, taskId, input);
    }

    public static void runTask(BackgroundTaskCallback callback, String taskId, Object input) {
        execute(callback, taskId, input);
    }

    public static void start(BackgroundTaskCallback callback, String taskId, Object input) {
        execute(callback, taskId, input);
    }

    public static boolean isRunning(String taskId) {
        return running.containsKey(taskId);
    }

    /** Stops the task; its callback gets onTaskCancelled instead of its result. */
    public static void cancel(String taskId) {
        Future<?> task = running.get(taskId);
        if (task != null) {
            // true interrupts the worker if the task is already running. Cancelling triggers done,
            // which reports onTaskCancelled; a task that has already finished is not affected.
            task.cancel(true);
        }
    }
}
