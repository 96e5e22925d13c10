/*
 * Robolectric tests for the wp7ui base screen, dialog, button and menus. Screens and dialogs
 * announce themselves with ACTIVITY and DIALOG broadcasts that carry an "active" flag and a
 * "background" colour. The tests read these back from Robolectric's record of sent broadcasts.
 * Other tests check the ids dialog buttons report, the button's focus callback, the context menu
 * and menu-bar popups, and the volume popup.
 */
package com.taltelio.android.wp7ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.menu.ContextMenu;
import com.taltelio.android.wp7ui.menu.DisplayConfig;
import com.taltelio.android.wp7ui.menu.MenuItem;
import com.taltelio.android.wp7ui.menu.MenuPopup;
import com.taltelio.android.wp7ui.widget.WPButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WPActivityTest {

	/**
	 * Searches the recorded broadcasts from newest to oldest, so the latest one with the action is
	 * returned when several have been sent. Returns null if none match.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		return null;
	}

	/**
	 * The theme colour is set to LIME before the activity is built, so the broadcast it sends
	 * during setup must carry LIME as its background.
	 */
	@Test public void screenInFrontSendsItsAccentAsTheBarBackground() {
		ThemeColors.loadPreferences();
		ThemeColors.applyThemeColor(ThemeColors.LIME);
		Robolectric.buildActivity(WPActivity.class).setup();
		Intent sent = lastBroadcast("com.taltelio.android.wp7ui.action.ACTIVITY");
		assertTrue(sent.getBooleanExtra("active", false));
		assertEquals(ThemeColors.LIME, sent.getIntExtra("background", 0));
	}

	@Test public void dialogButtonsReportTheirIdsAndTheDialogBroadcastsItsBackground() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		final StringBuilder clicks = new StringBuilder();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { clicks.append(which).append(';'); }
		};
		WPDialog dialog = new WPDialog(activity);
		dialog.setTitle("title");
		dialog.setMessage("message");
		dialog.setPrimaryButton("ok", listener).setResetButton(listener);
		dialog.show();
		ShadowLooper.idleMainLooper();
		Intent sent = lastBroadcast("com.taltelio.android.wp7ui.action.DIALOG");
		assertTrue(sent.getBooleanExtra("active", false));
		// The expected dialog background depends on the theme: GRAY_43 when the dark theme is on,
		// LIGHT_GRAY_221 otherwise.
		assertEquals(ThemeColors.isDarkThemeEnabled() ? ThemeColors.GRAY_43 : ThemeColors.LIGHT_GRAY_221,
				sent.getIntExtra("background", 0));

		// Walks from the dialog's content view to the first child of its first child. The last
		// child of that view holds the buttons.
		ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.getWindow().getDecorView()
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		bar = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		((WPButtonView) bar.getChildAt(1)).performClick();
		((WPButtonView) bar.getChildAt(0)).performClick();
		// Clicking the second button and then the first must pass -2445 and then -1984 to the
		// shared listener as its which argument.
		assertEquals("-2445;-1984;", clicks.toString());
	}

	/**
	 * requestFocus must succeed, and the listener must then be called exactly once, with true.
	 */
	@Test public void buttonTellsItsFocusListener() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		WPButtonView button = new WPButtonView(activity);
		activity.setContentView(button);
		final StringBuilder focus = new StringBuilder();
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) { focus.append(hasFocus).append(';'); }
		});
		assertTrue(button.requestFocus());
		assertEquals("true;", focus.toString());
	}

	@Test public void menusShowTheirItems() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		// A context menu with one item is shown, and the popup's list adapter builds row 0 showing
		// "Pin".
		new ContextMenu(activity).addItem(new MenuItem("Pin", -1, -1)).show(-1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		assertEquals("Pin", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// An item without images (-1) in the menu bar.
		new MenuPopup(activity).addItem(new MenuItem("Pin", -1, -1)).show();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup bar = (ViewGroup) popup.getContentView();
		bar = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		// The menu bar shows the same item's label in lower case, as "pin", in the first child of
		// its last row.
		assertEquals("pin", ((TextView) bar.getChildAt(0)).getText().toString());
	}

	/**
	 * The ring volume is set to 5 first. The key event must not be consumed, since
	 * dispatchKeyEvent returns false. Idling for DisplayConfig's short delay lets the popup
	 * appear.
	 */
	@Test public void volumeKeyShowsTheVolumePopupAndIsNotConsumed() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		ShadowLooper.idleMainLooper(DisplayConfig.getShortDelay(), TimeUnit.MILLISECONDS);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		String text = ((TextView) ((ViewGroup) popup.getContentView()).getChildAt(0)).getText().toString();
		// The popup text starts with the volume padded to two digits and followed by a slash, so 5
		// is shown as "05/".
		assertEquals("05/", text.substring(0, 3));
	}
}
