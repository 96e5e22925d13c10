package com.taltelio.android.wp7ui.util;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Looks up setOverScrollMode through reflection
 * so that it is only used on Android versions
 * that provide it; see {@link #disableOverScroll(View)}.
 */
public final class OverScrollHelper {

/**
 * Cached only after a successful lookup; a missing method is looked up again on every call.
 */
private static Method overScrollMethod;

public static final String TAG = OverScrollHelper.class.getSimpleName();

private static final Class<View> VIEW_CLASS = View.class;

/**
 * Disables overscroll on the argument.
 * Returns true if API level is above
 * 8, false for anything below.
 * 
 * @param target The {@link android.view.View view} 
 * to disable overscroll on.
 * 
 * @return A boolean that is true if overscroll was
 * disabled, otherwise false.
 */
public static final boolean disableOverScroll(final View target) {
	boolean disabled = false;
	if ( overScrollMethod == null ) {
		try {
			overScrollMethod = VIEW_CLASS.getMethod("setOverScrollMode", int.class);
			} catch ( final NoSuchMethodException e ) {
				// The method is absent on older platform versions, so overscroll stays as it is.
				return disabled;
				}
		}
	try {
		// Any invoke failure, including a null target, is swallowed and reported as false.
		overScrollMethod.invoke(target, View.OVER_SCROLL_NEVER);
		disabled = true;
		} catch ( final Exception e ) {
			}
	return disabled;
	}
	
//Class OverScrollHelper
}
