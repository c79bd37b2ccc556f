/*
 * Shows the subscribers of one mailing list, pages them in from a task fragment, and lets the user
 * tick subscribers for the current draft. Each fetched page is written to the local database on a
 * background thread, and the cursor loader is then restarted. The loader re-reads the provider
 * with a row cap, cursorLimit, that grows by one page each time the list is scrolled near its end.
 * Submitting a search switches to larger pages and narrows the loader with a name/email filter. A
 * footer spinner stays attached while more pages may exist.
 */
package com.meltetec.snap;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.mcapp.accounts.AccountListFragment;
import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.Database;
import com.meltetec.snap.util.RecipientsFetchSubscribersTaskFragment;

import java.util.ArrayList;
import java.util.List;

public class SubscribersFragment extends AccountListFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
               RecipientsFetchSubscribersTaskFragment.TaskCallbacks {
    /**
     * Bundle key for the activated row, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
	public static final String LIST_ID = "subscriber_list_id";
    private static final String COLOR = "color";
    private static final String FETCHER_FRAGMENT = "subscribers_fetcher";
    /**
     * Id of the single cursor loader; the same id is passed to initLoader and restartLoader so a
     * restart replaces the earlier query.
     */
    private static final int SUBSCRIBERS_LOADER = 250;
    /**
     * Serves as the normal page size and also as how many rows from the end a scroll must reach
     * before the next page is requested.
     */
    private static final int FETCH_THRESHHOLD = 20;
    /**
     * Page size and prefetch distance used once a search is submitted.
     */
    private static final int SEARCH_THRESHOLD = 100;

    private int mActivatedPosition = ListView.INVALID_POSITION;

    private SimpleCursorAdapter adapter;
    private String listId;
    /**
     * Zero-based page index sent to the fetcher, computed from cursorLimit before each request.
     */
    private int page;
    /**
     * Rows asked for per request; a shorter reply means the server has no more.
     */
    private int limit = FETCH_THRESHHOLD;
    /**
     * Row cap put into the loader's sort clause, so the list only shows as many rows as pages have
     * been requested.
     */
    private int cursorLimit = FETCH_THRESHHOLD; 
    /**
     * Set from the last reply's size; while false, scrolling requests nothing more and the empty
     * view may show.
     */
    private boolean maybeMoreData = false;
    /**
     * Footer spinner, inflated on its own so it can be added to and removed from the list.
     */
    private View loading;
    /**
     * Full-screen spinner hidden once the first reply has arrived.
     */
    private View loadingOnce;

    /**
     * Becomes true on the first reply so the loader callback knows it may hide the full-screen
     * spinner.
     */
    private boolean triedLoading;

    private TextView emptyView;
    /**
     * Columns the loader reads; the adapter needs _id, and the binder reads the other four.
     */
    private String[] projection = {
        "_id",
        "full_name",
        "email",
        "gravatar",
        "leid"
    }; 
    /**
     * True from sending a request until its reply, so idle scroll events don't send a second
     * request for the same page.
     */
    private boolean loadingMore;
    private int color;
    private String mFilter;
    private boolean performedSearch;

    /**
     * Arguments carry the account, the list id and the tint used for ticked rows on older
     * platforms.
     */
    public static SubscribersFragment newInstance(String account, String listId, int color) {
        SubscribersFragment fragment = new SubscribersFragment();
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putString(LIST_ID, listId);
        args.putInt(COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.listId = getArguments().getString(LIST_ID);
        this.color = getArguments().getInt(COLOR, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is inflated without a parent because it is attached later with addFooterView.
        loading = inflater.inflate(R.layout.loading, null);
        View rootView = inflater.inflate(R.layout.fragment_subscribers, null);
        loadingOnce = rootView.findViewById(R.id.loading_once);
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
        String[] from = {
            "full_name",
            "email",
            "gravatar",
            "leid",
        };
        int[] to = { 
            R.id.name,
            R.id.email,
            R.id.mugshot,
            R.id.checkbox
        };

        // Starts with no cursor; rows arrive through onLoadFinished.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_subscriber, null, from, to, 0);
        adapter.setViewBinder(new ListsViewBinder());
        ListView lv = getListView(); 
        lv.setOnScrollListener(this);
        // Added before setListAdapter, as ListView expects for footers.
        lv.addFooterView(loading);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		setListAdapter(adapter);

		if (getView() != null) {
            this.emptyView = (TextView) getView().findViewById(android.R.id.empty);
            this.emptyView.setText(R.string.no_data_subscribers);
            lv.setEmptyView(emptyView);
		}

        // The first page is requested before the loader starts, so the loader first shows whatever
        // rows the database already has.
        fetchSubscribers();

        getLoaderManager()
            .initLoader(SUBSCRIBERS_LOADER, null, this);
	}

    @Override
    public void onPostExecute(final List<MemberInfo> subscribers) {
        triedLoading = true;

        List<MemberInfo> list = subscribers;

        if (list == null) {
            list = new ArrayList<MemberInfo>();
        }
        // Rows are copied into an array before the thread starts, and the thread closes its own
        // Database when done.
        final Database db = new Database(getActivity());
        final MemberInfo[] array = list.toArray(new MemberInfo[list.size()]);
        new Thread() {
            public void run() {
                db.insertSubscribers(getAccount(), array);
                db.close();
            }
        }.start();

        // A full page, for example 20 of 20, suggests more rows exist; 12 of 20 ends paging and
        // removes the footer, which is skipped once the fragment is detached.
        boolean gotEnough = list.size() >= limit; 
        loadingMore = false; 
        if (!gotEnough && isAdded()) {
            getListView().removeFooterView(loading);
        }
        maybeMoreData = gotEnough;

        // Restarting re-runs onCreateLoader with the current cursorLimit and filter.
        getLoaderManager().restartLoader(SUBSCRIBERS_LOADER, null, this);
    }

    /**
     * Reuses the task fragment found under its tag, creating and adding it only on the first call,
     * so a single fetcher serves every page.
     */
    private void fetchSubscribers() {
        loadingMore = true; 
        FragmentManager fm = getFragmentManager(); 
        RecipientsFetchSubscribersTaskFragment fetcher; 
        fetcher = (RecipientsFetchSubscribersTaskFragment) fm.findFragmentByTag(FETCHER_FRAGMENT);
        if (fetcher == null) {
            fetcher = RecipientsFetchSubscribersTaskFragment.newInstance(getAccount(), page, limit, listId);
            fm.beginTransaction().add(fetcher, FETCHER_FRAGMENT).commit();
        } else {
            // Update task fragment for pagination
            fetcher.paginate(listId, page, limit);
        }

    }

    /**
     * Needs the fetcher that fetchSubscribers added in onActivityCreated; it asks that fetcher for
     * a filtered page instead of a plain one.
     */
    private void searchSubscribers() {
        loadingMore = true;
        FragmentManager fm = getFragmentManager(); 
        RecipientsFetchSubscribersTaskFragment fetcher = (RecipientsFetchSubscribersTaskFragment) fm.findFragmentByTag(FETCHER_FRAGMENT);

        fetcher.search(mFilter, page, limit);

        // Show the full-screen loading indicator for the first page
        if (page == 0) {
            loadingOnce.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
        // With the footer attached, the last position is the spinner row, so clicks there are
        // ignored.
        if (listView.getFooterViewsCount() > 0 && position == listView.getCount() - 1) {
            return;
        } else {
            View cb = view.findViewById(R.id.checkbox);
            // The checkbox tag holds the leid that ListsViewBinder stored when the row was bound.
            String leid = (String)cb.getTag();
            if (DraftManager.isSubscriberSelected(listId, leid)) {
                DraftManager.deselectSubscriber(listId, leid);
            } else {
                DraftManager.selectSubscriber(listId, leid);
            }
            // Rebinding all rows redraws their checkboxes from DraftManager, and the menu is
            // rebuilt because the selection changed.
            adapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serialize and persist the activated item position.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Passing INVALID_POSITION unchecks the previously activated row instead of checking a new
	 * one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection arguments are added in the same order as the placeholders in query.
        List<String> sel = new ArrayList<String>();
        String query = "list_id=?";
        sel.add(listId);
        if (mFilter != null) {
            // The filter matches anywhere in name or email, so "ann" becomes "%ann%" for both
            // placeholders.
            query += " AND (full_name LIKE ? OR email LIKE ?)";
            sel.add("%" + mFilter + "%");
            sel.add("%" + mFilter + "%");
        }
        // The cap rides on the sort clause, so with cursorLimit 40 the order is "_id ASC LIMIT
        // 40".
        String orderBy = "_id ASC LIMIT " + cursorLimit;
        // The empty view is hidden while a query runs; onLoadFinished decides whether to show it
        // again.
        getListView().getEmptyView().setVisibility(View.GONE);
        return new CursorLoader(getActivity(), 
            createAccountUri(ContentDescriptor.Subscribers.CONTENT_URI), projection,
            query, sel.toArray(new String[sel.size()]), orderBy);
    }

    /**
     * Required by OnScrollListener; paging is driven by onScrollStateChanged instead.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging is checked only when scrolling stops, not on every scroll frame.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Index starts at 0, count at 1
            if (TextUtils.isEmpty(mFilter)) {
                if ((!loadingMore) &&
                    (view.getLastVisiblePosition() >= view.getCount() - 1 - FETCH_THRESHHOLD) && 
                    (maybeMoreData == true)) {
                    // With cursorLimit 20 and limit 20 this asks for page 1 and raises the cap to
                    // 40; the next time it asks for page 2 with a cap of 60.
                    page = cursorLimit / limit;
                    cursorLimit += limit;
                    fetchSubscribers();
                }
            } else {
                if ((!loadingMore) &&
                    (view.getLastVisiblePosition() >= view.getCount() - 1 - SEARCH_THRESHOLD) &&
                    (maybeMoreData == true)) {
                    // After a submitted search limit is 100, so a cap of 100 gives page 1 and a
                    // new cap of 200.
                    page = cursorLimit / limit;
                    cursorLimit += limit;
                    searchSubscribers();
                }
            }
        }
    }

    /**
     * Swaps the new cursor in and shows the empty view only when the cursor has no rows and no
     * more pages are expected.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (triedLoading) {
            loadingOnce.setVisibility(View.GONE);
        }
        adapter.swapCursor(cursor);

        // Set empty view to be for empty search, if no results
        if (! maybeMoreData && cursor.getCount() == 0) {
            // Chooses the no-results text for a search and the general text otherwise.
            this.emptyView.setText(TextUtils.isEmpty(mFilter) ? R.string.no_data_subscribers : R.string.no_data_subscribers_search);
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }

    }

    /**
     * Drops the cursor so the adapter holds no reference to it after the loader resets.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    public void fixThings() {
    }

    /**
     * Hides the search item and rebuilds the menu; onCreateOptionsMenu then skips inflating while
     * the item is hidden.
     */
    public void onBackPressed() {
        Activity activity;
        if ((activity = getActivity()) != null && searchMenuItem != null){
            // Hide regardless
            searchMenuItem.setVisible(false);
            ((AppCompatActivity)activity).supportInvalidateOptionsMenu();
        }
    }

    /**
     * Set on the first menu build; its visibility decides whether later builds inflate the menu.
     */
    MenuItem searchMenuItem; 

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only before the first build or while the search item is still visible, so the
        // menu stays empty after onBackPressed hides search.
        if (searchMenuItem == null || searchMenuItem.isVisible()) {
            inflater.inflate(R.menu.subscribers, menu);       
            searchMenuItem = menu.findItem(R.id.menu_search);

            SearchManager sm = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
            searchView.setSearchableInfo(sm.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // Perform search 
                    page = 0;
                    // A search starts again from page 0, using 100-row pages for both the request
                    // and the cap.
                    limit = cursorLimit = SEARCH_THRESHOLD;
                    filterSubscribers(query);
                    // Log once
                    if (!performedSearch) {
                        performedSearch = true;
                        FiBa.log(getActivity(), "Performed Search");
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the SearchView's default handling; only a
                    // submit filters.
                    return false;
                }

            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
          case R.id.next:
              return true;
          default:
              return super.onOptionsItemSelected(item);
      }
    }

    /**
     * Empty text clears the filter without reloading; other text starts a fresh search.
     */
    public void filterSubscribers(String newText) {
        mFilter = TextUtils.isEmpty(newText) ? null : newText; 
        if (mFilter != null) {
            refreshData();
        }    
    }

    private void refreshData() {
        page = 0;
        // Shrinks the cap back to one page, so after a submit the first search load shows at most
        // limit rows.
        cursorLimit = limit; 

        // Removing before adding leaves one footer attached whether or not an earlier reply
        // removed it, and the adapter is then set again.
        getListView().removeFooterView(loading);
        getListView().addFooterView(loading);
        getListView().setAdapter(adapter);

        searchSubscribers();
    }

    /**
     * Binds the three columns that need more than plain text and returns false for the rest, which
     * get the adapter's default binding.
     */
    private class ListsViewBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * Decoded once per binder and used as the placeholder while an avatar loads.
         */
        Bitmap defaultProfile = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_profile);

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (columnIndex == cursor.getColumnIndex("full_name")) {
                String fullName = cursor.getString(columnIndex);
                // A blank name falls back to the email column.
                if (fullName.length() == 0) {
                    fullName = cursor.getString(cursor.getColumnIndex("email"));
                }
                ((TextView)view).setText(fullName);
                return true;
            } else if (columnIndex == cursor.getColumnIndex("gravatar")) {
                int gravatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
                BitmapMagic.loadBitmapFromUrl(getActivity(), cursor.getString(columnIndex), (ImageView)view, defaultProfile, gravatarSize);
                return true;
            } else if (columnIndex == cursor.getColumnIndex("leid")) {
                // The tag is what onListItemClick reads to know which subscriber was tapped.
                view.setTag(cursor.getString(columnIndex));
                boolean selected = DraftManager.isSubscriberSelected(listId, cursor.getString(columnIndex));
                // Before Lollipop the row layout holds an ImageView, so the tick is drawn with a
                // tinted image; later it is a real CheckBox.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ImageView imageView = (ImageView)view;
                    if (selected) {
                        imageView.setImageResource(R.drawable.checkbox);
                        imageView.setColorFilter(color);
                    } else {
                        imageView.setImageResource(R.drawable.checkbox_blank);
                        imageView.setColorFilter(Color.TRANSPARENT); 
                    }
                } else {
                    CheckBox cb = (CheckBox) view;
                    // Toggles only on a mismatch, so rebinding a row leaves an already-correct box
                    // unchanged.
                    if (cb.isChecked() != selected) {
                        cb.toggle();
                    }
                }
                return true;
            }
            return false;
        }
    } 
    
}
