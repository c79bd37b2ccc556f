// Stand-in for the crop view library (com.lyft.android.scissors, not served here), written from this app's callers.
package com.lyft.android.scissors;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Pans (one finger) and pinch-zooms (two fingers) the image behind a viewport centred in the view.
 * <p>
 * {@code position} is where the image centre lies in view coordinates. At the initial fit it sits
 * on the viewport centre, which {@code imageBounds.right}/{@code .bottom} hold (rounded), and the
 * image just fills the viewport. The image still covers the viewport while the centre stays within
 * {@code horizontalLimit}/{@code verticalLimit} of that point. Drags may go past the limits; on an up
 * action {@link #handleDragOutsideViewport(MotionEvent)} brings the image back.
 */
public class TouchManager {

    private final int maxNumberOfTouchPoints;
    private final CropViewConfig cropViewConfig;

    protected TouchPoint position = new TouchPoint();
    /** Null until both the bitmap and the view size are known. */
    protected Rect imageBounds;
    protected int horizontalLimit;
    protected int verticalLimit;

    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    private int viewportLeft;
    private int viewportTop;
    private int viewportWidth;
    private int viewportHeight;

    private float scale = 1f;
    private float minimumScale = 1f;
    private float maximumScale = 1f;
    private float initialX;
    private float initialY;

    /** Gesture state of the previous event: focus of the fingers, their spread and their count. */
    private final TouchPoint lastFocus = new TouchPoint();
    private float lastSpan;
    private int lastPointerCount;

    public TouchManager(int maxNumberOfTouchPoints, CropViewConfig cropViewConfig) {
        this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
        this.cropViewConfig = cropViewConfig;
    }

    public void setBitmapSize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        resetToFit();
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        resetToFit();
    }

    /**
     * Lays out the viewport and scales the image so it just fills it, centred. Before the view has
     * a size, the bitmap's own size stands in for it, so a crop then takes the centred viewport
     * shape of the image.
     */
    private void resetToFit() {
        int availableWidth = viewWidth > 0 ? viewWidth : bitmapWidth;
        int availableHeight = viewHeight > 0 ? viewHeight : bitmapHeight;
        float ratio = cropViewConfig.getViewportRatio();
        viewportWidth = availableWidth;
        viewportHeight = Math.round(availableWidth / ratio);
        if (viewportHeight > availableHeight) {
            viewportHeight = availableHeight;
            viewportWidth = Math.round(availableHeight * ratio);
        }
        viewportLeft = (availableWidth - viewportWidth) / 2;
        viewportTop = (availableHeight - viewportHeight) / 2;
        lastPointerCount = 0;

        if (bitmapWidth <= 0 || bitmapHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            imageBounds = null;
            return;
        }
        minimumScale = Math.max((float) viewportWidth / bitmapWidth, (float) viewportHeight / bitmapHeight);
        maximumScale = minimumScale * Math.max(1f, cropViewConfig.getMaxScale());
        scale = minimumScale;
        initialX = viewportLeft + viewportWidth / 2f;
        initialY = viewportTop + viewportHeight / 2f;
        imageBounds = new Rect(0, 0, Math.round(initialX), Math.round(initialY));
        position.set(initialX, initialY);
        updateLimits();
    }

    private void updateLimits() {
        horizontalLimit = (int) Math.max(0f, (bitmapWidth * scale - viewportWidth) / 2f);
        verticalLimit = (int) Math.max(0f, (bitmapHeight * scale - viewportHeight) / 2f);
    }

    public void onEvent(MotionEvent event) {
        if (imageBounds == null) {
            return;
        }
        int action = event.getActionMasked();
        int count = Math.min(event.getPointerCount(), maxNumberOfTouchPoints);

        float focusX = 0f;
        float focusY = 0f;
        for (int i = 0; i < count; i++) {
            focusX += event.getX(i);
            focusY += event.getY(i);
        }
        focusX /= count;
        focusY /= count;
        float span = 0f;
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                span += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
            }
            span /= count;
        }

        // Only a move with the same fingers as the previous event changes the image; a finger
        // going down or up just starts a new reference, so the image does not jump.
        if (action == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
            float factor = 1f;
            if (count > 1 && lastSpan > 0f) {
                float newScale = clamp(scale * span / lastSpan, minimumScale, maximumScale);
                factor = newScale / scale;
                scale = newScale;
                updateLimits();
            }
            // The image point under the previous focus follows the fingers to the new focus.
            position.set(focusX + (position.getX() - lastFocus.getX()) * factor,
                    focusY + (position.getY() - lastFocus.getY()) * factor);
        }
        lastFocus.set(focusX, focusY);
        lastSpan = span;
        lastPointerCount = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN ? count : 0;

        if (isUpAction(action)) {
            handleDragOutsideViewport(event);
        }
    }

    protected boolean isUpAction(int actionMasked) {
        return actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL;
    }

    /**
     * Called on an up action. Puts the image straight back inside the limits.
     */
    protected void handleDragOutsideViewport(MotionEvent event) {
        position.set(clamp(position.getX(), initialX - horizontalLimit, initialX + horizontalLimit),
                clamp(position.getY(), initialY - verticalLimit, initialY + verticalLimit));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /** The viewport in view coordinates. */
    public Rect getViewport() {
        return new Rect(viewportLeft, viewportTop, viewportLeft + viewportWidth, viewportTop + viewportHeight);
    }

    /** Sets {@code matrix} to map bitmap pixels to view coordinates. */
    public void applyTo(Matrix matrix) {
        matrix.setTranslate(-bitmapWidth / 2f, -bitmapHeight / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(position.getX(), position.getY());
    }

    /**
     * The bitmap pixels under the viewport, cut to the bitmap; empty when nothing is laid out.
     */
    public Rect getCropRect() {
        if (imageBounds == null) {
            return new Rect();
        }
        // View x maps to bitmap x = (x - position.x) / scale + bitmapWidth / 2.
        int left = Math.round((viewportLeft - position.getX()) / scale + bitmapWidth / 2f);
        int top = Math.round((viewportTop - position.getY()) / scale + bitmapHeight / 2f);
        Rect rect = new Rect(left, top,
                left + Math.round(viewportWidth / scale), top + Math.round(viewportHeight / scale));
        if (!rect.intersect(0, 0, bitmapWidth, bitmapHeight)) {
            rect.setEmpty();
        }
        return rect;
    }

    /** Whether the image was panned or zoomed away from the initial fit. */
    public boolean isMovedFromFit() {
        return imageBounds != null
                && (scale > minimumScale * 1.001f
                || Math.abs(position.getX() - initialX) >= 1f
                || Math.abs(position.getY() - initialY) >= 1f);
    }
}
