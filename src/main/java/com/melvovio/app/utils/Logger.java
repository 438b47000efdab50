package com.melvovio.app.utils;

import android.util.Log;

/**
 * The app's id (from the settings, set at start) and the app's logs, written to android.util.Log.
 */
public class Logger {
    public static String appId;
    /**
     * A separate field from appId: setting one leaves the other as it was.
     */
    public static String APP_ID;

    /** Error logs; also handed around as an instance. */
    public static final ErrorLog errorLog = new ErrorLog();

    public static void log(String tag, String message) {
        // Every level except Debug goes to Log.e. String.valueOf turns a null message into "null",
        // so there is always a text to write.
        Log.e(tag, String.valueOf(message));
    }

    public static class ErrorLog {
        public static void log(String tag, String message) {
            Logger.log(tag, message);
        }

        public static void log(String message) {
            // With no tag given, "TC" is used.
            Logger.log("TC", message);
        }

        public void logError(String tag, String message) {
            Logger.log(tag, message);
        }
    }

    public static class Debug {
        public static void log(String tag, String message) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static class PackageMate {
        public static void error(String tag, String message) {
            Logger.log(tag, message);
        }
    }
}
