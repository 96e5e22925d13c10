package com.taltelio.android.wp7ui.util;

/**
 * An object that can sit in a {@link Pool}; pooled objects are linked through these two methods.
 */
public interface Poolable {
	Object getNextPoolable();
	void setNextPoolable(Object next);
}
