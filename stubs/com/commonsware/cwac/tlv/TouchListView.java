// Stand-in for CWAC TouchListView (a drag-and-drop ListView; no package registry serves it):
// a plain ListView that keeps the drop and remove listeners it is handed.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TouchListView extends ListView {

	/** Drop listener (the app implements it without members). */
	public interface a {
	}

	/** Remove listener (the app implements it without members). */
	public interface b {
	}

	private a dropListener;
	private b removeListener;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void a(a listener) {
		dropListener = listener;
	}

	public void a(b listener) {
		removeListener = listener;
	}
}
