/*
 * Checks the accent picker screen under Robolectric. Picking a tile must store the colour, make it
 * the current theme colour and finish the screen. Back must finish it and leave the stored colour
 * as it was.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.taltelio.android.wp7ui.ThemeColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccentActivityTest {

	@Test public void pickingAnAccentSavesAndAppliesIt() {
		final SettingsStore settings = freshSettings();
		settings.setAccentColor(ThemeColors.BLUE);
		final AccentActivity screen = launch(AccentActivity.class);

		// The tile is found by its label text "lime" inside the theme grid, and the click goes to
		// the label's parent rather than the label.
		final View tile = textView(screen.findViewById(R.id.themeview), "lime");
		((View) tile.getParent()).performClick();

		assertEquals(ThemeColors.LIME, settings.getAccentColor());
		assertEquals(ThemeColors.LIME, ThemeColors.getThemeColor());
		assertTrue(screen.isFinishing());
	}

	@Test public void backLeavesWithNothingSaved() {
		final SettingsStore settings = freshSettings();
		settings.setAccentColor(ThemeColors.RED);
		final AccentActivity screen = launch(AccentActivity.class);

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(screen.isFinishing());
		assertEquals(ThemeColors.RED, settings.getAccentColor());
	}
}
