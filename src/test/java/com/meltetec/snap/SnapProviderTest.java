/*
 * Checks that the lists provider keeps each account's rows apart: rows inserted under one
 * account's URI are the only ones its queries and deletes reach, whatever the selection. Both
 * accounts get the list id l1, so only the account in the URI tells those rows apart. A second
 * test checks that the URI an Instagram insert returns finds its row.
 */
package com.meltetec.snap;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.meltetec.mcapp.accounts.AccountActivity;
import com.meltetec.snap.data.ContentDescriptor.Instagram;
import com.meltetec.snap.data.ContentDescriptor.Lists;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SnapProviderTest extends SnapTestBase {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri lists(String account) {
        return AccountActivity.createUri(Lists.CONTENT_URI, account);
    }

    /**
     * Each name is "<id> of <account>", so a result shows which account a row came from.
     */
    private void insert(String account, String... listIds) {
        List<ContentValues> rows = new ArrayList<>();
        for (String id : listIds) {
            ContentValues v = new ContentValues();
            v.put("account", account);
            v.put(Lists.Cols.LIST_ID, id);
            v.put(Lists.Cols.LIST_NAME, id + " of " + account);
            v.put(Lists.Cols.FROM_EMAIL, "a@b.example");
            v.put(Lists.Cols.FROM_NAME, "A");
            v.put(Lists.Cols.SUBSCRIBER_COUNT, 1);
            rows.add(v);
        }
        resolver.bulkInsert(lists(account), rows.toArray(new ContentValues[0]));
    }

    /** The list names a query under the URI finds, in order. */
    private String names(Uri uri, String selection, String... args) {
        List<String> names = new ArrayList<>();
        // Sorting by name fixes the order of the joined string, and no arguments are passed as
        // null rather than as an empty array.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, Lists.Cols.LIST_NAME)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(Lists.Cols.LIST_NAME)));
            }
        }
        return String.join(", ", names);
    }

    @Test
    public void queriesAndDeletesStayInTheUrisAccount() {
        String shop = "Corner Shop", cafe = "Cafe+Bar";
        insert(shop, "l1", "l2");
        insert(cafe, "l1");

        assertEquals("l1 of Corner Shop, l2 of Corner Shop", names(lists(shop), null));
        // Appending a list id to the account URI narrows the query to that one row.
        assertEquals("l1 of Cafe+Bar", names(Uri.withAppendedPath(lists(cafe), "l1"), null));
        assertEquals("l1 of Corner Shop", names(lists(shop), Lists.Cols.LIST_ID + "=?", "l1"));

        // Only Corner Shop's l1 goes, so the count is 1 and Cafe+Bar's l1 remains.
        assertEquals(1, resolver.delete(lists(shop), Lists.Cols.LIST_ID + "=?", new String[]{"l1"}));
        assertEquals("l2 of Corner Shop", names(lists(shop), null));
        assertEquals("l1 of Cafe+Bar", names(lists(cafe), null));

        // A null selection removes every row of Cafe+Bar, here its single l1.
        assertEquals(1, resolver.delete(lists(cafe), null, null));
        assertEquals("l2 of Corner Shop", names(lists(shop), null));

        insert(cafe, "l1");
        // Corner Shop has only l2 left, so the OR matches one row, and Cafe+Bar's re-inserted l1
        // must survive although it matches the OR on its own.
        assertEquals(1, resolver.delete(lists(shop), "list_id=? OR list_id=?", new String[]{"l1", "l2"}));
        assertEquals("l1 of Cafe+Bar", names(lists(cafe), null));
    }

    @Test
    public void instagramPhotoFoundById() {
        ContentValues v = new ContentValues();
        v.put("account", "Corner Shop");
        v.put(Instagram.Cols.URL, "http://img.example/p.jpg");
        v.put(Instagram.Cols.LIKES, 3);
        Uri photo = resolver.insert(AccountActivity.createUri(Instagram.CONTENT_URI, "Corner Shop"), v);
        try (Cursor c = resolver.query(photo, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
