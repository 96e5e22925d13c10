package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.taltelio.android.wp7ui.util.OverScrollHelper;

/**
 * A ListView that reports data set changes of whichever adapter it holds to one
 * {@link AdapterView.OnDataSetChangedListener}.
 */
public class ListView extends android.widget.ListView {
	public static final String TAG = ListView.class.getSimpleName();
	
	private AdapterView.OnDataSetChangedListener dataSetListener;
	private ListAdapter observedAdapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (dataSetListener != null) dataSetListener.onDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			if (dataSetListener != null) dataSetListener.onDataSetChanged();
		}
	};
	
	public ListView(final Context context) {
		super(context);
	}
	
	public ListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/** Sets the view shown while the list is empty. */
	public final void attachEmptyView(final View emptyView) {
		setEmptyView(emptyView);
	}
	
	/** Sets the adapter. */
	public final void setListAdapter(final ListAdapter adapter) {
		setAdapter(adapter);
	}
	
	/** Sets the listener told of data set changes of the current and any later adapter. */
	public final void setOnDataSetChangedListener(final AdapterView.OnDataSetChangedListener listener) {
		dataSetListener = listener;
	}
	
	/** Sets up a default list: no overscroll. */
	public final void disableOverScroll() {
		OverScrollHelper.disableOverScroll(this);
	}
	
	@Override
	public void setAdapter(final ListAdapter adapter) {
		if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(observer);
		super.setAdapter(adapter);
		observedAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
	}
}
