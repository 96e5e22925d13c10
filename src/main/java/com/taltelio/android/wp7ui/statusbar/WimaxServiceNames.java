package com.taltelio.android.wp7ui.statusbar;

/**
 * Fixed system-service names, tried in order when the other WiMAX lookups find nothing.
 */
public final class WimaxServiceNames {

	// 4G/WiMax service names
	public static final String[] WIMAX_SERVICE_NAMES = 
	{"WiMax","wimax","WIMAX","WiMAX","WiMAXService","fourG_wimax"};
	
}
