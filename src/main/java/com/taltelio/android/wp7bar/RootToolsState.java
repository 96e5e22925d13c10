package com.taltelio.android.wp7bar;

import java.util.Set;

/**
 * A place to store state information for RootTools, so that
 * these values can be used as if they were globals.
 */
final class RootToolsState {
	
	/**
	 * Static, so one copy serves the whole process; only version and the two flags start
	 * initialized.
	 */
	protected static String[] searchPaths;
	protected static String busyBoxPath;
	protected static Set<String> mountedPaths;
	protected static String suBinaryPath;

	protected static String version = "RootTools v1.4.1";
	protected static boolean checkedRoot = false, rootAccess = false;
}
