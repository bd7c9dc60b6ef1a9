package com.eventgenie.android.utils;

public final class Log {

    private static final String TAG = "EventGenie";

    public static void info(final String message) {
        android.util.Log.i(TAG, message);
    }

    public static void debug(final String message) {
        android.util.Log.d(TAG, message);
    }

    public static void warn(final String message) {
        android.util.Log.w(TAG, message);
    }
}
