/*
 * Tests the share buttons on SocialActivity, which is started from the intent sent by the preview
 * step. Each tap's started intent is inspected. Twitter and Instagram target their packages once
 * install registers a matching ACTION_SEND activity. Pinterest opens a web URL, and the generic
 * share is an ACTION_SEND with no package. A second test shows that without installed apps the
 * targeted shares start nothing and show a toast, while Pinterest still opens the web URL.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SocialActivityTest extends CampaignTestBase {

    /**
     * The caption the shares are expected to use; it starts with the title passed to
     * previewIntent.
     */
    private static final String CAPTION = "Coffee week - Fresh beans, see shop.example";

    @Test
    public void sharesBuildTheirIntents() throws Exception {
        install("com.twitter.android", "text/plain");
        install("com.instagram.android", "image/*");
        Intent sent = send(openPreview(previewIntent("Coffee week")));
        // The archive URL sent to this screen is reused as the expected link in every share.
        String archive = sent.getStringExtra(SocialActivity.EXTRA_ARCHIVE_URL);
        SocialActivity social = start(SocialActivity.class, sent);

        Intent twitter = click(social, R.id.share_to_twitter_linearlayout);
        assertEquals("com.twitter.android", twitter.getPackage());
        // Twitter's text is the caption, then ", ", then the archive URL.
        assertEquals(CAPTION + ", " + archive, twitter.getStringExtra(Intent.EXTRA_TEXT));

        // Pinterest gets no package. Its data Uri carries the archive URL, image URL and caption
        // as the url, media and description query parameters.
        Uri pin = click(social, R.id.share_to_pinterest_linearlayout).getData();
        assertEquals("www.pinterest.com", pin.getHost());
        assertEquals(archive, pin.getQueryParameter("url"));
        assertEquals(sent.getStringExtra(SocialActivity.EXTRA_IMAGE_URL), pin.getQueryParameter("media"));
        assertEquals(CAPTION, pin.getQueryParameter("description"));

        Intent instagram = click(social, R.id.share_to_instagram_linearlayout);
        assertEquals("com.instagram.android", instagram.getPackage());
        // Instagram receives the photo as a stream, and the caption goes to the clipboard instead
        // of into the intent.
        assertEquals(photo, instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        ClipboardManager clipboard = (ClipboardManager) social.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CAPTION, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent generic = click(social, R.id.generic_share_linearlayout);
        assertEquals(Intent.ACTION_SEND, generic.getAction());
        // A null package leaves the choice of app open.
        assertNull(generic.getPackage());
        // The generic share sends the archive URL alone, without the caption.
        assertEquals(archive, generic.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheAppsNothingIsStarted() throws Exception {
        SocialActivity social = start(SocialActivity.class, send(openPreview(previewIntent("Coffee week"))));
        String notInstalled = social.getString(R.string.app_not_installed);

        // With no matching activity registered, the click starts nothing and a toast names the
        // problem.
        assertNull(click(social, R.id.share_to_twitter_linearlayout));
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts ensures the next check sees only the toast raised by Instagram.
        ShadowToast.reset();
        assertNull(click(social, R.id.share_to_instagram_linearlayout));
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        // The generic share also starts nothing here; no toast is checked for it.
        assertNull(click(social, R.id.generic_share_linearlayout));
        // Pinterest falls back to the browser.
        assertNull(click(social, R.id.share_to_pinterest_linearlayout).getPackage());
    }

    /**
     * Registers an activity in the shadow package manager with an ACTION_SEND filter for the MIME
     * type. Twitter is registered for text and Instagram for images.
     */
    private void install(String pkg, String type) throws Exception {
        ComponentName share = new ComponentName(pkg, pkg + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    private static Intent click(SocialActivity social, int id) {
        social.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(social).getNextStartedActivity();
    }
}
