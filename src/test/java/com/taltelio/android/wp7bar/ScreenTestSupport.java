package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the screen tests: fresh settings, bar-restart counting, launching, dialogs. */
final class ScreenTestSupport {

	private ScreenTestSupport() {}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the SettingsStore singleton so each test reads this test's preferences. */
	static SettingsStore freshSettings() {
		try {
			final Field f = SettingsStore.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return SettingsStore.getInstance(app());
	}

	/** Starts a screen as HomeActivity's launcher rows do. */
	static <T extends Activity> T launch(final Class<T> screen) {
		final Intent intent = new Intent(app(), screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Counts the bar restarts the screens ask for on the local bus. */
	static final class RestartCounter extends BroadcastReceiver {
		private int count;

		RestartCounter() {
			LocalBroadcastManager.getInstance(app()).registerReceiver(this,
					new IntentFilter(StatusBarEventManager.restartAction));
		}

		@Override public void onReceive(final Context context, final Intent intent) {
			count++;
		}

		int count() {
			ShadowLooper.idleMainLooper();
			return count;
		}

		void close() {
			LocalBroadcastManager.getInstance(app()).unregisterReceiver(this);
		}
	}

	static List<View> all(final View root, final Class<?> type) {
		final List<View> found = new ArrayList<View>();
		collect(root, type, found);
		return found;
	}

	private static void collect(final View v, final Class<?> type, final List<View> found) {
		if (type.isInstance(v)) found.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** The first TextView under root showing exactly this text, or null. */
	static TextView textView(final View root, final CharSequence text) {
		return textView(root, TextView.class, text);
	}

	/** The first view of the type (a TextView kind) under root showing exactly this text, or null. */
	static TextView textView(final View root, final Class<?> type, final CharSequence text) {
		for (final View v : all(root, type)) {
			if (text.toString().equals(((TextView) v).getText().toString())) return (TextView) v;
		}
		return null;
	}

	/** Sets the colour picker's channels to the colour and presses its "new colour" button. */
	static void pickColor(final Dialog picker, final int color) {
		final View root = picker.getWindow().getDecorView();
		final List<View> bars = all(root, SeekBar.class);
		final int[] shifts = { 24, 16, 8, 0 };
		for (int i = 0; i < 4; i++) {
			((SeekBar) bars.get(i)).setProgress((color >>> shifts[i]) & 0xFF);
		}
		final List<View> buttons = all(root, Button.class);
		buttons.get(buttons.size() - 1).performClick();
	}
}
