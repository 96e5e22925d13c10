package com.taltelio.android.wp7ui.statusbar;

/**
 * A status-bar icon that draws itself in one colour, set by the bar or the icon-colour setting.
 */
public interface ColorableView {
	public void setColor(int color);
}
