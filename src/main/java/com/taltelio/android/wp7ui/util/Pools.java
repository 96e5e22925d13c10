package com.taltelio.android.wp7ui.util;

/**
 * Factories for {@link Pool}s.
 */
public final class Pools {

private Pools() {}

/**
 * Returns an unbounded pool whose free objects are linked through
 * {@link Poolable#setNextPoolable(Object)}.
 */
public static <T> Pool<T> newPool(final PoolableManager manager) {
	return new Pool<T>() {
		private Poolable root;

		@SuppressWarnings("unchecked")
		@Override
		public T acquire() {
			Poolable element = root;
			if ( element != null ) {
				root = (Poolable) element.getNextPoolable();
				element.setNextPoolable(null);
				}
			else element = manager.newInstance();
			return (T) element;
			}

		@Override
		public void release(final T object) {
			final Poolable element = (Poolable) object;
			manager.onReleased(element);
			element.setNextPoolable(root);
			root = element;
			}
		};
	}

/**
 * Returns a thread-safe wrapper of the pool; it synchronizes on itself.
 */
public static <T> Pool<T> wrapPool(final Pool<T> pool) {
	return new Pool<T>() {
		@Override
		public T acquire() {
			synchronized ( this ) {
				return pool.acquire();
				}
			}

		@Override
		public void release(final T object) {
			synchronized ( this ) {
				pool.release(object);
				}
			}
		};
	}

//Class Pools
}
