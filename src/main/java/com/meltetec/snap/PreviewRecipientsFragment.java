/*
 * Shows the subscribed members of one list who would receive a campaign, limited either to an
 * explicit set of member ids or to the members of a segment. A task fragment, found or added under
 * a tag, fetches members page by page. Each page is written to the local database on a background
 * thread, and then the cursor loader is restarted, so the list is filled only from the database,
 * up to cursorLimit rows. Scrolling near the end raises the page and the row cap and fetches
 * again. maybeMoreData and loadingMore decide whether another fetch may start and whether the
 * footer spinner stays.
 */
package com.meltetec.snap;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.api.model.list.MemberInfo;
import com.meltetec.mcapp.accounts.AccountListFragment;
import com.meltetec.mcapp.util.BitmapMagic;
import com.meltetec.snap.data.ContentDescriptor;
import com.meltetec.snap.data.Database;
import com.meltetec.snap.util.PreviewFetchSubscribersTaskFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewRecipientsFragment extends AccountListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		PreviewFetchSubscribersTaskFragment.TaskCallbacks {

	/**
	 * Id of the one cursor loader this fragment runs.
	 */
	private static final int SUBSCRIBERS_LOADER = 250;

	public static final String LIST_ID = "subscriber_list_id";
	/**
	 * Argument key for the explicit list of member ids; the segment key is used instead when
	 * previewing a segment.
	 */
	private static final String SUBSCRIBERS = "susbcriber_list_subscribers";
	private static final String SEGMENT = "segment";
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private static final String FETCHER_FRAGMENT = "preview_fetcher";
	/**
	 * How many rows from the end of the list the next page is requested.
	 */
	private static final int THRESHOLD = 25;

	private SimpleCursorAdapter adapter;
	/**
	 * The _ID column is included because SimpleCursorAdapter needs an _id column in its cursor.
	 */
	private String[] projection = new String[] { BaseColumns._ID,
			"full_name",
			"email",
			"gravatar",
			"leid" };
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private String listId;
	/**
	 * Page index passed to the fetcher. It is derived from cursorLimit when scrolling and reset to
	 * 0 on refresh.
	 */
	private int page;
	private int limit = 50;
	/**
	 * Row cap put into the query's LIMIT, which grows by one page per scroll fetch. Example with
	 * limit 50: it starts at 50, and the first scroll sets page 1 and the cap to 100, the next
	 * sets page 2 and the cap to 150.
	 */
	private int cursorLimit = limit;
	private View loading;
	private View loadingOnce;
	/**
	 * Becomes false once a page comes back short, or once an id-filtered fetch returns; after that
	 * the footer is removed and scrolling fetches nothing more.
	 */
	private boolean maybeMoreData = true;
	/**
	 * True from the start of a fetch until its result arrives, so fetches never overlap.
	 */
	private boolean loadingMore;
	/**
	 * Set once any page has arrived; onLoadFinished then shows cursors without its row-count
	 * check.
	 */
	private boolean triedLoading;
	private JSONObject segment;

	/**
	 * Leids used as an IN filter by the loader; null means no filter.
	 */
	private ArrayList<String> subscribers = new ArrayList<>();

	/**
	 * Builds the fragment for an explicit set of member ids.
	 */
	public static PreviewRecipientsFragment newInstance(String account,
			String listId, ArrayList<String> subscribers) {
		PreviewRecipientsFragment fragment = new PreviewRecipientsFragment();
		Bundle args = new Bundle();
		args.putString("account", account);
		args.putString(LIST_ID, listId);
		args.putStringArrayList(SUBSCRIBERS, subscribers);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the fragment for a segment. The segment must be non-null; it is stored as a JSON
	 * string so it fits in the Bundle.
	 */
	public static PreviewRecipientsFragment newInstance(String account,
			String listId, JSONObject segment) {
		PreviewRecipientsFragment fragment = new PreviewRecipientsFragment();
		Bundle args = new Bundle();
		args.putString("account", account);
		args.putString(LIST_ID, listId);
		args.putString(SEGMENT, segment.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listId = getArguments().getString(LIST_ID);
		subscribers = getArguments().getStringArrayList(SUBSCRIBERS);

		String segmentJson = getArguments().getString(SEGMENT);
		if (segmentJson != null) {
			try {
				segment = new JSONObject(segmentJson);
                // With a segment, the filter starts empty and onProgressUpdate adds the leids of
                // each fetched page, so the loader shows only segment members. If parsing fails,
                // segment stays null.
                subscribers = new ArrayList<>();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The footer is inflated on its own so it can be added to and removed from the list later.
		loading = inflater.inflate(R.layout.loading, null);

		View view = inflater.inflate(R.layout.fragment_subscribers, null);

		loadingOnce = view.findViewById(R.id.loading_once);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] from = new String[] { "full_name",
				"email",
				"gravatar",
				"leid" };
		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.list_item_subscriber,
				null,
				from,
				new int[] { R.id.name, R.id.email, R.id.mugshot, R.id.checkbox },
				0);
		adapter.setViewBinder(new ListsViewBinder());

		ListView listView = getListView();
		listView.setOnScrollListener(this);
		// The footer is added before the adapter is set, which older platform versions require.
		listView.addFooterView(loading);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(adapter);

		TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_data_recipients);
		listView.setEmptyView(emptyView);

		// On a recreated view the footer is dropped again once the last page is known.
		if (!maybeMoreData) {
			listView.removeFooterView(loading);
		}

		// The fetch and the loader start together, so rows already in the database can show while
		// the server fetch runs.
		fetchSubscribers();
		getLoaderManager().initLoader(SUBSCRIBERS_LOADER, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor cursor = adapter.getCursor();
		// The loading footer has no row in the cursor.
		if (cursor == null || !cursor.moveToPosition(position)) return;
		String leid = cursor.getString(
				cursor.getColumnIndex("leid"));
		String filter = "com.meltetec.mailchimp.action.VIEW_SUBSCRIBER";
		// An external activity is started only when one resolves this action; both branches record
		// whether it was found.
		if (canOpenIntent(filter)) {
			Answers.getInstance().logCustom(new CustomEvent("View Subscriber")
				.putCustomAttribute("MCM Installed", Boolean.toString(true)));
			FiBa.log(getActivity(), "View Subscriber", "MCM Installed", true);
			Intent intent = new Intent(filter);
			intent.putExtra(
					"account",
					getAccount());
			intent.putExtra("list_id", listId);
			intent.putExtra("leid", leid);
			startActivity(intent);
		} else {
			Answers.getInstance().logCustom(new CustomEvent("View Subscriber")
					.putCustomAttribute("MCM Installed", Boolean.toString(false)));
			FiBa.log(getActivity(), "View Subscriber", "MCM Installed", false);
		}
	}

	@Override
	public void onProgressUpdate(List<MemberInfo>... totals) {
		// Each progress batch appends its members' leids to the filter list, widening the loader's
		// IN clause.
		for (MemberInfo member : totals[0]) {
			subscribers.add(String.valueOf(member.getLeid()));
		}
	}

	@Override
	public void onPostExecute(final List<MemberInfo> members) {
		if (members != null) {
			subscribersLoadedCallback(members);
		}
	}

	/**
	 * Returns true when at least one activity answers the action.
	 */
	public boolean canOpenIntent(String intentFilter) {
		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(intentFilter);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent, 0);

		boolean canOpen = false;
		if (list.size() > 0) {
			canOpen = true;
		}
		return canOpen;
	}

	@Override
	protected void onAccountChanged(String account) {
		refreshData();
	}

	private void subscribersLoadedCallback(final List<MemberInfo> members) {
		loadingMore = false;
		triedLoading = true;
		// The array is copied on the UI thread before the worker thread starts.
		final MemberInfo[] memberInfo = members.toArray(new MemberInfo[members.size()]);
		// More pages are expected only for a segment or an unfiltered list, and only when the page
		// came back full. Example with limit 50: 50 members keep the footer, while 37 end paging
		// and remove it.
		maybeMoreData = (segment != null || subscribers == null) && members.size() >= limit;
		if (!maybeMoreData && isAdded()) {
			getListView().removeFooterView(loading);
		}

		// The database write runs off the UI thread. The loader restarts only after the insert so
		// the new rows are queried. isAdded is checked twice because the fragment can detach
		// during the insert or before the posted runnable runs.
		new Thread() {
			@Override
			public void run() {
				Database db = new Database(PreviewRecipientsFragment.this.getActivity());
				db.insertSubscribers(getAccount(), memberInfo);
				db.close();

				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isAdded()) {
								getLoaderManager().restartLoader(SUBSCRIBERS_LOADER,
										null, PreviewRecipientsFragment.this);
							}
						}
					});
				}
			}
		}.start();
	}

	private void fetchSubscribers() {
		if (!loadingMore) {
			loadingMore = true;

			FragmentManager fm = getFragmentManager();
			PreviewFetchSubscribersTaskFragment fetcher =
					(PreviewFetchSubscribersTaskFragment) fm.findFragmentByTag(FETCHER_FRAGMENT);

			// The first call creates the fetcher with every parameter. Later calls only pass the
			// new page, so the fetcher keeps its original account, limit and filter.
			if (fetcher == null) {
				fetcher = PreviewFetchSubscribersTaskFragment.newInstance(getAccount(),
						page, limit, listId, subscribers, segment);
				fm.beginTransaction().add(fetcher, FETCHER_FRAGMENT).commit();
			} else {
				fetcher.paginate(page);
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// Fires when scrolling stops, no fetch is running, more data is expected, and the last
		// visible row is within THRESHOLD of the end. Example: 50 rows plus the footer give a
		// count of 51, so the last visible position must be 25 or more.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
				loadingMore == false &&
				listView.getLastVisiblePosition() >= listView.getCount() - 1 - THRESHOLD &&
				maybeMoreData) {

			page = cursorLimit / limit;
			cursorLimit += limit;

			fetchSubscribers();
			// Requeries with the larger LIMIT so rows already stored past the old cap appear.
			getLoaderManager().restartLoader(SUBSCRIBERS_LOADER, null, this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(
					savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks that row.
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

		// The selection keeps to this list's subscribed members, with the arguments collected in
		// placeholder order.
		List<String> sel = new ArrayList<>();
		String query = "list_id" + "=?";
		sel.add(listId);

		query += " AND " + "status" + "=?";
		sel.add(String.valueOf(MemberInfo.MemberStatus.SUBSCRIBED));

		if (subscribers != null) {
			// Builds one placeholder per leid, so every id is bound as an argument and not pasted
			// into the SQL.
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < subscribers.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("?");
				sel.add(subscribers.get(i));
			}
			sb.append(")");
			query += " AND " + "leid" + " IN " + sb.toString();
		}

		// LIMIT rides on the sort order because CursorLoader takes no separate limit; rows come in
		// _ID order.
		String order = BaseColumns._ID + " LIMIT " + cursorLimit;

		if (isAdded()) {
			// The empty view stays hidden while a query is running.
			getListView().getEmptyView().setVisibility(View.GONE);
		}

		return new CursorLoader(
				getActivity(),
				createAccountUri(ContentDescriptor.Subscribers.CONTENT_URI),
				projection,
				query,
				sel.toArray(new String[sel.size()]),
				order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first-load spinner is hidden only after a page has arrived from the server.
		if (triedLoading) {
			loadingOnce.setVisibility(View.GONE);
		}

		// With a leid filter, a cursor holding fewer rows than requested leids is ignored until
		// the fetch has come back. This keeps the list from showing partly filled while inserts are
		// still pending; rows over the cap or no longer subscribed never reach the cursor.
		if (subscribers == null || triedLoading || cursor.getCount() >= subscribers.size()) {
			adapter.swapCursor(cursor);

			// "No recipients" is shown only when paging has ended, the cursor is empty, and there
			// is no non-empty id filter.
			if (!maybeMoreData && cursor.getCount() == 0 && (subscribers == null || subscribers.isEmpty())) {
				getListView().getEmptyView().setVisibility(View.VISIBLE);
			} else {
				getListView().getEmptyView().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Resets paging to the first page. The footer is removed before it is added so it appears only
	 * once, and the adapter is reattached to the list.
	 */
	private void refreshData() {
		page = 0;
		cursorLimit = limit;
		maybeMoreData = true;
		getListView().removeFooterView(loading);
		getListView().addFooterView(loading);
		getListView().setAdapter(adapter);

		fetchSubscribers();
		getLoaderManager().restartLoader(SUBSCRIBERS_LOADER, null, this);
	}

	/**
	 * Binds each row. An empty full_name falls back to the email, the gravatar loads into the
	 * image view with a default bitmap, and the leid view is hidden. Any other column returns
	 * false, so SimpleCursorAdapter binds it in its default way.
	 */
	private class ListsViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Decoded once per binder and reused for every row.
		 */
		Bitmap defaultProfile = BitmapFactory.decodeResource(getResources(),
				R.drawable.default_profile);

		@Override
		public boolean setViewValue(
				View view, Cursor cursor, int index) {
			boolean bound = true;
			if (index == cursor.getColumnIndex(
					"full_name")) {
				String name = cursor.getString(index);
				if (name.length() == 0) {
					name = cursor.getString(cursor.getColumnIndex(
							"email"));
				}
				((TextView) view).setText(name);
			} else if (index == cursor.getColumnIndex(
					"gravatar")) {
				int avatarSize = getResources().getDimensionPixelSize(
						R.dimen.avatar_size);
				BitmapMagic.loadBitmapFromUrl(
						getActivity(),
						cursor.getString(index),
						(ImageView) view,
						defaultProfile, avatarSize);
			} else if (index == cursor.getColumnIndex(
					"leid")) {
				view.setVisibility(View.GONE);
			} else {
				bound = false;
			}
			return bound;
		}
	}
}
