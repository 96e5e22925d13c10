/*
 * Shows an accent-color picker. Before the superclass builds the activity, it registers the accent
 * names plus black and white, applies the stored accent and sets the picker title. It then
 * inflates the theme layout and listens for a selection. A chosen nonzero color is saved to
 * SettingsStore and applied. Any selection, and a press of Back, ends the activity without a
 * transition animation.
 */
package com.taltelio.android.wp7bar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPThemeView;

public final class AccentActivity extends WPActivity
	implements com.taltelio.android.wp7ui.widget.WPThemeView.OnThemeSelectedListener {
	
	public static final String simpleName = AccentActivity.class.getSimpleName();
	
	private SettingsStore preferences;
	
	private com.taltelio.android.wp7ui.widget.WPThemeView themeView;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Theme setup runs before super.onCreate and setContentView, so the extra colors, the
		// stored accent and the title are in place when the layout is inflated.
		super.disableStatusBarUpdates();
		ThemeColors.setAccentNames(getResources().getStringArray(R.array.accent_colors));
		preferences = SettingsStore.getInstance(this);
		ThemeColors.addAccentColor(Color.BLACK, getString(R.string.black));
		ThemeColors.addAccentColor(Color.WHITE, getString(R.string.white));
		ThemeColors.applyThemeColor(preferences.getAccentColor());
		com.taltelio.android.wp7ui.widget.WPThemeView.setTitle(getString(R.string.accent));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme);
		themeView = (com.taltelio.android.wp7ui.widget.WPThemeView)
			findViewById(R.id.themeview);
		themeView.setOnThemeSelectedListener(this);
	}
	
	@Override
	public final boolean dispatchKeyEvent(final KeyEvent event) {
		// Until onCreate has found the view, keys go straight to the superclass.
		if (themeView == null) {
			return super.dispatchKeyEvent(event);
		}
		// Only the first, non-repeated press of Back is consumed, and it dismisses the picker.
		// Other keys, repeats and key-ups pass through.
		if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				themeView.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public final void onBackPressed() {
		if (themeView != null) {
			themeView.dismiss();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public final void finishWithoutAnimation() {
		super.finishWithoutAnimation();
		// Passing 0 for both animations suppresses the exit transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public final void onThemeSelected(final int accent) {
		// Zero means no color was picked.
		if (accent != 0) {
			preferences.setAccentColor(accent);
			ThemeColors.applyThemeColor(accent);
		}
		finishWithoutAnimation();
	}
	
}
