/*
 * Turns system and local broadcasts into calls on a StatusBarCallback. One OmniReceiver handles
 * unlock signals, screen on and off, closed system dialogs and restart requests. The constructor
 * registers that receiver at once with LocalBroadcastManager for the restart action.
 * registerReceiver adds the system filters one type at a time, and unregisterReceivers removes
 * both kinds of registration. The receiver also keeps screenOn in step with the last screen
 * broadcast.
 */
package com.taltelio.android.wp7bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * This class manages all the events used by the status bar,
 * including detecting when the screen is on/off, and when
 * another application has initialized an unlock event.
 */
public final class StatusBarEventManager {
	
	/* ------------- PUBLIC PROPERTIES ------------- */

	public static final String logTag = StatusBarEventManager.class.getSimpleName(),
	// The package name to append to the event actions.
	packageName = StatusBarEventManager.class.getPackage().getName(),
	// The event action used to request a restart of the status bar.
	restartAction  = packageName + ".action.RESTART",
	// Indicator settings changes need the bar rebuilt, so they use the restart action.
	ACTION_INDICATORS_CHANGED = restartAction,
	// The event action related to settings.
	settingsAction =   packageName   + ".action.SETTINGS",
	// The event action related to accessibility.
	accessibilityAction = packageName + ".action.ACCESSIBILITY";
	
	/* ------------- PRIVATE PROPERTIES ------------- */

	private static final IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON),
			userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT), restartFilter =
			new IntentFilter(restartAction);
	
	/**
	 * A single receiver instance is shared by the local and the system registrations, so one
	 * unregister call per manager clears everything.
	 */
	private final OmniReceiver receiver = new OmniReceiver();
	
	private final StatusBarCallback callback;
	
	private final Context context;
	
	private final LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Starts as true and changes only when a screen-off or screen-on broadcast arrives.
	 */
	public boolean screenOn = true;
	
	static {
		// The screen filter also carries screen-off and close-system-dialogs. Registering type 1
		// therefore delivers all three actions.
		screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOnFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		
		// Unlock actions broadcast by other apps are added so that their unlock events reach the
		// same handler as ACTION_USER_PRESENT.
		userPresentFilter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
		userPresentFilter.addAction("org.jraf.android.nolock.ACTION_UNLOCKED");
		userPresentFilter.addAction("com.futonredemption.nokeyguard.lockstate");
		userPresentFilter.addAction("com.nanoha.UNLOCKED");
		userPresentFilter.addAction("com.blind37.UNLOCKED");
	}
	
	public interface StatusBarCallback {
		
		void onUserUnlocked();
		
		void onSystemDialogClosed(String reason);
		
		void onScreenChanged(boolean active);
		
		void onRestartRequested();
		
	}
	
	public final class OmniReceiver extends BroadcastReceiver {
	
		@Override public final void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					// && binds tighter than ||. The isActive extra is checked only for the final
					// lockstate action; every other listed action triggers onUserUnlocked without
					// it.
					if (action.equals(Intent.ACTION_USER_PRESENT)
							|| action.equals("com.teslacoilsw.widgetlocker.intent.UNLOCKED")
							|| action.equals("org.jraf.android.nolock.ACTION_UNLOCKED")
							|| action.equals("com.blind37.UNLOCKED")
							|| action.equals("de.j4velin.delayedlock.intent.action.SIMPLE_UNLOCKED")
							|| action.equals("mobi.lockscreen.magiclocker.action.USER_PRESENT")
							|| action.equals("com.nanoha.UNLOCKED")
							|| action.equals("com.futonredemption.nokeyguard.lockstate")
							&& intent.getBooleanExtra("isActive", false))
						if (callback != null) callback.onUserUnlocked();
					// The callback runs before screenOn is updated, so a callback that reads
					// screenOn still sees the previous value.
					if (action.equals(Intent.ACTION_SCREEN_OFF)) {
						if (callback != null) callback.onScreenChanged(false);
						screenOn = false;
					} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
						if (callback != null) callback.onScreenChanged(true);
						screenOn = true;
					} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						String reason = intent.getStringExtra("reason");
						// A close-dialogs broadcast without a reason extra is dropped and does not
						// reach the callback.
						if (reason == null) return;
						if (callback != null)
							callback.onSystemDialogClosed(reason);
					}
					// Restart actions arrive through the local registration made in the
					// constructor, not through the system filters.
					if (action.equals(restartAction) &&
							callback != null)
						callback.onRestartRequested();
				}
			}
		}
	
	}
	
	public StatusBarEventManager(Context context, StatusBarCallback callback) {
		this.context  = context;
		this.callback = callback;
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(receiver, restartFilter);
	}
	
	/**
	 * Type 0 adds the unlock filter and type 1 adds the screen filter. Any other value is ignored
	 * without error.
	 */
	public final void registerReceiver(int type) {
		switch(type) {
			case 0: context.registerReceiver(receiver, userPresentFilter); return;
			case 1: context.registerReceiver(receiver,   screenOnFilter); return;
		}
	}
	
	public final void unregisterReceivers() {
		try {
			// Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. Each removal has its own try, so a failure in the first still lets the
			// local one run.
			context.unregisterReceiver(receiver);
		} catch (Throwable error) {
			Log.e(logTag, "Could not unregister the presence receiver.", error);
		} try {
			localBroadcastManager.unregisterReceiver(receiver);
		} catch (Throwable error) {
			Log.e(logTag, "Could not unregister the local receiver.", error);
		}
	}

}
