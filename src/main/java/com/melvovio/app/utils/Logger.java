package com.melvovio.app.utils;

/**
 * The app's id (from the settings, set at start) and the app's logs.
 */
public class Logger {
    public static String appId;
}
