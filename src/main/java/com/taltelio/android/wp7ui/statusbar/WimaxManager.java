/*
 * Finds an object on this device that answers WiMAX questions and calls its methods by reflection.
 * The constructor tries three sources in order: a vendor controller built from the system's WiMAX
 * service jar, then a system service named by a Context field or the default serviceName, then
 * each name in WimaxServiceNames.WIMAX_SERVICE_NAMES. The first non-null result becomes service.
 * isEnabled and getSignalLevel look up methods on that object, cache them in static fields, and
 * fall back to false or to WimaxUtils.toSignalLevel when service is null or a call fails.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class WimaxManager {
	
	private static final String TAG = WimaxManager.class.getSimpleName();
	
	private final Context context;
	
	private final Handler handler = new Handler();
	
	/**
	 * Public and static, so once a Context field supplies a name, it replaces "wimax" for every
	 * later instance too.
	 */
	public static String serviceName = "wimax";
	private static Field wimaxServiceField = null;
	/**
	 * Shared by all instances, so after it is first built the service jar is not loaded again in
	 * this process.
	 */
	private static DexClassLoader wimaxClassLoader = null;
	private Object service = null;
	
	/**
	 * Cached from the class of the first service object that yields them and reused by every
	 * instance afterwards.
	 */
	private static Method isWimaxEnabledMethod;
	private static Method calculateSignalLevelMethod;
	private static Method is4GEnabledMethod;
	
	static {
		try {
			// Field holding the platform's WiMAX service name, if Context declares one; without
			// the first name the 4G one is tried. Any other exception leaves it null.
			try {
				wimaxServiceField = Context.class.getDeclaredField("WIMAX_SERVICE");
			} catch (NoSuchFieldException nsfe) {}
			
			if (wimaxServiceField == null) {
				wimaxServiceField = Context.class.getDeclaredField("NET_4G_WIMAX_SERVICE");
			}
			
			if (wimaxServiceField != null) wimaxServiceField.setAccessible(true);
		} catch (Exception err) {}
	}
	
	/**
	 * getIdentifier returns 0 when the system lacks the resource. Reading id 0 then throws
	 * Resources.NotFoundException, which isWimaxConfigEnabled turns into false and
	 * loadWimaxService swallows.
	 */
	private static final int wimaxEnabledResId = Resources.getSystem().getIdentifier("config_wimaxEnabled", "bool", "android");
	
	private static final int serviceJarResId = Resources.getSystem().getIdentifier("config_wimaxServiceJarLocation", "string", "android");
	private static final int nativeLibResId = Resources.getSystem().getIdentifier("config_wimaxNativeLibLocation", "string", "android");
	
	public WimaxManager(final Context context) {
		
		this.context = context;
		
		Object wimaxService = null;
		
		try { wimaxService = loadWimaxService(this.context, handler); }
		catch (Throwable t) {} // Catch all exceptions and errors.
	
		// Name lookup runs only when the vendor controller could not be built; otherwise the
		// loaded controller is kept and the constructor returns.
		if (wimaxService == null) {
			
			if (wimaxServiceField != null) {
				try {
					final Object svcName = wimaxServiceField.get(this.context);
					
					// The field's value is read as a String constant on Context; a null value
					// leaves serviceName as it was.
					if (svcName != null) serviceName = svcName.toString();
				} catch (Throwable t) {} // Catch all exceptions and errors.
			}
			
			wimaxService = context.getSystemService(serviceName);
		
		} else {
			service = wimaxService; return;
		}
		
		// Last resort: the first listed name that yields a service wins, and if none does, service
		// stays null.
		if (wimaxService == null) {
			for (String name : WimaxServiceNames.WIMAX_SERVICE_NAMES) {
				Object svc = context.getSystemService(name);
			
				if (svc != null) {
					this.service = svc; return;
				}
			}
		} else {
			service = wimaxService;
		}
	}
	
	public static final boolean isWimaxConfigEnabled() {
		boolean isEnabled = false;
		
		try {
			isEnabled = Resources.getSystem().getBoolean(wimaxEnabledResId);
		} catch (Resources.NotFoundException nfe) {}
		
        return isEnabled;
    }
	
	// Loads the vendor WiMAX controller from the system's WiMAX service jar.
	private static Object loadWimaxService(final Context context, final Handler handler) {
		
		Object wimaxService = null;
		
		try {
			DexClassLoader wimaxClassLoader = null;
		
			// Without the config flag the local loader stays null, so the loadClass call below
			// throws and the catch at the end turns that into a null return.
			if (isWimaxConfigEnabled()) {
				if (WimaxManager.wimaxClassLoader == null) {
					final String wimaxServiceJarLocation =
						Resources.getSystem().getString(serviceJarResId);
				
					final String wimaxServiceNativeLibLocation =
						Resources.getSystem().getString(nativeLibResId);
				
					// The app's cache directory receives the optimized dex output, and the system
					// class loader is the parent.
					final File dexOptimizedDefaultDirectory =
						new ContextWrapper(context).getCacheDir();
				
					WimaxManager.wimaxClassLoader = new DexClassLoader(
						wimaxServiceJarLocation, dexOptimizedDefaultDirectory.getAbsolutePath(),
						wimaxServiceNativeLibLocation, ClassLoader.getSystemClassLoader());
				}
			
				wimaxClassLoader = WimaxManager.wimaxClassLoader;
			}
		
			// The raw binder is turned into the controller interface through the stub's
			// asInterface, and that interface plus the handler are passed to the controller class
			// constructor.
			final Object ibinder = (IBinder) context.getSystemService("WiMax");
		
			if (ibinder != null) {
				final Class<?> wimaxControllerCls = wimaxClassLoader.
						loadClass("com.htc.net.wimax.IWimaxController$Stub");
			
				if (wimaxControllerCls != null) {
					final Method asInterfaceMethod =
						wimaxControllerCls.getDeclaredMethod("asInterface", IBinder.class);
				
					Object wimaxController = null;
				
					if (asInterfaceMethod != null) {
						asInterfaceMethod.setAccessible(true);
						wimaxController = asInterfaceMethod.invoke(null, ibinder);
					}
				
					if (wimaxController != null) {
						final Class<?> wimaxManagerCls = wimaxClassLoader.
								loadClass("com.htc.net.wimax.WimaxController");
					
						if (wimaxManagerCls != null) {
							// Builds the controller from the second declared constructor, passing
							// the interface object and the handler.
							return wimaxManagerCls.getDeclaredConstructors()[1].newInstance(wimaxController, handler);
						}
					}
				}
			}
		} catch (Throwable t) {} // Catch all exceptions and errors.
		
		return wimaxService;
	}
	
	public final boolean isEnabled() {
		boolean enabled = false;
		
		if (service != null) {
			try {
				
				if (isWimaxEnabledMethod == null) { 
					isWimaxEnabledMethod = service.getClass().getDeclaredMethod("isWimaxEnabled");
				}
				
				if (isWimaxEnabledMethod != null) {
					isWimaxEnabledMethod.setAccessible(true);
					
					enabled = (Boolean) isWimaxEnabledMethod.invoke(service);
				}
				
			} catch (Throwable t) {} // Catch all exceptions and errors.
			
			// A true result from isWimaxEnabled ends the check. A false result or a failure falls
			// through to is4GEnabled.
			if (enabled) return enabled;
			
			try {
				
				if (is4GEnabledMethod == null) {
					is4GEnabledMethod = service.getClass().getDeclaredMethod("is4GEnabled");
				}
				
				if (is4GEnabledMethod != null) {
					is4GEnabledMethod.setAccessible(true);
					
					enabled = (Boolean) is4GEnabledMethod.invoke(service);
				}
				
			} catch (Throwable t) {} // Catch all exceptions and errors.
		}
		
		return enabled;
	}
	
	public final int getSignalLevel(final int dbm) {
		// This local conversion is the result whenever there is no service, or the reflective
		// lookup or call fails.
		int level =
				WimaxUtils.toSignalLevel(dbm);
		
		if (service != null) {
			try {
				
				if (calculateSignalLevelMethod == null) {
					calculateSignalLevelMethod =
						service.getClass().getDeclaredMethod("calculateSignalLevel", int.class, int.class);
				}
				
				if (calculateSignalLevelMethod != null) {
					calculateSignalLevelMethod.setAccessible(true);
					
					// Asks the service to place dbm on a scale of 5 levels.
					level = (Integer) calculateSignalLevelMethod.invoke(service, dbm, 5);
				}
				
			} catch (Throwable t) {} // Catch all exceptions and errors.
		}
		
		return level;
	}
}
