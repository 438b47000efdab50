package com.melvovio.app;

/**
 * Callbacks of the app's background loads.
 */
public final class ApiCallbacks {
    private ApiCallbacks() {
    }

    /**
     * A load's start, end and failure. Its implementers name the end differently: onLoaded hands
     * on to onSuccess, and that to onFinish, so the first one an implementer overrides runs.
     */
    public interface ChannelsLoadListener {
        void onStart();

        default void onLoaded() {
            onSuccess();
        }

        default void onSuccess() {
            onFinish();
        }

        /**
         * The end of the chain: an implementer that overrides none of the three gets no call when
         * the load ends.
         */
        default void onFinish() {
        }

        void onError(String message);
    }
}
