/*
 * Each getter passes invoke the method name and the parameter type of its default, so one
 * reflective path serves strings, ints and booleans, and the result is cast back to the getter's
 * type.
 */
package com.taltelio.android.wp7ui.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties class by reflection.
 * Every call returns the given default when the class, the method or the property is missing.
 */
public final class SystemPropertiesProxy {
	
	private static final String CLASS_NAME = "android.os.SystemProperties";
	
	private SystemPropertiesProxy() {}
	
	private static Object invoke(final Context context, final String name, final Class<?> type,
			final String key, final Object def) {
		try {
			// The context's class loader is preferred, with this class's own loader used when
			// there is no context or it has no loader.
			final ClassLoader loader = context != null && context.getClassLoader() != null
					? context.getClassLoader() : SystemPropertiesProxy.class.getClassLoader();
			final Class<?> props = loader.loadClass(CLASS_NAME);
			// Integer.TYPE and Boolean.TYPE match primitive int and boolean parameters, which
			// getMethod would not find under the boxed classes.
			final Method method = props.getMethod(name, String.class, type);
			final Object value = method.invoke(null, key, def);
			return value != null ? value : def;
		} catch (Throwable t) {
			// Catching Throwable turns any failure, including one raised inside the invoked
			// method, into the default.
			return def;
		}
	}
	
	public static String get(final Context context, final String key, final String def) {
		return (String) invoke(context, "get", String.class, key, def);
	}
	
	public static int getInt(final Context context, final String key, final int def) {
		return (Integer) invoke(context, "getInt", Integer.TYPE, key, def);
	}
	
	public static boolean getBoolean(final Context context, final String key, final boolean def) {
		return (Boolean) invoke(context, "getBoolean", Boolean.TYPE, key, def);
	}
}
