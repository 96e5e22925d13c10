/*
 * Robolectric tests for the advanced settings screen. Each test starts from fresh settings with
 * animations off, the dark theme and a teal accent applied to ThemeColors, then launches
 * AdvancedActivity. Tests click or type into its views and check three things: the stored
 * SettingsStore values, the RestartCounter tally of bar restarts, and what the screen shows or
 * starts. The counter is opened in open() and closed in close(), so every test counts restarts
 * from zero.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {

	private SettingsStore settings;
	private RestartCounter restarts;
	private AdvancedActivity screen;

	@Before public void open() {
		settings = freshSettings();
		settings.setAppAnimations(false);
		settings.setThemeDark(true);
		settings.setAccentColor(ThemeColors.TEAL);
		// The theme test later expects the accent span in the description to carry TEAL, so the
		// accent applied here must match the one stored above.
		ThemeColors.applyThemeColor(ThemeColors.TEAL); // as Home does at start
		restarts = new RestartCounter();
		screen = launch(AdvancedActivity.class);
	}

	@After public void close() {
		restarts.close();
	}

	/**
	 * Each row pairs a toggle's view id with whether its click should add a restart; expected
	 * counts only the true rows, so it is 4 after all seven clicks and the tally is checked after
	 * every single click.
	 */
	@Test public void togglesWriteTheirSettingsAndRebuildTheBarWhereNeeded() {
		// id, whether the bar is rebuilt
		final Object[][] toggles = {
			{ R.id.notification_toggle, true }, { R.id.pull_clock, true },
			{ R.id.data_wifi_hide, true }, { R.id.signalsense, true },
			{ R.id.lock_hack, false }, { R.id.reporting, false }, { R.id.notifier, false },
		};
		// Snapshot of the seven booleans before any click; each one must come out negated, so
		// every toggle writes exactly one setting and writes it once.
		final boolean[] before = state();
		int expected = 0;
		for (final Object[] t : toggles) {
			screen.findViewById((Integer) t[0]).performClick();
			if ((Boolean) t[1]) expected++;
			assertEquals("restarts after " + t[0], expected, restarts.count());
		}
		final boolean[] after = state();
		for (int i = 0; i < before.length; i++) {
			assertEquals("setting " + i, !before[i], after[i]);
		}
		// Animations were set off in open(), so one click must turn them on while the restart
		// count stays at 4.
		screen.findViewById(R.id.app_anims).performClick();
		assertTrue(settings.isAppAnimations());
		assertEquals(expected, restarts.count());
	}

	/**
	 * before and after are built by this same method, so each index compares one setting with
	 * itself whatever order the toggles are clicked in.
	 */
	private boolean[] state() {
		return new boolean[] { settings.isNotificationEnabled(), settings.isStatusbarPullClock(),
				settings.isDataWifi(), settings.isSignalSense(), settings.isLockscreenDisplayHack(),
				settings.isAcraEnabled(), settings.isHideWithNotifierz() };
	}

	/**
	 * "42" is saved and costs one restart. "100" (not under a hundred), "4x" (not a number) and ""
	 * (empty) must each leave 42 stored and add no restart.
	 */
	@Test public void heightOverrideTakesNumbersUnderAHundredOnly() {
		final EditText height = (EditText) screen.findViewById(R.id.height);
		height.setText("42");
		assertEquals(42, settings.getStatusbarHeightOverride());
		assertEquals(1, restarts.count());
		height.setText("100");
		height.setText("4x");
		height.setText("");
		assertEquals(42, settings.getStatusbarHeightOverride());
		assertEquals(1, restarts.count());
	}

	/**
	 * The swatch opens a ColorSelectorDialog; the picked colour must be written as the
	 * notification text colour and also repaint the swatch background.
	 */
	@Test public void notificationTextColourIsPickedAndShown() {
		final View swatch = screen.findViewById(R.id.background_color_preference);
		swatch.performClick();
		final Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof de.devmil.common.ui.color.ColorSelectorDialog);
		pickColor(picker, 0xFF112233);
		assertEquals(0xFF112233, settings.getNotificationTextColor());
		assertEquals(0xFF112233, ((ColorDrawable) swatch.getBackground()).getColor());
	}

	/**
	 * Pairs of help-button id and the string resource its dialog must contain; each dialog is
	 * checked for that text and dismissed before the next button is clicked.
	 */
	@Test public void eachHelpButtonOpensItsDescription() {
		final int[][] helps = {
			{ R.id.notification_swipe_help, R.string.lock_hack_desc },
			{ R.id.pull_clock_more, R.string.pull_clock_desc },
			{ R.id.signalsense_more, R.string.signalsense_description_full },
			{ R.id.reporting_more, R.string.reporting_description },
			{ R.id.notifier_more, R.string.notifier_description_full },
		};
		for (final int[] h : helps) {
			screen.findViewById(h[0]).performClick();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertNotNull(textView(dialog.getWindow().getDecorView(), screen.getText(h[1])));
			dialog.dismiss();
		}
	}

	@Test public void themePageSwitchesToLightAndOpensTheAccentPicker() {
		final Spanned description = (Spanned) ((TextView) screen.findViewById(R.id.text_theme_description)).getText();
		// The first ForegroundColorSpan in the theme description must be coloured with the applied
		// accent and cover the lower-cased accent colour word.
		final ForegroundColorSpan accent = description.getSpans(0, description.length(), ForegroundColorSpan.class)[0];
		assertEquals(ThemeColors.TEAL, accent.getForegroundColor());
		assertEquals(screen.getString(R.string.accentcolor).toLowerCase(), description.subSequence(
				description.getSpanStart(accent), description.getSpanEnd(accent)).toString());
		assertEquals("teal", ((TextView) screen.findViewById(R.id.text_accent_selected)).getText().toString());

		// Clicking the selected theme shows the choice list; picking light must turn off the dark
		// setting and hide the list again. It must also relabel the choice, show the battery
		// warning, turn the window background white and the text black.
		screen.findViewById(R.id.text_theme_selected).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearlayout_theme_background_selected).getVisibility());
		screen.findViewById(R.id.text_theme_light).performClick();

		assertFalse(settings.isThemeDark());
		assertEquals(View.GONE, screen.findViewById(R.id.linearlayout_theme_background_selected).getVisibility());
		assertEquals(screen.getString(R.string.light),
				((TextView) screen.findViewById(R.id.text_theme_selected)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.light_battery_warning).getVisibility());
		assertEquals(Color.WHITE, ((ColorDrawable) screen.findViewById(R.id.root).getRootView().getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) screen.findViewById(R.id.notification_toggle)).getCurrentTextColor());

		// The accent row hands off to AccentActivity instead of changing anything on this screen.
		screen.findViewById(R.id.linearlayout_theme_accent).performClick();
		final Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AccentActivity.class.getName(), next.getComponent().getClassName());
	}
}
