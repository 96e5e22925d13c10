/*
 * Maps Android SignalStrength readings to small bar levels for a status bar, per radio technology
 * (LTE, EVDO, CDMA, GSM), and reports whether mobile data is the active connection. Hidden
 * SignalStrength getters are found by reflection on first use and cached in static Method fields.
 * Each has an availability flag that turns false once lookup fails, so later calls skip the lookup
 * and return -1 or false. The public getters feed fixed threshold ladders, and where two metrics
 * are combined the weaker level wins. The static caches are not synchronized, so concurrent first
 * calls may each perform the lookup.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public final class SignalLevelUtil {

	public static final String TAG = SignalLevelUtil.class.getSimpleName();
	
	private static final Class<SignalStrength> SIGNAL_STRENGTH_CLASS = SignalStrength.class;
	
	/**
	 * Cached reflective handles for hidden SignalStrength getters; each stays null until its first
	 * successful lookup.
	 */
	private static Method lteRsrpMethod = null;
	private static Method lteSnrMethod = null;
	private static Method lteRssiMethod = null;
	private static Method lteRsrqMethod = null;
	private static Method lteCqiMethod = null;
	private static Method isLteMethod = null;
	private static Method lteLevelMethod = null;
	private static Method lteDbmMethod = null;
	private static Method levelMethod = null;
	private static Method gsmSignalBarMethod = null;
	private static Method evdoSignalBarMethod = null;
	/**
	 * The flags start true so the first call attempts the lookup; a failed lookup sets its flag
	 * false, and no code sets a false flag back to true.
	 */
	private static boolean lteRsrpAvailable = true, lteSnrAvailable = true, lteRssiAvailable = true, lteRsrqAvailable = true, lteCqiAvailable = true, isLteAvailable = true, lteLevelAvailable = true, lteDbmAvailable = true, levelAvailable = true, gsmSignalBarAvailable = true, evdoSignalBarAvailable = true;
	
	/**
	 * True only when an active network exists, is connected or connecting, and is of TYPE_MOBILE;
	 * a null manager or no active network gives false.
	 */
	public static final boolean isMobileDataConnected(ConnectivityManager connectivityManager) {
		if (connectivityManager == null)
			return false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null)
			return false;
		return (info.isConnectedOrConnecting() && (info.getType() == ConnectivityManager.TYPE_MOBILE));
	}
	
	/**
	 * Returns the hidden getLevel() result, or -1 when the method cannot be found or invoking it
	 * throws.
	 */
	public static final int getSignalLevel(SignalStrength sig) {
		try {
			// getDeclaredMethod throws rather than returning null for a missing method, so the
			// catch below is what records the method as unavailable.
			if (levelMethod == null && levelAvailable) {
				levelMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLevel");
				if (levelMethod != null) {
					levelMethod.setAccessible(true);
					levelAvailable = true;
				}
			}
		} catch (Throwable ex) {
			levelAvailable = false;
		}
		
		if (!levelAvailable)
			return -1;
		
		if (levelMethod != null)
			try {
				return (Integer) levelMethod.invoke(sig);
			} catch (Exception ex) {
			}
		
		return -1;
	}
	
	/**
	 * Same lookup pattern using getEvdoSignalBar, but clamps the result to 0..6, so 9 becomes 6
	 * and -2 becomes 0; -1 still means unavailable or failed.
	 */
	public static final int getEvdoBars(SignalStrength sig) {
		try {
			if (evdoSignalBarMethod == null && evdoSignalBarAvailable) {
				evdoSignalBarMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getEvdoSignalBar");
				if (evdoSignalBarMethod != null) {
					evdoSignalBarMethod.setAccessible(true);
					evdoSignalBarAvailable = true;
				}
			}
		} catch (Throwable ex) {
			evdoSignalBarAvailable = false;
		}
		
		if (!evdoSignalBarAvailable)
			return -1;
		
		if (evdoSignalBarMethod != null)
			try {
				return Math.max(Math.min((Integer) evdoSignalBarMethod.invoke(sig), 6), 0);
			} catch (Throwable ex) {
			}
		
		return -1;
	}
	
	/**
	 * Returns the hidden isLte() result; false covers both "not LTE" and "method missing or
	 * failed".
	 */
	public static final boolean isLte(SignalStrength sig) {
		try {
			if (isLteMethod == null && isLteAvailable) {
				isLteMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("isLte");
				if (isLteMethod != null) {
					isLteMethod.setAccessible(true);
					isLteAvailable = true;
				}
			}
		} catch (Throwable ex) {
			isLteAvailable = false;
		}
		
		if (!isLteAvailable)
			return false;
		
		if (isLteMethod != null)
			try {
				return (Boolean) isLteMethod.invoke(sig);
			} catch (Exception ex) {
			}
		
		return false;
	}
	
	/**
	 * Resolves all seven hidden LTE getters up front, then tries sources in order: LTE dBm, then
	 * the scaled LTE level, then RSRP combined with SNR, then RSSI. Each of the first two sources
	 * is used only when it yields a level above zero. The result is 0..5.
	 */
	public static final int getLteBars(SignalStrength sig) {
		try {
			if (lteLevelMethod == null && lteLevelAvailable) {
				lteLevelMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteLevel");
				if (lteLevelMethod != null) {
					lteLevelMethod.setAccessible(true);
					lteLevelAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteLevelAvailable = false;
		}
		try {
			if (lteDbmMethod == null && lteDbmAvailable) {
				lteDbmMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteDbm");
				if (lteDbmMethod != null) {
					lteDbmMethod.setAccessible(true);
					lteDbmAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteDbmAvailable = false;
		}
		try {
			if (lteRsrpMethod == null && lteRsrpAvailable) {
				lteRsrpMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteRsrp");
				if (lteRsrpMethod != null) {
					lteRsrpMethod.setAccessible(true);
					lteRsrpAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteRsrpAvailable = false;
		}
		try {
			if (lteSnrMethod == null && lteSnrAvailable) {
				lteSnrMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteSnr");
				if (lteSnrMethod != null) {
					lteSnrMethod.setAccessible(true);
					lteSnrAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteSnrAvailable = false;
		}
		try {
			if (lteRssiMethod == null && lteRssiAvailable) {
				lteRssiMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteRssi");
				if (lteRssiMethod != null) {
					lteRssiMethod.setAccessible(true);
					lteRssiAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteRssiAvailable = false;
		}
		try {
			if (lteRsrqMethod == null && lteRsrqAvailable) {
				lteRsrqMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteRsrq");
				if (lteRsrqMethod != null) {
					lteRsrqMethod.setAccessible(true);
					lteRsrqAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteRsrqAvailable = false;
		}
		try {
			if (lteCqiMethod == null && lteCqiAvailable) {
				lteCqiMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getLteCqi");
				if (lteCqiMethod != null) {
					lteCqiMethod.setAccessible(true);
					lteCqiAvailable = true;
				}
			}
		} catch (Throwable ex) {
			lteCqiAvailable = false;
		}
		
		// Integer.MAX_VALUE marks a failed invoke. For example, -75 dBm fails -70 but passes -82,
		// giving 2. Anything below -96 stays 0, is not returned, and falls through to the next
		// source.
		if (lteDbmMethod != null) {
			int dbm = Integer.MAX_VALUE;
			try {
				dbm = (Integer) lteDbmMethod.invoke(sig);
			} catch (Throwable ex) {
			}
			if (dbm != Integer.MAX_VALUE) {
				int level = 0;
				if (dbm >= -42)
					level = 5;
				else if (dbm >= -58)
					level = 4;
				else if (dbm >= -70)
					level = 3;
				else if (dbm >= -82)
					level = 2;
				else if (dbm >= -96)
					level = 1;

				if (level > 0 && level <= 5)
					return level;
			}
		}
		
		// A positive level is scaled by 5/4 with integer division: 1→1, 2→2, 3→3, 4→5. A zero
		// level or a failed call falls through.
		if (lteLevelMethod != null) {
			int lteLevel = -1;
			try {
				lteLevel = (Integer) lteLevelMethod.invoke(sig);
			} catch (Throwable ex) {
			}
			if (lteLevel > 0)
				return lteLevel * 5 / 4;
		}
		
		// The default 99 applies when RSRP is unavailable; it exceeds -44 and so gives -1. For
		// example, -100 passes -101 and gives 3. Values below -140 also give -1.
		int level = 99;
		int rsrp = 99;
		if (lteRsrpMethod != null)
			try {
				rsrp = (Integer) lteRsrpMethod.invoke(sig);
			} catch (Exception ex) {
			}
		if (rsrp > -44)
			level = -1;
		else if (rsrp >= -85)
			level = 5;
		else if (rsrp >= -93)
			level = 4;
		else if (rsrp >= -101)
			level = 3;
		else if (rsrp >= -109)
			level = 2;
		else if (rsrp >= -115)
			level = 1;
		else if (rsrp >= -140)
			level = 0;
		else
			level = -1;
		
		// The default 301 means no SNR reading and gives -1. For example, an SNR of 50 passes 45
		// and gives 4; values below -200 keep -1.
		int snrLevel = -1;
		int snr = 301;
		if (lteSnrMethod != null)
			try {
				snr = (Integer) lteSnrMethod.invoke(sig);
			} catch (Exception ex) {
			}
		if (snr > 300)
			snrLevel = -1;
		else if (snr >= 130)
			snrLevel = 5;
		else if (snr >= 45)
			snrLevel = 4;
		else if (snr >= 10)
			snrLevel = 3;
		else if (snr >= -30)
			snrLevel = 2;
		else if (snr >= -100)
			snrLevel = 1;
		else if (snr >= -200)
			snrLevel = 0;
		
		// When both are valid the lower wins, e.g. RSRP level 3 and SNR level 4 give 3. When only
		// SNR is valid it is used, and when only RSRP is valid its level is kept.
		if (snrLevel != -1 && level != -1)
			level = (level < snrLevel) ? level : snrLevel;
		else if (snrLevel != -1)
			level = snrLevel;
		
		if (level == -1) { // Fall back to RSSI
			// The default -43 applies when the getter is missing or fails; it lands in the final
			// else and gives 0. Unlike the earlier sources, this path can return 0.
			int rssi = -43;
			if (lteRssiMethod != null)
				try {
					rssi = (Integer) lteRssiMethod.invoke(sig);
				} catch (Exception ex) {
				}
			if (rssi > 63)
				level = 0;
			else if (rssi >= 12)
				level = 5;
			else if (rssi >= 8)
				level = 4;
			else if (rssi >= 5)
				level = 3;
			else if (rssi >= 3)
				level = 2;
			else if (rssi >= 0)
				level = 1;
			else
				level = 0;
		}
		
		return level;
	}
	
	/**
	 * Uses the public EVDO getters. dBm and SNR are each mapped to 0..5 and the lower is returned;
	 * e.g. -80 dBm gives 3 and SNR 6 gives 4, so the result is 3. The sig argument must not be
	 * null.
	 */
	public static final int getEvdoLevel(SignalStrength sig) {
		int evdoDbm = sig.getEvdoDbm();
		int evdoSnr = sig.getEvdoSnr();

		int levelEvdoDbm = 0;
		int levelEvdoSnr = 0;

		if (evdoDbm >= -65)
			levelEvdoDbm = 5;
		else if (evdoDbm >= -75)
			levelEvdoDbm = 4;
		else if (evdoDbm >= -90)
			levelEvdoDbm = 3;
		else if (evdoDbm >= -105)
			levelEvdoDbm = 2;
		else if (evdoDbm >= -120)
			levelEvdoDbm = 1;
		else
			levelEvdoDbm = 0;

		if (evdoSnr >= 7)
			levelEvdoSnr = 5;
		else if (evdoSnr >= 5)
			levelEvdoSnr = 4;
		else if (evdoSnr >= 3)
			levelEvdoSnr = 3;
		else if (evdoSnr >= 2)
			levelEvdoSnr = 2;
		else if (evdoSnr > 0)
			levelEvdoSnr = 1;
		else
			levelEvdoSnr = 0;

		return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
	}
	
	/**
	 * Combines an Ec/Io ladder with getCdmaDbmLevel and returns the lower. Ec/Io below -170 leaves
	 * 0. For example, Ec/Io -120 gives 3, and with -90 dBm (also 3) the result is 3.
	 */
	public static final int getCdmaLevel(SignalStrength sig) {
		final int cdmaEcio = sig.getCdmaEcio();
		int levelEcio = 0;
		final int cdmaIconLevel = getCdmaDbmLevel(sig);

		if (cdmaEcio >= -90)
			levelEcio = 5;
		else if (cdmaEcio >= -110)
			levelEcio = 4;
		else if (cdmaEcio >= -130)
			levelEcio = 3;
		else if (cdmaEcio >= -150)
			levelEcio = 2;
		else if (cdmaEcio >= -170)
			levelEcio = 1;

		return (cdmaIconLevel < levelEcio) ? cdmaIconLevel : levelEcio;
	}
	
	/**
	 * Maps CDMA dBm to 0..5, e.g. -98 fails -95 but passes -100, giving 2.
	 */
	public static final int getCdmaDbmLevel(SignalStrength sig) {
		final int cdmaDbm = sig.getCdmaDbm();
		
		if (cdmaDbm >= -75)
			return 5;
		else if (cdmaDbm >= -85)
			return 4;
		else if (cdmaDbm >= -95)
			return 3;
		else if (cdmaDbm >= -100)
			return 2;
		else if (cdmaDbm >= -105)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Performs the cached lookup of getGsmSignalBar and reports whether it is not known to be
	 * missing; returns true after the first successful lookup.
	 */
	public static final boolean isGsmBarAvailable() {
		try {
			if (gsmSignalBarMethod == null && gsmSignalBarAvailable) {
				gsmSignalBarMethod = SIGNAL_STRENGTH_CLASS.getDeclaredMethod("getGsmSignalBar");
				if (gsmSignalBarMethod != null) {
					gsmSignalBarMethod.setAccessible(true);
					gsmSignalBarAvailable = true;
				}
			}
		} catch (Throwable ex) {
			gsmSignalBarAvailable = false;
		}
		return gsmSignalBarAvailable;
	}
	
	public static final int getGsmBars(SignalStrength sig) {
		// Called for its side effect of filling gsmSignalBarMethod.
		isGsmBarAvailable();
		if (gsmSignalBarMethod != null) {
			int bars = -1;
			try {
				bars = (Integer) gsmSignalBarMethod.invoke(sig);
			} catch (Exception ex) {
			}
			// Scales bars by 5/4, so 4 gives 5. A failed invoke leaves -1, and -1 * 5 / 4
			// truncates toward zero to -1.
			return bars * 5 / 4;
		}
		
		return -1;
	}
	
	/**
	 * Maps ASU to 0..5 (2 or less, or 99, gives 0) and returns the larger of that and the hidden
	 * bar count, so a -1 bar count never wins. For example, ASU 6 gives 3, but bars 4 scale to 5,
	 * so the result is 5.
	 */
	public static final int getGsmLevel(SignalStrength sig) {
		final int bars = getGsmBars(sig);
		int level = 0;
		final int asu = sig.getGsmSignalStrength();
		if (asu <= 2 || asu == 99)
			level = 0;
		else if (asu >= 12)
			level = 5;
		else if (asu >= 8)
			level = 4;
		else if (asu >= 5)
			level = 3;
		else if (asu >= 4)
			level = 2;
		else
			level = 1;

		return Math.max(bars, level);
	}
	
	/**
	 * Six-level ladder from ASU alone, with no reflection: ASU 20 gives 5, ASU 30 gives 6, and 0,
	 * negatives or 99 give 0.
	 */
	public static final int getGsmLevelStrict(SignalStrength sig) {
		final int asu = sig.getGsmSignalStrength();
		int level = 0;

		if (asu <= 0 || asu == 99)
			level = 0;
		else if (asu >= 26) {
			level = 6;
		} else if (asu >= 18) {
			level = 5;
		} else if (asu >= 10) {
			level = 4;
		} else if (asu >= 6) {
			level = 3;
		} else if (asu >= 3) {
			level = 2;
		} else
			level = 1;

		return level;
	}
	
	/**
	 * A null argument gives false rather than throwing.
	 */
	public static final boolean isCdma(SignalStrength sig) {
		return sig != null && !sig.isGsm();
	}
}
