/*
 * Reports Wi-Fi state to status-bar listeners. Any Wi-Fi state, network, signal or access-point
 * broadcast posts a notify, and notifyListeners then reads WifiManager directly to build a
 * WifiState from signal strength, the enabled flag, a supplicant code and hotspot state. The
 * constructor registers the receiver but schedules no notify, so the first state arrives when
 * addListener schedules one or when a broadcast comes in. The receiver is registered once and
 * removed when the last listener unregisters.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiProvider extends StatusProvider<WifiState> {
	protected static String TAG = WifiProvider.class.getSimpleName();
	
	private final Context context;
	
	private WifiManager wifiManager;
	
	private static WifiProvider instance = null;
	private static boolean initialized = false;
	
	/**
	 * Hidden WifiManager methods are looked up once by reflection. Each stays null where the
	 * platform lacks it, and only isWifiApEnabledMethod is used below.
	 */
	private static Method isWifiApEnabledMethod = null;
	private static Method getWifiApConfigMethod = null;
	
	private static final IntentFilter filter = new IntentFilter();
	
	/**
	 * Set from the vendor link-state broadcast. While it is true, the hotspot counts as on without
	 * asking WifiManager.
	 */
	private boolean wifiApLinked = false;
	static {
		try {
			isWifiApEnabledMethod = WifiManager.class.getMethod("isWifiApEnabled");
			
			if (isWifiApEnabledMethod != null)
				isWifiApEnabledMethod.setAccessible(true);
		} catch (NoSuchMethodException nsme) {}
		
		try {
			getWifiApConfigMethod = WifiManager.class.getMethod("getWifiApConfiguration");
			
			if (getWifiApConfigMethod != null)
				getWifiApConfigMethod.setAccessible(true);
		} catch (NoSuchMethodException nsme) {}
		
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction("com.motorola.mynet.AP_LINK_STATE_CHANGE");
	}
	
	private WifiProvider(final Context context) {
		this.context = context.getApplicationContext();
		
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		
		register();
	}
	
	public static final synchronized WifiProvider getInstance(final Context context) {
		if (instance == null) instance = new WifiProvider(context);
		
		WifiProvider.initialized = true;
		
		return instance;
	}
	
	public static final boolean isInitialized() {
		return WifiProvider.initialized;
	}
	
	@Override
	protected final synchronized void register() {
		if (!scheduled) {
			context.registerReceiver(wifiReceiver, filter);
		}
		
		scheduled = true;
	}
	
	/**
	 * Returns true if the vendor broadcast reported a link. Otherwise it returns the reflective
	 * result, or false when the method is missing or its call throws.
	 */
	private boolean isWifiApEnabled() {
		boolean enabled = false;
		
		if (wifiApLinked) {
			return true;
		}
		
		if (isWifiApEnabledMethod != null) {
			try {
				enabled = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
			} catch (Exception err) {}
		}
		
		return enabled;
	}
	
	@Override
	protected final synchronized void notifyListeners() {
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		
		final WifiInfo info = wifiManager.getConnectionInfo();
		
		// -1 means no signal and is kept when Wi-Fi is off or the level calculation throws.
		int strength = -1;
		
		if (wifiEnabled) {
			try {
				// With 45 levels, calculateSignalLevel returns 0..44, and the +1 shifts this to
				// 1..45, so even the weakest connected reading stays distinct from -1.
				strength = WifiManager.calculateSignalLevel(
						info.getRssi(), 45) + 1;
			} catch (ArithmeticException ae) {
				strength = -1;
			}
		}
		
		// Scales the level to a percentage with integer division. A raw level of 44 gives 45 * 100
		// / 45 = 100, and a raw level of 0 gives 1 * 100 / 45 = 2.
		if (strength != -1) strength = Math.round(strength * 100 / 45);
		
		final SupplicantState supplicantState = info.getSupplicantState();
		
		// Maps each supplicant state to the fixed code WifiState receives. Any state not listed
		// falls to 11.
		int supplicantCode = -1;
		
		if (supplicantState == SupplicantState.ASSOCIATED) supplicantCode = 0;
		else if (supplicantState == SupplicantState.ASSOCIATING) supplicantCode = 1;
		else if (supplicantState == SupplicantState.COMPLETED) supplicantCode = 2;
		else if (supplicantState == SupplicantState.DISCONNECTED) supplicantCode = 3;
		else if (supplicantState == SupplicantState.DORMANT) supplicantCode = 4;
		else if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) supplicantCode = 5;
		else if (supplicantState == SupplicantState.GROUP_HANDSHAKE) supplicantCode = 6;
		else if (supplicantState == SupplicantState.INACTIVE) supplicantCode = 8;
		else if (supplicantState == SupplicantState.INVALID) supplicantCode = 9;
		else if (supplicantState == SupplicantState.SCANNING) supplicantCode = 10;
		else supplicantCode = 11;
	
		final boolean apEnabled = isWifiApEnabled();
		
		this.state = new WifiState(strength, wifiEnabled, supplicantCode, apEnabled);
				
		// Call super.
		super.notifyListeners();
	}
	
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent != null) {
				final String intentAction = intent.getAction();
				
				if (intentAction != null) {
					// A "wifi_state" extra of 1 marks the hotspot as linked, and a missing extra
					// reads as 0, meaning unlinked.
					if (intentAction.equals("com.motorola.mynet.AP_LINK_STATE_CHANGE")) {
						final int state = intent.getIntExtra("wifi_state", 0);
						wifiApLinked = state == 1;
					}
					
					// Schedule an update.
					if (enabled) scheduleNotify();
				}
			}
		}
	};
	
	@Override
	public final synchronized void unregister(final Listener<WifiState> l) {
		// The receiver stays while other listeners remain; the last one to leave removes it.
		removeListener(l);
		if (!listeners.isEmpty()) return;
		
		// An IllegalArgumentException from unregistering a receiver that is not registered is
		// ignored.
		try {
			context.unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException err) {}
		
		// Call super.
		super.unregister(l);
	}
}
