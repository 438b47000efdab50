package com.melvovio.app.modules.networking.helper;

/**
 * Hears the event server's answer to a networking setting sent for a screen: the setting's name
 * and the value that the server kept (onMessageData), or the text key of what went wrong
 * (onMessage).
 */
public interface NetworkResponseListener {
    /**
     * Both do nothing by default, so override the answer you need.
     */
    default void onMessage(String key) {
    }

    default void onMessageData(String key, Object extra) {
    }
}
