/*
 * Robolectric tests that create, bind and connect the accessibility service in the order the
 * system uses, then drive it with preference edits, system and local broadcasts, notification
 * accessibility events and touch events. Each test checks the windows the service adds, using the
 * shadow window manager. setUp clears two static singletons and forces a visible status bar, so
 * state from one test cannot leak into the next. Tests start the service through start(), which
 * records the controller that tearDown later unbinds. Most checks idle the main looper first
 * because the service's work runs there, and timed behaviour is reached by advancing the looper
 * clock rather than by sleeping.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IProcessObserver;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BatteryPercent;
import com.taltelio.android.wp7ui.statusbar.BatteryView;
import com.taltelio.android.wp7ui.statusbar.BluetoothView;
import com.taltelio.android.wp7ui.statusbar.CarrierView;
import com.taltelio.android.wp7ui.statusbar.DataView;
import com.taltelio.android.wp7ui.statusbar.LanguageView;
import com.taltelio.android.wp7ui.statusbar.RingerView;
import com.taltelio.android.wp7ui.statusbar.RoamingView;
import com.taltelio.android.wp7ui.statusbar.SignalView;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.statusbar.WifiView;
import com.taltelio.android.wp7ui.widget.WPDigitalClock;
import com.taltelio.android.wp7ui.widget.WPToast;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The service bound and connected as Android does it, then driven through the broadcasts,
 * accessibility events and settings its jobs start from.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibleBarServiceTest {

	private Application app;
	/**
	 * Set only by start(); it stays null in a test that builds no service, which is why tearDown
	 * checks it before unbinding.
	 */
	private ServiceController<AccessibleBarService> controller;

	@Before public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both classes keep a static instance that would otherwise carry one test's context and
		// settings into the next; clearing it makes the next getInstance build a new one.
		clearStatic(SettingsStore.class, "instance");
		clearStatic(BatteryMonitor.class, "instance");
		// Every test begins with a standard status bar, and a test that needs the fullscreen case
		// switches it off itself.
		statusBarShown(true);
	}

	@After public void tearDown() {
		// Only a test that went through start() has a controller to unbind.
		if (controller != null) controller.unbind();
	}

	// ---- helpers

	static void clearStatic(Class<?> type, String name) throws Exception {
		// getDeclaredField sees only fields declared on this exact class, so a name inherited from
		// a superclass throws NoSuchFieldException; a static field needs no owner, hence the null
		// target.
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Robolectric's display may have no status bar; then the probe reads "fullscreen app". */
	static void statusBarShown(boolean shown) throws Exception {
		// SystemUi, its accessor and its behaviour constants are reached by reflection with
		// setAccessible, so a Robolectric release that renames any of them makes setUp throw a
		// reflective exception.
		final Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		final Method get = ui.getDeclaredMethod("systemUiForDefaultDisplay");
		get.setAccessible(true);
		// The boolean picks which static constant to read: STANDARD_STATUS_BAR when shown,
		// NO_STATUS_BAR otherwise; get(null) works because both are static.
		final Field behavior = ui.getDeclaredField(shown ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR");
		behavior.setAccessible(true);
		final Method set = ui.getDeclaredMethod("setStatusBarBehavior",
				Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		set.setAccessible(true);
		// The behaviour is applied to the default display's system UI, which is the display the
		// probe reads.
		set.invoke(get.invoke(null), behavior.get(null));
	}

	private SharedPreferences.Editor prefs() {
		// Each call returns a new editor, and nothing it holds reaches the service until the
		// caller commits.
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private AccessibleBarService start() {
		// create() runs only onCreate. bind() and then onServiceConnected() follow the system's
		// order for an accessibility service, and the tests expect the bar to exist only after
		// that order has run.
		controller = Robolectric.buildService(AccessibleBarService.class).create();
		controller.bind();
		controller.get().onServiceConnected();
		// Runs the work the service posted to the main looper while connecting, so its windows are
		// already added when the caller looks.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private List<View> windows() {
		// The shadow window manager lists the views added through WINDOW_SERVICE and not yet
		// removed.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T window(Class<T> type) {
		// Returns the first matching window in the list, or null when there is none; count() is
		// used instead where the number of windows matters.
		for (View v : windows()) if (type.isInstance(v)) return (T) v;
		return null;
	}

	/**
	 * A bare Notification carrying only the fields these tests exercise: the ticker as popup text,
	 * contentIntent as what a tap or swipe opens, and flags for the ongoing and no-clear cases.
	 */
	private static Notification notification(String ticker, PendingIntent intent, int flags) {
		final Notification n = new Notification();
		n.tickerText = ticker;
		n.contentIntent = intent;
		n.flags = flags;
		return n;
	}

	private PendingIntent open(String action) {
		// Request code 0 is shared, but the actions differ, so Intent.filterEquals keeps each
		// PendingIntent distinct and a tap reveals which one fired.
		return PendingIntent.getActivity(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
	}

	private static void post(AccessibleBarService service, String pkg, Notification n) {
		// Mirrors the event for a posted notification: the posting package name, with the
		// Notification itself as parcelable data.
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setParcelableData(n);
		service.onAccessibilityEvent(event);
		// Idles so the popup window, which is added through the main looper, is present when the
		// caller checks.
		ShadowLooper.idleMainLooper();
	}

	private static String text(SwipeLayout popup) {
		// The popup's text lives in the TextView with id root.
		return ((TextView) popup.findViewById(R.id.root)).getText().toString();
	}

	private String nextStartedAction() {
		// Pops the oldest recorded activity start, so each call consumes one; null means nothing
		// has started since the previous call.
		final Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getAction();
	}

	/** A quick horizontal fling across the popup, leftwards or rightwards. */
	private static void fling(View view, boolean left) {
		final long t = SystemClock.uptimeMillis();
		// Four x positions at 10 ms steps with y fixed at 10; leftwards goes 300, 280, 200, 100,
		// which is 200 pixels in 30 ms, and rightwards is the mirror image.
		final float[] xs = left ? new float[] {300, 280, 200, 100} : new float[] {100, 120, 200, 300};
		// Every event shares downTime t, as events of one gesture do, with metaState 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, xs[1], 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xs[2], 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, xs[3], 10, 0));
	}

	/** A finger put down at the first x and moved through the others, not lifted. */
	private static void drag(View view, float... xs) {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
		// Move i is stamped 10·i ms after the down, and no ACTION_UP follows, so the gesture stays
		// open.
		for (int i = 1; i < xs.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xs[i], 10, 0));
	}

	private static Object field(Object owner, String name) throws Exception {
		// The same rule as clearStatic applies: only fields declared on the owner's runtime class
		// are found.
		final Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	// ---- job 1: start and stop

	@Test public void bindingStartsAndUnbindingStopsEverything() {
		// With the service notification option on, the service is expected to go foreground.
		prefs().putBoolean("service_notification", true).commit();
		// registerReceiver with a null receiver returns the current sticky broadcast matching the
		// filter, or null, so this confirms no enabled broadcast is pending before the start.
		assertNull(app.registerReceiver(null, new IntentFilter(AccessibleBarService.enabledAction)));
		final AccessibleBarService service = start();

		// After the start, the enabled broadcast is sticky and the disabled one is not.
		assertNotNull(app.registerReceiver(null, new IntentFilter(AccessibleBarService.enabledAction)));
		assertNull(app.registerReceiver(null, new IntentFilter(AccessibleBarService.disabledAction)));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_running", false));
		final Notification foreground = shadowOf(service).getLastForegroundNotification();
		// Tapping the foreground notification opens HomeActivity.
		assertEquals(HomeActivity.class.getName(),
				shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotNull(window(StatusBarView.class));

		// The service is also started before the unbind, and the teardown checks below must still
		// hold even though the service object survives.
		controller.startCommand(0, 1).unbind();
		assertNotNull(app.registerReceiver(null, new IntentFilter(AccessibleBarService.disabledAction)));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_running", true));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(window(StatusBarView.class));
		// The session cache that a shutdown clears empties without failing.
		new NotificationCache().clear();

		// Started too, so it lives on; switched on again in Accessibility, the bar comes back.
		controller.bind();
		// The same instance is connected again, so onServiceConnected has to rebuild the bar after
		// the earlier teardown.
		service.onServiceConnected();
		ShadowLooper.idleMainLooper();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("service_running", false));
		assertNotNull(window(StatusBarView.class));

		// Settings still reach the rebuilt bar.
		prefs().putInt("color_background", 0xFF00AA00).commit();
		// restartAction travels over LocalBroadcastManager, which delivers through the main
		// looper, so the idle must come before the colour is read.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		ShadowLooper.idleMainLooper();
		assertEquals(0xFF00AA00, window(StatusBarView.class).getBackgroundColor());
	}

	@Test public void debuggableBuildStopsTheService() {
		// The flag is set on the application's own ApplicationInfo; the finally block clears it,
		// so a failed assertion cannot leave it set.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			// With the debuggable flag set, the service stops itself during startup.
			assertTrue(shadowOf(start()).isStoppedBySelf());
		} finally {
			app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	// ---- job 2: the bar takes every setting

	@Test public void barHasAllIconsAndTakesTheSettings() {
		// A single commit sets every option checked below: background and icon colours, the hidden
		// wifi icon, the centred clock, the carrier text, the bar height and the drop option.
		prefs().putInt("color_background", 0xFF112233).putBoolean("icon_wifi", false)
				.putBoolean("service_statusbar_centerclock", true)
				.putString("service_carrier_content", "MINE")
				.putInt("service_statusbar_height_override", 40).putBoolean("service_drop", true)
				.putInt("color_icons", 0xFFFFFF00).putInt("icon_time_color", 0xFF00FFFF).commit();
		start();

		final StatusBarView bar = window(StatusBarView.class);
		final List<Class<?>> children = new ArrayList<Class<?>>();
		// Records the class of each direct child in layout order.
		for (int i = 0; i < bar.getChildCount(); i++) children.add(bar.getChildAt(i).getClass());
		// Twelve children in this exact order, so any icon that is added, removed or moved fails
		// the test.
		assertEquals(java.util.Arrays.asList(SignalView.class, DataView.class, CarrierView.class,
				RoamingView.class, WifiView.class, BluetoothView.class, RingerView.class, LanguageView.class,
				BatteryPercent.class, BatteryView.class, WPDigitalClock.class, WPDigitalClock.class), children);
		assertEquals(0xFF112233, bar.getBackgroundColor());
		for (int i = 0; i < bar.getChildCount(); i++) {
			final View child = bar.getChildAt(i);
			if (child instanceof WifiView) assertEquals(View.GONE, child.getVisibility());
			if (child instanceof CarrierView) assertEquals("MINE", ((TextView) child).getText().toString());
			if (child instanceof CarrierView) assertEquals(0xFFFFFF00, ((TextView) child).getCurrentTextColor());
			// The first ten children implement ColorListener and report their own position, 0 to
			// 9, as their index; the two clocks are not checked.
			if (i < 10) assertEquals(i, ((com.taltelio.android.wp7ui.statusbar.ColorListener) child).getIndex());
		}
		assertEquals(0xFF00FFFF, ((TextView) bar.findViewById(R.id.statusbar_clock)).getCurrentTextColor());
		// With the centred clock option on, the centred clock shows and the one on the right is
		// gone.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.statusbar_clock_centered).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.statusbar_clock).getVisibility());
		// The battery keeps to the right edge when the clock there is gone.
		assertEquals(bar.getWidth(), bar.findViewById(R.id.statusbar_battery).getRight());
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
		// The height override of 40 becomes the window height unchanged, and the bar is added as a
		// TYPE_SYSTEM_ERROR window.
		assertEquals(40, params.height);
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
	}

	@Test public void fullscreenAppHidesTheBarAndItsPopups() throws Exception {
		statusBarShown(false);
		final AccessibleBarService service = start();
		// Idling a full second lets any delayed visibility update posted during the start run
		// before the bar is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, window(StatusBarView.class).getVisibility());
		post(service, "com.example.mail", notification("Mail", open("OPEN"), 0));
		// Over a fullscreen app, notification popups stay hidden by default.
		assertNull(window(SwipeLayout.class));

		// Turning on service_popup_fullscreen lets the same notification show over the fullscreen
		// app.
		prefs().putBoolean("service_popup_fullscreen", true).commit();
		post(service, "com.example.mail", notification("Mail", open("OPEN"), 0));
		assertEquals("Mail", text(window(SwipeLayout.class)));
	}

	// ---- job 3: notification popups

	@Test public void notificationShowsPopupThatTapOpensAndTimeoutHides() {
		// The timeout is in seconds, as the five-second idle below shows.
		prefs().putInt("service_notification_timeout", 5).commit();
		final AccessibleBarService service = start();
		post(service, "com.example.mail", notification("Mail: hello", open("OPEN_MAIL"), 0));

		final SwipeLayout popup = window(SwipeLayout.class);
		assertEquals("Mail: hello", text(popup));
		assertEquals(SettingsStore.getInstance(app).getAccentColor(),
				((android.graphics.drawable.ColorDrawable) popup.getBackground()).getColor());
		// A tap fires the notification's contentIntent and removes the popup window.
		popup.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("OPEN_MAIL", nextStartedAction());
		assertNull(window(SwipeLayout.class));

		post(service, "com.example.mail", notification("Again", open("OPEN_MAIL"), 0));
		assertNotNull(window(SwipeLayout.class));
		// Advancing exactly five seconds is enough for the timeout to remove the popup.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(window(SwipeLayout.class));
	}

	@Test public void ongoingOwnAndDisabledNotificationsShowNoPopup() {
		final AccessibleBarService service = start();
		// All five posts must be dropped: an ongoing notification, a no-clear one, one from this
		// app's own package, one from the messaging package, and finally any notification once the
		// timeout is -1.
		post(service, "com.example.music", notification("Playing", open("A"), Notification.FLAG_ONGOING_EVENT));
		post(service, "com.example.sync", notification("Syncing", open("A"), Notification.FLAG_NO_CLEAR));
		post(service, app.getPackageName(), notification("Own", open("A"), 0));
		post(service, "com.android.mms", notification("Sms app", open("A"), 0));
		prefs().putInt("service_notification_timeout", -1).commit();
		post(service, "com.example.mail", notification("Mail", open("A"), 0));
		assertNull(window(SwipeLayout.class));
	}

	@Test public void swipeActionsOpenTheShownPopupAndMoveOn() {
		final SettingsStore settings = SettingsStore.getInstance(app);
		settings.setSwipeLeftAction(2);
		settings.setSwipeLeftAction(5);
		settings.setSwipeRightAction(0);
		// With a two-second timeout, the 1.5-second idle below stays inside the first popup's
		// lifetime.
		prefs().putInt("service_notification_timeout", 2).commit();
		final AccessibleBarService service = start();
		// Three posts arrive while one popup is shown; the later ones queue and appear in order in
		// the same window.
		post(service, "com.example.a", notification("First", open("OPEN_FIRST"), 0));
		post(service, "com.example.b", notification("Second", open("OPEN_SECOND"), 0));
		post(service, "com.example.c", notification("Third", open("OPEN_THIRD"), 0));
		final SwipeLayout popup = window(SwipeLayout.class);
		assertEquals("First", text(popup));

		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// A leftward fling runs the left action on the popup being shown, which opens that popup's
		// intent and moves on to the next one.
		fling(popup, true);
		assertEquals("OPEN_FIRST", nextStartedAction());
		assertEquals("Second", text(popup));
		// The first popup's timeout and fling animation do not carry over to the second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Second", text(popup));
		// A left padding of 0 shows the popup is back at rest and not still shifted by the fling.
		assertEquals(0, popup.getPaddingLeft());

		// With the right action set to 0, a rightward fling opens nothing but still moves on to
		// the third popup.
		fling(popup, false);
		assertNull(nextStartedAction());
		assertEquals("Third", text(popup));
		// A fling on the last queued popup removes the popup window.
		fling(popup, false);
		ShadowLooper.idleMainLooper();
		assertNull(window(SwipeLayout.class));
	}

	@Test public void aSwipeEndsWithItsLiftSoTheNextTouchStartsAfresh() {
		prefs().putInt("service_notification_timeout", 5).commit();
		final AccessibleBarService service = start();
		post(service, "com.example.a", notification("First", open("A"), 0));
		post(service, "com.example.b", notification("Second", open("B"), 0));
		final SwipeLayout popup = window(SwipeLayout.class);
		// A rightward fling with the default actions moves from the first popup to the second.
		fling(popup, false);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Second", text(popup));
		// A new touch followed by a 4-pixel move must leave the popup unshifted, with padding 0.
		drag(popup, 100, 104);
		assertEquals(0, popup.getPaddingLeft());
	}

	@Test public void anIgnoredSwipeDirectionBlocksOnlyThatDirection() {
		final SettingsStore settings = SettingsStore.getInstance(app);
		// Left is set to 3 and right to 0, so a rightward fling still moves on without opening
		// anything.
		settings.setSwipeLeftAction(3);
		settings.setSwipeRightAction(0);
		prefs().putInt("service_notification_timeout", 5).commit();
		final AccessibleBarService service = start();
		post(service, "com.example.a", notification("First", open("A"), 0));
		post(service, "com.example.b", notification("Second", open("B"), 0));
		final SwipeLayout popup = window(SwipeLayout.class);
		fling(popup, false);
		assertNull(nextStartedAction());
		assertEquals("Second", text(popup));

		// The directions are swapped while the popup is shown; with right now set to 3, a
		// rightward fling must neither shift nor advance the popup, nor start anything.
		settings.setSwipeLeftAction(0);
		settings.setSwipeRightAction(3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		fling(popup, false);
		ShadowLooper.idleMainLooper();
		assertEquals(0, popup.getPaddingLeft());
		assertNull(nextStartedAction());
		assertEquals("Second", text(popup));
	}

	@Test public void screenOffQueuesPopupsUntilTheScreenIsOnOrWakesIt() {
		final AccessibleBarService service = start();
		final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Both the shadow power state and the screen broadcast are set, so the service sees the
		// screen as off whichever one it reads.
		shadowOf(power).setIsScreenOn(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		post(service, "com.example.mail", notification("While asleep", open("A"), 0));
		assertNull(window(SwipeLayout.class));

		shadowOf(power).setIsScreenOn(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// The popup queued while the screen was off appears once the screen-on broadcast arrives.
		assertEquals("While asleep", text(window(SwipeLayout.class)));

		// The wake option, together with the DISABLE_KEYGUARD permission, lets a popup show while
		// the screen is off.
		prefs().putBoolean("service_popup_wake", true).commit();
		shadowOf(app).grantPermissions("android.permission.DISABLE_KEYGUARD");
		shadowOf(power).setIsScreenOn(false);
		// Ten idle seconds let pending timers run before the next post.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		post(service, "com.example.mail", notification("Wake up", open("A"), 0));
		assertEquals("Wake up", text(window(SwipeLayout.class)));
		// Showing a popup with the screen off takes a wake lock, and the window asks to turn the
		// screen on.
		assertNotNull(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock());
		final SwipeLayout popup = window(SwipeLayout.class);
		assertTrue((((WindowManager.LayoutParams) popup.getLayoutParams()).flags
				& WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);

		// With wake turned off again, the next popup no longer turns the screen on.
		popup.performClick();
		ShadowLooper.idleMainLooper();
		prefs().putBoolean("service_popup_wake", false).commit();
		shadowOf(power).setIsScreenOn(true);
		post(service, "com.example.mail", notification("Quiet", open("A"), 0));
		assertEquals("Quiet", text(window(SwipeLayout.class)));
		// popup is the window found earlier, so this reads that view's layout params after the new
		// post has been shown.
		assertEquals(0, ((WindowManager.LayoutParams) popup.getLayoutParams()).flags
				& WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	// ---- job 4: SMS popups

	/** A GSM SMS-DELIVER PDU from an international number, 7-bit text. */
	static byte[] smsPdu(String digits, String body) {
		// Writes the PDU byte by byte: the address length counts digits, not bytes, and is
		// followed by the 0x91 type byte and then the digits packed two per byte.
		final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			// The second digit of each pair goes in the high nibble, and an odd count pads with
			// 0xF; for example, "15" gives 0x51, and the eleventh digit "7" gives 0xF7.
			final int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit alphabet
		for (int b : new int[] {0x42, 0x10, 0x51, 0x01, 0x03, 0x00, 0x00}) pdu.write(b); // 2024-01-15 10:30
		// The user data length counts characters (septets), not bytes.
		pdu.write(body.length());
		int bits = 0, acc = 0;
		for (int i = 0; i < body.length(); i++) {
			// Each character's low seven bits are appended at bit offset bits, and whole bytes are
			// flushed as they fill; "See you at 8" is 12 × 7 = 84 bits, so ten full bytes are
			// written here and 4 bits remain.
			acc |= (body.charAt(i) & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) { pdu.write(acc & 0xFF); acc >>= 8; bits -= 8; }
		}
		// The leftover bits, 4 in the example, go out as one final byte.
		if (bits > 0) pdu.write(acc & 0xFF);
		return pdu.toByteArray();
	}

	private void receiveSms() {
		// The pdus extra is an Object[] of byte arrays, and the Serializable cast picks that
		// putExtra overload.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", (Serializable) new Object[] {smsPdu("15551234567", "See you at 8")}));
		ShadowLooper.idleMainLooper();
	}

	@Test public void smsShowsSenderAndBodyAndOpensMessaging() {
		start();
		receiveSms();
		final SwipeLayout popup = window(SwipeLayout.class);
		// The sender shows with a leading plus sign because the number's type byte is 0x91.
		assertEquals("+15551234567: See you at 8", text(popup));
		popup.performClick();
		ShadowLooper.idleMainLooper();
		// A tap opens the messaging app by MIME type, not by component.
		assertEquals("vnd.android-dir/mms-sms", shadowOf(app).getNextStartedActivity().getType());
	}

	@Test public void smsIsLeftAloneWhenHandlingIsOff() {
		prefs().putBoolean("service_handle_sms", false).commit();
		start();
		receiveSms();
		assertNull(window(SwipeLayout.class));
	}

	// ---- job 5: battery bar

	@Test public void batteryBarWindowFollowsItsSettingsAndTheBattery() {
		// A single commit turns the battery bar on with position 3, height 6, rounding to tens,
		// green colour and animation.
		prefs().putBoolean("service_battery_bar_present", true).putInt("service_battery_bar_position", 3)
				.putInt("service_battery_bar_height", 6).putBoolean("service_battery_bar_byten", true)
				.putInt("service_battery_bar_color", 0xFF00FF00).putBoolean("service_battery_bar_animate", true).commit();
		// The battery broadcast is sent sticky before the start, so the service reads level 47
		// charging (status 2 is BATTERY_STATUS_CHARGING) when it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 47).putExtra("scale", 100).putExtra("status", 2));
		start();
		final CmBatteryBar battery = window(CmBatteryBar.class);
		final WindowManager.LayoutParams params = (WindowManager.LayoutParams) battery.getLayoutParams();
		assertEquals(6, params.height);
		// With position 3, the window's y equals the status bar height.
		assertEquals(StatusBarDimens.getStatusBarHeight(app), params.y);
		final android.graphics.drawable.ClipDrawable fill = (android.graphics.drawable.ClipDrawable)
				((android.graphics.drawable.LayerDrawable) battery.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
		assertEquals(0xFF00FF00, ((android.graphics.drawable.ShapeDrawable) fill.getDrawable()).getPaint().getColor());

		// Charging sweeps up from the level (by ten) until the screen goes off.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// While charging with animation on, the progress sweeps above the rounded level of 40.
		assertTrue(battery.getProgress() > 40);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Screen off stops the sweep at 40, which is 47 rounded down to a multiple of ten.
		assertEquals(40, battery.getProgress());

		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", 63).putExtra("scale", 100).putExtra("status", 3));
		ShadowLooper.idleMainLooper();
		// Level 63 while discharging (status 3) shows 60, with no sweep.
		assertEquals(60, battery.getProgress());
	}

	@Test public void batteryBarWithTheHorizontalStyleTakesItsColour() {
		prefs().putInt("service_battery_bar_color", 0xFF00FF00).commit();
		// Under the app's theme the horizontal style brings a layer list with clip layers.
		final CmBatteryBar battery = new CmBatteryBar(new android.view.ContextThemeWrapper(app,
				android.R.style.Theme_Black_NoTitleBar), null, android.R.attr.progressBarStyleHorizontal);
		final android.graphics.drawable.ClipDrawable fill = (android.graphics.drawable.ClipDrawable)
				((android.graphics.drawable.LayerDrawable) battery.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
		assertEquals(0xFF00FF00, ((android.graphics.drawable.ShapeDrawable) fill.getDrawable()).getPaint().getColor());
	}

	// ---- job 6: lock screen

	@Test public void screenOffDetachesAndUnlockRestoresTheBar() {
		// One commit turns on autohide on lock, drop on lock and expand.
		prefs().putBoolean("service_autohide_lock", true).putBoolean("service_drop_lock", true)
				.putBoolean("service_expand", true).commit();
		final AccessibleBarService service = start();
		final StatusBarView bar = window(StatusBarView.class);

		// CLOSE_SYSTEM_DIALOGS with the reason "lock" marks the bar as locked before the screen
		// goes off.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock"));
		ShadowLooper.idleMainLooper();
		assertTrue(bar.isLocked());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// Screen off removes the bar window and adds a touch blocker in its place.
		assertNull(window(StatusBarView.class));
		assertNotNull(window(StatusBarManager.TouchBlockerView.class));

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		// On unlock the same bar instance is added back, visible and unlocked, and the blocker is
		// removed.
		assertSame(bar, window(StatusBarView.class));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(bar.isLocked());
		assertNull(window(StatusBarManager.TouchBlockerView.class));
	}

	// ---- job 7: settings change -> restart

	@Test public void restartRebuildsTheBarOrOnlyTheNotification() {
		final AccessibleBarService service = start();
		final StatusBarView first = window(StatusBarView.class);

		prefs().putInt("color_background", 0xFF804020).commit();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		ShadowLooper.idleMainLooper();
		final StatusBarView second = window(StatusBarView.class);
		// A restart after a colour change builds a new bar, and the count of 1 shows the old bar
		// window was removed.
		assertNotSame(first, second);
		assertEquals(0xFF804020, second.getBackgroundColor());
		assertEquals(1, count(StatusBarView.class));

		// Popups still come after the rebuild, with SMS handling off.
		prefs().putBoolean("service_handle_sms", false).commit();
		// The indicators broadcast carries the SMS setting change; ordinary notification popups
		// must keep working afterwards.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StatusBarEventManager.ACTION_INDICATORS_CHANGED));
		ShadowLooper.idleMainLooper();
		post(service, "com.example.mail", notification("After restart", open("A"), 0));
		assertEquals("After restart", text(window(SwipeLayout.class)));

		final StatusBarView third = window(StatusBarView.class);
		// When only the service notification option changes, the restart keeps the same bar and
		// refreshes just the foreground notification.
		prefs().putBoolean("service_notification", true).commit();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		ShadowLooper.idleMainLooper();
		assertSame(third, window(StatusBarView.class));
		assertNotNull(shadowOf(service).getLastForegroundNotification().contentIntent);
	}

	private int count(Class<?> type) {
		int n = 0;
		// Counts every window of the type, unlike window(), which returns only the first.
		for (View v : windows()) if (type.isInstance(v)) n++;
		return n;
	}

	// ---- job 8: integration broadcasts and tint

	private Intent integrate(String key, Object value) {
		// The base request carries pid 321 and uid 10042; the other tests give this same pair, or
		// their own, to the foreground app.
		final Intent intent = new Intent("com.example.android.wp7bar.intent.INTEGRATE")
				.putExtra("pid", 321).putExtra("uid", 10042);
		// Only Integer, String and Boolean values are added; any other type leaves the intent
		// without the key.
		if (value instanceof Integer) intent.putExtra(key, (Integer) value);
		else if (value instanceof String) intent.putExtra(key, (String) value);
		else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
		return intent;
	}

	private int errorCode(Intent request) {
		// A one-element array lets the anonymous receiver write the result, and -1 remains when no
		// error_code reaches it.
		final int[] code = {-1};
		// An ordered broadcast lets the service's receiver set result extras, which this final
		// receiver reads once every receiver has run.
		app.sendOrderedBroadcast(request, null, new android.content.BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				code[0] = getResultExtras(true).getInt("error_code", -1);
			}
		}, null, 0, null, null);
		ShadowLooper.idleMainLooper();
		return code[0];
	}

	@Test public void integrationRequestsAreCheckedAndApplied() {
		start();
		final StatusBarView bar = window(StatusBarView.class);
		// The codes are exactly those asserted here: 5 for missing identity extras, a pid of 0 or
		// an unknown key, 2 for a title, 3 for a mismatched pid, and 0 when the request is
		// applied.
		assertEquals(5, errorCode(new Intent("com.example.android.wp7bar.intent.INTEGRATE")));
		assertEquals(5, errorCode(integrate("pid", 0)));
		assertEquals(5, errorCode(integrate("unknown", 1)));
		assertEquals(2, errorCode(integrate("title", "Own title")));
		assertEquals(0, errorCode(integrate("background", 0xFF00FF00)));
		assertEquals(0xFF00FF00, bar.getBackgroundColor());
		assertEquals(3, errorCode(integrate("background", 0xFF0000FF).putExtra("pid", 999)));
		assertEquals(0, errorCode(integrate("restore", true)));
		ShadowLooper.idleMainLooper();
		// restore brings back the background colour from the settings.
		assertEquals(SettingsStore.getInstance(app).getBackgroundColor(), bar.getBackgroundColor());
	}

	@Test public void integrationIsCheckedAgainstTheTopPackagesOwnProcess() {
		// One top task and two processes for the same app: a helper with other ids is listed
		// first, and the main process matches the request's pid and uid. The request must be
		// accepted, so the check has to use the process of the top package.
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.app", "com.example.app.Main");
		final ActivityManager.RunningAppProcessInfo helper = new ActivityManager.RunningAppProcessInfo(
				"com.example.app.helper", 111, new String[] {"com.example.app.helper"});
		helper.uid = 10041;
		final ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(
				"com.example.app", 321, new String[] {"com.example.app"});
		main.uid = 10042;
		final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(java.util.Arrays.asList(task));
		shadowOf(am).setProcesses(java.util.Arrays.asList(helper, main));
		start();
		assertEquals(0, errorCode(integrate("background", 0xFF00FF00)));
	}

	@Test public void integrationColoursStayAfterAFullscreenAppLeaves() throws Exception {
		start();
		final StatusBarView bar = window(StatusBarView.class);
		assertEquals(0, errorCode(integrate("background", 0xFF00FF00)));
		// The private statusBarManager field is read by reflection to reach the manager directly.
		final StatusBarManager manager = (StatusBarManager) field(controller.get(), "statusBarManager");
		// True and then false simulate a fullscreen app appearing and then leaving.
		manager.onVisibilityChanged(true);
		manager.onVisibilityChanged(false);
		// 100 ms lets the bar be shown again, and it must keep the integration colour.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(0xFF00FF00, bar.getBackgroundColor());
	}

	@Test public void switchingBackToAnAppEndsTheOtherAppsIntegration() throws Exception {
		start();
		final StatusBarView bar = window(StatusBarView.class);
		// The observer as the system holds it once registered.
		final IProcessObserver observer = ((StatusBarMonitor) field(
				field(controller.get(), "statusBarManager"), "screenMonitor")).new ProcessObserver();
		// App 321 comes to the front, then app 500, and then 321's late background event arrives;
		// 500's request must still be accepted.
		observer.onForegroundActivitiesChanged(321, 10042, true);
		observer.onForegroundActivitiesChanged(500, 10050, true);
		// The left app's own event comes after the new app's.
		observer.onForegroundActivitiesChanged(321, 10042, false);
		assertEquals(0, errorCode(integrate("background", 0xFF00FF00).putExtra("pid", 500).putExtra("uid", 10050)));
		assertEquals(0xFF00FF00, bar.getBackgroundColor());
		// App 321 returning to the front ends 500's integration, and the bar goes back to the
		// settings colour.
		observer.onForegroundActivitiesChanged(321, 10042, true);
		ShadowLooper.idleMainLooper();
		assertEquals(SettingsStore.getInstance(app).getBackgroundColor(), bar.getBackgroundColor());
	}

	@Test public void bannersHideAndToastsAndDialogsTintTheBar() {
		start();
		final StatusBarView bar = window(StatusBarView.class);
		// A banner being shown hides the bar, and its removal shows the bar again, each after 100
		// ms.
		app.sendBroadcast(new Intent("com.exampledev.commons.action.BANNER_STATUS_UPDATE").putExtra("bannerDisplayed", true));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, bar.getVisibility());
		app.sendBroadcast(new Intent("com.exampledev.commons.action.BANNER_STATUS_UPDATE").putExtra("bannerDisplayed", false));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// A toast tints the bar with the current theme colour for WPToast.DURATION milliseconds
		// and then restores the settings colour.
		WPToast.makeText(app, "Saved").show();
		ShadowLooper.idleMainLooper();
		assertEquals(ThemeColors.getCurrentThemeColor(), bar.getBackgroundColor());
		ShadowLooper.idleMainLooper(WPToast.DURATION, TimeUnit.MILLISECONDS);
		assertEquals(SettingsStore.getInstance(app).getBackgroundColor(), bar.getBackgroundColor());

		// An active dialog broadcast tints the bar with its background extra.
		app.sendBroadcast(new Intent("com.taltelio.android.wp7ui.action.DIALOG")
				.putExtra("active", true).putExtra("background", 0xFF333333));
		ShadowLooper.idleMainLooper();
		assertEquals(0xFF333333, bar.getBackgroundColor());
	}
}
