/*
 * Adds to the touch manager accessors that read and move the current position. On a finger lift,
 * it works out a position held near the image bounds' bottom and right edges. That corrected
 * position goes to a listener rather than being applied here; the crop view's listener animates
 * the move.
 */
package com.lyft.android.scissors;

import android.view.MotionEvent;

public class SnapTouchManager extends TouchManager {

    public interface OnDragOutsideViewportListener {
        void onDragOutsideViewport(float newX, float newY);
    }

    /**
     * While null, a drag that ends out of range is never corrected, because
     * handleDragOutsideViewport only reports a position.
     */
    private OnDragOutsideViewportListener mOnDragOutsideViewportListener;

    public SnapTouchManager(int maxNumberOfTouchPoints, CropViewConfig config) {
        super(maxNumberOfTouchPoints, config);
    }

    public float getCurrentX() {
        return position.getX();
    }

    public float getCurrentY() {
        return position.getY();
    }

    public void setCurrentX(float x) {
        position.setX(x);
    }

    public void setCurrentY(float y) {
        position.setY(y);
    }

    public void setOnDragOutsideViewportListener(OnDragOutsideViewportListener onDragOutsideViewportListener) {
        mOnDragOutsideViewportListener = onDragOutsideViewportListener;
    }

    @Override
    protected void handleDragOutsideViewport(MotionEvent event) {
        // Acts only on an up action with image bounds known, so the position is not corrected
        // during the drag itself.
        if (imageBounds != null && isUpAction(event.getActionMasked())) {

            float outOfBoundsY = position.getY();
            float outOfBoundsX = position.getX();
            // Y is clamped to bottom minus verticalLimit through bottom plus verticalLimit. With
            // bottom 1000 and a limit of 200, y 500 becomes 800, y 1300 becomes 1200 and y 900
            // stays as it is.
            float distY = imageBounds.bottom - outOfBoundsY;
            float correctedY;
            float correctedX;

            // Snap the position back within the limits around the image bounds
            if ((distY) >= verticalLimit) {
                correctedY = imageBounds.bottom - verticalLimit;
            } else if ((distY * -1) >= verticalLimit) {
                correctedY = imageBounds.bottom + verticalLimit;
            } else {
                correctedY = outOfBoundsY;
            }

            // X is clamped the same way around the right edge. With right 800 and a limit of 100,
            // x 650 becomes 700, x 950 becomes 900 and x 750 stays as it is.
            if (outOfBoundsX <= (imageBounds.right - horizontalLimit)) {
                correctedX = imageBounds.right - horizontalLimit;
            } else if (outOfBoundsX > (imageBounds.right + horizontalLimit)){
                correctedX= imageBounds.right + horizontalLimit;
            } else {
                correctedX = outOfBoundsX;
            }


            // The corrected values go only to the listener, and position is left unchanged here.
            if (mOnDragOutsideViewportListener != null) {
                mOnDragOutsideViewportListener.onDragOutsideViewport(correctedX, correctedY);
            }
        }
    }
}
