package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The shared battery source: publishes a BatteryState (level in percent, charging) from the sticky
 * ACTION_BATTERY_CHANGED broadcast. With "by ten" on, the level is published in steps of ten.
 */
public final class BatteryMonitor extends StatusProvider<BatteryState> {
	protected static String tag = BatteryMonitor.class.getSimpleName();
	
	private static BatteryMonitor instance;
	private static boolean instantiated = false;
	
	private static final IntentFilter filter;
	static {
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	}
	
	private final Context appContext;
	
	/** Last level in percent and charging flag read from the broadcast. */
	private int level = 0;
	private boolean charging = false;
	private boolean byTen = false;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				readBattery(intent);
				if (enabled) scheduleNotify();
			}
		}
	};
	
	private BatteryMonitor(final Context context) {
		appContext = context.getApplicationContext();
		register();
	}
	
	/**
	 * Only the first caller's context builds the instance; later contexts are ignored.
	 */
	public static final synchronized BatteryMonitor getInstance(final Context context) {
		if (instance == null) instance = new BatteryMonitor(context);
		
		instantiated = true;
		return instance;
	}
	
	public static final boolean isInstantiated() {
		return instantiated;
	}
	
	/**
	 * Whether broadcasts are passed on to the listeners (the views' live flag).
	 */
	public final void setLiveUpdates(final boolean live) {
		setEnabled(live);
	}
	
	/**
	 * Publish the level rounded down to a multiple of ten (the "battery by ten" setting).
	 */
	public final void setByTen(final boolean byTen) {
		this.byTen = byTen;
		scheduleNotify();
	}
	
	/**
	 * The broadcast is sticky, so registering hands back the current battery state at once.
	 */
	@Override
	protected final synchronized void register() {
		if (!scheduled) {
			final Intent sticky = appContext.registerReceiver(receiver, filter);
			if (sticky != null) readBattery(sticky);
		}
		scheduled = true;
	}
	
	private void readBattery(final Intent intent) {
		final int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		level = scale > 0 ? raw * 100 / scale : raw;
		charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
	}
	
	@Override
	protected final synchronized void notifyListeners() {
		state = new BatteryState(byTen ? level / 10 * 10 : level, charging);
		super.notifyListeners();
	}
	
	@Override
	public final synchronized void unregister(final Listener<BatteryState> l) {
		// The receiver stays while other listeners remain; the last one to leave removes it.
		removeListener(l);
		if (!listeners.isEmpty()) return;
		
		try {
			appContext.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignored) {
		}
		super.unregister(l);
	}
}
