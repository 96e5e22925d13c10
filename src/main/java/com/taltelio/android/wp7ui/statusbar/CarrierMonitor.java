package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Publishes the network operator name as a CarrierState, refreshed on service-state, provider and
 * airplane-mode broadcasts. The name is never null: an unknown carrier is "".
 */
public final class CarrierMonitor extends StatusProvider<CarrierState> {
	protected static String tag = CarrierMonitor.class.getSimpleName();
	
	private static CarrierMonitor instance;
	private static boolean instantiated = false;
	
	private static final IntentFilter filter;
	static {
		filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_SERVICE_PROVIDERS_UPDATED);
		filter.addAction("android.intent.action.SERVICE_STATE");
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	}
	
	private final Context appContext;
	private final TelephonyManager telephonyManager;
	
	/** The name announced by the last provider broadcast, or null to ask TelephonyManager. */
	private String providerName;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent == null) return;
			
			if (TelephonyManager.ACTION_SERVICE_PROVIDERS_UPDATED.equals(intent.getAction())) {
				// The network name (PLMN) is preferred to the SIM's service provider name (SPN).
				final String plmn = intent.getStringExtra(TelephonyManager.EXTRA_PLMN);
				final String spn = intent.getStringExtra(TelephonyManager.EXTRA_SPN);
				if (intent.getBooleanExtra(TelephonyManager.EXTRA_SHOW_PLMN, false) && plmn != null) {
					providerName = plmn;
				} else if (intent.getBooleanExtra(TelephonyManager.EXTRA_SHOW_SPN, false) &&
						spn != null) {
					providerName = spn;
				} else {
					providerName = null;
				}
			} else {
				providerName = null;
			}
			
			if (enabled) scheduleNotify();
		}
	};
	
	private CarrierMonitor(final Context context) {
		appContext = context.getApplicationContext();
		telephonyManager = (TelephonyManager) appContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		register();
	}
	
	/**
	 * Only the first caller's context builds the instance; later contexts are ignored.
	 */
	public static final synchronized CarrierMonitor getInstance(final Context context) {
		if (instance == null) instance = new CarrierMonitor(context);
		
		instantiated = true;
		return instance;
	}
	
	public static final boolean isInstantiated() {
		return instantiated;
	}
	
	@Override
	protected final synchronized void register() {
		if (!scheduled) appContext.registerReceiver(receiver, filter);
		scheduled = true;
	}
	
	@Override
	protected final synchronized void notifyListeners() {
		String name = providerName;
		if (name == null && telephonyManager != null) {
			try {
				name = telephonyManager.getNetworkOperatorName();
			} catch (Throwable ignored) {
			}
		}
		state = new CarrierState(name == null ? "" : name);
		super.notifyListeners();
	}
	
	@Override
	public final synchronized void unregister(final Listener<CarrierState> l) {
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
