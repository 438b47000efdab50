package com.melvovio.app.callbacks;

/**
 * A background task's start, its result and its failure.
 */
public interface TaskListener {
    void onStart();

    void onSuccess(String result);

    /**
     * The failure arrives as text, not as an exception.
     */
    void onError(String error);
}
