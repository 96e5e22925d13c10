/*
 * Drives the battery bar screen and checks which controls only save settings and which also
 * rebuild the bar, with the count kept by a RestartCounter. Some tests store settings before
 * launching, so prepare() only resets the store and starts the counter, and each test launches the
 * screen itself. The tests cover the toggles, both spinners, the height field and the colour
 * swatch, and the swatch also when the same colour is picked twice.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.taltelio.android.wp7ui.widget.WPToggleSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

	private SettingsStore settings;
	private RestartCounter restarts;

	/**
	 * No launch here: two tests first store a present bar or a position, which the screen must see
	 * when it is created.
	 */
	@Before public void prepare() {
		settings = freshSettings();
		settings.setAppAnimations(false);
		restarts = new RestartCounter();
	}

	@After public void close() {
		restarts.close();
	}

	/**
	 * Traced count: enable 1, hide stays 1, animate 2, enable off 3, animate stays 3, by-ten 4.
	 */
	@Test public void togglesWriteTheirSettingsAndRebuildTheBarWhereTheCodeSays() {
		final BatteryActivity screen = launch(BatteryActivity.class);
		final WPToggleSwitch enable = (WPToggleSwitch) screen.findViewById(R.id.enable_toggle);
		assertFalse(enable.isChecked());

		enable.performClick();
		assertTrue(settings.isBatteryBarPresent());
		assertEquals(1, restarts.count());

		// Hiding the bar is saved without a rebuild, even while the bar is present.
		screen.findViewById(R.id.hide_battery_toggle).performClick();
		assertTrue(settings.isBatteryBarShy());
		assertEquals(1, restarts.count());

		screen.findViewById(R.id.animate_toggle).performClick();
		assertTrue(settings.isBatteryBarAnimate());
		assertEquals(2, restarts.count());

		enable.performClick();
		assertFalse(settings.isBatteryBarPresent());
		assertEquals(3, restarts.count());

		// With the bar off, animate is only saved, while by-ten still rebuilds.
		screen.findViewById(R.id.animate_toggle).performClick();
		assertFalse(settings.isBatteryBarAnimate());
		assertEquals(3, restarts.count());
		screen.findViewById(R.id.battery_ten).performClick();
		assertTrue(settings.isBatteryBarByten());
		assertEquals(4, restarts.count());
	}

	@Test public void spinnersAndHeightSaveTheirValues() {
		settings.setBatteryBarPresent(true);
		settings.setBatteryBarPosition(3);
		final BatteryActivity screen = launch(BatteryActivity.class);
		final Spinner position = (Spinner) screen.findViewById(R.id.position);
		final Spinner style = (Spinner) screen.findViewById(R.id.style);
		// The stored position 3 is selected on launch without costing a rebuild.
		assertEquals(3, position.getSelectedItemPosition());
		assertEquals(0, restarts.count());

		position.setSelection(1);
		style.setSelection(2);
		// Spinner selection changes reach their listeners through the main looper, so it is run
		// forward before reading the store; the two changes give two rebuilds.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, settings.getBatteryBarPosition());
		assertEquals(2, settings.getBatteryBarStyle());
		assertEquals(2, restarts.count());

		final EditText height = (EditText) screen.findViewById(R.id.height);
		height.setText("12");
		assertEquals(12, settings.getBatteryBarHeightPref());
		assertEquals(3, restarts.count());
		// Non-numeric text leaves the stored 12 and the count of 3 untouched.
		height.setText("tall");
		assertEquals(12, settings.getBatteryBarHeightPref());
		assertEquals(3, restarts.count());
	}

	@Test public void colourPickerSavesANewColourAndIgnoresTheSameOne() {
		settings.setBatteryBarPresent(true);
		final BatteryActivity screen = launch(BatteryActivity.class);
		final View swatch = screen.findViewById(R.id.background_color_preference);

		swatch.performClick();
		pickColor(ShadowDialog.getLatestDialog(), 0xFF00FF00);
		assertEquals(0xFF00FF00, settings.getBatteryBarColor());
		assertEquals(0xFF00FF00, ((ColorDrawable) swatch.getBackground()).getColor());
		assertEquals(1, restarts.count());

		swatch.performClick();
		// Picking the colour already stored adds no rebuild, so the count stays at 1.
		pickColor(ShadowDialog.getLatestDialog(), 0xFF00FF00);
		assertEquals(1, restarts.count());
	}
}
