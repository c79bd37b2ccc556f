/*
 * Extends the crop view so that a drag which ends out of range eases back, a rule-of-thirds grid
 * is drawn over the viewport, and the view fades in when an image arrives. initCropView registers
 * a listener on the touch manager, which reports a corrected position when a finger lifts; the
 * listener animates the current position there and redraws each frame. The view starts at alpha 0,
 * and setImageBitmap fades it to 1 and notifies an optional load listener. onDraw adds the grid
 * after the superclass drawing, and only while a bitmap is set.
 */
package com.lyft.android.scissors;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class SnapCropView extends CropView {

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    /**
     * Shared by every guideline rectangle; drawGuidelines switches its style and colour for each
     * rectangle, alternating between the white fill and the dark outline.
     */
    private Paint mGuidelinePaint = new Paint();
    /**
     * Optional; while null, setImageBitmap notifies no one.
     */
    private OnImageLoadedListener mOnImageLoadedListener;

    public SnapCropView(Context context) {
        super(context);
    }

    public SnapCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initCropView(Context context, AttributeSet attrs) {
        super.initCropView(context, attrs);

        // The touch manager passes in a corrected position. Two separate animators ease X and Y
        // there at the same time over 50 ms, and each frame writes the value back into the touch
        // manager and invalidates so onDraw shows the move.
        touchManager.setOnDragOutsideViewportListener(new SnapTouchManager.OnDragOutsideViewportListener() {

            @Override
            public void onDragOutsideViewport(float newX, float newY) {
                ValueAnimator easeX = ValueAnimator.ofFloat(SnapCropView.this.touchManager.getCurrentX(), newX);

                ValueAnimator easeY = ValueAnimator.ofFloat(SnapCropView.this.touchManager.getCurrentY(), newY);

                easeX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float newX = (Float) animation.getAnimatedValue();
                        SnapCropView.this.touchManager.setCurrentX(newX);
                        invalidate();
                    }
                });

                easeY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float newY = (Float) animation.getAnimatedValue();
                        SnapCropView.this.touchManager.setCurrentY(newY);
                        invalidate();
                    }
                });

                easeX.setDuration(50);
                easeY.setDuration(50);

                easeX.start();
                easeY.start();
            }
        });
        // Starts fully transparent, so nothing shows until setImageBitmap fades the view in.
        this.setAlpha(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no image loaded, only the superclass drawing happens and no grid is drawn.
        if (bitmap != null) {
            drawGuidelines(canvas);
        }
    }

    private void drawGuidelines(Canvas canvas) {

        // Horizontal lines run from x 0 to the viewport width, so the grid assumes the viewport
        // starts at the left edge while it is centred vertically.
        int bot = getHeight();

        int vp_w = touchManager.getViewportWidth();
        int vp_h = touchManager.getViewportHeight();
        // Centres the viewport vertically, e.g. height 900 and viewport height 600 give a top of
        // 150.
        int vp_top = (bot - vp_h) / 2;

        // Integer division: a 600 px viewport gives 200 px spacing, so the four lines for i 0 to
        // 3, with a top of 150, fall at 150, 350, 550 and 750, which are the top edge, both thirds
        // and the bottom edge.
        int spacing_h = vp_h / 3;
        int spacing_w = vp_w / 3;

        float offset;

        mGuidelinePaint.setStrokeWidth(0.5f);
        mGuidelinePaint.setAlpha(40);
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setColor(Color.BLACK);


        // Draw horizontal lines
        for (int i = 0; i <= 3; i++) {

            offset = vp_top + i * spacing_h;

            // Each line is drawn as a 1 px white band, then a 1.5 px translucent dark outline
            // around it.
            mGuidelinePaint.setStyle(Paint.Style.FILL);
            mGuidelinePaint.setColor(Color.WHITE);
            canvas.drawRect(0, offset - 0.5f, vp_w, offset + 0.5f, mGuidelinePaint);

            mGuidelinePaint.setStyle(Paint.Style.STROKE);
            mGuidelinePaint.setColor(Color.parseColor("#33000000"));
            canvas.drawRect(0, offset - 0.75f, vp_w, offset + 0.75f, mGuidelinePaint);
        }


        // Draw vertical lines
        for (int i = 0; i <= 3; i++) {

            offset = i * spacing_w;

            mGuidelinePaint.setStyle(Paint.Style.FILL);
            mGuidelinePaint.setColor(Color.WHITE);
            // Moves the leftmost line from x 0 to x 1, so its band spans 0.5 to 1.5 instead of
            // half of it falling left of the canvas.
            if (i == 0) {
                offset += 1f;
            }
            canvas.drawRect(offset - 0.5f, vp_top, offset + 0.5f, vp_top + vp_h, mGuidelinePaint);

            mGuidelinePaint.setStyle(Paint.Style.STROKE);
            mGuidelinePaint.setColor(Color.parseColor("#33000000"));
            canvas.drawRect(offset - 0.75f, vp_top, offset + 0.75f, vp_top + vp_h, mGuidelinePaint);
        }
    }

    public void setOnImageLoadedListener(OnImageLoadedListener imageLoadedListener) {
        mOnImageLoadedListener = imageLoadedListener;
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The load listener fires only for a non-null bitmap, but the 300 ms fade from 0 to 1 runs
        // on every call.
        if (mOnImageLoadedListener != null && bitmap != null) {
            mOnImageLoadedListener.onImageLoaded();
        }
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
    }
}
