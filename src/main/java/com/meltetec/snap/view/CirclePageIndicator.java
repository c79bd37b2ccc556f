/*
 * Draws page dots for a ViewPager. setViewPager registers this view as the pager's page-change
 * listener and records the current page. onPageSelected updates that page and redraws, and
 * onMeasure and onDraw size and place the circles from the adapter's count. Every pager event is
 * forwarded to the listeners added here. With no pager or no adapter the count is 0 and nothing is
 * drawn.
 */
package com.meltetec.snap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.meltetec.mcapp.util.ResMagic;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. It listens
 * to the pager itself and passes every page event on to the listeners added here.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius and the space between neighbouring circles, converted from dp once when the view is
     * built.
     */
    private final float radius = ResMagic.dpToPx(4);
    private final float gap = ResMagic.dpToPx(8);
    private final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<>();
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ResMagic.dpToPx(1));
        strokePaint.setColor(Color.LTGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing, so this view is never registered twice on it.
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            // Detaching from the previous pager stops its events from reaching this view.
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The new pager may have a different page count, so the width is measured again.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        // setCurrentItem needs a pager, which the line above has just set.
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Call this after the adapter's count changes, because the measured width depends on that
        // count.
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        // A pager must already be set. The pager is moved as well as the filled circle.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A copy is iterated so a listener can add or remove listeners during its callback without
        // a ConcurrentModificationException.
        for (ViewPager.OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The filled circle follows the selected page before listeners hear of the change.
        currentPage = position;
        invalidate();
        for (ViewPager.OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        // Width fits count diameters, count−1 gaps and one stroke width so the outer strokes are
        // not clipped. For example, 3 pages with radius 4, gap 8 and stroke 1 give 24 + 16 + 1 =
        // 41 plus padding. Math.max keeps a zero count from subtracting a gap.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * gap + stroke);
        // Height is one diameter plus the stroke. resolveSize then fits both sizes to the parent's
        // constraints.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The row is centred in the view.
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        // Left edge of the first circle, set by splitting the spare space inside the padding. It
        // turns negative when the view is narrower than the row, which then overflows equally on
        // both sides.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Centres are one diameter plus one gap apart. With left 10, radius 4 and gap 8, page
            // 0 is at 14 and page 1 at 26.
            float cx = left + radius + i * (2 * radius + gap);
            // Only the current page's circle is filled; a currentPage outside 0..count−1 leaves
            // every circle outlined.
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
        }
    }
}
