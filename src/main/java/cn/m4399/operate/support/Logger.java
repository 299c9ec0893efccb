/*
 * Writes formatted messages to the Android log under one tag at four levels.
 */
package cn.m4399.operate.support;

import android.util.Log;

import java.util.Locale;

public final class Logger {
    private static final String TAG = "m4399.operate";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, text(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, text(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, text(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, text(format, args));
    }

    private static String text(String format, Object... args) {
        // With no arguments the format is logged as it stands, so a stray % needs no escaping, and
        // Locale.US keeps number formats the same on every device.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
