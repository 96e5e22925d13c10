package com.taltelio.android.wp7bar;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Reaches hidden system services by reflection.
 */
public final class ServiceHelper {
	
	/**
	 * Looks the binder up in ServiceManager and wraps it with the asInterface method of the
	 * given stub class, e.g. ("window", "android.view.IWindowManager$Stub").
	 * @return The service interface, or null when the binder or the class can't be had.
	 */
	public static final IInterface getService(final String serviceName, final String stubClassName) {
		try {
			final IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
					.getMethod("getService", String.class).invoke(null, serviceName);
			if (binder == null)
				return null;
			return (IInterface) Class.forName(stubClassName)
					.getMethod("asInterface", IBinder.class).invoke(null, binder);
		} catch (final Throwable t) {
			return null;
		}
	}
	
}
