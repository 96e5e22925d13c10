package com.taltelio.android.wp7ui.statusbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up for the status-bar tests: fresh provider singletons (they keep the previous
 * test's context otherwise), an activity window to attach icons to, and pixel counting.
 */
public abstract class IconTestBase {
	
	protected Activity activity;
	protected Context app;
	protected LinearLayout root;
	
	@Before
	public void resetProvidersAndOpenWindow() {
		for (Class<?> c : new Class<?>[] {PhoneSignalMonitor.class, RingerModeMonitor.class,
				TimeProvider.class, WifiProvider.class, LanguageMonitor.class,
				LocationMonitor.class, BatteryMonitor.class, BluetoothMonitor.class,
				CarrierMonitor.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = activity.getApplicationContext();
		root = new LinearLayout(activity);
		activity.setContentView(root);
	}
	
	protected static AttributeSet attrs() {
		return Robolectric.buildAttributeSet().build();
	}
	
	/** Adds the view to the window at a fixed pixel size and lets layout and updates run. */
	protected <V extends View> V attach(final V view, final int width, final int height) {
		root.addView(view, new LinearLayout.LayoutParams(width, height));
		idle();
		return view;
	}
	
	protected void send(final Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}
	
	protected static void idle() {
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();
	}
	
	protected static Bitmap render(final View view) {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
				Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	/** Pixels drawn at least half opaque in the given colour channel mix (alpha ignored). */
	protected static int count(final View view, final int rgb) {
		final Bitmap bitmap = render(view);
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				final int p = bitmap.getPixel(x, y);
				if (Color.alpha(p) > 127 && (p & 0xFFFFFF) == (rgb & 0xFFFFFF)) n++;
			}
		}
		return n;
	}
	
	/** Pixels drawn with any visible alpha. */
	protected static int inked(final View view) {
		final Bitmap bitmap = render(view);
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 20) n++;
			}
		}
		return n;
	}
}
