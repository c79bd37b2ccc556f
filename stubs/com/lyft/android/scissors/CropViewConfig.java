// Stand-in for the crop view library (com.lyft.android.scissors, not served here), written from this app's callers.
package com.lyft.android.scissors;

/**
 * Shape of the viewport and how far the image may be zoomed. Nothing in the app changes these.
 */
public class CropViewConfig {

    /** Viewport width divided by its height; 1 is square. */
    private float viewportRatio = 1f;
    /** Largest zoom, as a multiple of the initial fit. */
    private float maxScale = 10f;

    public float getViewportRatio() {
        return viewportRatio;
    }

    public float getMaxScale() {
        return maxScale;
    }
}
