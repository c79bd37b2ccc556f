/*
 * Tests SnapApp's static account data and draft storage. updateLists downloads the seeded
 * account's lists from the replacement server into the Lists content provider, after which SnapApp
 * answers questions about segments, the user and the affiliate link. roleCanUseSnap is checked
 * against exact role strings. saveState, getSavedState and invalidateSaveState round-trip a draft
 * intent, and a save from the Instagram screen leaves the stored draft untouched.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.meltetec.mcapp.accounts.AccountActivity;
import com.meltetec.snap.data.ContentDescriptor.Lists;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SnapAppTest extends SnapTestBase {

    @Test
    public void updateListsStoresListsSegmentsAndUser() throws Exception {
        String account = signIn();
        Context context = RuntimeEnvironment.getApplication();
        // The query follows with no wait, so updateLists has finished downloading and inserting by
        // the time it returns.
        SnapApp.updateLists(context, account);

        // createUri scopes the lists URI to this account. Sorting by LIST_NAME puts "Customers"
        // (a1b2c3) before the second list.
        Uri uri = AccountActivity.createUri(Lists.CONTENT_URI, account);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, Lists.Cols.LIST_NAME)) {
            // The seeded account has exactly two lists.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("a1b2c3", c.getString(c.getColumnIndex(Lists.Cols.LIST_ID)));
            assertEquals("Customers", c.getString(c.getColumnIndex(Lists.Cols.LIST_NAME)));
            assertEquals("hello@shop.example", c.getString(c.getColumnIndex(Lists.Cols.FROM_EMAIL)));
            assertEquals(3, c.getInt(c.getColumnIndex(Lists.Cols.SUBSCRIBER_COUNT)));
            // Segments are stored in a single string column; the test only checks that one segment
            // name appears in it.
            assertTrue(c.getString(c.getColumnIndex(Lists.Cols.SEGMENTS)).contains("Gmail readers"));
            c.moveToNext();
            assertEquals("d4e5f6", c.getString(c.getColumnIndex(Lists.Cols.LIST_ID)));
            assertEquals(2, c.getInt(c.getColumnIndex(Lists.Cols.SUBSCRIBER_COUNT)));
        }
        // hasSegments is keyed by list id: a1b2c3 has segments and d4e5f6 has none.
        assertTrue(SnapApp.hasSegments("a1b2c3"));
        assertFalse(SnapApp.hasSegments("d4e5f6"));
        // Subscribed members each segment selects: Ann and Cleo read Gmail; Ann and Bob are regulars.
        assertEquals(2, SnapApp.getSegmentUserCount("a1b2c3", 21));
        assertEquals(2, SnapApp.getSegmentUserCount("a1b2c3", 22));
        // The user email and id come from the same download as the lists.
        assertEquals("owner@shop.example", SnapApp.getUserEmail());
        assertEquals("u4242", SnapApp.getUserIdString());
        // The expected link ends with the same user id that getUserIdString returns.
        assertEquals("http://affiliate.example/u4242", SnapApp.getAffiliateLink(account));
        // updateLists also sets the bootstrapped flag that launcher tests wait on.
        assertTrue(SnapApp.areListsBootstrapped(account));
    }

    @Test
    public void onlyOwnersAdminsAndManagersCanUseSnap() {
        // Three roles are accepted.
        assertTrue(SnapApp.roleCanUseSnap("owner") && SnapApp.roleCanUseSnap("admin") && SnapApp.roleCanUseSnap("manager"));
        assertFalse(SnapApp.roleCanUseSnap("viewer"));
        // Matching is case-sensitive, so "Owner" is rejected. A null role returns false rather
        // than throwing.
        assertFalse(SnapApp.roleCanUseSnap("Owner"));
        assertFalse(SnapApp.roleCanUseSnap(null));
    }

    @Test
    public void savedStateRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test starts with no saved draft.
        assertNull(SnapApp.getSavedState());
        Uri logo = Uri.parse("file:///sdcard/logo.png");
        Intent draft = new Intent(context, RecipientsActivity.class).putExtra("account", "Corner Shop").putExtra("title", "Sale")
                .putExtra("logo", logo).putExtra("image_from", 1)
                .putStringArrayListExtra("subscribers", new ArrayList<>(Arrays.asList("ann@gmail.example")));
        SnapApp.saveState(draft);
        // The Instagram picker is never saved, so the earlier draft stays.
        SnapApp.saveState(new Intent(context, InstagramActivity.class).putExtra("account", "Other"));

        Intent saved = SnapApp.getSavedState();
        // The saved intent keeps the draft's target screen.
        assertEquals(draft.getComponent(), saved.getComponent());
        assertEquals("Corner Shop", saved.getStringExtra("account"));
        assertEquals("Sale", saved.getStringExtra("title"));
        // The draft set no message, yet the saved intent carries an empty string for it.
        assertEquals("", saved.getStringExtra("message"));
        assertEquals(logo, saved.getParcelableExtra("logo"));
        // A draft without an image gets a null extra, not the Uri "null".
        assertNull(saved.getParcelableExtra("image"));
        // The image source extra survives even though no image was set.
        assertEquals(1, saved.getIntExtra("image_from", -1));
        // A theme extra equal to R.style.SnapTheme is added, although the draft never set one.
        assertEquals(R.style.SnapTheme, saved.getIntExtra("theme", 0));
        assertEquals(Arrays.asList("ann@gmail.example"), saved.getStringArrayListExtra("subscribers"));

        // A later save replaces the draft. This one has no subscribers, so that extra is absent
        // rather than carried over.
        SnapApp.saveState(new Intent(context, DetailsActivity.class).putExtra("account", "Corner Shop"));
        assertFalse(SnapApp.getSavedState().hasExtra("subscribers"));
        // invalidateSaveState drops the stored draft.
        SnapApp.invalidateSaveState();
        assertNull(SnapApp.getSavedState());
    }
}
