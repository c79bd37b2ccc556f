/*
 * Lists the account's mailing lists from the local lists table, sorted by name without regard to
 * case, with a plural-aware subscriber count under each name. A CursorLoader queries the
 * account-scoped Uri and swaps its cursor into a two-line adapter. A tap reads the list id and
 * count from the cursor row and passes them to the host activity, which must implement
 * OnListSelectedListener.
 */
package com.meltetec.snap;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meltetec.mcapp.accounts.AccountListFragment;
import com.meltetec.snap.data.ContentDescriptor;

/**
 * The account's lists from the local lists table, with their subscriber counts. The table is
 * filled by SnapApp.updateLists; the loader shows the rows once they are written.
 */
public class ListsFragment extends AccountListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LISTS_LOADER = 100;

    private static final String[] PROJECTION = {
            "_id",
            ContentDescriptor.Lists.Cols.LIST_ID,
            ContentDescriptor.Lists.Cols.LIST_NAME,
            ContentDescriptor.Lists.Cols.SUBSCRIBER_COUNT
    };

    private SimpleCursorAdapter adapter;

    /**
     * Host activities must implement this, because onListItemClick casts getActivity() to it
     * without a check.
     */
    public interface OnListSelectedListener {
        void onListSelected(String listId, int subscriberCount);
    }

    public static ListsFragment newInstance(String account) {
        ListsFragment fragment = new ListsFragment();
        Bundle args = new Bundle();
        // The key is the same as ARG_ACCOUNT, which getAccount and createAccountUri read back.
        args.putString("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] from = {
                ContentDescriptor.Lists.Cols.LIST_NAME,
                ContentDescriptor.Lists.Cols.SUBSCRIBER_COUNT
        };
        // text1 gets the list name, and text2 gets the subscriber count, which the binder below
        // formats.
        int[] to = {android.R.id.text1, android.R.id.text2};
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the count view is handled here. Returning false for text1 lets the default
                // binding set the name as plain text.
                if (view.getId() == android.R.id.text2) {
                    int count = cursor.getInt(columnIndex);
                    ((TextView) view).setText(getResources()
                            .getQuantityString(R.plurals.subscriber_count, count, count));
                    return true;
                }
                return false;
            }
        });
        setEmptyText(getString(R.string.lists_empty));
        setListAdapter(adapter);

        // The loader starts only after the adapter exists, since onLoadFinished swaps its cursor
        // into the adapter.
        getLoaderManager().initLoader(LISTS_LOADER, null, this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Cursor cursor = adapter.getCursor();
        // The list position indexes the adapter's cursor directly, with no header offset.
        cursor.moveToPosition(position);
        String listId = cursor.getString(cursor.getColumnIndex(ContentDescriptor.Lists.Cols.LIST_ID));
        int subscriberCount = cursor.getInt(
                cursor.getColumnIndex(ContentDescriptor.Lists.Cols.SUBSCRIBER_COUNT));
        ((OnListSelectedListener) getActivity()).onListSelected(listId, subscriberCount);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // COLLATE NOCASE sorts "apple" before "Banana", which plain ordering would reverse because
        // upper-case letters sort first.
        return new CursorLoader(getActivity(),
                createAccountUri(ContentDescriptor.Lists.CONTENT_URI), PROJECTION, null, null,
                ContentDescriptor.Lists.Cols.LIST_NAME + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped before the loader closes it, so the list stops reading from it.
        adapter.swapCursor(null);
    }
}
