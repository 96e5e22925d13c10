/*
 * Shows the shared BatteryMonitor's level as text such as "57%". On attach the view takes the
 * monitor, hands it its live flag and registers as a listener; on detach it removes itself and
 * drops the reference. hide() blanks and collapses the view for good, and from then on updates and
 * visibility changes are ignored. The live, hidden and index values come from attributes in the
 * library namespace and are kept across save and restore in a Bundle.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * Shows the battery level as text, e.g. "57%", from BatteryMonitor.
 */
public final class BatteryPercent extends WPTextView
		implements ColorListener, StatusProvider.Listener {
	
	public static final String TAG = BatteryPercent.class.getSimpleName();
	
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.wp7ui.example/wp7ui";
	
	private BatteryMonitor monitor;
	private boolean hidden = false;
	private boolean live = true;
	private int index;
	
	@Override
	public final void onUpdate(final Object o) {
		final BatteryState battery = (BatteryState) o;
		// Updates are dropped while hidden so the blank text set by hide() stays.
		if (battery == null || hidden) return;
		setText(battery.getLevel() + "%");
	}
	
	public BatteryPercent(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BatteryPercent(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			// Missing attributes keep the field defaults, live true and index 0; the monitor is
			// still null here, so setLive only stores the flag.
			setLive(attrs.getAttributeBooleanValue(WINDOWS_UI_NAMESPACE, "live", live));
			index = attrs.getAttributeIntValue(WINDOWS_UI_NAMESPACE, "index", index);
		}
		setStyle(HELVETICA_MEDIUM);
	}
	
	@Override
	public final void setVisibility(final int visibility) {
		// Once hidden, no caller can make the view visible again.
		if (!hidden) super.setVisibility(visibility);
	}
	
	public final void hide() {
		hidden = true;
		setText("");
		super.setVisibility(GONE);
	}
	
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = BatteryMonitor.getInstance(getContext());
		// The monitor is one shared instance, so this flag is not per view.
		monitor.setLiveUpdates(live);
		monitor.addListener(this);
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListener(this);
		// Clearing the reference keeps a later setLive from reaching the monitor while detached.
		monitor = null;
	}
	
	@Override
	public final int getIndex() {
		return index;
	}
	
	private void setLive(final boolean live) {
		this.live = live;
		if (monitor != null) monitor.setLiveUpdates(live);
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putBoolean("live", live);
		bundle.putBoolean("hidden", hidden);
		bundle.putInt("index", index);
		return bundle;
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state) {
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superstate"));
		
		hidden = bundle.getBoolean("hidden");
		// super is called because the override would now refuse the change, hidden being already
		// true.
		if (hidden) super.setVisibility(GONE);
		
		setLive(bundle.getBoolean("live"));
		index = bundle.getInt("index");
	}
}
