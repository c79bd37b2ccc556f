/*
 * Draws a dimmed overlay over a chosen ancestor layout with a text bubble. show places the bubble
 * beside a bitmap copy of a target view set exactly over it; showNoHighlight shows the bubble on
 * its own. Both find the ancestor by id, add the overlay to it, add the bubble and fade in, and
 * scrollThenShow first scrolls the target into view when needed. Tapping the overlay or the
 * bubble's button fades it out, removes its children and the overlay itself, then reports the
 * target to the dismiss listener. root is set by the show calls and read by measuring and removal.
 */
package com.meltetec.snap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class TooltipView extends FrameLayout {
    private OnDismissListener onDismissListener;
    /**
     * The ancestor the overlay is added to; set only by show and showNoHighlight.
     */
    private ViewGroup root;

    /**
     * Receives the view passed when the tooltip was shown, once the fade-out ends or is cancelled.
     */
    interface OnDismissListener {
        void onDismiss(View view);
    }

    public TooltipView(Context context) {
        super(context);

        setBackgroundColor(getContext().getResources()
            .getColor(R.color.fake_alpha_60_black));

        // Starts invisible so fadeIn can animate from 0; being clickable makes taps on the dim
        // area hit the overlay instead of the views below it.
        setAlpha(0);
        setClickable(true);
    }

    public void show(final View targetView, int rootLayout, int descriptionId) {
        root = (ViewGroup) targetView.getParent();

        // Walks up until a parent's id equals rootLayout; if no ancestor has it, the walk reaches
        // a parent that is not a ViewGroup and the cast throws.
        while (root.getId() != rootLayout) {
            root = (ViewGroup) root.getParent();
        }

        root.addView(this);
        invalidate();

        ImageView targetViewHighlight = new ImageView(getContext());

        // The copy gets the target's current size, so the target must already be laid out.
        ViewGroup.LayoutParams mirrorParams = new ViewGroup.LayoutParams(targetView.getWidth(), targetView.getHeight());

        targetViewHighlight.setLayoutParams(mirrorParams);
        targetViewHighlight.setImageBitmap(snapshotView(targetView));
        // The offset is the target's window position minus the overlay's; e.g. a target at (100,
        // 400) and an overlay at (0, 80) give (100, 320), which places the copy over the original.
        final int[] translation = calculateTranslation(targetView);
        targetViewHighlight.setTranslationX(translation[0]);
        targetViewHighlight.setTranslationY(translation[1]);

        addView(targetViewHighlight);

        final String description = getResources().getString(descriptionId);

        // The bubble reuses the same offset, so its placement follows the copy.
        final View bubbleView = makeHighlightBubble(translation, description);

        addView(bubbleView);

        bubbleView
            .findViewById(R.id.highlight_bubble_got_it)
            .setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(targetView);
                }
            });

        // Tapping anywhere on the overlay dismisses it the same way as the bubble's button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(targetView);
            }
        });

        fadeIn();
    }

    public void scrollThenShow(ScrollView scrollContainer,
                               final View targetView, final int rootLayout, final int descriptionId) {
        Rect viewableBounds = new Rect();

        // With a null scroll container nothing is shown.
        if (scrollContainer != null) {
            scrollContainer.getHitRect(viewableBounds);

            ViewGroup parent = (ViewGroup) targetView.getParent();
            // The sibling right after the target is checked when there is one, since getChildAt
            // returns null past the last child; otherwise the target itself is checked.
            View buddy = parent.getChildAt(parent.indexOfChild(targetView) + 1);
            View view = buddy != null ? buddy : targetView;

            // getLocalVisibleRect overwrites the hit rect and returns true when any part of the
            // checked view is on screen, in which case the tooltip shows at once.
            if (view.getLocalVisibleRect(viewableBounds)) {
                show(targetView, rootLayout, descriptionId);
            } else {
                // Otherwise it scrolls to the target's top and waits 350 ms before showing, giving
                // the scroll time to move before show measures positions.
                scrollContainer.smoothScrollTo(0, targetView.getTop());

                targetView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show(targetView, rootLayout, descriptionId);
                    }
                }, 350);
            }
        }
    }

    /**
     * Same attach and dismiss sequence as show, but with no snapshot and a bubble from the plain
     * bubble layout that is not repositioned; the dismiss listener receives downStreamView.
     */
    public void showNoHighlight(final View downStreamView, int rootLayout, int descriptionId) {
        root = (ViewGroup) downStreamView.getParent();

        while (root.getId() != rootLayout) {
            root = (ViewGroup) root.getParent();
        }

        root.addView(this);
        invalidate();

        final String description = getResources().getString(descriptionId);

        final View bubbleView = makeBubble(description);

        addView(bubbleView);

        bubbleView.findViewById(R.id.bubble_got_it).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(downStreamView);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(downStreamView);
            }
        });

        fadeIn();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are measured by the call above, then the overlay's own size is forced to the
        // root's current size so the dim layer covers all of it.
        setMeasuredDimension(root.getWidth(), root.getHeight());
    }

    private Bitmap snapshotView(View view) {
        // The bitmap is created before the cache is disabled, since disabling it releases the
        // cache the copy is taken from.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap targetBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return targetBitmap;
    }

    private int[] calculateTranslation(View target) {
        int[] targetLocation = new int[2];
        int[] myLocation = new int[2];
        int[] translation = new int[2];

        getLocationInWindow(myLocation);
        target.getLocationInWindow(targetLocation);

        translation[0] = targetLocation[0] - myLocation[0];
        translation[1] = targetLocation[1] - myLocation[1];

        return translation;
    }

    private void fadeIn() {
        ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(250).start();
    }

    /**
     * Both the end and cancel paths remove the views and notify the listener, so a cancelled fade
     * still tears the overlay down.
     */
    private void dismiss(final View targetView) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(250);

        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                freeUpResources();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(targetView);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                freeUpResources();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(targetView);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        fadeOut.start();
    }

    private View makeHighlightBubble(final int[] translation, String text) {
        final ViewGroup bubbleView = (ViewGroup) LayoutInflater.from(getContext())
            .inflate(R.layout.highlight_bubble, this, false);

        // Posted because the bubble's height is known only after layout; its bottom is then set at
        // the target's top, e.g. offset y 320 with a 120-pixel bubble gives y 200.
        bubbleView.post(new Runnable() {
            @Override
            public void run() {
                bubbleView.setTranslationX(translation[0]);
                bubbleView.setTranslationY(translation[1] - bubbleView.getHeight());
            }
        });

        ((TextView) bubbleView.findViewById(R.id.highlight_bubble_text)).setText(text);

        return bubbleView;
    }

    private View makeBubble(String text) {
        final ViewGroup bubbleView = (ViewGroup) LayoutInflater.from(getContext())
            .inflate(R.layout.bubble, this, false);

        ((TextView) bubbleView.findViewById(R.id.bubble_text)).setText(text);

        return bubbleView;
    }

    private void freeUpResources() {
        // Children go first, then the overlay leaves root; a later show call adds it again to the
        // root it finds.
        removeAllViews();
        root.removeView(this);
    }
}
