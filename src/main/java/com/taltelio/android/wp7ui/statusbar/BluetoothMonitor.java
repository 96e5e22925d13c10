/*
 * Keeps one app-wide source of Bluetooth status for the status bar. A receiver on the application
 * context updates the connected flag from ACL, connection-state and adapter-state broadcasts, and
 * each broadcast schedules a notify while the provider is enabled. notifyListeners reads enabled
 * and discovering from the adapter at that moment and publishes a new BluetoothState, where
 * connected counts only while the adapter is on. The constructor registers the receiver, and the
 * last listener to unregister removes it.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Publishes the Bluetooth adapter state (enabled, connected, discovering) as a BluetoothState
 * from the adapter's broadcasts. Without an adapter every flag is false.
 */
public final class BluetoothMonitor extends StatusProvider<BluetoothState> {
	protected static String tag = BluetoothMonitor.class.getSimpleName();
	
	private static BluetoothMonitor instance;
	/**
	 * Every getInstance call sets this flag, and isInstantiated reports whether any caller has
	 * asked for the monitor.
	 */
	private static boolean instantiated = false;
	
	private static final IntentFilter filter;
	static {
		// The filter is built once for the class and shared by every registration.
		filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}
	
	private final Context appContext;
	private final BluetoothAdapter adapter;
	
	/** Whether a device is connected, as last reported by a broadcast. */
	private boolean connected = false;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent == null) return;
			final String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// ACL broadcasts report directly that a remote device linked or dropped.
				connected = true;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				connected = false;
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// Only exactly STATE_CONNECTED counts as connected, so connecting and
				// disconnecting read as false.
				connected = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
						BluetoothAdapter.STATE_DISCONNECTED) == BluetoothAdapter.STATE_CONNECTED;
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
					!= BluetoothAdapter.STATE_ON) {
				// Any adapter state other than on clears the connected flag, and turning on leaves
				// the flag as it was.
				connected = false;
			}
			
			// Discovery broadcasts change no field but still schedule a notify, so the discovering
			// flag is read again.
			if (enabled) scheduleNotify();
		}
	};
	
	private BluetoothMonitor(final Context context) {
		appContext = context.getApplicationContext();
		
		BluetoothAdapter found = null;
		try {
			// getDefaultAdapter returns null on devices without Bluetooth, and a thrown error is
			// handled the same way.
			found = BluetoothAdapter.getDefaultAdapter();
		} catch (Throwable ignored) {
		}
		adapter = found;
		
		// Before any broadcast arrives, the starting connected flag comes from the headset and
		// A2DP profiles.
		connected = isAnyProfileConnected();
		register();
	}
	
	/**
	 * Only the first caller's context builds the instance; later contexts are ignored.
	 */
	public static final synchronized BluetoothMonitor getInstance(final Context context) {
		if (instance == null) instance = new BluetoothMonitor(context);
		
		instantiated = true;
		return instance;
	}
	
	public static final boolean isInstantiated() {
		return instantiated;
	}
	
	/**
	 * The adapter calls need the Bluetooth permissions on newer systems; a refusal reads as
	 * false.
	 */
	private boolean isAnyProfileConnected() {
		if (adapter == null) return false;
		try {
			return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
					BluetoothProfile.STATE_CONNECTED ||
				adapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
					BluetoothProfile.STATE_CONNECTED;
		} catch (Throwable t) {
			return false;
		}
	}
	
	@Override
	protected final synchronized void register() {
		// The scheduled flag stops the receiver from being registered twice.
		if (!scheduled) appContext.registerReceiver(receiver, filter);
		scheduled = true;
	}
	
	@Override
	protected final synchronized void notifyListeners() {
		boolean on = false, discovering = false;
		if (adapter != null) {
			try {
				on = adapter.isEnabled();
				discovering = on && adapter.isDiscovering();
			} catch (Throwable ignored) {
			}
		}
		// connected is ANDed with on, so a stale flag never shows while the adapter is off.
		state = new BluetoothState(on, on && connected, discovering);
		super.notifyListeners();
	}
	
	@Override
	public final synchronized void unregister(final Listener<BluetoothState> l) {
		// The receiver stays while other listeners remain; the last one to leave removes it.
		removeListener(l);
		if (!listeners.isEmpty()) return;
		
		try {
			// An IllegalArgumentException here means the receiver was not registered, and it is
			// ignored.
			appContext.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignored) {
		}
		super.unregister(l);
	}
}
