/*
 * Callback interface that receives a single on/off state change.
 */
package com.taltelio.android.wp7ui.statusbar;

public interface StateListener
{
	public abstract void onStateChanged(boolean stateEnabled);
}
