/*
 * Keeps one shared clock state for status-bar listeners and pushes a fresh TimeState to them when
 * the minute ticks, when the clock or time zone is set, or when a system setting changes. A
 * broadcast receiver and a settings observer both feed the Handler-posted notify inherited from
 * StatusProvider, and notifyListeners stamps the current time just before delivery. The receiver
 * and observer are registered while any listener is attached and removed when the last one
 * unregisters, which clears scheduled so a later addListener registers them again.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeProvider extends StatusProvider<TimeState> {
	protected static String TAG = TimeProvider.class.getSimpleName();
	
	/**
	 * Application context taken from whatever was passed in, so the long-lived singleton keeps no
	 * Activity reference.
	 */
	private final Context context;
	private Calendar calendar;
	private boolean is24Hour;
	
	private static TimeProvider instance = null;
	private static boolean initialized = false;
	
	private static final IntentFilter filter = new IntentFilter();
	static {
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}
	
	private final ContentObserver settingsObserver;
	
	private TimeProvider(final Context context) {
		this.context = context.getApplicationContext();
		
		this.settingsObserver = new TimeChangeObserver();
		
		updateTime();
		
		register();
		
		scheduleNotify();
	}
	
	/**
	 * The first call builds the instance with the given context, and later calls ignore their
	 * context. The inherited Handler is created here, so the first call must come from a thread
	 * with a Looper, and posted notifies run on that thread.
	 */
	public static final synchronized TimeProvider getInstance(final Context context) {
		if (instance == null) instance = new TimeProvider(context);
		
		TimeProvider.initialized = true;
		
		return instance;
	}
	
	public static final boolean isInitialized() {
		return TimeProvider.initialized;
	}
	
	@Override
	protected final synchronized void register() {
		
		// scheduled doubles as the registered flag, so repeated addListener calls do not register
		// the receiver and observer twice.
		if (!scheduled) {
			context.registerReceiver(this.timeReceiver, filter);
		
			context.getContentResolver().registerContentObserver
				(Settings.System.CONTENT_URI, true, settingsObserver);
		}
		
		scheduled = true;
	}
	
	private final class TimeChangeObserver extends ContentObserver {

		public TimeChangeObserver() {
			// Passing the handler makes onChange run on the same thread as the posted notifies.
			super(handler);
		}
		@Override
		public final void onChange(boolean selfChange) {
			updateTime();
			
			scheduleNotify();
		}	
	}
	
	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (enabled) {
				final String action = intent.getAction();
				
				// A plain tick only needs a notify, because notifyListeners resets the existing
				// Calendar to now. A set clock or zone needs a new Calendar from
				// Calendar.getInstance, which uses the current default zone.
				if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) || 
						action.equals(Intent.ACTION_TIME_CHANGED)) {
					updateTime();
				}
			}
			
			if (enabled) scheduleNotify();
		}	
	};
	
	@Override
	public final synchronized void unregister(final Listener<TimeState> listener) {
		// The receiver and observer stay while other listeners remain; the last one to leave
		// removes them.
		removeListener(listener);
		if (!listeners.isEmpty()) return;
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// and that case is ignored.
		try {
			context.unregisterReceiver(timeReceiver);
			context.getContentResolver().unregisterContentObserver(settingsObserver);
		} catch (IllegalArgumentException err) {}
		
		// Call super.
		super.unregister(listener);
	}
	
	@Override
	protected final void notifyListeners() {
		// Until updateTime has run there is no Calendar, and nothing is sent.
		if (calendar != null) {
			// The Calendar is stamped with now, and each new TimeState gets its own copy, so a state
			// kept by a listener keeps its time.
			calendar.setTimeInMillis(System.currentTimeMillis());

			state = new TimeState((Calendar) calendar.clone(), is24Hour);
			
			// Call super.
			super.notifyListeners();
		}
	}
	
	private void updateTime() {
		this.calendar = Calendar.getInstance();
		
		this.is24Hour = DateFormat.is24HourFormat(context);
	}
}
