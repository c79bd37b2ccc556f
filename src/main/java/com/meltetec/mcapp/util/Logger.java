/*
 * Wraps android.util.Log so that each level (verbose, debug, info, warn and error) writes only
 * when Log.isLoggable allows that level for the tag. Overloads without a tag fall back to one
 * shared static tag, which setLogTag replaces for every later call. Each level comes in four
 * forms: with or without a tag, and with or without a Throwable.
 */
package com.meltetec.mcapp.util;

import android.util.Log;

/**
 * Logging util to be used to abstract some Log code.
 */
public class Logger {

    /**
     * Static, so a change made through setLogTag applies to every later tagless call across the
     * app.
     */
    static String tag = "MailChimp";

    public static void setLogTag(String tag) {
        // Keep the tag at most 23 characters, since isLoggable rejects longer tags on older
        // Android releases and every tagless call would then throw.
        Logger.tag = tag;
    }

    public static void v(String msg) {
        v(tag, msg);
    }

    public static void v(String tag, String msg) {
        // isLoggable compares against the tag's configured level, which defaults to INFO, so
        // verbose and debug output is dropped unless that tag's level is lowered.
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static void v(String msg, Throwable throwable) {
        v(tag, msg, throwable);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg, throwable);
        }
    }

    public static void d(String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void d(String msg, Throwable throwable) {
        d(tag, msg, throwable);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void e(String msg) {
        e(tag, msg);
    }

    public static void e(String tag, String msg) {
        // Errors clear the default INFO threshold, so they are written unless the tag's level is
        // raised above ERROR.
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String msg, Throwable throwable) {
        e(tag, msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, throwable);
        }
    }

    public static void i(String msg) {
        i(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void i(String msg, Throwable throwable) {
        i(tag, msg, throwable);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg, throwable);
        }
    }

    public static void w(String msg) {
        w(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public static void w(String msg, Throwable throwable) {
        w(tag, msg, throwable);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg, throwable);
        }
    }

}
