/*
 * Guides the user through choosing a campaign's recipients on a ViewFlipper. Picking a list on the
 * first screen (index 0) fills the options screen (1). An option either opens PreviewActivity at
 * once for the whole list, or shows a segment or subscriber picker in the third screen (2).
 * targetGroup holds the choice: it decides whether the Next menu item shows and which extras
 * startPreviewActivity sends. Back steps the flipper back one screen, or leaves the activity from
 * the first screen.
 */
package com.meltetec.snap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecipientsActivity extends SnapActivity
		implements ListsFragment.OnListSelectedListener,
		SegmentsFragment.OnSegmentSelectedListener {

	public static final String SUBSCRIBERS_FRAGMENT_TAG = "subscribers_fragment_tag";

	/**
	 * The SEND_TO values are recipient targets, read from and written back to the "target" extra.
	 * SUBSCRIBER_LIST and OPTIONS are flipper child indexes.
	 */
	private static final int SEND_TO_LIST = 0;
	private static final int SEND_TO_SEGMENT = 1;
	private static final int SUBSCRIBER_LIST = 2;
	private static final int SEND_TO_SUBSCRIBERS = 3;

	private static final int OPTIONS = 1;

	private ViewFlipper flipper;
	private ArrayAdapter<Option> optionsAdapter;
	private ListsFragment listsFragment;
	private SegmentsFragment segmentsFragment;
	private String listId;
	private String segmentId;
	private String segmentName;
	private int targetGroup;
	private int currentView;
	/**
	 * Set when an option is picked and cleared on back; the Next item shows only while it is set.
	 */
	private boolean showNextArrow = false;
	private SubscribersFragment subscribersFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipients);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Reuses recycled rows and shows only each option's name in text1.
		optionsAdapter = new ArrayAdapter<Option>(this, R.layout.list_item_option,
				new ArrayList<Option>()) {

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					Context context = getContext();
					LayoutInflater inflater = LayoutInflater.from(context);
					row = inflater.inflate(R.layout.list_item_option, parent, false);
				}

				Option option = getItem(position);

				TextView name = (TextView) row.findViewById(android.R.id.text1);
				name.setText(option.name);

				return row;
			}
		};
		listId = getIntent().getStringExtra("list_id");
		segmentId = getIntent().getStringExtra("segment_id");
		segmentName = getIntent().getStringExtra("segment_name");
		// A missing or unknown target leaves targetGroup at its default 0, which is SEND_TO_LIST.
		String target = getIntent().getStringExtra("target");
		if (!TextUtils.isEmpty(target)) {
			switch (target) {
				case "target_list": targetGroup = SEND_TO_LIST; break;
				case "target_segment": targetGroup = SEND_TO_SEGMENT; break;
				case "target_subscribers": targetGroup = SEND_TO_SUBSCRIBERS; break;
			}
		}

		ListView options = (ListView) findViewById(R.id.options);
		options.setAdapter(optionsAdapter);
		options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Option option = optionsAdapter.getItem(position);
				// The choice is stored before branching, so startPreviewActivity and
				// onPrepareOptionsMenu read the new target.
				targetGroup = option.id;
				showNextArrow = true;

				switch (option.id) {
					case SEND_TO_LIST:
						FiBa.log(RecipientsActivity.this, "Recipients Type",
								"Type", "Entire List");
						startPreviewActivity();
						break;

					case SEND_TO_SEGMENT:
						FiBa.log(RecipientsActivity.this, "Recipients Type",
								"Type", "Segment");
						segmentsFragment = SegmentsFragment.newInstance(getAccount(), listId);
						// replace keeps one picker fragment in the host at a time. The subscribers
						// fragment is tagged so it can be found later by SUBSCRIBERS_FRAGMENT_TAG.
						getFragmentManager().beginTransaction().replace(R.id.subscribers,
								segmentsFragment).commit();
						switchViews(SUBSCRIBER_LIST);
						setTitle(getString(R.string.send_to_segment));
						break;

					case SEND_TO_SUBSCRIBERS:
						FiBa.log(RecipientsActivity.this, "Recipients Type",
								"Type", "Specific Subscribers");
						subscribersFragment = SubscribersFragment
								.newInstance(getAccount(), listId, color);
						getFragmentManager().beginTransaction().replace(R.id.subscribers,
								subscribersFragment, SUBSCRIBERS_FRAGMENT_TAG).commit();
						switchViews(SUBSCRIBER_LIST);
						setTitle(getString(R.string.recipients));
						break;
				}
			}
		});

		listsFragment = ListsFragment.newInstance(getAccount());

		getFragmentManager().beginTransaction().replace(R.id.lists, listsFragment).commit();

		setTitle(getString(R.string.recipients));
	}

	/**
	 * Sending to the list and to chosen subscribers is always offered. The segment option is
	 * inserted at index 1 when the list has segments, giving the order list, segment, subscribers.
	 */
	public void generateOptions(String listId) {
		List<Option> options = new ArrayList<>(Arrays.asList(
				new Option(SEND_TO_LIST, getString(R.string.send_to_list)),
				new Option(SEND_TO_SUBSCRIBERS, getString(R.string.send_to_subscribers))));

		if (SnapApp.hasSegments(listId)) {
			options.add(1, new Option(SEND_TO_SEGMENT, getString(R.string.send_to_segment)));
		}

		optionsAdapter.clear();
		optionsAdapter.addAll(options);
		optionsAdapter.notifyDataSetChanged();
	}

	/**
	 * Moving back fades in and slides out right, while moving forward slides in left. The menu is
	 * refreshed on every call, even when the screen does not change.
	 */
	private void switchViews(int next) {
		if (currentView != next) {
			if (currentView > next) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
			} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			}
			flipper.setDisplayedChild(next);
		}
		currentView = next;
		flipper.getCurrentView().requestFocus();

		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.next, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		if (item.getItemId() == R.id.next) {
			startPreviewActivity();
		} else {
			value = super.onOptionsItemSelected(item);
		}
		return value;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.next);
		// Next appears only after the subscriber option is picked, and it is enabled only once a
		// subscriber of this list is selected.
		if (targetGroup == SEND_TO_SUBSCRIBERS && showNextArrow) {
			item.setVisible(true);
			item.setEnabled(DraftManager.isSubscriberSelected(listId));
		} else {
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void startPreviewActivity() {
		Intent intent = new Intent(this, PreviewActivity.class);
		intent.putExtra("list_id", listId);

		// Each target adds its own extras. The subscriber target sends the ids currently selected
		// for this list.
		switch (targetGroup) {
			case SEND_TO_LIST:
				intent.putExtra("target", "target_list");
				break;

			case SEND_TO_SEGMENT:
				intent.putExtra("target", "target_segment");
				intent.putExtra("segment_id", segmentId);
				intent.putExtra("segment_name", segmentName);
				break;

			case SEND_TO_SUBSCRIBERS:
				intent.putExtra("target", "target_subscribers");
				ArrayList<String> selectedSubscribers = DraftManager.getSelectedSubscribers(listId);
				intent.putStringArrayListExtra("subscribers", selectedSubscribers);
				break;
		}

		startActivity(intent);
	}

	@Override
	public void onListSelected(String id, int size) {
		// A list with no members is refused with a toast, and the flipper stays on the lists
		// screen.
		if (size == 0) {
			Toast.makeText(this, R.string.recipients_required_message,
					Toast.LENGTH_SHORT).show();
		} else {
			FiBa.log(this, "List Selected", "Size", size);
			listId = id;
			generateOptions(id);
			switchViews(OPTIONS);
		}
	}

	@Override
	public void onSegmentSelected(String id, String name) {
		segmentId = id;
		segmentName = name;
		startPreviewActivity();
	}

	@Override
	public void onBackPressed() {
		showNextArrow = false;
		// The subscribers fragment is told about back before the screen changes.
		if (subscribersFragment != null) {
			subscribersFragment.onBackPressed();
		}
		if (currentView > 0) {
			switchViews(currentView - 1);
			if (currentView <= 12) {
				setTitle(getString(R.string.recipients));
			} else {
				switch (targetGroup) {
					case SEND_TO_LIST:
					case SEND_TO_SUBSCRIBERS:
						setTitle(getString(R.string.recipients));
						break;
					case SEND_TO_SEGMENT:
						setTitle(getString(R.string.send_to_segment));
						break;
				}
			}
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One row of the options screen: a target id and its label.
	 */
	private class Option {
		int id;
		String name;

		Option(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
