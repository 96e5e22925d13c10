/*
 * Loads five typefaces from fixed asset paths into one shared holder and hands that holder out.
 * loadFonts must run first, and until then getInstance returns null. Each font loads on its own,
 * so a failed font leaves only its own slot null, and callers must check each getter's result.
 */
package com.taltelio.android.wp7ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Loads and holds the typefaces bundled in the assets.
 */
public final class FontManager {

/**
 * Holder for the loaded typefaces.
 */
public static final class FontSet {

private Typeface light;
private Typeface bold;
private Typeface medium;
private Typeface regular;
private Typeface italic;

public FontSet() { /* Empty constructor. */ }

public final void setLight(final Typeface font) { light = font; }
public final void setBold(final Typeface font) { bold = font; }
public final void setMedium(final Typeface font) { medium = font; }
public final void setRegular(final Typeface font) { regular = font; }
public final void setItalic(final Typeface font) { italic = font; }

public final Typeface getLight() { return light; }
public final Typeface getBold() { return bold; }
public final Typeface getMedium() { return medium; }
public final Typeface getRegular() { return regular; }
public final Typeface getItalic() { return italic; }

}

/**
 * Null until the first loadFonts call, then kept for the life of the class; later calls never
 * replace it.
 */
private static FontSet instance;

public static final String TAG =
	FontManager.class.getSimpleName();

/**
 * The path constants below are built from this value during class initialization, so changing it
 * afterwards does not move them.
 */
private static String fontDir = "fonts";

public static final String LIGHT_PATH =
	fontDir + "/light.ttf";
public static final String BOLD_PATH =
	fontDir + "/bold.ttf";
public static final String MEDIUM_PATH =
	fontDir + "/medium.ttf";
public static final String REGULAR_PATH =
	fontDir + "/regular.ttf";
public static final String ITALIC_PATH =
	fontDir + "/italic.ttf";

/**
 * Returns the loaded fonts, or null if they were not loaded yet.
 */
public static final FontSet getInstance() {
	return instance;
	}

/**
 * Loads the fonts once; a font that fails to load stays null.
 */
public static final void loadFonts(final AssetManager assets) {
	// The holder is created before any font loads, so after the first call getInstance is non-null
	// even if every font failed.
	if ( instance == null ) {
		instance = new FontSet();
		// Catching Throwable keeps a missing or unreadable asset from stopping the remaining four
		// loads.
		try {
			instance.setLight(
				Typeface.createFromAsset(assets, LIGHT_PATH));
		} catch ( final Throwable e ) {
		}
		try {
			instance.setBold(
				Typeface.createFromAsset(assets, BOLD_PATH));
		} catch ( final Throwable e ) {
		}
		try {
			instance.setMedium(
				Typeface.createFromAsset(assets, MEDIUM_PATH));
		} catch ( final Throwable e ) {
		}
		try {
			instance.setRegular(
				Typeface.createFromAsset(assets, REGULAR_PATH));
		} catch ( final Throwable e ) {
		}
		try {
			instance.setItalic(
				Typeface.createFromAsset(assets, ITALIC_PATH));
		} catch ( final Throwable e ) {
		}
		}
	}

//Class FontManager
}
