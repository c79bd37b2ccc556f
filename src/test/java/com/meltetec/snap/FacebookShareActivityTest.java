/*
 * Drives Facebook sharing end to end against the test server. A campaign is built and sent from
 * the preview, and the social screen's Facebook row opens the share screen. That screen lists the
 * signed-in profile and the pages it can post as. Done posts to the feed, which the test reads
 * back from the server to check the message and link. The screen's state is then saved and
 * restored to check that it reloads its targets.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookShareActivityTest extends CampaignTestBase {

    @After
    public void logOut() {
        // The SDK keeps the current token statically, so it is cleared here or the next test would
        // start signed in.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void listsProfileAndPagesAndPostsToTheFeed() throws Exception {
        // Must run before any Graph request so the SDK's fixed host reaches the test server; after
        // the first call in a JVM it returns at once.
        GraphRoute.install();
        // The token is for user 7001, with the page permissions, and expires an hour (3600000 ms)
        // from now so the SDK treats it as current. The feed read below uses the same id and token
        // string.
        AccessToken.setCurrentAccessToken(new AccessToken("fbseedtoken", app.getString(R.string.facebook_app_id), "7001",
                Arrays.asList("public_profile", "publish_pages", "manage_pages", "publish_actions"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), null, null));
        Intent sent = send(openPreview(previewIntent("Coffee week")));
        SocialActivity social = start(SocialActivity.class, sent);
        social.findViewById(R.id.share_to_facebook_linearlayout).performClick();
        // The click only records the intent; the share screen is started from it by hand.
        FacebookShareActivity share = start(FacebookShareActivity.class, shadowOf(social).getNextStartedActivity());

        ListView targets = share.findViewById(R.id.fragment_facebook_share_items_listview);
        // Targets load in the background; the adapter is set only once they arrive.
        waitFor(() -> targets.getAdapter() != null);
        TextView current = share.findViewById(R.id.fragment_facebook_share_current_item)
                .findViewById(R.id.view_facebook_share_item_title);
        // The header row shows the token's own profile, separate from the page list.
        assertEquals("Robin Owner", current.getText().toString());
        ListAdapter pages = targets.getAdapter();
        assertEquals(3, pages.getCount());
        // The third page comes from following paging.next.
        assertEquals("Springfield Makers", ((FacebookShareItem) pages.getItem(2)).getTitle());

        shadowOf(share).clickMenuItem(R.id.done);
        // Finishing marks the end of the post, so the feed can be read right after.
        waitFor(share::isFinishing);
        // Nothing was chosen in the list, so the post is expected on the profile's own feed. The
        // Scanner's \A delimiter reads the whole body as one token.
        try (InputStream in = new URL(server.url() + "/7001/feed?access_token=fbseedtoken").openStream()) {
            JSONObject post = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("data").getJSONObject(0);
            assertEquals("Coffee week - Fresh beans, see shop.example", post.getString("message"));
            // The link shared is the archive URL the preview handed to the social screen.
            assertEquals(sent.getStringExtra(SocialActivity.EXTRA_ARCHIVE_URL), post.getString("link"));
        }

        // Restored after the process was killed, the screen loads its targets again.
        Bundle state = new Bundle();
        // State is saved straight from the live activity, then handed to a fresh build with the
        // same intent.
        new Instrumentation().callActivityOnSaveInstanceState(share, state);
        FacebookShareActivity restored = Robolectric.buildActivity(FacebookShareActivity.class, share.getIntent()).setup(state).get();
        waitFor(() -> ((ListView) restored.findViewById(R.id.fragment_facebook_share_items_listview)).getAdapter() != null);
    }
}
