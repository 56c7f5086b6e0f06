/*
 * Writes SDK messages to the Android log under a single tag, mapping each level to a Log priority:
 * debug to d, info to i, warn to w, error to e, and log to v. The no-argument overloads, trace,
 * verbose and flush have empty bodies and write nothing.
 */
package jp.obnotia.vamp.log;

import android.util.Log;

/**
 * The SDK's log. Messages go to android.util.Log under one tag. The calls without a message only
 * mark a point in the code; they write nothing.
 */
public final class AppLogger {
    private static final String TAG = "VAMP";

    private AppLogger() {
    }

    public static void debug() {
    }

    /**
     * String.valueOf turns a null message into the text "null", so Log never receives a null
     * string.
     */
    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info() {
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(String message, Throwable tr) {
        Log.w(TAG, String.valueOf(message), tr);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable tr) {
        Log.e(TAG, String.valueOf(message), tr);
    }

    public static void log() {
    }

    public static void log(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void log(String message, Throwable tr) {
        Log.v(TAG, String.valueOf(message), tr);
    }

    public static void trace() {
    }

    public static void verbose() {
    }

    public static void flush() {
    }
}
