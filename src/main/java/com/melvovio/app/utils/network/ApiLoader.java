package com.melvovio.app.utils.network;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Runs a task's request in the background and delivers its answer to the loader's callbacks.
 */
public class ApiLoader<T> extends AsyncTaskLoader<T> {

    /** The work of a loader: the answer to its input (null input: none). */
    public interface Task {
        Object fetch(AsyncInputOperations operations);
    }

    private final Task task;
    private final AsyncInputOperations operations;

    public ApiLoader(Context context, Task task, AsyncInputOperations operations) {
        super(context);
        this.task = task;
        this.operations = operations;
    }

    /**
     * The cast is unchecked because T is erased, so a result of the wrong type throws
     * ClassCastException only where the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T loadInBackground() {
        return (T) task.fetch(operations);
    }
}
