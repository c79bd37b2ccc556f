// Stand-in for the crop view library (com.lyft.android.scissors, not served here), written from this app's callers.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap behind a viewport; the user pans and zooms it, and {@code extensions().crop()}
 * writes the part inside the viewport.
 */
public class CropView extends ImageView {

    protected SnapTouchManager touchManager;
    protected Bitmap bitmap;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix transform = new Matrix();

    public CropView(Context context) {
        super(context);
        initCropView(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCropView(context, attrs);
    }

    protected void initCropView(Context context, AttributeSet attrs) {
        // The attrs argument is ignored, so the viewport keeps the config's defaults; the library
        // reads its XML attributes into the config.
        touchManager = new SnapTouchManager(2, new CropViewConfig());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        touchManager.setViewSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(touchManager.getViewport());
        touchManager.applyTo(transform);
        canvas.drawBitmap(bitmap, transform, bitmapPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchManager.onEvent(event);
        invalidate();
        return true;
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            touchManager.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
        } else {
            touchManager.setBitmapSize(0, 0);
        }
        invalidate();
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        // Decodes on the calling thread; the library passes loading to an image-loading library
        // instead.
        extensions().load(uri);
    }

    public CropViewExtensions extensions() {
        return new CropViewExtensions(this);
    }

    public int getViewportWidth() {
        return touchManager.getViewportWidth();
    }

    public int getViewportHeight() {
        return touchManager.getViewportHeight();
    }

    /** Whether the user panned or zoomed the image away from the initial fit. */
    public boolean isCropped() {
        return touchManager.isMovedFromFit();
    }
}
