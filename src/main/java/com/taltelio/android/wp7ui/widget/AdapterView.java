package com.taltelio.android.wp7ui.widget;

/**
 * Callbacks of the library's list views.
 */
public final class AdapterView {
	
	private AdapterView() {}
	
	/**
	 * Told when the data set of a {@link ListView}'s adapter changes.
	 */
	public interface OnDataSetChangedListener {
		/** The data set changed or was invalidated. */
		void onDataSetChanged();
	}
	
}
