/*
 * Robolectric tests, drawing with native graphics, that drive the status bar views and their
 * shared provider singletons through broadcast intents and synthetic touches. The ringer helper
 * changes the system mode before broadcasting it, bar builds a 200x20 StatusBarView of 20x20
 * children, and touch and tap feed it MotionEvents. Most tests let the main looper run for a set
 * time. They then judge the drop by whether an icon's Animation object changed identity.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The bar's rules: listener delivery, hidden icons, icon colour, the drop and the pull. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusBarViewTest extends IconTestBase {
	
	/**
	 * The mode is set on the AudioManager before the broadcast goes out, so anything that reads it
	 * on receipt sees the new value; the broadcast alone carries no mode.
	 */
	private void ringer(final int mode) {
		app.getSystemService(AudioManager.class).setRingerMode(mode);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
	}
	
	/**
	 * idle() runs the queued main-looper work after the bar is added to root, so the bar has had
	 * its first layout before a test touches it.
	 */
	private StatusBarView bar(final View... children) {
		final StatusBarView bar = new StatusBarView(activity, attrs());
		for (View child : children) bar.addView(child, new RelativeLayout.LayoutParams(20, 20));
		root.addView(bar, new android.widget.LinearLayout.LayoutParams(200, 20));
		idle();
		return bar;
	}
	
	/**
	 * The event has down time 0 and x fixed at 10, inside the 200-wide bar. It is recycled right
	 * after dispatch, so no handler may keep it.
	 */
	private static void touch(final View bar, final int action, final long time, final float y) {
		final MotionEvent event = MotionEvent.obtain(0, time, action, 10, y, 0);
		bar.dispatchTouchEvent(event);
		event.recycle();
	}
	
	/**
	 * The down and the up are 100 ms apart at the same y of 5, so the tap has no vertical travel,
	 * unlike the pull in fastPullReachesTheNotificationShade.
	 */
	private static void tap(final View bar) {
		final long now = SystemClock.uptimeMillis();
		touch(bar, MotionEvent.ACTION_DOWN, now, 5);
		touch(bar, MotionEvent.ACTION_UP, now + 100, 5);
	}
	
	@Test
	public void listenersGetUpdatesUntilRemovedAndDetachedViewsStopListening() {
		// Starting from normal makes the later switch to silent a real change.
		ringer(AudioManager.RINGER_MODE_NORMAL);
		final RingerView kept = attach(new RingerView(activity, attrs()), 24, 40);
		final RingerView detached = attach(new RingerView(activity, attrs()), 24, 40);
		final StringBuilder heard = new StringBuilder();
		final StatusProvider.Listener<RingerState> listener = new StatusProvider.Listener<RingerState>() {
			@Override public void onUpdate(RingerState state) { heard.append(state.getRingerMode()); }
		};
		RingerModeMonitor.getInstance(app).addListener(listener);
		idle();
		// This view was attached through one idle pass before it is removed, so it stops listening
		// only because it was detached.
		root.removeView(detached);
		
		ringer(AudioManager.RINGER_MODE_SILENT);
		// RINGER_MODE_SILENT is 0, so the last mode the listener appended must be the silent one.
		assertTrue(heard.toString().endsWith("0"));
		assertTrue(inked(kept) > 0);
		assertEquals(0, inked(detached));
		
		RingerModeMonitor.getInstance(app).removeListener(listener);
		// Any further delivery after removeListener would make the string longer than this.
		final int before = heard.length();
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(before, heard.length());
	}
	
	@Test
	public void aListenerRemovingItselfInItsUpdateLeavesTheNextOneHeard() {
		// The first listener removes itself while the update is being delivered. The listener
		// added after it must still hear the same silent change.
		final RingerModeMonitor monitor = RingerModeMonitor.getInstance(app);
		final StringBuilder heard = new StringBuilder();
		monitor.addListener(new StatusProvider.Listener<RingerState>() {
			@Override public void onUpdate(RingerState state) { monitor.removeListener(this); }
		});
		final StatusProvider.Listener<RingerState> next = new StatusProvider.Listener<RingerState>() {
			@Override public void onUpdate(RingerState state) { heard.append(state.getRingerMode()); }
		};
		monitor.addListener(next);
		ringer(AudioManager.RINGER_MODE_SILENT);
		assertTrue(heard.toString(), heard.toString().endsWith("0"));
		monitor.removeListener(next);
	}
	
	/** Two listeners, one unregisters: the other still hears the change that follows. */
	private <T> void othersStillHear(final StatusProvider<T> provider, final Runnable change) {
		// A one-element array lets the anonymous listener count its calls, since captured locals
		// must be effectively final.
		final int[] heard = {0};
		final StatusProvider.Listener<T> stays = new StatusProvider.Listener<T>() {
			@Override public void onUpdate(T state) { heard[0]++; }
		};
		final StatusProvider.Listener<T> leaves = new StatusProvider.Listener<T>() {
			@Override public void onUpdate(T state) { }
		};
		provider.addListener(stays);
		provider.addListener(leaves);
		// Queued work runs before the unregister, so unregister acts on listeners that are already
		// in place.
		idle();
		provider.unregister(leaves);
		// Updates delivered while the listeners were being added are discarded, so only the change
		// counts.
		heard[0] = 0;
		change.run();
		assertTrue(provider.getClass().getSimpleName(), heard[0] > 0);
		provider.removeListener(stays);
	}
	
	@Test
	public void oneListenerUnregisteringLeavesTheOthersUpdated() {
		// The default locale is saved for the finally block because the LanguageMonitor case sets
		// it JVM-wide.
		final Locale locale = Locale.getDefault();
		final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		// GPS starts disabled so that enabling it in the LocationMonitor case is a change.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try {
			othersStillHear(WifiProvider.getInstance(app),
				() -> send(new Intent(WifiManager.RSSI_CHANGED_ACTION)));
			othersStillHear(TimeProvider.getInstance(app),
				() -> send(new Intent(Intent.ACTION_TIME_TICK)));
			othersStillHear(LanguageMonitor.getInstance(app), () -> {
				Locale.setDefault(Locale.ITALY);
				send(new Intent(Intent.ACTION_LOCALE_CHANGED));
			});
			othersStillHear(LocationMonitor.getInstance(app), () -> {
				gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
			});
			othersStillHear(RingerModeMonitor.getInstance(app),
				() -> ringer(AudioManager.RINGER_MODE_SILENT));
			othersStillHear(BatteryMonitor.getInstance(app),
				() -> send(new Intent(Intent.ACTION_BATTERY_CHANGED)));
			othersStillHear(PhoneSignalMonitor.getInstance(app),
				() -> send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
			othersStillHear(CarrierMonitor.getInstance(app),
				() -> send(new Intent("android.intent.action.SERVICE_STATE")));
			othersStillHear(BluetoothMonitor.getInstance(app),
				() -> send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
		} finally {
			Locale.setDefault(locale);
		}
	}
	
	@Test
	public void hiddenIconsStayGoneWhateverTheirUpdatesSay() {
		final CarrierView carrier = new CarrierView(activity, attrs());
		final WifiView wifi = new WifiView(activity, attrs());
		final BatteryPercent percent = new BatteryPercent(activity, attrs());
		carrier.hide();
		wifi.hide();
		percent.hide();
		attach(carrier, 40, 20);
		attach(wifi, 20, 20);
		attach(percent, 40, 20);
		// The sticky battery broadcast gives level 50 of scale 100, a reading that would show a
		// percentage. The hidden BatteryPercent must still have empty text afterwards.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		send(new Intent("android.intent.action.SERVICE_STATE"));
		for (View v : new View[] {carrier, wifi, percent}) {
			// Setting VISIBLE directly is not enough to show a hidden icon: each view must stay
			// GONE.
			v.setVisibility(View.VISIBLE);
			assertEquals(View.GONE, v.getVisibility());
		}
		assertEquals("", percent.getText().toString());
	}
	
	@Test
	public void iconColourReachesDrawnIconsAndTextIcons() {
		ringer(AudioManager.RINGER_MODE_SILENT);
		final RingerView ringer = new RingerView(activity, attrs());
		final BatteryPercent percent = new BatteryPercent(activity, attrs());
		final StatusBarView bar = bar(ringer, percent);
		bar.disableDrop();
		
		bar.setChildTextColor(Color.RED);
		// The redraw with the new colour runs before the pixels are counted; the ringer must have
		// more than 20 red and no white.
		idle();
		assertTrue(count(ringer, Color.RED) > 20);
		assertEquals(0, count(ringer, Color.WHITE));
		assertEquals(Color.RED, percent.getCurrentTextColor());
	}
	
	@Test
	public void dropSlidesBackAndDropsAgainWhenTheFirstIconIsHidden() {
		final RingerView first = new RingerView(activity, attrs());
		first.hide();
		final BatteryView battery = new BatteryView(activity, attrs());
		final StatusBarView bar = bar(first, battery, new WifiView(activity, attrs()));
		// The drop is detected by a change in battery's Animation object, so its value before the
		// tap is kept.
		final Animation atRest = battery.getAnimation();
		
		tap(bar);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final Animation dropped = battery.getAnimation();
		assertNotSame(atRest, dropped);
		
		// Slides back after the default 8 s.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		// The 9 s wait is past the 8 s delay, so by now the slide back has replaced the drop
		// animation.
		final Animation back = battery.getAnimation();
		assertNotSame(dropped, back);
		
		// A second tap after the slide back must drop again, with the hidden first icon still in
		// place.
		tap(bar);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotSame(back, battery.getAnimation());
	}
	
	@Test
	public void indexableDropSkipsTheHiddenChildNotTheOneAtItsPosition() {
		final RoamingView first = new RoamingView(activity, attrs());
		final RoamingView second = new RoamingView(activity, attrs());
		for (RoamingView v : new RoamingView[] {first, second}) {
			// Each RoamingView's saved Bundle has "index" rewritten and restored. first, at child
			// position 0, gets index 1, and second gets index 0, so index order is the reverse of
			// child order.
			final Bundle state = (Bundle) v.onSaveInstanceState();
			state.putInt("index", v == first ? 1 : 0);
			v.onRestoreInstanceState(state);
		}
		final StatusBarView bar = bar(first, second);
		final Bundle state = (Bundle) bar.onSaveInstanceState();
		// The bar is made indexable the same way, through its restored state.
		state.putBoolean("indexable", true);
		bar.onRestoreInstanceState(state);
		assertTrue(bar.hideChild(first));
		final Animation firstAtRest = first.getAnimation(), secondAtRest = second.getAnimation();
		
		tap(bar);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Skipping by position 0 in index order would skip second; instead the hidden first keeps
		// its animation and second drops.
		assertSame(firstAtRest, first.getAnimation());
		assertNotSame(secondAtRest, second.getAnimation());
	}
	
	@Test
	public void childrenComeAndGoBeforeAndAfterTheFirstLayout() {
		// This bar is never attached or laid out, so the add and remove run before any first
		// layout, leaving one child.
		final StatusBarView unlaid = new StatusBarView(activity, attrs());
		final View icon = new View(activity);
		unlaid.addView(icon);
		unlaid.addView(new View(activity));
		unlaid.removeView(icon);
		assertEquals(1, unlaid.getChildCount());
		
		// A child added after the first layout drops with the rest.
		final StatusBarView bar = bar(new BatteryView(activity, attrs()));
		final WifiView late = new WifiView(activity, attrs());
		// late is added after bar() has idled, so it arrives after the first layout.
		bar.addView(late, new RelativeLayout.LayoutParams(20, 20));
		tap(bar);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(late.getAnimation());
	}
	
	@Test
	public void fastPullReachesTheNotificationShade() {
		final BatteryView battery = new BatteryView(activity, attrs());
		final StatusBarView bar = bar(battery);
		final Animation atRest = battery.getAnimation();
		// expandStatusBar must succeed here, or the pull test would prove nothing.
		assertTrue(StatusBarView.expandStatusBar(app));
		
		// A fast long pull goes to the shade, not to the drop.
		final long now = SystemClock.uptimeMillis();
		// The finger travels from y 0 to 60 at 20 ms and to 120 at 40 ms, which is 3 px per ms.
		touch(bar, MotionEvent.ACTION_DOWN, now, 0);
		touch(bar, MotionEvent.ACTION_MOVE, now + 20, 60);
		touch(bar, MotionEvent.ACTION_UP, now + 40, 120);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The same Animation object means no drop was started.
		assertSame(atRest, battery.getAnimation());
	}
}
