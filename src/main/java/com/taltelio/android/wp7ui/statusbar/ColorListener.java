package com.taltelio.android.wp7ui.statusbar;

/**
 * A status-bar child with a slot index; an indexable StatusBarView slides its children in the
 * order of these indexes.
 */
public interface ColorListener {
	public int getIndex();
}
