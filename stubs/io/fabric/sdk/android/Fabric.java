// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served here); it only records what it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        Log.i(TAG, "with " + Arrays.toString(kits));
    }
}
