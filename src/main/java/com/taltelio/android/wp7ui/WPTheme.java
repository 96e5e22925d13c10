package com.taltelio.android.wp7ui;

/**
 * Theme callbacks of the library.
 */
public final class WPTheme {

private WPTheme() {}

/**
 * Listens for changes of the theme held by {@link ThemeColors}.
 */
public interface OnThemeChangeListener {
	}

//Class WPTheme
}
