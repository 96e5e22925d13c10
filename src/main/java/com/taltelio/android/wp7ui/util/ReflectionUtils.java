package com.taltelio.android.wp7ui.util;

/**
 * Helpers for invoking methods through reflection.
 */
public final class ReflectionUtils {
	
public static final String TAG = ReflectionUtils.class.getSimpleName();

/**
 * This only works if the parameters passed in are
 * an exact match for the target call.  The parameter
 * types are taken from the runtime classes of the
 * arguments, so they have to match exactly for the
 * name and the parameters.  So instead of saying
 * int your method should say (Integer) in order to
 * invoke the method successfully using this invoker.
 */
public static Object invokeMethod(Object target, String methodName, Object... args) {
	// A null argument has no runtime class; getClass throws NullPointerException here, outside the
	// catch below.
	final Class<?>[] argTypes = new Class<?>[args.length];
	for ( int i = 0; i < args.length; i++ )
		argTypes[i] = args[i].getClass();
	return invokeMethodWithTypes(target, methodName, argTypes, args);
	}

/**
 * Invokes any method name passed in with the parameters
 * passed in.  Returns a null object if any exception
 * was thrown.  
 */
public static Object invokeMethodWithTypes(Object target,
		String methodName, Class<?>[] paramTypes, Object... args) {
	Object methodReturn = null;
	try {
		// getMethod finds only public methods, inherited ones included; null is returned on any
		// exception and also for void or null results.
		methodReturn = target.getClass()
			.getMethod(methodName, paramTypes)
			.invoke(target, args);
		} catch ( final Exception e ) {
		} 
	return methodReturn;
	}

//Class ReflectionUtils
}
