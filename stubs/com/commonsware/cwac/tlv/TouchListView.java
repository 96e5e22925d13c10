// Stand-in for CWAC TouchListView (a drag-and-drop ListView; no package registry serves it):
// a plain ListView that keeps the drop and remove listeners it is handed.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TouchListView extends ListView {

	/** Drop listener (the app implements it without members). */
	public interface DropListener {
	}

	/** Remove listener (the app implements it without members). */
	public interface RemoveListener {
	}

	private DropListener dropListener;
	private RemoveListener removeListener;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}
}
