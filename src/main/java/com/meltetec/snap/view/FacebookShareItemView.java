/*
 * A list row that shows a share item's picture, title and description, and can optionally show a
 * toggle indicator. The constructor inflates the layout and caches its child views; bind() fills
 * them and can be called again when the row is reused. The indicator starts inactive; only after
 * setIndicatorActive() is it shown, and row clicks then report its state to the registered
 * listener.
 */
package com.meltetec.snap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meltetec.snap.FacebookShareItem;
import com.meltetec.snap.R;
import com.squareup.picasso.Picasso;

public class FacebookShareItemView extends FrameLayout {
    public interface OnIndicatorChangedListener {
        void onIndicatorChanged(boolean isChecked);
    }

    private ViewGroup mMainContainer;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mDescription;
    private ToggleButton mIndicator;
    private OnIndicatorChangedListener mOnIndicatorChangedListener;
    /**
     * Reports the toggle's current checked state without changing it; does nothing if no listener
     * is registered.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnIndicatorChangedListener != null) {
                mOnIndicatorChangedListener.onIndicatorChanged(mIndicator.isChecked());
            }
        }
    };

    public FacebookShareItemView(Context context) {
        this(context, null);
    }

    public FacebookShareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated children are added directly to this FrameLayout
        // before the findViewById lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_facebook_share_item, this, true);
        mMainContainer = (ViewGroup)findViewById(R.id.main_container);
        mImage = (ImageView)findViewById(R.id.view_facebook_share_item_image);
        mTitle = (TextView)findViewById(R.id.view_facebook_share_item_title);
        mDescription = (TextView)findViewById(R.id.view_facebook_share_item_description);
        mIndicator = (ToggleButton)findViewById(R.id.view_facebook_share_item_indicator);
    }

    /**
     * Forwards selection only to the inner container and skips super, so the frame's own selected
     * state stays unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        mMainContainer.setSelected(selected);
    }

    public void bind(FacebookShareItem facebookShareItem) {
        final String imageUrl = facebookShareItem.getPictureUrl();
        final String title = facebookShareItem.getTitle();
        final String description = facebookShareItem.getDescription();

        // Picasso loads the URL asynchronously, so the picture may appear after the texts are set.
        Picasso.with(getContext()).load(imageUrl).into(mImage);
        mTitle.setText(title);
        mDescription.setText(description);
    }

    public void setIndicatorActive() {
        mIndicator.setVisibility(View.VISIBLE);
        // Until this runs, no click listener is installed and row clicks never reach the indicator
        // listener.
        setOnClickListener(mOnClickListener);
    }

    public boolean isIndicatorChecked() {
        return mIndicator.isChecked();
    }

    public void setIndicatorChecked(boolean isChecked) {
        mIndicator.setChecked(isChecked);
    }

    public void setOnIndicatorChangedListener(OnIndicatorChangedListener onIndicatorChangedListener) {
        mOnIndicatorChangedListener = onIndicatorChangedListener;
    }
}
