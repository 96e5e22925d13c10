/*
 * Runs a replacement status bar as an accessibility service. It forwards notification events from
 * other apps to a StatusBarManager and keeps itself in the foreground, and it reacts to screen,
 * unlock and system-dialog events through a callback registered with a StatusBarEventManager.
 * Setup in initialize is reached from both onCreate and onServiceConnected, and teardown in
 * shutdown from both onUnbind and onDestroy; each one resets the other's guard flag, so one setup
 * pairs with one teardown. A settings snapshot kept in lastState lets a restart request choose
 * between refreshing the notification, toggling the system bar through root, or rebuilding the
 * bar.
 */
package com.taltelio.android.wp7bar;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.taltelio.android.wp7ui.widget.WPToast;

public final class AccessibleBarService extends AccessibilityService {
	
	public static final String simpleName = AccessibleBarService.class.getSimpleName();
	public static final String packageName = AccessibleBarService.class.getPackage().getName();
	
	/**
	 * Built from the package name, so this gives
	 * "com.taltelio.android.wp7bar.intent.action.ENABLED".
	 */
	public static final String enabledAction = packageName + ".intent.action.ENABLED";
	public static final String disabledAction = packageName + ".intent.action.DISABLED";
	
	/**
	 * The same static instances are sent and later removed as sticky broadcasts, so each removal
	 * targets the broadcast that was sent.
	 */
	private static final Intent enabledIntent = new Intent(enabledAction);
	private static final Intent disabledIntent = new Intent(disabledAction);
	
	private SettingsStore preferences;
	
	private static final IntentFilter statusFilter = new IntentFilter(StatusBarEventManager.accessibilityAction);
	
	private NotificationCache sessionHelper;
	private StatusBarManager statusBarManager;
	private StatusBarEventManager eventManager;
	
	private boolean initialized = false;
	private boolean connected = false;
	private boolean interrupted = false;
	/**
	 * Set once the screen turns off; while it is set and no lock dialog has been seen, a later
	 * screen change locks the bar and restores the overlay.
	 */
	private boolean barHidden = false;
	/**
	 * Set when a system dialog closes with a reason containing "lock".
	 */
	private boolean locked = false;
	
	private boolean notificationShown = false;
	
	/**
	 * True from the first onServiceConnected until onUnbind, so the service info and notification
	 * bridge are applied once per binding.
	 */
	private boolean infoApplied;
	
	/**
	 * Settings snapshot from the last initialize or restart request, compared against the current
	 * preferences in onRestartRequested.
	 */
	private Bundle lastState = null;
	
	private boolean stopped = false;
	
	private final StatusBarEventManager.StatusBarCallback statusListener = new StatusBarEventManager.StatusBarCallback() {
		@Override
		public final void onScreenChanged(final boolean screenOn) {
			// Does nothing until initialize has created both the preferences and the bar, or while
			// the bar reports itself missing.
			if (preferences != null && statusBarManager != null && !statusBarManager.isStatusBarMissing()) {
				statusBarManager.setScreenOn(screenOn);
				if (barHidden && !locked) {
					if (preferences.isDropLockEnabled()) {
						statusBarManager.getStatusBarView().setLocked(true);
					}
					if (preferences.isLockscreenDisplayHack() && preferences.isDropEnabled()) {
						statusBarManager.restoreOverlay();
					}
				}
				// Screen off blocks expanding and shows the touch blocker; with autohide the view
				// is also hidden and detached, and onUserUnlocked reattaches it.
				if (!screenOn) {
					barHidden = true;
					if (preferences != null && preferences.isExpandEnabled()) {
						statusBarManager.getStatusBarView().setExpandAllowed(false);
						statusBarManager.setTouchBlockerVisible(true);
					}
					if (preferences != null && preferences.isAutohideLock()) {
						statusBarManager.applyVisibility(View.GONE);
						statusBarManager.detach();
					}
				}
			}
		}
		@Override
		public final void onUserUnlocked() {
			if (preferences != null && statusBarManager != null && !statusBarManager.isStatusBarMissing()) {
				// Reattach comes first because the autohide path in onScreenChanged detached the
				// view.
				statusBarManager.reattach();
				statusBarManager.getStatusBarView().reset();
				statusBarManager.getStatusBarView().setLocked(false);
				if (preferences != null && preferences.isExpandEnabled()) {
					statusBarManager.getStatusBarView().setExpandAllowed(true);
				}
				statusBarManager.setTouchBlockerVisible(false);
				statusBarManager.applyVisibility(View.VISIBLE);
				if (preferences != null && preferences.isLockscreenDisplayHack() && preferences.isDropEnabled()) {
					statusBarManager.applyWindowType(preferences.isDropEnabled()
						? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
				}
			}
		}
		@Override
		public final void onSystemDialogClosed(final String reason) {
			if (reason.contains("lock")) {
				if (preferences.isDropLockEnabled()) {
					statusBarManager.getStatusBarView().setLocked(true);
				}
				if (preferences.isLockscreenDisplayHack() && preferences.isDropEnabled()) {
					statusBarManager.restoreOverlay();
				}
				locked = true;
			}
		}
		@Override
		public final void onRestartRequested() {
			// The new snapshot is taken first so that lastState holds the current settings
			// whichever branch runs below.
			final Bundle newState = captureState();
			final boolean notification = preferences.isNotificationEnabled();
			final boolean autoHide = preferences.isAutohideLock();
			final boolean rootHideSystem = preferences.isRootHideSystem();
			// Checks run in order: a notification change wins, then a root-hide change, and
			// anything else rebuilds the bar; if only the notification setting flips from true to
			// false, foreground is stopped and updateNotification restarts it with a blank
			// notification.
			if (notificationShown != notification) {
				Log.d(simpleName, "Notification display: " + Boolean.toString(notification) + ".");
				if (!notification) {
					notificationShown = preferences.isNotificationEnabled();
					ForegroundCompat.stopForegroundCompat(AccessibleBarService.this,
						(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
				}
				updateNotification();
			} else {
				if (lastState.getBoolean("service_autohide_lock", autoHide)
					!= autoHide) {
					
				} else if (lastState.getBoolean("service_root_hidesystem", rootHideSystem)
					!= rootHideSystem) {
					setSystemBarHidden(rootHideSystem);
				} else {
					// Rebuild the bar to apply the new settings.
					statusBarManager.destroy();
					// Cleared so that initStatusBar installs a new manager in its place.
					statusBarManager = null;
					initStatusBar();
				}
			}
			lastState = newState;
		}
	};
	
	private Bundle captureState() {
		final Bundle currentState = new Bundle();
		currentState.putBoolean("service_notification", preferences.isNotificationEnabled());
		currentState.putInt("color_background", preferences.getBackgroundColor());
		currentState.putBoolean("service_autohide_lock", preferences.isAutohideLock());
		currentState.putBoolean("service_root_hidesystem", preferences.isRootHideSystem());
		return currentState;
	}
	
	@Override
	public final void onAccessibilityEvent(final AccessibilityEvent event) {
		// Skips events from this app's own package; a null event package never equals the app
		// name, so it is processed.
		if (!getPackageName().equalsIgnoreCase((String)event.getPackageName())) {
			switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				// Only notification-state events that carry a Notification parcel are forwarded,
				// tagged with the package that posted them.
				if (event.getParcelableData() != null) {
					statusBarManager.postNotification((Notification)event.getParcelableData(),
						(String)event.getPackageName());
				}
				break;
			}
		}
	}
	
	@Override
	public final void onInterrupt() {
		interrupted = true;
	}
	
	@Override
	public final void onServiceConnected() {
		connected = true;
		if (!infoApplied) {
			// If onCreate already ran initialize, the initialized flag makes this call do nothing.
			initialize();
			final AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
			// Requests every event type and feedback type; onAccessibilityEvent does the
			// filtering.
			serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
			serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
			setServiceInfo(serviceInfo);
			// The bridge is connected after the service info is set; initStatusBar repeats this
			// for bars rebuilt while connected.
			statusBarManager.ensureNotificationBridge();
			infoApplied = true;
		}
	}
	
	private void initialize() {
		// Both onCreate and onServiceConnected call this; the flag makes the second call do
		// nothing until a shutdown clears it.
		if (!initialized) {
			RootDetector.isCompromised(this);
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
			} catch (final Throwable t) { }
			// The DISABLED sticky is removed before ENABLED is sent, so a receiver registering
			// later sees only the current state.
			removeStickyBroadcast(disabledIntent);
			sendStickyBroadcast(enabledIntent);
			preferences = SettingsStore.getInstance(this);
			preferences.setServiceRunning(true);
			// When isNoGood reports true, the app is killed before the bar is built.
			if (preferences.isNoGood())
				RootDetector.killApp(this);
			if (preferences.isRootHideSystem())
				setSystemBarHidden(true);
			// Reuses an existing event manager; shutdown nulls it, so the next initialize creates
			// a new one.
			if (eventManager == null) eventManager = new StatusBarEventManager(getApplicationContext(), statusListener);
			eventManager.registerReceiver(1);
			eventManager.registerReceiver(0);
			updateNotification();
			initStatusBar();
			// Baseline for the first restart request.
			lastState = captureState();
			initialized = true;
			stopped = false;
		}
	}
	
	// Root is only used on API levels 8 to 13.
	private final void setSystemBarHidden(final boolean hidden) {
		// With ECLAIR_MR1 being 7 and ICE_CREAM_SANDWICH being 14, SDK 7 or below and 14 or above
		// return here; only 8 through 13 go on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
			return;
		// Without su a "noroot" toast is shown; with su but root access refused, a "norootaccess"
		// toast is shown instead.
		if (RootManager.hasSu())
			if (RootManager.checkRootAccess())
				RootManager.setStatusBarEnabled(!hidden);
			else WPToast.makeText(getApplicationContext(), getString(R.string.norootaccess)).show();
		else
			WPToast.makeText(getApplicationContext(), getString(R.string.noroot)).show();
	}
	
	private final void initStatusBar() {
		statusBarManager = new StatusBarManager(getApplicationContext());
		statusBarManager.attach();
		// A rebuilt bar keeps the popups of a connected service.
		if (connected)
			statusBarManager.ensureNotificationBridge();
	}
	
	@Override
	public final void onCreate() {
		super.onCreate();
		initialize();
	}
	
	@Override
	public final boolean onUnbind(final Intent intent) {
		// Tears down only if a connection set things up; returning false tells the system not to
		// call onRebind.
		if (infoApplied) {
			shutdown();
			infoApplied = false;
		}
		return false;
	}
	
	private void shutdown() {
		// onUnbind and onDestroy both call this; the flag keeps it to one run per initialize.
		if (!stopped) {
			// Undoes initialize in reverse: the running flag, the sticky broadcasts, the
			// receivers, the bar and the foreground state.
			preferences.setServiceRunning(false);
			removeStickyBroadcast(enabledIntent);
			sendStickyBroadcast(disabledIntent);
			if (eventManager != null) {
				eventManager.unregisterReceivers();
				eventManager = null;
			}
			statusBarManager.destroy();
			if (sessionHelper != null) {
				sessionHelper.clear();
			}
			ForegroundCompat.stopForegroundCompat(this,
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)
			);
			// Re-enables the system bar if root hiding was turned on.
			if (preferences.isRootHideSystem())
				setSystemBarHidden(false);
			stopped = true;
			initialized = false;
		}
	}
	
	@Override
	public final void onDestroy() {
		shutdown();
		// Ends the whole process after teardown, so no static or in-memory state carries over to
		// the next start.
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}
	
	@Override
	public final void onTaskRemoved(final Intent _intent) {
		super.onTaskRemoved(_intent);
	}
	
	@Override
	public final void onTrimMemory(final int level) {
		super.onTrimMemory(level);
	}
	
	@Override
	public final int onStartCommand(final Intent _intent, final int _flags, final int _startID) {
		// The system restarts the service after killing it; the incoming intent is ignored.
		return START_STICKY;
	}
	
	public static final Intent createIntent(final Context context) {
		final Intent intent = new Intent();
		// The class name is the app package plus simpleName, so a context whose package is
		// com.taltelio.android.wp7bar targets com.taltelio.android.wp7bar.AccessibleBarService.
		intent.setClassName(context.getPackageName(), context.getPackageName() + "." + simpleName);
		intent.putExtra("android.intent.extra.DONT_KILL_APP", true);
		return intent;
	}
	
	public static final void enableService(final Context context) {
		final Intent serviceIntent = createIntent(context);
		final ComponentName componentName =
			new ComponentName(context.getPackageName(), context.getPackageName() + "." + simpleName);
		// The component is enabled without killing the app, then started through the application
		// context.
		context.getPackageManager().setComponentEnabledSetting(componentName,
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP);
		context.getApplicationContext().startService(serviceIntent);
	}
	
	private final void updateNotification() {
		// Records what was shown, so onRestartRequested can detect a later change to the setting.
		notificationShown = preferences.isNotificationEnabled();
		
		final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		final Notification notification; 
		
		// With notifications off, an empty notification is still passed to startForegroundCompat
		// so the service stays in the foreground.
		if (!preferences.isNotificationEnabled()) {
			notification = new Notification();
			notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
			ForegroundCompat.startForegroundCompat(this, nm, notification);
			return;
		}
		
		final CharSequence tickerText = getText(R.string.notification_marquee);
		final CharSequence contentTitle = getText(R.string.bar_service);
		notification = new Notification(R.drawable.notification, tickerText, System.currentTimeMillis());
		notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
		
		final Intent settingsIntent = new Intent(this, HomeActivity.class);
		// Tapping the ongoing notification opens HomeActivity; request code and flags are both 0.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, settingsIntent, 0);
		
		notification.setLatestEventInfo(this, contentTitle, tickerText, contentIntent);
		
		ForegroundCompat.startForegroundCompat(this, nm, notification);
	}
	
}
