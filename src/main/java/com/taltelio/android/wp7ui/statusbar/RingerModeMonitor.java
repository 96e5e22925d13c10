/*
 * Keeps a single shared monitor that publishes the ringer mode as RingerState. Its receiver
 * handles ringer-mode and vibrate-setting broadcasts only by calling scheduleNotify when enabled,
 * and notifyListeners then reads the current mode from AudioManager, so no intent extras are used.
 * register runs once from the constructor, guarded by scheduled, and unregister drops the receiver
 * after the last listener is removed.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class RingerModeMonitor extends StatusProvider<RingerState>
{
	protected static String tag = RingerModeMonitor.class.getSimpleName();
	
	private static RingerModeMonitor instance;
	private static boolean initialized = false;
	private boolean active = true;
	private final static IntentFilter stateFilter;
	
	static
	{
		stateFilter = new IntentFilter();
		stateFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		stateFilter.addAction("android.media.VIBRATE_SETTING_CHANGED");
	}
	
	private final Context appContext;
	private final AudioManager audioManager;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (enabled)
				scheduleNotify();
		}
	};
	
	private RingerModeMonitor(Context context)
	{
		appContext = context.getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		register();
	}
	
	/**
	 * Synchronized so only one instance is built; the context matters only on the first call.
	 */
	public final static synchronized RingerModeMonitor getInstance(Context context)
	{
		if (instance == null)
			instance = new RingerModeMonitor(context);
		
		initialized = true;
		return instance;
	}
	
	public final static boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * The scheduled flag keeps the receiver from being registered twice.
	 */
	protected final synchronized void register()
	{
		if (!scheduled)
			appContext.registerReceiver(receiver, stateFilter);
		scheduled = true;
	}
	
	/**
	 * The mode is read when listeners are notified, not when the broadcast arrives.
	 */
	protected final void notifyListeners()
	{
		state = new RingerState(audioManager.getRingerMode());
		super.notifyListeners();
	}
	
	/**
	 * This drops the receiver once the last listener is removed. An already-unregistered receiver
	 * is tolerated.
	 */
	public final synchronized void unregister(Listener<RingerState> l)
	{
		removeListener(l);
		if (!listeners.isEmpty())
			return;
		
		try
		{
			appContext.unregisterReceiver(receiver);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		super.unregister(l);
	}
	
}
