package com.taltelio.android.wp7ui.util;

/**
 * A pool of reusable objects.
 */
public interface Pool<T> {
	T acquire();
	void release(T object);
}
