/*
 * Keeps a process-wide map of named playback values and writes messages and errors to the Android
 * log under one tag. The set overloads turn numbers and flags into text with String.valueOf and
 * all pass through the synchronized set, which shares the class lock with get and logException.
 * logException prints the whole current map next to the throwable, so values set before a failure
 * appear in its log entry.
 */
package com.branovex.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's diagnostic log: named values that describe the current playback (kept until replaced,
 * for the next report) and messages, errors and exceptions written to the Android log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";
    /**
     * Insertion order is kept, so the map prints keys in the order they were first set; setting an
     * existing key again keeps its place.
     */
    private static final Map<String, String> values = new LinkedHashMap<>();

    private Analytics() {
    }

    public static synchronized void set(String key, String value) {
        // A null value deletes the key, so it drops out of later exception logs.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    public static void setNumber(String key, long value) {
        set(key, String.valueOf(value));
    }

    public static void setFlag(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public static synchronized String get(String key) {
        return values.get(key);
    }

    public static void log(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logMessage(String tag, String message) {
        log(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "Exception " + values, throwable);
    }

    public static void reportError(Throwable error) {
        logException(error);
    }
}
