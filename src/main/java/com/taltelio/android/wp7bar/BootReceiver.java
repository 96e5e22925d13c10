package com.taltelio.android.wp7bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * This class determines how to handle being called on boot (or by broadcasts)
 * to enable the application.
 */
public final class BootReceiver extends BroadcastReceiver {

	/** The TAG for logging and debugging. */
    public static final String TAG = BootReceiver.class.getSimpleName();
    
    /** The package that defines this class. */
	public static final String PACKAGE_NAME = BootReceiver.class.getPackage().getName();
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Check if we have a valid action.
        if(intent == null) return;
        final String action = intent.getAction();
        // Intents without an action are ignored.
        if(action == null) return;
        
        // Check if the app is starting on boot.
        final SettingsStore settings = SettingsStore.getInstance(context.getApplicationContext());

        try { // If we are on SD card, and we are supposed to start on boot, then enable our service.
            // ACTION_EXTERNAL_APPLICATIONS_AVAILABLE exists from API 8. The service is enabled
            // only when the app is on external storage, start-on-boot is set and the service is
            // not already enabled. A lookup failure falls through to the checks below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            	final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            	// If the application is on the external storage, then re-enable the accessibility service.
				if((info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE
				&& settings.isStartOnBoot()
				&& !settings.isAccessibilityServiceEnabled()) {
					AccessibleBarService.enableService(context.getApplicationContext());
					return;
				}
            }
        } catch(Throwable thr) { }
        
        final Uri data = intent.getData();
        
        // Enable our service if we are updating.
        if(data != null && data.toString() != null
        && action.equals(Intent.ACTION_PACKAGE_REPLACED)
        && data.toString().contains(context.getPackageName()))
        	AccessibleBarService.enableService(context.getApplicationContext());
        else try {
        	// Enable our service if this package was replaced.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            	// ACTION_MY_PACKAGE_REPLACED exists from API 12. Returning skips the boot check.
            	AccessibleBarService.enableService(context.getApplicationContext());
            	return;
            }
         } catch(Throwable thr) {
        	 // The error is logged and the boot check below still runs.
        	 Log.e(TAG, "An error occured checking package replacement.", thr);
        }
        // If we are starting on boot, then attempt to enable the accessibility service.
        if(settings.isStartOnBoot()
        && action.equals(Intent.ACTION_BOOT_COMPLETED)
        && !settings.isAccessibilityServiceEnabled())
        	AccessibleBarService.enableService(context.getApplicationContext());

    }
	
}
