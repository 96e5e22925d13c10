package com.taltelio.android.wp7ui.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;

import com.taltelio.android.wp7ui.widget.AdapterView;
import com.taltelio.android.wp7ui.widget.ListView;

/**
 * Base activity that shows a list view.
 */
public class WPListActivity extends WPActivity {
	protected ListAdapter listAdapter;
	protected ListView listView;
	
	private Handler handler = new Handler();
	private boolean contentLoaded = false;
	
	/**
	 * Posted after every content change. It is removed in onDestroy so it cannot run after the
	 * activity is destroyed.
	 */
	private Runnable requestListFocus = new Runnable() {
		@Override
		public final void run() {
			/* Focus ListView once it is available. */
			listView.focusableViewAvailable(listView);
		}
	};
	
	private AdapterView.OnDataSetChangedListener dataSetListener = new AdapterView.OnDataSetChangedListener() {
		@Override
		public final void onDataSetChanged() {
			onListChanged();
		}
	};
	
	/**
	 * This is a static no-op, so the data set listener always calls this method. A subclass method
	 * with the same name does not replace it.
	 */
	protected static void onListChanged() {}
	
	@Override
	protected void onRestoreInstanceState(final Bundle icicle) {
		/* Ensure ListView is initialized and set up properly. */
		ensureListView();
		/* Restore previous state via superclass. */
		super.onRestoreInstanceState(icicle);
	}
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(requestListFocus);
		super.onDestroy();
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		final View empty =
				findViewById(android.R.id.empty);
		listView = (ListView) findViewById(android.R.id.list);
		// A content view without android.R.id.list is rejected outright.
		if (listView == null) {
			throw new RuntimeException("Your content "
					+ "must have a ListView whose id attribute is 'android.R.id.list'");
		}
		if (empty != null) {
			// Attach the empty view to the list view.
			listView.attachEmptyView(empty);
			
		}
		// Register the listener for data set changes.
		listView.setOnDataSetChangedListener(dataSetListener);
		
		// This is false on the first call. Later calls reattach the kept adapter to a possibly new
		// ListView.
		if (contentLoaded) {
			// We have already loaded our contentview,
			// so re-attach our listAdapter to our ListView
			// in case we got a new ListView.
			final ListAdapter adapter = listAdapter;
			synchronized (this) {
				ensureListView();
				listAdapter = adapter;
				listView.setListAdapter(adapter);
			}
		}
		// Request focus once the list view is available.
		handler.post(requestListFocus);
		contentLoaded = true;
	}
	
	/**
	 * Ensure our ListView is initialized and set up properly.
	 */
	private void ensureListView() {
		// A default list is created only when none is set. setContentView triggers
		// onContentChanged, which then finds it by id.
		if (listView == null) {
			listView = new ListView(this);
			listView.disableOverScroll();
			listView.setId(android.R.id.list);
			setContentView(listView);
		}
	}
}
