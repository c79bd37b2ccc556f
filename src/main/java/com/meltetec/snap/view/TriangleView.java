/*
 * Draws a white, downward-pointing triangle with a soft drop shadow. The path is rebuilt on each
 * size change, and onDraw only paints it.
 */
package com.meltetec.snap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.meltetec.mcapp.util.ResMagic;

public class TriangleView extends View {
    private Path path;
    private Paint paint;
    private static float RADIUS = ResMagic.dpToPx(2);
    private static float OFFSET = ResMagic.dpToPx(2);

    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // Shadow is offset straight down by OFFSET at about 20% black.
        paint.setShadowLayer(OFFSET, 0, OFFSET, 0x33000000);
        // Software layer so the shadow layer is actually drawn for the path.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        path.moveTo(0, 0);
        // The apex is raised by OFFSET + RADIUS, 4dp in total, so the downward shadow stays within
        // the view's height.
        path.lineTo(w / 2, h - (OFFSET + RADIUS));
        path.lineTo(w, 0);
        path.lineTo(0, 0);
        path.close();
    }
}
