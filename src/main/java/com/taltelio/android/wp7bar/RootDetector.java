/*
 * Runs a set of checks on the app and ends it when any one of them fires: an emulator model name,
 * the result of the signature check, a restricted context, the debuggable flag, or a loadable
 * class named smaliHook. isCompromised works out every result first and only then decides. To end
 * the app, killApp asks ActivityManager to stop the package, kills the current process, and then
 * finishes or stops the given component.
 */
package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Process;
import android.util.Log;

/**
 * Tamper detection routine.
 */
public final class RootDetector {
	
	/* ------------- PUBLIC PROPERTIES ------------- */
	
	public static final String logTag = RootDetector.class.getSimpleName(),
	// The package name to append to any actions or name strings.
	packageName = RootDetector.class.getPackage().getName();
	
	/* ------------- PRIVATE PROPERTIES ------------- */
	
	// The paths to search for the superuser binary.
	private static final String[] rootPaths =
		{ "/system/bin/su",         "/system/xbin/su",    "/sbin/su",
		  "/system/sd/xbin/su",     "/data/local/xbin/su",
		  "/data/local/bin/su" };
	
	// The package names of superuser apps.
	private static final String[] rootPackages =
		{ "com.noshufou.android.su", "com.noshufou.android.su.elite",
		  "eu.chainfire.supersu",    "eu.chainfire.supersu.pro" };
	
	/* ------------- PUBLIC METHODS ------------- */
	
	/**
	 * Checks for an emulator, a bad signature, a restricted context,
	 * a debuggable build or a hook, and kills the app if one is found.
	 */
	public static final boolean isCompromised(Context context) {
		// All five flags are computed before the test below, so every check runs even when an
		// earlier one has already fired. Only the exact model strings sdk and google_sdk count as
		// an emulator.
		final boolean emulator = Build.MODEL != null
				&& (Build.MODEL.equals("sdk")
				|| Build.MODEL.equals("google_sdk")),
			badPackage = !hasValidSignature(
				context.getApplicationContext()),
			restricted = context.isRestricted(),
			debuggable = isDebuggable(context),
			hooked = isHooked();
			
		// A single positive is enough. The app is killed before true is returned, so a caller that
		// goes on after a true result is running in a process that is being torn down.
		if (emulator || badPackage || restricted || debuggable || hooked) {
			killApp(context);
			return true;
		}
		
		return false;
	}
	
	public static final void killApp(Context context) {
		// The service name "activity" is the value of Context.ACTIVITY_SERVICE.
		ActivityManager activityManager = (ActivityManager)
				context.getSystemService("activity");
		// A SecurityException from the package-level stop is swallowed, so the process kill below
		// still runs when that permission is missing.
		try {
			// killBackgroundProcesses is available from FROYO (API 8). Older releases fall back to
			// restartPackage.
			if (VERSION.SDK_INT >= VERSION_CODES.FROYO)
				activityManager.killBackgroundProcesses(
					context.getPackageName());
			else
				activityManager.restartPackage(
					context.getPackageName());
		} catch (SecurityException error) {}
		Process.killProcess(Process.myPid());
		// finish or stopSelf is reached only if the process survives killProcess. Any other kind
		// of Context gets neither call.
		if (context instanceof Activity)
			((Activity)context).finish();
		else if (context instanceof Service)
			((Service)context).stopSelf();
	}
	
	/**
	 * Checks the package signatures against a known certificate.
	 */
	private static boolean hasValidSignature(Context context) {
		try {
			// checkSignatures compares the app's uid with itself. The four results listed below
			// return true at once, and so does any Throwable raised by the lookup, after it is
			// logged.
			int uid = android.os.Process.myUid(),
				sig = context.getPackageManager().checkSignatures(
				uid, uid);
			switch (sig) {
				case PackageManager.SIGNATURE_FIRST_NOT_SIGNED:
				case PackageManager.SIGNATURE_SECOND_NOT_SIGNED:
				case PackageManager.SIGNATURE_NEITHER_SIGNED:
				case PackageManager.SIGNATURE_NO_MATCH:
					return true;
				default: break;
			}
		} catch (Throwable error) {
			Log.e(logTag, "Could not detect build signature.", error);
			return true;
		}
		
		Signature[] signatures = null;
		
		try {
			try {
				// If the package info cannot be read, signatures stays null and the loop below is
				// skipped.
				signatures = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_SIGNATURES).signatures;
			} catch (Throwable error) {}
			
			if (signatures != null && signatures.length > 0) {
				// Each signature's char string is compared with the embedded value, and the loop
				// stops at the first one that is equal.
				for (Signature signature : signatures) {
					if ("308203763082025ea00302010202044e681467300d06092a864886f70d0101050500307d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e31173015060355040a130e536576656e2b2050726f6a65637431173015060355040b130e536576656e2b2050726f6a656374311830160603550403130f54686f6d617320426172726173736f301e170d3131303930383031303333355a170d3339303132343031303333355a307d310b30090603550406130255533110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e31173015060355040a130e536576656e2b2050726f6a65637431173015060355040b130e536576656e2b2050726f6a656374311830160603550403130f54686f6d617320426172726173736f30820122300d06092a864886f70d01010105000382010f003082010a0282010100aba5e9768535017832a78d15b69abd92f75d19de07fddde8b8ab695b6532ed9c2680e54ee4aa6bb9220743aae485f77a5d41ee16d1a8f4a4903ef4c69c9dc422c174ceea761efa49560b488fd560c232e401b513cf54831c5a1e936280458e142dfeced2029d343f970406599a06ded3de081c3f8fa417468de85d5983a2c39177a6ef20ada3f4dc7aed6cbf21d964f67f02ad4436e2baea78c65fa930bc9caa6760a4b5974ed56a2f3c7ccaae729a63b17da4cf4bf585a1c12a19826e25d6c335e5ab4991be1f8711833af8d6e0da1e505553070a9335bbe4d357fa429d87280018c6b021b622e06df285c896d490357d879415beee62b9a80da524195547670203010001300d06092a864886f70d0101050500038201010015242a322630375ff858986cd14949bbd084dc6e7cf845391084d8c567f605dd76a1e1a6714f8d8bcd3d54ff82d81a2245fce7c5b43249fe5239528dbf18d70b12cd292a95c73e8a23e1230ad035aac6a59931f73a3607d20f59c288cd0938fbae93939af45c42057e13ad33dcddcf1ecdedd51a0f07b585d4775fda5e5175c886a6e992e8eeec84b8a6fafa1727e8ebddeee3721964a2028118a653ea6981f2860ec2256e18f9b64b2336211b6a6c1a99855f14dad3ceda83643d38f99fb8ed4b7106b5d4b75bbdfde1858b5eaa4a76a3bba9e77a7d7a740ffe2805f3fe3bb4806361b5fc4701fd3ca5167e11b7db01e3d46fb779c29aac5d3b6c1ca9f97faa"
						.equals(signature.toCharsString()))
						break;
				}
			}
			return true;
		} catch (Throwable error) {
			Log.e(logTag, "Could not detect build signature.", error);
		}
		return true;
	}
	
	// Returns true if the package is debuggable.
	private static boolean isDebuggable(Context context) {
		try {
			// Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE. If reading the info throws, the
			// method falls through and reports true.
			return (0 !=
				(context.getApplicationInfo().flags & 2));
		} catch (Throwable error) {}
		return true;
	}
	
	// Returns true if a smaliHook class can be loaded.
	private static boolean isHooked() {
		// Any Throwable from the lookup, such as ClassNotFoundException or a linkage error, means
		// the class is treated as absent, and false is returned.
		try {
			Class.forName("smaliHook");
			return true;
		} catch (Throwable error) {}
		return false;
	}


}
