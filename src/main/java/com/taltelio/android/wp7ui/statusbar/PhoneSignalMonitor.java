/*
 * Keeps a single shared monitor that turns telephony callbacks and connectivity and WiMAX
 * broadcasts into PhoneState snapshots. The phone listener and the broadcast receiver store the
 * latest SignalStrength, ServiceState, call state and WiMAX values, then call updateSignalLevel.
 * That method picks a source by radio type and stores signalLevel through setLevel. While enabled,
 * callbacks and setLevel call scheduleNotify, and notifyListeners reads live telephony and
 * connectivity values to build the PhoneState. register runs once from the constructor, guarded by
 * scheduled, and unregister tears every callback down when the last listener leaves.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.taltelio.android.wp7ui.util.SystemPropertiesProxy;

import java.lang.reflect.Field;

public class PhoneSignalMonitor extends StatusProvider<PhoneState>
{
	protected static String tag = PhoneSignalMonitor.class.getSimpleName();
	
	/**
	 * Created lazily by getInstance and never cleared in this class.
	 */
	private static PhoneSignalMonitor instance;
	/**
	 * Set on every getInstance call, including calls that reuse an existing instance.
	 */
	private static boolean initialized = false;
	
	private static final String[] signalLabels = new String[]
	{
		"none", "poor", "moderate", "good", "great"
	};
	
	/**
	 * One filter is shared by every registration of the receiver; register adds it once.
	 */
	private final static IntentFilter stateFilter = new IntentFilter();
	
	/**
	 * Only some of these actions get their own handling in onReceive; any other matched action
	 * still reaches the closing scheduleNotify when enabled.
	 */
	static
	{
		stateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		stateFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		stateFilter.addAction("android.net.wimax.SIGNAL_LEVEL_CHANGED");
		stateFilter.addAction("android.net.wimax.WIMAX_STATE_CHANGE");
		stateFilter.addAction("android.net.wimax.WIMAX_STATUS_CHANGED");
		stateFilter.addAction("android.intent.action.WIMAX_SIGNAL_CHANGED");
		stateFilter.addAction("com.htc.net.wimax.STATE_CHANGE");
		stateFilter.addAction("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE");
		stateFilter.addAction("com.htc.net.wimax.WIMAX_ENABLED_CHANGED");
		stateFilter.addAction("com.htc.net.FourG.NETWORK_IDS_CHANGED");
		stateFilter.addAction("com.htc.net.wimax.RSSI_CHANGED");
		stateFilter.addAction("com.htc.net.FourG.RSSI_CHANGED");
		stateFilter.addAction("com.htc.net.wimax.WIMAX_4G_AVAILABLE");
		stateFilter.addAction("com.htc.net.wimax.ON_BACKOFF_STATE_ACTION");
		stateFilter.addAction("com.htc.net.wimax.ERROR_CODE_RETURN");
		stateFilter.addAction("com.cyanogenmod.intent.action.DBM_SIGNAL_CHANGED");
		stateFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		stateFilter.addAction("android.intent.action.SERVICE_STATE");
		stateFilter.addAction("android.intent.action.SIG_STR");
		stateFilter.addAction("com.motorola.android.net.conn.CONNECTIVITY_CHANGE");
		stateFilter.addAction("com.lge.ims.action.AIRPLANE_MODE_ON");
		stateFilter.addAction("com.lge.ims.action.MOBILE_NETWORK_DISABLE");
	}
	
	/**
	 * getIdentifier returns 0 when the platform has no such resource, so the static block below
	 * checks for 0 before reading a value.
	 */
	private static final int hspaDistinguishableId = Resources.getSystem().getIdentifier(
			"config_hspa_data_distinguishable", "bool", "android");
	
	private static final int alwaysUseCdmaRssiId = Resources.getSystem().getIdentifier(
			"config_alwaysUseCdmaRssi", "bool", "android");
	
	private static final int showMin3GId = Resources.getSystem().getIdentifier(
			"config_showMin3G", "bool", "android");
	
	private static final int showPhoneRssiForDataId = Resources.getSystem().getIdentifier(
			"config_showPhoneRSSIForData", "bool", "android");
	
	/**
	 * Each flag is false when its resource is absent or cannot be read.
	 */
	private static final boolean hspaDistinguishable;
	private static final boolean alwaysUseCdmaRssi;
	private static final boolean showMin3G;
	private static final boolean showPhoneRssiForData;
	
	/**
	 * Locals collect the values so that each final field is assigned exactly once, even when a
	 * read throws.
	 */
	static
	{
		boolean hsDist = false;
		boolean cdmaRssi = false;
		boolean min3G = false;
		boolean phoneRssiData = false;
		
		if (hspaDistinguishableId != 0)
		{
			try
			{
				hsDist = Resources.getSystem().getBoolean(hspaDistinguishableId);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		if (alwaysUseCdmaRssiId != 0)
		{
			try
			{
				cdmaRssi = Resources.getSystem().getBoolean(alwaysUseCdmaRssiId);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		if (showMin3GId != 0)
		{
			try
			{
				min3G = Resources.getSystem().getBoolean(showMin3GId);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		if (showPhoneRssiForDataId != 0)
		{
			try
			{
				phoneRssiData = Resources.getSystem().getBoolean(showPhoneRssiForDataId);
			}
			catch (Resources.NotFoundException ignored)
			{
			}
		}
		
		hspaDistinguishable = hsDist;
		alwaysUseCdmaRssi = cdmaRssi;
		showMin3G = min3G;
		showPhoneRssiForData = phoneRssiData;
	}
	
	private final Context appContext;
	private ConnectivityManager connectivityManager;
	
	private TelephonyManager telephonyManager;
	private WimaxManager wimaxManager;
	
	/**
	 * Latest values from the phone listener; updateSignalLevel does nothing until signalStrength
	 * has arrived at least once.
	 */
	private ServiceState serviceState;
	private SignalStrength signalStrength;
	/**
	 * Created lazily in updateSignalLevel and dropped in unregister, so a later update builds a
	 * new one.
	 */
	private StatusBarSignalHelper helper;
	
	// Cached lookups: 0 = not checked yet, 1 = present, -1 = absent.
	private int hspapCache = 0;
	private int wimaxCache = 0;
	private int lteCache = 0;
	private int hspaPlusCache = 0;
	/**
	 * This starts from the WiMAX config and is replaced by WiMAX status broadcasts. While it is
	 * true, notifyListeners publishes wimaxLevel instead of the telephony-derived level.
	 */
	private boolean wimaxEnabled = WimaxManager.isWimaxConfigEnabled();
	/**
	 * Set from ConnectivityManager in notifyListeners, and from WimaxUtils in isWimaxActive only
	 * while it is false.
	 */
	private boolean wimaxConnected = false;
	
	/**
	 * A percentage written by the WiMAX broadcasts; notifyListeners copies it into signalLevel
	 * while wimaxEnabled is true.
	 */
	private int wimaxLevel = 0;
	private int unusedSignal = -1;
	
	private int wimaxState = 0;
	private int wimaxStateDetail = 0;
	
	/**
	 * Only overwritten when a broadcast carries a real dbm extra, and dbmValid stays false until
	 * the first one.
	 */
	private int dbmLevel = 0;
	private boolean dbmValid = false;
	
	private boolean callForwarding = false;
	
	/**
	 * Written by setLevel and replaced by wimaxLevel in notifyListeners while WiMAX is enabled.
	 */
	private int signalLevel = 0;
	/**
	 * Refreshed only in notifyListeners, so updateSignalLevel sees the type from the last
	 * published state.
	 */
	private int networkType = PhoneState.networkTypeUnknown;
	
	
	/**
	 * Asks whether the platform's TelephonyManager declares a readable WIMAX network-type
	 * constant, not whether WiMAX is connected.
	 */
	private static boolean isWimaxNetwork(TelephonyManager telephonyManager)
	{
		return getNetworkTypeConstant(telephonyManager, "NETWORK_TYPE_WIMAX") != PhoneState.networkTypeUnknown;
	}
	
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;
			
			final String action = intent.getAction();
			// WiMAX actions update the WiMAX fields and then recompute the level.
			if (action != null && (action.equals("android.net.wimax.WIMAX_STATUS_CHANGED")
					|| action.equals("android.net.wimax.SIGNAL_LEVEL_CHANGED")
					|| action.equals("android.net.wimax.WIMAX_STATE_CHANGE")
					|| action.equals("android.intent.action.WIMAX_SIGNAL_CHANGED")
					|| action.equals("com.htc.net.wimax.RSSI_CHANGED")
					|| action.equals("com.htc.net.wimax.WIMAX_ENABLED_CHANGED")
					|| action.equals("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE")
					|| action.equals("com.htc.net.wimax.STATE_CHANGE")))
			{
				if ("android.net.wimax.WIMAX_STATUS_CHANGED".equals(action))
				{
					// A missing extra defaults to 1 and so counts as disabled; 3 enables; any
					// other value asks wimaxManager.
					final int wimaxStatus = intent.getIntExtra("wimax_status", 1);
					switch (wimaxStatus)
					{
						case 1:
							wimaxEnabled = false;
							break;
						case 3:
							wimaxEnabled = true;
							break;
						default:
							wimaxEnabled = wimaxManager.isEnabled();
					}
				}
				else if ("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action))
				{
					// The vendor extra maps 0 and 1 to off and 2 and 3 to on; a missing extra
					// defaults to 1, which is off.
					final int htcWimaxState = intent.getIntExtra("curWimaxEnabledState", 1);
					switch (htcWimaxState)
					{
						case 0:
						case 1:
							wimaxEnabled = false;
							break;
						case 2:
						case 3:
							wimaxEnabled = true;
							break;
						default:
							wimaxEnabled = wimaxManager.isEnabled();
					}
				}
				else if ("android.net.wimax.SIGNAL_LEVEL_CHANGED".equals(action))
				{
					final int wimaxSignalLevel = intent.getIntExtra("newSignalLevel", 0);
					// Each step is worth 25, so newSignalLevel 4 gives 100 and 2 gives 50.
					wimaxLevel = wimaxSignalLevel * 25;
				}
				else if ("android.net.wimax.WIMAX_STATE_CHANGE".equals(action))
				{
					wimaxState = intent.getIntExtra("WimaxState", 0);
					wimaxStateDetail = intent.getIntExtra("WimaxStateDetail", 8);
				}
				else if ("com.htc.net.wimax.STATE_CHANGE".equals(action))
					wimaxState = intent.getIntExtra("newState", 0);
				else if ("com.htc.net.wimax.RSSI_CHANGED".equals(action))
				{
					// Clamped to a percentage: 3 or more gives 100, 2 gives 40, 1 gives 20, and 0
					// or less, including the -200 default, gives 0.
					final int rssiLevel = intent.getIntExtra("newRssiLevel", -200);
					if (rssiLevel >= 3)
						wimaxLevel = 100;
					else if (rssiLevel <= 0)
						wimaxLevel = 0;
					else
						wimaxLevel = rssiLevel * 20;
					
					// A zero result falls back to wimaxManager's own level, also scaled by 20, so
					// a level of 3 gives 60.
					if (wimaxLevel == 0)
					{
						final int htcWimaxSignalLevel = wimaxManager.getSignalLevel(rssiLevel);
						wimaxLevel = htcWimaxSignalLevel * 20;
					}
				}
				updateSignalLevel();
			}
			else if (action != null && action.equals("com.cyanogenmod.intent.action.DBM_SIGNAL_CHANGED"))
			{
				// Integer.MAX_VALUE marks a missing extra, which leaves the previous reading in
				// place.
				final int newDbm = intent.getIntExtra("dbm", Integer.MAX_VALUE);
				if (newDbm != Integer.MAX_VALUE)
				{
					dbmLevel = newDbm;
					dbmValid = true;
				}
			}
			// Runs for every action, including those that only match the filter.
			if (enabled)
				scheduleNotify();
		}
	};
	
	private boolean messageWaiting = false;
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	
	/**
	 * Callbacks that carry signal data store it and recompute the level; the others only notify.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener()
	{
		public final void onCallForwardingIndicatorChanged(boolean callForwarding)
		{
			PhoneSignalMonitor.this.callForwarding = callForwarding;
			if (enabled)
				scheduleNotify();
		}
		
		public final void onServiceStateChanged(ServiceState serviceState)
		{
			PhoneSignalMonitor.this.serviceState = serviceState;
			updateSignalLevel();
		}
		
		public final void onMessageWaitingIndicatorChanged(boolean mwi)
		{
			messageWaiting = mwi;
			if (enabled)
				scheduleNotify();
		}
		
		public final void onCellLocationChanged(CellLocation location)
		{
			if (enabled)
				scheduleNotify();
		}
		
		public final void onCallStateChanged(int callState, String incomingNumber)
		{
			PhoneSignalMonitor.this.callState = callState;
			// On CDMA the call state chooses between CDMA and EVDO readings in updateSignalLevel,
			// so the level must be recomputed.
			if (SignalLevelUtil.isCdma(signalStrength))
				updateSignalLevel();
			else if (enabled)
				scheduleNotify();
		}
		
		public final void onDataActivity(int direction)
		{
			if (enabled)
				scheduleNotify();
		}
		
		public final void onDataConnectionStateChanged(int state, int networkType)
		{
			if (enabled)
				scheduleNotify();
		}
		
		public final void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			PhoneSignalMonitor.this.signalStrength = signalStrength;
			updateSignalLevel();
		}
	};
	
	/**
	 * Registration happens here, so callbacks start before any listener is added.
	 */
	private PhoneSignalMonitor(Context context)
	{
		appContext = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		wimaxManager = new WimaxManager(context);
		
		register();
	}
	
	/**
	 * Reads the named static field from the TelephonyManager's runtime class by reflection;
	 * getDeclaredField sees only that exact class, and any failure yields networkTypeUnknown.
	 */
	private static final int getNetworkTypeConstant(TelephonyManager telephonyManager, String name)
	{
		if (telephonyManager == null)
			return PhoneState.networkTypeUnknown;
		
		try
		{
			Field field = telephonyManager.getClass().getDeclaredField(name);
			if (field == null)
				return PhoneState.networkTypeUnknown;
			else
				return (Integer) field.get(telephonyManager);
		}
		catch (NoSuchFieldException expected)
		{
		}
		catch (NoSuchFieldError expected)
		{
		}
		catch (Throwable t)
		{
		}
		return PhoneState.networkTypeUnknown;
	}
	
	/**
	 * The reflection lookup runs once per instance; the result is kept in the tri-state cache.
	 */
	public final boolean isHspaP()
	{
		if (this.hspapCache == 0)
		{
			if (getNetworkTypeConstant(telephonyManager, "NETWORK_TYPE_HSPAP") == PhoneState.networkTypeUnknown)
				this.hspapCache = -1;
			else
				this.hspapCache = 1;
		}
		return this.hspapCache == 1;
	}
	
	public final boolean isHspaPlus()
	{
		if (this.hspaPlusCache == 0)
		{
			if (getNetworkTypeConstant(telephonyManager, "NETWORK_TYPE_HSPAPLUS") == PhoneState.networkTypeUnknown)
				this.hspaPlusCache = -1;
			else
				this.hspaPlusCache = 1;
		}
		return this.hspaPlusCache == 1;
	}
	
	public final boolean isWimax()
	{
		if (wimaxCache == 0)
		{
			if (!isWimaxNetwork(telephonyManager))
				wimaxCache = -1;
			else
				wimaxCache = 1;
		}
		return wimaxCache == 1;
	}
	
	public final boolean isLte()
	{
		if (this.lteCache == 0)
		{
			if (getNetworkTypeConstant(telephonyManager, "NETWORK_TYPE_LTE") == PhoneState.networkTypeUnknown)
				this.lteCache = -1;
			else
				this.lteCache = 1;
		}
		return this.lteCache == 1;
	}
	
	public final static boolean isShowMin3G()
	{
		return showMin3G;
	}
	
	/**
	 * True when the current network type equals the platform WIMAX constant; otherwise it relies
	 * on wimaxConnected, which stays true until notifyListeners reads a disconnected WiMAX
	 * NetworkInfo.
	 */
	public final boolean isWimaxActive()
	{
		if (isWimaxNetwork(telephonyManager)
			&& networkType == getNetworkTypeConstant(telephonyManager, "NETWORK_TYPE_WIMAX"))
			return true;
		
		if (!wimaxConnected)
			wimaxConnected = WimaxUtils.isWimaxOn(appContext);
		return wimaxConnected;
	}
	
	/**
	 * Synchronized so only one instance is built; the context is used only on the first call and
	 * later contexts are ignored.
	 */
	public final static synchronized PhoneSignalMonitor getInstance(Context context)
	{
		if (instance == null)
			instance = new PhoneSignalMonitor(context);
		
		initialized = true;
		return instance;
	}
	
	public final static boolean isInitialized()
	{
		return initialized;
	}
	
	public final boolean isMobileDataEnabled()
	{
		return SignalLevelUtil.isMobileDataConnected(connectivityManager);
	}
	
	/**
	 * All telephony and broadcast callbacks are torn down once the last listener is removed. An
	 * already-unregistered receiver is tolerated.
	 */
	public final void unregister(Listener<PhoneState> l)
	{
		removeListener(l);
		if (!listeners.isEmpty())
			return;
		
		// LISTEN_NONE stops every telephony callback on this listener.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		try
		{
			appContext.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		
		// Helper teardown failures are swallowed so the rest of unregister still runs.
		try
		{
			if (helper != null)
				helper.unregisterListeners();
			helper = null;
		}
		catch (Throwable t)
		{
		}
		super.unregister(l);
	}
	
	/**
	 * The scheduled flag keeps the telephony listener and receiver from being registered twice.
	 */
	protected final synchronized void register()
	{
		if (!scheduled)
		{
			telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
					| PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_DATA_ACTIVITY
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_SERVICE_STATE);
			appContext.registerReceiver(receiver, stateFilter);
		}
		scheduled = true;
	}
	
	/**
	 * Once set, nothing in this class resets it, so every later update tries the helper first.
	 */
	private boolean forceUpdate = false;
	
	public final void forceUpdate()
	{
		forceUpdate = true;
	}
	
	private int hsdpaCategory = 0;
	
	/**
	 * Result is cached: categories 10 and 14 give true, any other value, the default 8 or a read
	 * failure give false.
	 */
	public final boolean isHsdpaCategory()
	{
		if (hsdpaCategory != 0)
			return hsdpaCategory == 1;
		
		try
		{
			final int category = SystemPropertiesProxy.getInt(appContext, "ro.ril.hsdpa.category", 8);
			if (category == 10 || category == 14)
				hsdpaCategory = 1;
			else
				hsdpaCategory = -1;
		}
		catch (Throwable t)
		{
			hsdpaCategory = -1;
		}
		return hsdpaCategory == 1;
	}
	
	protected final void notifyListeners()
	{
		// Without a TelephonyManager no state is built or published.
		if (telephonyManager != null)
		{
			final NetworkInfo gsmNet = connectivityManager != null
					? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					: null;
			final boolean gsmConnected = gsmNet != null
					? gsmNet.isConnected()
					: false;
			
			final NetworkInfo wimaxNet = connectivityManager != null
					? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
					: null;
			if (wimaxNet != null)
				wimaxConnected = wimaxNet.isConnected();
			
			// While WiMAX is enabled its broadcast level replaces the telephony-derived level.
			if (wimaxEnabled)
				signalLevel = wimaxLevel;
			
			networkType = telephonyManager.getNetworkType();
			
			// Apart from signalLevel and callForwarding, every value is read live; airplane mode
			// counts as on for any non-zero setting.
			state = new PhoneState(signalLevel, telephonyManager.getPhoneType(),
					telephonyManager.getSimState(), telephonyManager.getNetworkType(),
					telephonyManager.getDataActivity(), telephonyManager.getCallState(), telephonyManager.getDataState(),
					telephonyManager.isNetworkRoaming(), callForwarding, gsmConnected,
					appContext != null && Settings.System.getInt(appContext.getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON, 0) != 0);
			super.notifyListeners();
		}
	}
	
	/**
	 * Tries each source in turn and stops at the first usable one; each branch ends in setLevel,
	 * except the last branch when WiMAX is not active, which leaves signalLevel as it was.
	 */
	private final void updateSignalLevel()
	{
		final SignalStrength signalStrength = this.signalStrength;
		if (signalStrength == null)
			return;
		
		int helperLevel = 0;
		try
		{
			// With forceUpdate or active WiMAX the helper level is scaled by 25 and capped at 100,
			// so 3 gives 75 and 5 gives 100; Integer.MAX_VALUE, zero or a thrown error falls
			// through to the readings below.
			if (forceUpdate || isWimaxActive())
			{
				if (helper == null)
					helper = new StatusBarSignalHelper(appContext);
				
				helperLevel = helper.resolveSignalLevel(signalStrength, serviceState);
				if (helperLevel != Integer.MAX_VALUE && helperLevel > 0)
				{
					setLevel(false, Math.min(helperLevel * 25, 100));
					return;
				}
			}
		}
		catch (Throwable t)
		{
		}
		// Scales the level by 5/4 before setLevel multiplies by 20, so 4 becomes 5 and then 100,
		// while 2 becomes 2 by integer division and then 40; a negative result means no level, so
		// the next checks run.
		final int signalLevelNew = SignalLevelUtil.getSignalLevel(signalStrength) * 5 / 4;
		if (signalLevelNew >= 0)
			setLevel(true, signalLevelNew);
		else if (signalStrength.isGsm() && SignalLevelUtil.isGsmBarAvailable())
		{
			final int gsmBars = SignalLevelUtil.getGsmBars(signalStrength) * 5 / 4;
			setLevel(true, gsmBars > 0
					? gsmBars
					: SignalLevelUtil.getGsmLevel(signalStrength));
		}
		else if (signalStrength.isGsm() && SignalLevelUtil.getGsmLevel(signalStrength) > 0)
			setLevel(true, SignalLevelUtil.getGsmLevel(signalStrength));
		else if (SignalLevelUtil.isCdma(signalStrength) && !isHighSpeedNetwork()
				&& SignalLevelUtil.getCdmaLevel(signalStrength) > 0)
			setLevel(true, SignalLevelUtil.getCdmaLevel(signalStrength));
		else if (SignalLevelUtil.isLte(signalStrength) || (isLte()
				&& networkType == PhoneState.networkTypeLte))
		{
			final int lteBars = SignalLevelUtil.getLteBars(signalStrength);
			setLevel(true, lteBars > 0
					? lteBars
					: SignalLevelUtil.getGsmLevel(signalStrength));
		}
		else if (isHighSpeedNetwork())
		{
			// EVDO bars count in sixths and go in as a percentage, so 3 bars give 50.
			int signalLevel = SignalLevelUtil.getEvdoLevel(signalStrength);
			if (signalLevel <= 0)
			{
				int evdoLevel = SignalLevelUtil.getEvdoBars(signalStrength);
				if (evdoLevel > 0)
				{
					setLevel(false, evdoLevel * 100 / 6);
					return;
				}
			}
			setLevel(true, signalLevel > 0
					? signalLevel
					: SignalLevelUtil.getCdmaLevel(signalStrength));
		}
		else if (SignalLevelUtil.isCdma(signalStrength))
		{
			int signalLevel;
			// During a call, off EVDO, or when the platform config asks for it, CDMA readings come
			// first, with a Samsung dBm level tried before the plain one.
			if (callState != TelephonyManager.CALL_STATE_IDLE || !isHighSpeedNetwork() || alwaysUseCdmaRssi)
			{
				// The assignment in the condition keeps the dBm level when it is positive; the
				// empty branch is what leaves it in place.
				if (isSamsungCdma() && (signalLevel = SignalLevelUtil.getCdmaDbmLevel(signalStrength)) > 0)
				{
				}
				else
					signalLevel = SignalLevelUtil.getCdmaLevel(signalStrength);
				if (signalLevel <= 0)
					signalLevel = SignalLevelUtil.getEvdoLevel(signalStrength);
			}
			else
				signalLevel = SignalLevelUtil.getEvdoLevel(signalStrength);
			setLevel(true, signalLevel);
		}
		else if (networkType == PhoneState.networkTypeUmts)
		{
			// The value is in sixths: 6 gives 100 and 3 gives 50. The fallback is a level, scaled by
			// setLevel.
			final int gsmLevel = SignalLevelUtil.getGsmLevelStrict(signalStrength);
			if (gsmLevel > 0)
				setLevel(false, gsmLevel * 100 / 6);
			else
				setLevel(true, SignalLevelUtil.getGsmLevel(signalStrength));
		}
		else
		{
			// Helper and GSM readings are compared as percentages, so helper 3 (75) beats GSM 3
			// (60).
			final int gsmLevel = SignalLevelUtil.getGsmLevel(signalStrength);
			if (isWimaxActive())
			{
				if (enabled)
					scheduleNotify();
				else if (helperLevel != Integer.MAX_VALUE && helperLevel * 25 > gsmLevel * 20)
					setLevel(false, Math.min(helperLevel * 25, 100));
				else
					setLevel(true, gsmLevel);
			}
		}
	}
	
	/**
	 * A level is multiplied by 20, so level 5 gives 100; otherwise the value is taken as a
	 * percentage already.
	 */
	private final void setLevel(boolean isLevel, int newSignalLevel)
	{
		if (isLevel == false)
			signalLevel = newSignalLevel;
		else
			signalLevel = 20 * newSignalLevel;
		
		if (enabled)
			scheduleNotify();
	}
	
	/**
	 * Reads the property as a string first and then as a boolean; errors count as false, and
	 * nothing is cached, so each call reads again.
	 */
	private boolean isSamsungCdma()
	{
		boolean samsungCdma = false;
		try
		{
			samsungCdma = SystemPropertiesProxy.get(appContext, "ro.ril.samsung_cdma", "false").equals("true");
		}
		catch (Throwable t)
		{
		}
		
		if (!samsungCdma)
		{
			try
			{
				samsungCdma = SystemPropertiesProxy.getBoolean(appContext, "ro.ril.samsung_cdma", false);
			}
			catch (Throwable t)
			{
			}
		}
		return samsungCdma;
	}
	
	/**
	 * Only the three EVDO types count here.
	 */
	private boolean isHighSpeedNetwork()
	{
		return networkType == PhoneState.networkTypeEvdo0 || networkType == PhoneState.networkTypeEvdoA
				|| networkType == PhoneState.networkTypeEvdoB;
	}
	
}
