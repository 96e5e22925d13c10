package com.taltelio.android.wp7ui.statusbar;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for status sources. It holds listeners weakly and pushes the current state to them on the
 * handler's thread. Subclasses set state before they delegate to notifyListeners.
 */
public abstract class StatusProvider<T> {
	protected static String TAG = StatusProvider.class.getSimpleName();
	
	/**
	 * Entries are weak, so a collected listener is skipped at notify time but keeps its slot until
	 * removeListener matches it.
	 */
	protected final List<WeakReference<Listener<T>>> listeners = Collections.synchronizedList(
		new ArrayList<WeakReference<Listener<T>>>());
	
	protected T state;
	
	protected boolean enabled = true;
	protected boolean scheduled = false;
	
	/**
	 * The Handler binds to the looper of the thread that builds the provider, and posted
	 * notifications run there.
	 */
	protected final Handler handler = new Handler();
	
	protected Runnable notifyRunnable = new Runnable() {
		@Override
		public final void run() {
			notifyListeners();
		}
	};
	
	public interface Listener<T> {
		public void onUpdate(T status);
	}
	
	public synchronized void unregister(final Listener<T> listener) {
		removeListener(listener);
		
		scheduled = false;
	}
	
	public final synchronized void cancelScheduled() {
		scheduled = false;
	}
	
	/**
	 * Each add registers the source if needed and posts a notification, so the new listener gets
	 * the current state. Adding the same listener twice stores two entries.
	 */
	public synchronized void addListener(final Listener<T> listener) {
		listeners.add(new WeakReference<Listener<T>>(listener));

		register();
		
		scheduleNotify();
	}
	
	/**
	 * Remove a listener.
	 * @return True if the listener was successfully removed, false if it was not.
	 */
	public final synchronized boolean removeListener(final Listener<T> listener) {
		if (listener == null) return false;

		// WeakReference does not override equals, so match on the referent.
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; --i) {
				if (listeners.get(i).get() == listener) {
					listeners.remove(i);
					return true;
				}
			}
		}

		return false;
	}
	
	protected synchronized void notifyListeners() {
		// A copy, so a listener that removes itself (or another) in onUpdate does not shift the
		// entries under the loop.
		final List<WeakReference<Listener<T>>> snapshot =
			new ArrayList<WeakReference<Listener<T>>>(listeners);
		final int listenersSize = snapshot.size();
		
		for (int i = 0; i < listenersSize; i++) {
			final WeakReference<Listener<T>> ref = snapshot.get(i);

			final Listener<T> listener = ref.get();

			if (listener == null) continue;

			listener.onUpdate(state);
		}
	}
	
	protected abstract void register();

	protected final void scheduleNotify() {
		handler.post(notifyRunnable);
	}
	
	public final void setEnabled(final boolean enable) {
		this.enabled = enable;
	}
}
