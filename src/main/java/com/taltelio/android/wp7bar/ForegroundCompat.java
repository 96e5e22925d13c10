package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls Service.startForeground and Service.stopForeground through reflection,
 * falling back on Service.setForeground where they are missing.
 */
public final class ForegroundCompat {
	
	public static final String TAG = ForegroundCompat.class.getSimpleName();

    /**
     * This is a wrapper around the new startForeground method,
     * using the older APIs if it is not available.
     */
    public static final void startForegroundCompat(final Service service,
    		final NotificationManager notificationManager,
    		final Notification notification) {
    	
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null) {
            try {
            	
                // The notification id R.string.service_started is the same id the stop fallback
                // cancels.
                startForegroundMethod.invoke(
                        service, R.string.service_started, notification);
                
            } catch (final InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (final IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            }
            // Returns even after a failed invoke, without trying the older API.
            return;
        }

        // Fall back on the old API. Set the service to run
    	// in the foreground state
        setForegroundCompat(service, true);
        // setForeground shows no notification, so it is posted separately under the same id.
        notificationManager.notify(R.string.service_started, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method,
     * using the older APIs if it is not available.
     */
    public static final void stopForegroundCompat(final Service service,
    		final NotificationManager notificationManager) {
    	
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            try {
            	
                // TRUE also removes the notification, matching the fallback's cancel.
                stopForegroundMethod.invoke(service, Boolean.TRUE);
                
            } catch (final InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            } catch (final IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        // Cancel notification first
        notificationManager.cancel(R.string.service_started);
        
        // Set the service to not run in the
        // foreground state.
        setForegroundCompat(service, false);
    }

    // The Service methods, looked up through reflection.

    private static Method startForegroundMethod, stopForegroundMethod;
    private static Method setForegroundMethod;

    /**
     * getMethod needs the exact parameter types. stopForeground shares the single boolean
     * signature of setForeground.
     */
    private static final Class[] START_FOREGROUND_ARGS = new Class[] {
        int.class, Notification.class
    };
    
    private static final Class[] SET_FOREGROUND_ARGS = new Class[] {
        boolean.class
    };

    // Looks up the Service methods used to set and unset
    // the foreground state; any that is missing stays null.
    static {
    	final Class<Service> serviceClass = Service.class;
    	
        try {
        	
            startForegroundMethod = serviceClass.getMethod(
            		"startForeground", START_FOREGROUND_ARGS);
            
        } catch (final NoSuchMethodException e) {
            startForegroundMethod = null;
        }
        
        try {
        	
            stopForegroundMethod = serviceClass.getMethod(
            		"stopForeground", SET_FOREGROUND_ARGS);
            
        } catch (final NoSuchMethodException e) {
            stopForegroundMethod = null;
        }
        
        try {
        	
            setForegroundMethod = serviceClass.getMethod(
            		"setForeground", SET_FOREGROUND_ARGS);
            
        } catch (final NoSuchMethodException e) {
            setForegroundMethod = null;
        }
        
    }

    /**
     * Use reflection to call Service.setForeground() in
     * order to set whether the Service should run in the
     * foreground state.
     */
    private static void setForegroundCompat(
    		final Service service, final boolean status) {
    	
        try {
            // status is boxed to Boolean for invoke.
            setForegroundMethod.invoke(service, status);
            
        } catch (final IllegalAccessException e) {
        	
            Log.w(TAG, "Unable to invoke setForeground", e);
            
        } catch (final InvocationTargetException e) {
        	
            Log.w(TAG, "Unable to invoke setForeground", e);
            
        }
    }
    
}
