package com.taltelio.android.wp7ui.util;

/**
 * Creates the objects of a {@link Pool} and is told when one goes back into it.
 */
public interface PoolableManager {
	Poolable newInstance();
	void onReleased(Poolable object);
}
