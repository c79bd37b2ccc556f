package com.meltetec.mcapp.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Resource helpers that need no Context, so they can run in static initializers.
 */
public class ResMagic {

    /**
     * Converts dp to pixels with the system display metrics.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }
}
