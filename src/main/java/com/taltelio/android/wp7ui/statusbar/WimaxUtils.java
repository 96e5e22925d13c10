/*
 * Reads the WiMAX setting and maps a raw signal to a level from 0 to 4.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.provider.Settings;

public final class WimaxUtils {
	
	private static boolean supported = true;
	
	private static int getWimaxState(final Context context) {
		
		int result = 0;
		
		if (supported) {
			try {
				result = Settings.Secure.getInt(context.getContentResolver(), "wimax_on");
			} catch (Settings.SettingNotFoundException err) {
				// Once the setting is found missing, it is never read again in this process, and
				// the state reads as 0.
				supported = false;
			}
		}
		
		return result;
	}
	
	public static final boolean isWimaxOn(final Context context) {
		return (1 == getWimaxState(context));
	}
	
	public static final int toSignalLevel(final int rssi) {
		// The value is divided by 100 before the thresholds apply: -7500 gives -75, which falls
		// below -70 and gives level 2; a result below -93 or above 0 gives 0.
		int dB = rssi / 100;
		int wimaxSignalStrength = 0;
		
		if (dB >= -93) {
			if (dB < -80) wimaxSignalStrength = 1;
			else if (dB < -70) wimaxSignalStrength = 2;
			else if (dB < -60) wimaxSignalStrength = 3;
			else if (-60 <= dB && dB <= 0) wimaxSignalStrength = 4;
			else wimaxSignalStrength = 0;
		}
		
		return wimaxSignalStrength;
	}
}
