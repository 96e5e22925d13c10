/*
 * Robolectric tests for IconActivity, which lists status-bar icons. Tapping an icon's row hides
 * that icon. Its colour swatch opens a colour picker dialog. A reset button asks for confirmation
 * and then sets every icon colour back to the shared icon colour. Each test starts from a newly
 * loaded SettingsStore with app animations off and launches the screen. A RestartCounter counts
 * restart requests sent on the local broadcast bus and is unregistered after every test.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IconActivityTest {

	private SettingsStore settings;
	private RestartCounter restarts;
	private IconActivity screen;
	private ListView list;

	/**
	 * Settings are reset first so the singleton the screen reads holds only this test's values.
	 * The counter is registered before launch so any restart the screen sends, even during
	 * start-up, is counted.
	 */
	@Before public void open() {
		settings = freshSettings();
		settings.setAppAnimations(false);
		restarts = new RestartCounter();
		screen = launch(IconActivity.class);
		list = screen.getListView();
	}

	@After public void close() {
		restarts.close();
	}

	/**
	 * Row 1 is "Data", and it starts checked. performItemClick with position 1 and id 1 should
	 * store false under icon_data, uncheck the box and send exactly one restart.
	 */
	@Test public void listsTheElevenIconsAndARowTapHidesOne() {
		assertEquals(11, list.getAdapter().getCount());
		final View row = list.getChildAt(1);
		assertEquals("Data", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
		assertTrue(((Checkable) row.findViewById(R.id.item_check)).isChecked());
		// The box stays passive, so a tap on it reaches the list.
		assertFalse(row.findViewById(R.id.item_check).isClickable() || row.findViewById(R.id.item_check).isFocusable());

		list.performItemClick(row, 1, 1);
		// The default passed here is true, so this assertion passes only if the tap actually wrote
		// false.
		assertFalse(settings.getBooleanPref("icon_data", true));
		assertFalse(((Checkable) row.findViewById(R.id.item_check)).isChecked());
		assertEquals(1, restarts.count());
	}

	/**
	 * The swatch sits in row 0 and sets the signal icon's colour. pickColor splits 0xFFFF0000 into
	 * the picker's four bars as 255, 255, 0, 0 and presses the last button. The new colour must be
	 * stored, shown as the swatch background and followed by one restart.
	 */
	@Test public void swatchPicksTheIconColourOnceAndTheSameColourSendsNothing() {
		final View swatch = list.getChildAt(0).findViewById(R.id.icon_pref);
		swatch.performClick();
		pickColor(ShadowDialog.getLatestDialog(), 0xFFFF0000);
		assertEquals(0xFFFF0000, settings.getIntPref("icon_signal_color", 0));
		assertEquals(0xFFFF0000, ((ColorDrawable) swatch.getBackground()).getColor());
		assertEquals(1, restarts.count());

		// Picking the colour that is already stored must not send another restart, so the count
		// stays at 1.
		swatch.performClick();
		pickColor(ShadowDialog.getLatestDialog(), 0xFFFF0000);
		assertEquals(1, restarts.count());
	}

	/**
	 * The wifi colour is set to red first so that reset has something to undo.
	 */
	@Test public void resetAsksFirstAndCancelKeepsTheColours() {
		settings.setIntPref("icon_wifi_color", Color.RED);

		screen.findViewById(R.id.reset).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The cancel button is found by its label inside the dialog's decor view. Pressing it must
		// leave red in place and send no restart.
		textView(dialog.getWindow().getDecorView(), android.widget.Button.class, screen.getString(R.string.cancel_button)).performClick();
		assertEquals(Color.RED, settings.getIntPref("icon_wifi_color", 0));
		assertEquals(0, restarts.count());

		screen.findViewById(R.id.reset).performClick();
		dialog = ShadowDialog.getLatestDialog();
		textView(dialog.getWindow().getDecorView(), android.widget.Button.class, screen.getString(R.string.reset)).performClick();
		// After the reset is confirmed, every icon colour key must equal getIconColor(). The key
		// is passed as the assertion message so a failure names the key that differs.
		for (final String key : SettingsStore.getIconColorKeys()) {
			assertEquals(key, settings.getIconColor(), settings.getIntPref(key, 0));
		}
		assertEquals(1, restarts.count());
	}
}
