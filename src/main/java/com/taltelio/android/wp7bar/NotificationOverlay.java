/*
 * Shows incoming notifications one at a time in a popup window at the top of the screen, sized to
 * the status bar height. enqueueNotification filters each notification and posts it to
 * OverlayHandler, which queues it and calls showNextNotification when nothing is on screen. A
 * delayed dismiss message, a click or a swipe then moves on to the next queued item or hides the
 * window. The queue, the showing and overlayAttached flags, and the single reused SwipeLayout are
 * shared by the handler, the swipe listener and the public methods. The status bar is told of each
 * show and hide with ACCENT_ON and ACCENT_OFF messages, and a launch may also lift the keyguard.
 */
package com.taltelio.android.wp7bar;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.internal.statusbar2.StatusBarIcon;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;

public final class NotificationOverlay {
	
	/**
	 * Used as the log tag and as the name of the keyguard lock made in launchNotification.
	 */
	public static final String TAG = NotificationOverlay.class.getSimpleName();
	/**
	 * Set as the owner package of the popup window's layout params.
	 */
	public static final String PACKAGE_NAME = NotificationOverlay.class.getPackage().getName();
	
	////
	//// Constants.
	////
	private final int windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
									WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
									WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
									WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
	
	// Messaging apps whose notifications are not shown.
	public static final String[] SMS_PACKAGES = {
		"com.android.mms",
		"com.handcent.nextsms",
		"com.jb.gosms",
		"com.zapnus.messaging",
		"com.p1.chompsms",
		"com.pansi.msg"
	};
	
	/**
	 * Created on first use in launchNotification on releases before Honeycomb, disabled there, and
	 * re-enabled by setScreenOn when the screen turns off.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Cached screen state. enqueueNotification and the wake step refresh it from PowerManager, and
	 * setScreenOn updates it from outside.
	 */
	private boolean screenOn;
	/**
	 * Attached to overlayView once, when that view is first created in showNextNotification.
	 */
	private final SwipeLayout.SwipeListener listener = new SwipeLayout.SwipeListener() {

		@Override
		public final void onSwiped(boolean left) {
			
			// If the manager has been collected, the swipe does nothing.
			if(statusBarRef != null && statusBarRef.get() != null) {
				
				final SettingsStore settings = statusBarRef.get().getSettings();
				final Context context = statusBarRef.get().getContext();
				// The switch has no default, so any action other than 0, 2 or 4 leaves the current
				// popup and its timeout in place.
				final int action = (left) ? settings.getSwipeLeftAction() : settings.getSwipeRightAction();
				
				// Action 2 launches the notification, 4 expands the status bar;
				// 0, 2 and 4 all move on to the next notification.
				switch(action) {
				case 0:
				case 2:
				case 4:
				
					// launchNotification returns at once on a null intent, so a notification
					// without a contentIntent only advances the queue.
					if(action == 2 &&
							clickListener != null &&
							overlayView != null) {
						
						// The notification on screen is the one the click listener holds.
						launchNotification(NotificationOverlay.this,
								clickListener.pendingIntent, overlayView);
					} else if(action == 4) {
						StatusBarView.expandStatusBar(context);
					}
					
					// Clearing showing first lets showNextNotification take over. An empty queue
					// hides the window instead. The swiped popup's timeout is dropped with it.
					handler.removeMessages(OverlayHandler.NOTIFICATION_DISMISS);
					showing = false;
					
					if(pendingNotifications.size() <= 0) {
						hideOverlay();
					} else {
						showNextNotification();
					}
					
					break;
				}
			}
		}
		
	};
	/**
	 * True while overlayView is added to the window manager. It guards addView and removeView so
	 * the view is never added twice. It is cleared only after removeView succeeds.
	 */
	private boolean overlayAttached = false;
	/**
	 * True from the start of a show until a dismiss, a hide or a failed addView. The NOTIFIED case
	 * reads it to decide between showing now and waiting.
	 */
	private boolean showing = false;
	
	/**
	 * Built with no Looper, so it runs messages on the thread that constructed this object.
	 */
	private final OverlayHandler handler = new OverlayHandler();
	/**
	 * FIFO queue: the handler adds at the tail and showNextNotification polls from the head.
	 */
	private final LinkedList<QueuedNotification> pendingNotifications = new LinkedList<QueuedNotification>();
	/**
	 * Built on the first successful path through showNextNotification and reused for later shows.
	 */
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Replaced on every show, so it always holds the contentIntent of the popup on screen.
	 */
	private OverlayClickListener clickListener;
	private SwipeLayout overlayView;
	
	/**
	 * Held weakly. Every method checks it and returns or skips work once the manager is gone.
	 */
	private WeakReference<StatusBarManager> statusBarRef;
	private final WindowManager windowManager;
	
	public NotificationOverlay(final StatusBarManager manager) {
		
		statusBarRef = new WeakReference<StatusBarManager>(manager);
		
		windowManager = (WindowManager)
				manager.getContext().getSystemService(Context.WINDOW_SERVICE);
		
		screenOn = ((PowerManager)
				manager.getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
		
	}
	
	/**
	 * Filters out ongoing and no-clear notifications, SMS senders and all notifications when
	 * popups are disabled. It then posts the rest to the handler instead of touching views
	 * directly. Example: with the screen off and popup-wake off, the message is
	 * NOTIFIED_IF_NOT_SHOWING, so the item waits in the queue until setScreenOn(true).
	 */
	public final void enqueueNotification(final Notification notif, final String packageName) {
		
		if(statusBarRef == null || statusBarRef.get() == null)
			return;
		
		final Context context = statusBarRef.get().getContext();
		
		// Don't show notifications that are ongoing or can't be cleared.
		if( (notif.flags & Notification.FLAG_NO_CLEAR) != 0 ||
			(notif.flags & Notification.FLAG_ONGOING_EVENT) != 0 )
			return;
		
		// Check against the SMS app blacklist (See SMS_PACKAGES above)
		for(final String name : SMS_PACKAGES) {
			if(name.equals(packageName)) {
				return;
			}
		}
		
		final PowerManager pm = (PowerManager)
				context.getSystemService(Context.POWER_SERVICE);
		
		final SettingsStore settings = statusBarRef.get().getSettings();
		
		// Ignore all this if notifications are disabled.
		if(settings.getNotificationTimeout() < 0)
			return;
		
		// Sync screenOn with the actual value.
		screenOn = pm.isScreenOn();

		// Determine the notification message type.
		final int what = ((!screenOn && !settings.isPopupWake()) ?
				OverlayHandler.NOTIFIED_IF_NOT_SHOWING : OverlayHandler.NOTIFIED);

		// Submit the notification data to the handler.
		synchronized(this) {
			handler.obtainMessage(what, 0, 0,
					new QueuedNotification(notif, packageName))
					.sendToTarget();
		}
		
	}
	
	/**
	 * Empties the queue and removes pending NOTIFIED and timeout messages before hiding. Queued
	 * NOTIFIED_IF_NOT_SHOWING messages still reach the queue later.
	 */
	public final void dismiss() {
		
		if(statusBarRef == null || statusBarRef.get() == null)
			return;
		
		pendingNotifications.clear();
		handler.removeMessages(OverlayHandler.NOTIFIED);
		handler.removeMessages(OverlayHandler.NOTIFICATION_DISMISS);
		
		hideOverlay();
		
		final Context context = statusBarRef.get().getContext();
		
		try {
			
			// After hideOverlay this runs only if its removeView threw and left overlayAttached
			// true, so the removal is tried once more.
			if(overlayAttached)
				windowManager.removeView(overlayView);
				
			overlayAttached = false;
			
		} catch(final Throwable t) {
			Log.e(TAG, "An error occured removing the Notifcation view.", t);
		}
	}
	
	/**
	 * Sends ACCENT_OFF to the status bar handler, detaches the window and clears showing. The
	 * queue is left untouched.
	 */
	private final void hideOverlay() {
		
		if(statusBarRef == null || statusBarRef.get() == null)
			return;
		
		final Handler baseHandler = statusBarRef.get().getHandler();
		final Context context = statusBarRef.get().getContext();
		final SettingsStore settings = statusBarRef.get().getSettings();
		
		// Tell the status bar that the notification is hidden.
		final Message msg = Message.obtain();
		// what stays 0; ACCENT_OFF reports hidden and pairs with ACCENT_ON in showNextNotification.
		msg.arg1 = StatusBarManager.ACCENT_OFF;
		baseHandler.sendMessage(msg);
		
		try {
			
			if(overlayAttached)
				windowManager.removeView(overlayView);
		
			overlayAttached = false;
			
		} catch(final Throwable t) {
			Log.e(TAG, "An error occured removing the Notifcation view.", t);
		}
		
		showing = false;
	}
	
	/**
	 * Takes the head of the queue and shows it. On an empty queue it returns without changing
	 * showing or the window.
	 */
	private final void showNextNotification() {
		
		final QueuedNotification queuedNotification = pendingNotifications.poll();
		
		if(queuedNotification == null ||
		   statusBarRef == null ||
		   statusBarRef.get() == null)
			return;
		
		final Handler baseHandler = statusBarRef.get().getHandler();
		final Context context = statusBarRef.get().getContext();
		final SettingsStore settings = statusBarRef.get().getSettings();
		
		// Set before the window is added, so a NOTIFIED message handled meanwhile only queues its
		// item.
		showing = true;
		
		if(overlayView == null) {
			overlayView = new SwipeLayout(context);
			overlayView.addListener(listener);
		}
		
		// A fling of the previous popup must not keep moving this one.
		overlayView.cancelAnimation();
		overlayView.setPadding(0, 0, 0, 0);

		final int overlayBackColor = settings.getAccentColor();
		
		final int red = Color.red(overlayBackColor);
		final int green = Color.green(overlayBackColor);
		final int blue = Color.blue(overlayBackColor);
		
		// Perceived brightness of the accent color; not used further.
		final double brightness = Math.sqrt(
				red * red * 0.241f +
				green * green * 0.691f +
				blue * blue * 0.068f);
		
		overlayView.setBackgroundColor(overlayBackColor);
		overlayView.setHapticFeedbackEnabled(true);
		
		// The click listener is rebuilt with this notification's contentIntent, and a swipe with
		// action 2 reads it too.
		overlayView.setOnClickListener(clickListener =
				new OverlayClickListener(this, queuedNotification.notification.contentIntent));
		
		// A new icon view is built for every show and replaces the previous one below.
		com.android.systemui.statusbar.StatusBarIconView iconView =
				new com.android.systemui.statusbar.StatusBarIconView(context, "0", queuedNotification.notification);
		iconView.setPadding(8, 0, 12, 0);
		
		iconView.set(new StatusBarIcon(
				queuedNotification.packageName,
				queuedNotification.notification.icon,
				queuedNotification.notification.iconLevel,
				queuedNotification.notification.number));
		iconView.setHapticFeedbackEnabled(false);
		
		// On the first show no view with this id exists, so one is created, given the id and added
		// once. Later shows update that same view's text.
		WPTextView textView = 
				(WPTextView) overlayView.findViewById(R.id.root);
		
		final int setTextView;
		String labelText;
		
		if(textView == null) {
			
			setTextView = 1;
			textView = new WPTextView(context);
			
		} else {
			setTextView = 0;
		}

		// tickerText is a CharSequence; a styled one shows as its plain text.
		if(queuedNotification.notification.tickerText != null) {
			try {
				labelText = queuedNotification.notification.tickerText.toString();
			} catch(final ClassCastException cce) {
				Log.e(TAG, "Could not retreive tickerText of Notification.", cce);
				labelText = "";
			}
		} else {
			
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo app = null;
			
			try {
				app = pm.getApplicationInfo(queuedNotification.packageName, 0);
			} catch(final PackageManager.NameNotFoundException nnfe) {
			} catch(final Throwable t) {
			}
			
			// Without ticker text the label falls back to the app's label, to an empty string if
			// that lookup throws, or to the package name if the app info cannot be found.
			if(app != null) {
				String label = "";
				
				try {
					label = pm.getApplicationLabel(app).toString();
				} catch(final Throwable t) {
				}
				
				labelText = label;
			} else {
				labelText = queuedNotification.packageName;
			}
		}
		
		final LinearLayout.LayoutParams textParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		
		textParams.gravity = Gravity.CENTER_VERTICAL;
		
		textView.setText(labelText);
		textView.setId(R.id.root);
		
		// Black text only on an accent of exactly Color.WHITE, white on any other. Example: accent
		// 0xFFFFFFFF gives black. A nonzero text color setting overrides both.
		textView.setTextColor( (overlayBackColor == Color.WHITE) ? Color.BLACK : Color.WHITE );
		
		if(settings.getNotificationTextColor() != 0) {
			textView.setTextColor(settings.getNotificationTextColor());
		}
		
		textView.setPadding(0, 4, 0, 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setHapticFeedbackEnabled(false);

		
		// Drops the previous icon view so that only the new one sits at index 0, ahead of the text
		// view.
		final int viewCount = overlayView.getChildCount();
		
		for (int i = 0; i < viewCount; i++) {
		    View child = overlayView.getChildAt(i);
		    if(child instanceof com.android.systemui.statusbar.StatusBarIconView) {
		    	overlayView.removeView(child);
		    }
		}
		
		overlayView.addView(iconView, 0);
		
		if(setTextView != 0) {
			overlayView.addView(textView, textParams);
		}
		
		// A failure adding the window ends this show: the status message, wake and timeout steps
		// below are skipped.
		try {
			
			WindowManager.LayoutParams params = null;

			if(statusBarRef != null && statusBarRef.get() != null) {
				
				statusBarRef.get().getHandler();
				
				// The params are built on the first show and reused. Later shows reset the flags
				// to windowFlags, so wake flags from an earlier show do not stay.
				if(layoutParams != null) {
					
					// Resetting to windowFlags clears the screen-on flags a previous wake show may
					// have added.
					layoutParams.flags = windowFlags;
					
					if(settings.isPopupWake() && hasDisableKeyguardPermission(context)) {
						
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						
					}
					
					params = layoutParams;
					
				} else {
					
					// An override of zero or less falls back to the system status bar height.
					// Example: override 0 gives getStatusBarHeight(context).
					int height = settings.getStatusbarHeightOverride();
					
					if(height <= 0)
						height = StatusBarView.getStatusBarHeight(context);
					
					if(layoutParams == null) {
						layoutParams = new WindowManager.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, height,
								WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
								windowFlags,
								PixelFormat.TRANSLUCENT );
					}
					
					// Screen-on flags are added only when popup-wake is on and DISABLE_KEYGUARD is
					// granted.
					if(settings.isPopupWake() && hasDisableKeyguardPermission(context)) {
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
						layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					}
					
					layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
					
					final String title = context.getResources().getString(R.string.notification_window_title);
					
					layoutParams.setTitle(title);
					layoutParams.packageName = PACKAGE_NAME;
					
					// A style of -1 keeps the default window animations.
					if(StatusBarManager.getStatusBarStyle() != -1) {
						layoutParams.windowAnimations = StatusBarManager.getStatusBarStyle();
					}
					
					params = layoutParams;
					
				}
				
			}
			
			params.alpha = 1.0F;
			
			// If the window is already attached, the reused params and view stay as they are and
			// only the content has changed.
			if(!overlayAttached)
				windowManager.addView(overlayView, params);
			
			overlayAttached = true;
			
		} catch(final Throwable t) {
			Log.e(TAG, "An error occured adding the Notification view.", t);
			showing = false;
			return;
		}
		
		// Tell the status bar that a notification is shown.
		final Message msg = Message.obtain();
		// Sent only after the window is attached, and matched by ACCENT_OFF in hideOverlay.
		msg.arg1 = StatusBarManager.ACCENT_ON;
		baseHandler.sendMessage(msg);
		
		if(settings.isPopupWake() && statusBarRef != null && statusBarRef.get() != null) {
			
			
			// Wake-up the device, if it was sleeping.
			try {
					
				final PowerManager power = (PowerManager)
						context.getSystemService(Context.POWER_SERVICE);
				
				// Seconds to milliseconds, for example 5 gives 5000.
				final int delay = (settings.getNotificationTimeout() * 1000);
					
				// Sync screenOn with the actual value.
				screenOn = power.isScreenOn();
				
				if(!screenOn) {
					
					// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
					// ON_AFTER_RELEASE keeps it on for a while after the immediate release below.
					final int flags = PowerManager.FULL_WAKE_LOCK |
									PowerManager.ACQUIRE_CAUSES_WAKEUP |
									PowerManager.ON_AFTER_RELEASE;
					
					final PowerManager.WakeLock lock = power
							.newWakeLock(flags, "SBPlusWakeLock");
					
					// A timeout of zero or less acquires with no time limit, and the release right
					// after ends it.
					if(delay <= 0) {
						lock.acquire();
					} else {
						lock.acquire(delay);
					}
					
					lock.release();
				}
					
			} catch(final Throwable t) { }
		}
		
		// Get the timeout to see if the notification should automatically disappear.
		final int timeout = settings.getNotificationTimeout();
		
		// Only a positive timeout schedules an automatic dismiss. With zero the popup stays until
		// swiped, clicked or dismissed.
		if(timeout > 0) {
			// Convert the timeout to milliseconds.
			final int msTimeout = (timeout * 1000);
			
			// Submit the notification timeout to the handler.
			synchronized(this) {
				final Message dismissMsg = handler.obtainMessage(
						OverlayHandler.NOTIFICATION_DISMISS, 0, 0, null);
				
				handler.sendMessageDelayed(dismissMsg, msTimeout);
			}
		}
		
	}
	
	/**
	 * Acts only on a change. Turning off re-enables a keyguard disabled by launchNotification.
	 * Turning on shows queued items, such as those held back by NOTIFIED_IF_NOT_SHOWING, when
	 * nothing is showing.
	 */
	public final void setScreenOn(final boolean on) {
		if(on != screenOn) {
			screenOn = on;
			
			if(!screenOn && keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			
			if(!showing && screenOn == true) {
				showNextNotification();
			}
		}
	}
	
	/**
	 * Runs every queue and show change posted by enqueueNotification, the timeout and dismissNow
	 * on the handler's thread.
	 */
	private final class OverlayHandler extends Handler {
	
		/**
		 * Message codes sit in the upper 16 bits. Example: NOTIFIED is 0x0002 << 16 = 0x20000.
		 */
		public static final int NOTIFICATION_MASK = 0xFFFF0000;
		public static final int NOTIFIED = 0x0002 << 16;
		public static final int NOTIFICATION_DISMISS = 0x0001 << 16;
		public static final int NOTIFIED_IF_NOT_SHOWING = 0x0003 << 16;
	
		@Override
		public final void handleMessage(final Message msg) {
			
			// Masking drops the lower 16 bits, so those bits in what do not affect which case
			// runs.
			final int what = msg.what & NOTIFICATION_MASK;
			
			switch(what) {
			case OverlayHandler.NOTIFICATION_DISMISS:
				{
					showing = false;
					
					// Advances like a swipe: hides when nothing is queued, else shows the next
					// item.
					if(pendingNotifications.size() <= 0) {
						hideOverlay();
					} else {
						showNextNotification();
					}
				}
				break;
				
			case OverlayHandler.NOTIFIED:
				
				pendingNotifications.add((QueuedNotification) msg.obj);
				
				// While a popup is up, the item waits for the next dismiss.
				if(!showing) {
					showNextNotification();
				}
				
				break;
				
			case OverlayHandler.NOTIFIED_IF_NOT_SHOWING:
				
				pendingNotifications.add((QueuedNotification) msg.obj);
				
				break;
			}
		}
	}
	
	/**
	 * Checks the permission for this process's own pid and uid, and returns false on any error.
	 */
	public static final boolean hasDisableKeyguardPermission(final Context context) {
		try {
			final int result = context.checkPermission(
					"android.permission.DISABLE_KEYGUARD", android.os.Process.myPid(), android.os.Process.myUid());
			
			return result == PackageManager.PERMISSION_GRANTED;
		} catch(final Throwable t) { return false; }
	}
	
	/**
	 * Removes a pending timeout before posting an immediate dismiss, so the handler runs only one
	 * dismiss for the current popup.
	 */
	public final void dismissNow() {
		synchronized(NotificationOverlay.this) {
			handler.removeMessages(OverlayHandler.NOTIFICATION_DISMISS);
			handler.obtainMessage(OverlayHandler.NOTIFICATION_DISMISS, 0, 0, null).sendToTarget();
		}
	}
	
	/**
	 * Holds the overlay weakly. If the overlay has been collected, a click does nothing.
	 */
	private static final class OverlayClickListener implements View.OnClickListener {
		
		private final PendingIntent pendingIntent;
		private final WeakReference<NotificationOverlay> ownerRef;
		
		OverlayClickListener(final NotificationOverlay owner,
				final PendingIntent intent) {
			pendingIntent = intent;
			ownerRef = new WeakReference<NotificationOverlay>(owner);
		}
		
		@Override
		public final void onClick(final View view) {
			if(ownerRef != null && ownerRef.get() != null) {
				NotificationOverlay owner = ownerRef.get();
				launchNotification(owner, pendingIntent, view);
				owner.dismissNow();
			}
		}
		
	}
	
	public static final class QueuedNotification {
		
		// The package name of the sender.
		public final String packageName;
		public final Notification notification;
		
		public QueuedNotification(final Notification notif, final String packageName) {
			this.packageName = packageName;
			this.notification = notif;
		}
		
	}
	
	/**
	 * Stops and releases a MediaPlayer when playback completes.
	 */
	private static final MediaPlayer.OnCompletionListener STOP_AND_RELEASE =
			new MediaPlayer.OnCompletionListener() {
		
		@Override
		public final void onCompletion(final MediaPlayer player) {
			if(player != null) {
				player.stop();
				player.release();
			}
		}
	};
	
	/**
	 * Gives haptic feedback if enabled, sends the PendingIntent with the view's screen bounds,
	 * then tries to lift the keyguard when DISABLE_KEYGUARD is granted.
	 */
	public static final void launchNotification(
			final NotificationOverlay owner,
			final PendingIntent pendingIntent,
			final View view) {

		// A null intent skips the haptic feedback and the keyguard steps as well.
		if(pendingIntent == null)
			return;
		
		if(owner.statusBarRef != null && owner.statusBarRef.get() != null) {
			
			final Context ctx = owner.statusBarRef.get().getContext();
			
			if( owner.statusBarRef.get().getSettings().isNotificationVibrate() ) {
				try {
					// The ignore flags make it vibrate even when the view or system haptic
					// settings are off.
					owner.overlayView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
							HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING |
							HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				} catch(final Throwable ignored) { }
			}
		}
		
		// ==== Launch the notification.
		Rect sourceBounds = null;
		
		// Example: a view at (0, 0) that is 480 by 38 gives the bounds Rect(0, 0, 480, 38).
		final int[] pos = new int[2];
		view.getLocationOnScreen(pos);
		
		sourceBounds = new Rect(
		    pos[0], pos[1],
		    pos[0] + view.getWidth(),
		    pos[1] + view.getHeight());
		
		// Trigger the intent.
		final Intent actualIntent = new Intent();
		actualIntent.setSourceBounds(sourceBounds);
		
		try {
			// A cancelled intent is ignored, and the keyguard steps below still run.
			pendingIntent.send(view.getContext(), 0, actualIntent);
		} catch (final PendingIntent.CanceledException e) {
	
		}
		
		if(owner.statusBarRef != null && owner.statusBarRef.get() != null) {
			
			final Context context = owner.statusBarRef.get().getContext();
			final SettingsStore settings = owner.statusBarRef.get().getSettings();
			
			// Disable Keyguard once the notification is launched.
			if(hasDisableKeyguardPermission(context)) {

				// Releases before Honeycomb use the reusable KeyguardLock. Later releases call
				// dismissKeyguardOnNextActivity by reflection on the object from
				// ServiceHelper.getService, and only while the keyguard is showing.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					
					final KeyguardManager keyguardManager = (KeyguardManager)
							context.getSystemService(Context.KEYGUARD_SERVICE);
					
					if(keyguardManager != null) {
						// One lock is reused, so a second launch cannot orphan a disabled one.
						if(owner.keyguardLock == null)
							owner.keyguardLock = keyguardManager.newKeyguardLock(TAG);
						owner.keyguardLock.disableKeyguard();
					}
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
						
						KeyguardManager km = (KeyguardManager)
								context.getSystemService(Context.KEYGUARD_SERVICE);
						
						if(km != null && km.inKeyguardRestrictedInputMode()) {
							IInterface amObject = ServiceHelper.getService(
									Context.ACTIVITY_SERVICE, "android.app.ActivityManagerNative");
							
							Method dismissMethod = amObject.getClass().getMethod("dismissKeyguardOnNextActivity");
							if(dismissMethod != null) {
								dismissMethod.setAccessible(true);
								dismissMethod.invoke(amObject);
							}
						}
						
					} catch(final Throwable t) {
					}
				}
				
			}

		}
		
	}
	
}
