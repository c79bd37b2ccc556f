// Stand-in for the crop view library (com.lyft.android.scissors, not served here), written from this app's callers.
package com.lyft.android.scissors;

/**
 * A point in view coordinates.
 */
public class TouchPoint {

    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
