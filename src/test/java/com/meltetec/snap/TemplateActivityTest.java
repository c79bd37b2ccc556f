/*
 * Follows the campaign flow up to the template screen using SnapFlow, with MediaScannerHost
 * shadows installed. Each of the five pager pages must render a preview with the draft's title,
 * message and image and no unfilled markers. Showing a page again must not add a second preview
 * fragment. Next on page 2 must send template "c_georgia" and the title to RecipientsActivity.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The two MediaScannerHost classes are installed as Robolectric shadows for this test.
 */
@Config(shadows = {MediaScannerHost.Connection.class, MediaScannerHost.Store.class})
public class TemplateActivityTest extends SnapTestBase {

    @Test
    public void previewsShowTheDraftAndTheChosenOneGoesOn() throws Exception {
        signIn();
        Intent intent = SnapFlow.templateIntent();
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());

        for (int page = 0; page < 5; page++) {
            // Each page's fragment is created only once the page is selected and the main looper
            // has run.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags each page fragment "android:switcher:<pager
            // id>:<position>", which is how this finds the page's fragment.
            WebView preview = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)
                    .getView().findViewById(R.id.webView);
            // The preview HTML is the last data the WebView loaded with a base URL.
            String html = shadowOf(preview).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains("Fresh bread") && html.contains("Baked at six."));
            assertTrue(html.contains(intent.getParcelableExtra("image").toString()));
            // "*|" opens a template placeholder, so its absence means every marker was filled or
            // removed.
            assertFalse(html.contains("*|"));
        }
        // A page shown again keeps its one preview.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to page 0 must leave exactly one child fragment, not a second preview.
        assertEquals(1, activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
                .getChildFragmentManager().getFragments().size());
        // Page 2 is chosen, and its template is expected to be "c_georgia".
        pager.setCurrentItem(2);
        SnapFlow.tapNext(activity);

        Intent recipients = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipientsActivity.class.getName(), recipients.getComponent().getClassName());
        assertEquals("c_georgia", recipients.getStringExtra("template"));
        assertEquals("Fresh bread", recipients.getStringExtra("title"));
    }
}
