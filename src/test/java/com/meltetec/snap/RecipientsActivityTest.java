/*
 * Checks the recipients screen. Setup picks the Customers list, then each test picks an option:
 * the whole list, a segment, or chosen subscribers. Each then checks the extras on the preview
 * intent. The subscriber picker is filled by adding 20 members through the API. It shows a first
 * page of 20, finds a member beyond that page only by search, and loads the rest when the list
 * stops scrolling at the end.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.meltetec.api.MailChimpApi;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The same media shadows as the photo tests, for screens that scan files.
 */
@Config(shadows = {MediaScannerHost.Connection.class, MediaScannerHost.Store.class})
public class RecipientsActivityTest extends SnapTestBase {

    // The id of the Customers list; preview intents must carry it as list_id.
    private static final String CUSTOMERS = "a1b2c3";

    private RecipientsActivity recipients;

    /** Opens the screen, as Next on the templates does, and picks the Customers list. */
    @Before
    public void pickList() throws Exception {
        signIn();
        recipients = Robolectric.buildActivity(RecipientsActivity.class, SnapFlow.recipientsIntent()).setup().get();
        ListFragment lists = (ListFragment) recipients.getFragmentManager().findFragmentById(R.id.lists);
        // The server's account has 2 lists; the lists load in the background.
        waitFor(() -> lists.getListAdapter().getCount() == 2);
        // Customers is the first list.
        click(lists.getListView(), 0);
    }

    @Test
    public void wholeList() throws Exception {
        // Option 0 targets the whole list.
        click(recipients.findViewById(R.id.options), 0);

        Intent preview = preview();
        assertEquals("target_list", preview.getStringExtra("target"));
    }

    @Test
    public void segment() throws Exception {
        // Option 1 opens the segment picker.
        click(recipients.findViewById(R.id.options), 1);
        ListFragment segments = picker();
        // The adapter is null until the segments arrive.
        waitFor(() -> segments.getListAdapter() != null && segments.getListAdapter().getCount() == 2);
        click(segments.getListView(), 0);

        Intent preview = preview();
        assertEquals("target_segment", preview.getStringExtra("target"));
        // The first segment is id 21, named as below.
        assertEquals("21", preview.getStringExtra("segment_id"));
        assertEquals("Gmail readers", preview.getStringExtra("segment_name"));
    }

    @Test
    public void chosenSubscribersFoundByPageAndBySearch() throws Exception {
        SubscribersFragment subscribers = subscribers();
        // Next stays disabled until at least one subscriber is chosen.
        assertFalse(SnapFlow.next(recipients).isEnabled());
        // The first row on the first page is subscriber 101.
        click(subscribers.getListView(), 0);

        // The last subscriber is not on the first page: only the search finds it.
        ((SearchView) MenuItemCompat.getActionView(subscribers.searchMenuItem)).setQuery("zoe", true);
        // The search narrows the list to the single matching member.
        waitFor(() -> subscribers.getListAdapter().getCount() == 1);
        click(subscribers.getListView(), 0);
        assertTrue(SnapFlow.next(recipients).isEnabled());
        SnapFlow.tapNext(recipients);

        Intent preview = preview();
        assertEquals("target_subscribers", preview.getStringExtra("target"));
        // That member was added during this test, so its id is looked up through the API.
        String zoe = String.valueOf(new MailChimpApi(SEED_KEY).searchMembers("zoe")
                .getFullSearch().getMembers().get(0).getLeid());
        // The ids follow the order of selection, and a row chosen from the search is kept with the
        // one chosen before it.
        assertEquals(Arrays.asList("101", zoe), preview.getStringArrayListExtra("subscribers"));
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPage() throws Exception {
        SubscribersFragment subscribers = subscribers();

        // An idle scroll state at the end of the list asks for the next page.
        subscribers.onScrollStateChanged(subscribers.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // 23 is the first page of 20 plus the 3 members left for the second page.
        waitFor(() -> subscribers.getListAdapter().getCount() == 23);
    }

    /** Gives the list 23 subscribers, the last one zoe, and opens the first page of them. */
    private SubscribersFragment subscribers() throws Exception {
        MailChimpApi api = new MailChimpApi(SEED_KEY);
        // The twentieth address is the member that only the search finds.
        for (int i = 1; i <= 20; i++) {
            api.listSubscribe(CUSTOMERS, i == 20 ? "zoe@mail.example" : "m" + i + "@mail.example",
                    new JSONObject(), "html", false, false, false, false);
        }
        // Option 2 opens the subscriber picker.
        click(recipients.findViewById(R.id.options), 2);
        SubscribersFragment subscribers = (SubscribersFragment) picker();
        // The first page holds 20 of the 23 members.
        waitFor(() -> subscribers.getListAdapter() != null && subscribers.getListAdapter().getCount() == 20);
        return subscribers;
    }

    /** The segment or subscriber picker the chosen option opened. */
    private ListFragment picker() {
        SnapFlow.next(recipients);
        // The picker opened by Next sits in the subscribers container.
        return (ListFragment) recipients.getFragmentManager().findFragmentById(R.id.subscribers);
    }

    private Intent preview() {
        Intent preview = shadowOf(recipients).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(CUSTOMERS, preview.getStringExtra("list_id"));
        assertEquals("a_philosopher", preview.getStringExtra("template"));
        return preview;
    }

    private static void click(ListView list, int position) {
        // The position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
