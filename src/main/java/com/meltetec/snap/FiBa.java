/*
 * Thin wrappers over Firebase Analytics that normalise the event name and attach at most one
 * parameter. Each three-value overload builds a Bundle holding one int, String or boolean under
 * the given key, and the two-argument form logs with no parameters.
 */
package com.meltetec.snap;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class FiBa {

    public static void log(Context context, String event, String name, int data) {
        event = sanitize(event);
        Bundle b = new Bundle();
        b.putInt(name, data);
        FirebaseAnalytics.getInstance(context).logEvent(event, b);
    }

    public static void log(Context context, String event, String name, String data) {
        event = sanitize(event);
        Bundle b = new Bundle();
        b.putString(name, data);
        FirebaseAnalytics.getInstance(context).logEvent(event, b);
    }

    public static void log(Context context, String event, String name, boolean data) {
        event = sanitize(event);
        Bundle b = new Bundle();
        b.putBoolean(name, data);
        FirebaseAnalytics.getInstance(context).logEvent(event, b);
    }

    public static void log(Context context, String event) {
        event = sanitize(event);
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    /**
     * Lowercases with the root locale, turns spaces and hyphens into underscores and drops colons,
     * so "Sent Feedback" becomes "sent_feedback"; all other characters pass through unchanged.
     */
    private static String sanitize(String name) {
        name = name.toLowerCase(Locale.ROOT);
        name = name.replaceAll(" ", "_");
        name = name.replaceAll("-", "_");
        name = name.replaceAll(":", "");

        return name;
    }

}
