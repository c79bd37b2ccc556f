/*
 * Shows a Facebook posting screen: the title, message, image, image link and archive URL from the
 * intent are handed to a FacebookShareFragment added under SHARE_TAG. The fragment is added only
 * on a first start, and back presses go to its goBack first. onPostCreate gives the toolbar a
 * white background and, from Lollipop, a small elevation.
 */
package com.meltetec.snap;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;

public class FacebookShareActivity extends SnapActivity {
    /**
     * Tag under which the fragment is added, so onBackPressed can find it again.
     */
    private static final String SHARE_TAG = "FacebookShareActivity.Share";
    private Toolbar mToolbar;


    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, FacebookShareActivity.class);
        // Launch extras for a white theme and its colors.
        intent.putExtra("theme", R.style.SnapTheme_White);
        intent.putExtra("color", context.getResources().getColor(R.color.white));
        intent.putExtra("dark_color", context.getResources().getColor(R.color.dark_gray));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_share);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.title_dark_gray));
        setSupportActionBar(mToolbar);
        setTitle(getString(R.string.post_to_facebook));

        Intent intent = getIntent();
        String emailTitle = intent.getStringExtra("title");
        String emailMessage = intent.getStringExtra("message");
        Uri emailImage = intent.getParcelableExtra("image");
        String emailImageLink = intent.getStringExtra("image_link");
        String archiveUrl = intent.getStringExtra("SnapActivity.ExtraArchiveUrl");

        // After a recreation the fragment manager restores the fragment under the same tag, so it
        // is not added again.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            FacebookShareFragment share = FacebookShareFragment.newInstance(emailTitle, emailMessage, emailImage, emailImageLink, archiveUrl);
            fragmentTransaction.add(R.id.activity_facebook_share_container, share, SHARE_TAG);
            fragmentTransaction.commit();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.white));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(dpToPx(2));
        }
    }


    @Override
    public void onBackPressed() {
        FacebookShareFragment share = (FacebookShareFragment) getFragmentManager().findFragmentByTag(SHARE_TAG);
        if (share != null) {
            // The activity handles back only when goBack returns true; otherwise the fragment
            // keeps the press.
            if (share.goBack())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Scales by the horizontal screen density over the 160 dpi baseline; with 2 dp and an xdpi of
     * 320 this gives round(2 × 2.0) = 4 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}
