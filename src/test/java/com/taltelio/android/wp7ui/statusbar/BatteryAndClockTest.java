/*
 * Robolectric tests for the battery views and the clock, drawn with native graphics so pixels can
 * be counted. battery() publishes a sticky battery broadcast and idles so that the providers pass
 * it on to attached views. Clock tests set the JVM default time zone and the system 12/24 setting,
 * then broadcast a time change and compare the clock text with the current time formatted the same
 * way. The last test checks that a TimeState already handed to a listener does not change when a
 * newer one arrives.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import com.taltelio.android.wp7ui.widget.WPDigitalClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Battery icon and percent fed by ACTION_BATTERY_CHANGED, and the clock fed by TimeProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryAndClockTest extends IconTestBase {
	
	/**
	 * The percent view shows level divided by scale, for example 114 of 200 as "57%"; the
	 * broadcast is sticky, so views attached later still get it.
	 */
	private void battery(final int level, final int scale, final boolean charging) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, scale)
			.putExtra(BatteryManager.EXTRA_STATUS, charging
				? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
		idle();
	}
	
	/** Inked pixels above and below the battery body, where only the charging bolt reaches. */
	private static int bolt(final View view) {
		final Bitmap bitmap = render(view);
		final int h = bitmap.getHeight();
		int n = 0;
		for (int y = 0; y < h; y++) {
			// Skips the middle band of rows, which holds the battery body. At a height of 20 that
			// band is rows 3 to 16, so only rows 0 to 2 and 17 to 19 are counted.
			if (y >= h / 5 - 1 && y <= h * 4 / 5) continue;
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 20) n++;
			}
		}
		return n;
	}
	
	/**
	 * Formats the current time in the given zone, independent of the JVM default.
	 */
	private static String at(final String pattern, final TimeZone zone) {
		final SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		return format.format(new Date());
	}
	
	/** The clock reads the real time: accept the minute before or after the change. */
	private void assertClock(final String before, final WPDigitalClock clock, final String after) {
		final String text = clock.getText().toString();
		assertTrue(text + " not " + before, text.equals(before) || text.equals(after));
	}
	
	@Test
	public void batteryViewsShowLevelAndChargingAndByTenStepsWithoutStoppingUpdates() {
		// The broadcast is sticky: views attached later still get the current level.
		battery(114, 200, true);
		final BatteryPercent percent = attach(new BatteryPercent(activity, attrs()), 50, 20);
		final BatteryView icon = attach(new BatteryView(activity, attrs()), 40, 20);
		assertEquals("57%", percent.getText().toString());
		assertTrue("bolt while charging", bolt(icon) > 4);
		// White fill at 57% serves as the baseline; at 20% the fill must cover fewer white pixels
		// and the bolt must vanish.
		final int half = count(icon, Color.WHITE);
		
		battery(20, 100, false);
		assertEquals("20%", percent.getText().toString());
		assertEquals(0, bolt(icon));
		assertTrue(count(icon, Color.WHITE) < half);
		
		// "Battery by ten" publishes steps of ten and keeps updates flowing.
		BatteryMonitor.getInstance(app).setByTen(true);
		idle();
		battery(87, 100, false);
		assertEquals("80%", percent.getText().toString());
		BatteryMonitor.getInstance(app).setByTen(false);
		idle();
		assertEquals("87%", percent.getText().toString());
		battery(64, 100, false);
		assertEquals("64%", percent.getText().toString());
	}
	
	@Test
	public void clockShowsTwelveOrTwentyFourHourTimeAndFollowsAZoneChange() {
		// The default zone is JVM-wide, so it is restored in finally even when an assertion fails.
		final TimeZone before = TimeZone.getDefault();
		try {
			final TimeZone utc = TimeZone.getTimeZone("UTC"), east = TimeZone.getTimeZone("GMT+05:30");
			TimeZone.setDefault(utc);
			// "24" must give the H:mm form and "12" the h:mm form; the time-changed broadcast
			// makes the clock read the setting again.
			Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
			String first = at("H:mm", utc);
			final WPDigitalClock clock = attach(new WPDigitalClock(activity, attrs()), 80, 20);
			assertClock(first, clock, at("H:mm", utc));
			
			Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
			first = at("h:mm", utc);
			send(new Intent(Intent.ACTION_TIME_CHANGED));
			assertClock(first, clock, at("h:mm", utc));
			
			// A half-hour offset zone, so the test fails if the clock ignores the new default zone
			// after the zone-changed broadcast.
			TimeZone.setDefault(east);
			first = at("h:mm", east);
			send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			assertClock(first, clock, at("h:mm", east));
		} finally {
			TimeZone.setDefault(before);
		}
	}
	
	@Test
	public void aTimeStateKeptByAListenerKeepsItsTime() throws InterruptedException {
		final List<TimeState> states = new ArrayList<TimeState>();
		final StatusProvider.Listener<TimeState> listener = new StatusProvider.Listener<TimeState>() {
			@Override public void onUpdate(TimeState state) { states.add(state); }
		};
		TimeProvider.getInstance(app).addListener(listener);
		idle();
		// The latest state the listener received; its hash is taken now so any later change to it
		// shows up.
		final TimeState kept = states.get(states.size() - 1);
		final int hash = kept.hashCode();
		// The provider stamps states with the wall clock: let it move on before the next tick.
		Thread.sleep(5);
		send(new Intent(Intent.ACTION_TIME_TICK));
		// The kept state keeps its hash, yet the newest state differs from it, so the provider
		// made a new state instead of changing the old one.
		assertEquals(hash, kept.hashCode());
		assertNotEquals(kept, states.get(states.size() - 1));
		TimeProvider.getInstance(app).removeListener(listener);
	}
}
