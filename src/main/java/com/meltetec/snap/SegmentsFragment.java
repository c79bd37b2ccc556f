/*
 * Lists the segments of one list for an account. onCreate takes the list id from the arguments,
 * and onActivityCreated builds a two-line adapter from loadSegments, which reads the list's stored
 * segments JSON from the content provider and decodes it. A tap hands the chosen segment to the
 * host activity, which must implement OnSegmentSelectedListener or the cast fails. Each row's
 * count is looked up when its Segment is built, so counts stay fixed for the adapter's life.
 */
package com.meltetec.snap;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.api.model.list.SegmentResults;
import com.meltetec.mcapp.accounts.AccountListFragment;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.Serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved and static segments of one list, read from the segments JSON that
 * SnapApp.updateLists stored with the list, with the member counts it cached.
 */
public class SegmentsFragment extends AccountListFragment {

    /**
     * Argument key under which newInstance stores the list id that onCreate reads back.
     */
    private static final String LIST_ID = "segments_list_id";

    private String listId;
    private ArrayAdapter<Segment> adapter;

    public interface OnSegmentSelectedListener {
        void onSegmentSelected(String segmentId, String segmentName);
    }

    public static SegmentsFragment newInstance(String account, String listId) {
        SegmentsFragment fragment = new SegmentsFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString(LIST_ID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listId = getArguments().getString(LIST_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The item list comes from loadSegments, which runs synchronously at this point, after
        // onCreate has set listId.
        adapter = new ArrayAdapter<Segment>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, loadSegments()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // super.getView recycles or inflates the row and fills text1 with toString(); both
                // text views are then overwritten with the segment's name and count.
                row = super.getView(position, row, parent);
                // The count is passed twice to getQuantityString, once to choose the plural form
                // and once as the format argument.
                Segment segment = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(segment.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getResources()
                        .getQuantityString(R.plurals.subscriber_count, segment.count, segment.count));
                return row;
            }
        };
        // Shown when loadSegments returned nothing, which includes a list with no stored row or a
        // null segments column.
        setEmptyText(getString(R.string.segments_empty));
        setListAdapter(adapter);
    }

    /**
     * Returns saved segments first, then static ones, each in JSON order. Returns an empty list
     * when the cursor is null, has no matching row or holds a null column. Malformed JSON throws
     * from Gson, since nothing here catches it.
     */
    private List<Segment> loadSegments() {
        List<Segment> segments = new ArrayList<>();
        // createAccountUri scopes the provider URI to this fragment's account, and the selection
        // matches the single list id.
        Cursor c = getActivity().getContentResolver().query(
                createAccountUri(ContentDescriptor.Lists.CONTENT_URI),
                new String[]{ContentDescriptor.Lists.Cols.SEGMENTS},
                ContentDescriptor.Lists.Cols.LIST_ID + "=?", new String[]{listId}, null);
        String json = null;
        if (c != null) {
            // Only the first matching row is read, and a non-null cursor is closed whether or not
            // it had a row.
            if (c.moveToFirst()) {
                json = c.getString(0);
            }
            c.close();
        }
        // A stored JSON null literal also decodes to null and leaves the list empty.
        SegmentResults results = json == null ? null
                : Serialization.fromJson(json, SegmentResults.class);
        if (results != null) {
            for (SegmentResults.SavedSegment segment : results.getSavedSegments()) {
                segments.add(new Segment(segment.getId(), segment.getName()));
            }
            for (SegmentResults.StaticSegment segment : results.getStaticSegments()) {
                segments.add(new Segment(segment.getId(), segment.getName()));
            }
        }
        return segments;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Segment segment = adapter.getItem(position);
        // PreviewActivity parses the id back into a number.
        ((OnSegmentSelectedListener) getActivity())
                .onSegmentSelected(String.valueOf(segment.id), segment.name);
    }

    /**
     * Non-static so its constructor can read the enclosing fragment's listId. It must therefore be
     * built after onCreate.
     */
    private class Segment {
        final int id;
        final String name;
        final int count;

        Segment(int id, String name) {
            this.id = id;
            this.name = name;
            // The count is fetched separately for each segment, so a list with N segments makes N
            // lookups.
            this.count = SnapApp.getSegmentUserCount(listId, id);
        }
    }
}
