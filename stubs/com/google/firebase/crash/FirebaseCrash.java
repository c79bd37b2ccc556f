// Stand-in for Firebase Crash Reporting (com.google.firebase.crash, not served here); it only records what it is given.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, "log " + message);
    }
}
