package com.taltelio.android.wp7ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.menu.ContextMenu;
import com.taltelio.android.wp7ui.menu.DisplayConfig;
import com.taltelio.android.wp7ui.menu.MenuPopup;
import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BluetoothMonitor;
import com.taltelio.android.wp7ui.statusbar.LanguageMonitor;
import com.taltelio.android.wp7ui.statusbar.LocationMonitor;
import com.taltelio.android.wp7ui.statusbar.PhoneSignalMonitor;
import com.taltelio.android.wp7ui.statusbar.RingerModeMonitor;
import com.taltelio.android.wp7ui.statusbar.StatusProvider;
import com.taltelio.android.wp7ui.statusbar.TimeProvider;
import com.taltelio.android.wp7ui.statusbar.WifiProvider;

import java.util.ArrayList;

/**
 * Base Activity class.
 * <p>Handles window animations when starting child activities and finishing,
 * handles keyboard input for menus, and keeps menu state
 * across orientation changes.
 */
public class WPActivity extends Activity implements GestureDetector.OnGestureListener,
AnimationListener, ContextMenu.ContextMenuListener, MenuPopup.MenuPopupListener {
	/** Default log tag for this class. */
	public static final String TAG =
			WPActivity.class.getSimpleName();
	private MenuPopup actionController;
	private ContextMenu pageController;
	private final Handler handler = new Handler();
	private VolumeHandler volumeHandler;
	/**
	 * Starts at -1 and is not changed in this class.
	 */
	private int resultCode = -1;
	private int lastFlags = -1;
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd. While true, startActivityForResult
	 * and finish do nothing, so a second tap cannot launch or finish twice.
	 */
	private boolean isAnimating = false;
	/**
	 * Starts true. onStart clears it before the enter animation, so the end of that animation does
	 * not try to launch a pendingIntent that was never set.
	 */
	private boolean launchPending = true;
	/**
	 * Tells onAnimationEnd whether the exit animation ended a finish (true) or a launch (false).
	 */
	private boolean finishing = false;
	/** Save state for the activity. */
	private WPActivityState savedState;
	/** Pending intent to launch. **/
	private Intent pendingIntent;
	/** Pending requestcode. **/
	private int pendingRequestCode;
	/** Animation to use for entering this activity. */
	private Animation enterAnimation;
	/** Animation to use for exiting this activity. */
	private Animation exitAnimation;
	/** Main content view of this activity. */
	private View contentView;
	
	/** Do we animate this activity or not? */
	private boolean animationEnabled = false;
	/** Do we intercept keypresses or not? */
	private boolean interceptKeys = true;
	/** Do we do updates for the statusbar? */
	private boolean statusBarUpdates = true;
	
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volumeHandler = new VolumeHandler(this);
		// Load in theme preference colors.
		ThemeColors.loadPreferences();
		
		/* Setup the popup menu. */
		actionController = new MenuPopup(this);
		/* Setup a listener for the actionController. */
		actionController.setListener(this);
		/* Setup the context menu and its listener. */
		pageController = new ContextMenu(this);
		pageController.setListener(this);

	}
	
	/**
	 * Broadcasts whether this activity is active, along with
	 * the current accent color and the package name.
	 * @param active Whether this activity is active.
	 */
	private final void broadcastActivityState(final boolean active) {
		final Intent i = new Intent("com.taltelio.android.wp7ui.action.ACTIVITY");
		i.putExtra("active", active);
		i.putExtra("background", ThemeColors.getCurrentThemeColor());
		i.putExtra("package", getPackageName());
		sendBroadcast(i);
	}
	/**
	 * Disables the usage of status bar updates for this activity.
	 * The status providers are then not cancelled when it finishes.
	 */
	protected final void disableStatusBarUpdates() {
		statusBarUpdates = false;
	}
	
	/** Called before onCreate; the same as {@link #disableStatusBarUpdates()}. */
	protected final void beforeCreate() {
		disableStatusBarUpdates();
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (!interceptKeys) return super.dispatchKeyEvent(event);
		boolean handled = false;
		// Intercept keypresses for the menus.
		if (event.getRepeatCount() == 0) {
			switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					switch (event.getKeyCode()) {
						// The back button closes any open menu.
						case KeyEvent.KEYCODE_BACK:
							// Hide the context menu if its open.
							if (pageController.isShowing()) {
								pageController.dismiss();
								handled = true;
							}
							// Hide the popup menu if its open.
							if (actionController.isMenuShowing()) {
								actionController.dismiss();
								handled = true;
							}
							break;
						// The volume keys still change the volume; shortly after, the volume toast
						// shows the new value.
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							volumeHandler.postDelayed(volumeHandler.updateRunnable,
									DisplayConfig.getShortDelay());
							break;
					}
					break;
			}
		}
		// The back key is consumed only when it closed a menu. Otherwise normal dispatch runs,
		// which reaches onKeyDown.
		return handled ? true : super.dispatchKeyEvent(event);
	}
		
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (!interceptKeys) return super.onPrepareOptionsMenu(menu);
		// Toggle the popup menu on menu key.
		actionController.toggle();
		// Returning false keeps the system options menu from showing. The menu key only toggles
		// the popup.
		return false;
	}
	
	@Override
	public void onLongPress(final MotionEvent e) {}
	
	/** Toggles the popup menu. */
	public final void refreshMenu() {
		actionController.toggle();
	}
	
	@Override
	public boolean onDown(final MotionEvent e) { return false; }
	
	@Override
	public boolean onFling(final MotionEvent e1,
			final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}
	
	@Override
	public void onShowPress(final MotionEvent e) {
	
	}
	
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(final MotionEvent e1,
			final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}
		
	@Override
	public void startActivity(final Intent intent) {
		// Routes every plain launch through the animated path. A negative request code asks for no
		// result.
		startActivityForResult(intent, -1);
	}
	
	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		// Launches are dropped while an animation runs or once the activity is finishing.
		if (isAnimating || isFinishing()) return;
		finishing = false;
		launchPending = true;
		if (!animationEnabled) {
			super.startActivityForResult(intent, requestCode);
		} else {
			// With animation on, the launch is deferred. onAnimationEnd starts it with these
			// values. This path needs contentView and exitAnimation to be non-null.
			this.pendingIntent = intent;
			this.pendingRequestCode = requestCode;
			contentView.startAnimation(exitAnimation);
		}
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only do animation finish if its the first time its pressed.
				if (event.getRepeatCount() == 0) {
					finish();
				}
				// Back is consumed even for repeats, so holding it finishes only once.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** Finish activity without animation. */
	public void finishWithoutAnimation() {
		super.finish();
	}
	
	@Override
	public void finish() {
		// isFinishing() is true after super.finish(), so repeat calls return here.
		if (isAnimating || isFinishing()) {
			return;
		}
		// Set before the animation starts so onAnimationEnd finishes instead of launching.
		finishing = true;
		if (!animationEnabled) {
			super.finish();
		} else {
			contentView.startAnimation(exitAnimation);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		final WPActivityState state = new WPActivityState();
		// release() returns whether each menu was showing. onAttachedToWindow reopens it after the
		// configuration change.
		state.actionState = actionController.release();
		// The anchor is read before release() is called on the same controller.
		state.scrollPosition = pageController.getAnchorY();
		state.pageState = pageController.release();
		return state;
	}
	
	@Override
	protected void onStart() {
		broadcastActivityState(true);
		Object retained =
				getLastNonConfigurationInstance();
		// A retained instance exists only after a configuration change. The enter animation plays
		// only on a real start.
		final boolean freshStart =
				retained == null;
		// Start the window animation.
		if (animationEnabled && freshStart
				&& enterAnimation != null) {
			launchPending = false;
			contentView.startAnimation(enterAnimation);
		}
		if (retained instanceof WPActivityState) {
			savedState = (WPActivityState) retained;
		}
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		broadcastActivityState(false);
		// Menus and status providers are torn down only when leaving for good, not on every pause.
		if (isFinishing()) {
			actionController.release();
			pageController.release();
			if (statusBarUpdates) {
				final Context context = getApplicationContext();
				final ArrayList<StatusProvider> tickers =
						new ArrayList<StatusProvider>();
				// isInitialized()/isInstantiated() is checked first so that getInstance() is called
				// only for providers that already exist.
				if (BatteryMonitor.isInstantiated()) {
					tickers.add(BatteryMonitor.getInstance(context));
				}
				if (BluetoothMonitor.isInstantiated()) {
					tickers.add(BluetoothMonitor.getInstance(context));
				}
				if (PhoneSignalMonitor.isInitialized()) {
					tickers.add(PhoneSignalMonitor.getInstance(context));
				}
				if (RingerModeMonitor.isInitialized()) {
					tickers.add(RingerModeMonitor.getInstance(context));
				}
				if (TimeProvider.isInitialized()) {
					tickers.add(TimeProvider.getInstance(context));
				}
				if (WifiProvider.isInitialized()) {
					tickers.add(WifiProvider.getInstance(context));
				}
				if (LanguageMonitor.isInstantiated()) {
					tickers.add(LanguageMonitor.getInstance(context));
				}
				if (LocationMonitor.isInstantiated()) {
					tickers.add(LocationMonitor.getInstance(context));
				}
				for (StatusProvider ticker : tickers) {
					if (ticker == null) continue;
					ticker.cancelScheduled();
				}
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		pageController.disableVibration();
		// savedState is cleared afterwards, so menus are restored only once per configuration
		// change.
		if (savedState != null && savedState.pageState) {
			pageController.show(savedState.scrollPosition);
		}
		if (savedState != null && savedState.actionState) {
			actionController.show();
		}
		if (savedState != null) {
			savedState = null;
		}
	}
	
	@Override
	public void onLowMemory() {
		// Clearing animationEnabled sends finish and startActivityForResult down the non-animated
		// path, which does not use the nulled fields.
		contentView = null;
		enterAnimation = null;
		exitAnimation = null;
		animationEnabled = false;
		super.onLowMemory();
	}
	
	@Override
	public void onAnimationEnd(final Animation animation) {
		if (finishing) {
			finishing = false;
			isAnimating = false;
			super.finish();
			// The custom exit animation has already played, so the system transition is
			// suppressed.
			overridePendingTransition(0, 0);
		} else {
			// pendingIntent is set only by an animated startActivityForResult.
			if (launchPending) {
				// Launch the pending activity without a window animation.
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				super.startActivityForResult(pendingIntent,
					pendingRequestCode);
				overridePendingTransition(0, 0);
			}
			launchPending = false;
			finishing = false;
			isAnimating = false;
		}
	}
	
	@Override
	public void onAnimationRepeat(final Animation animation) {}
	
	@Override
	public void onAnimationStart(final Animation animation) {
		// Blocks new launches and finishes until onAnimationEnd.
		isAnimating = true;
	}
	
	/** The menu state of the activity kept across configuration changes. */
	public static final class WPActivityState {
		/**
		 * Whether the popup menu was showing.
		 */
		boolean actionState;
		/**
		 * Whether the context menu was showing.
		 */
		boolean pageState;
		/**
		 * Anchor of the context menu, passed back to show().
		 */
		float scrollPosition;
	}

}
