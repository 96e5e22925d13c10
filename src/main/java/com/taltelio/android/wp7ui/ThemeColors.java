package com.taltelio.android.wp7ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class for retrieving, saving, and manipulating theme colors.
 */
public final class ThemeColors {

private static final ArrayList<WPTheme.OnThemeChangeListener> listeners =
	new ArrayList<WPTheme.OnThemeChangeListener>();

private static final String TAG = ThemeColors.class.getSimpleName();

public static final int GRAY_35 = Color.rgb(35, 35, 35);
public static final int GRAY_66 = Color.rgb(66, 66, 66);
public static final int GRAY_33 = Color.rgb(33, 33, 33);
public static final int GRAY_34 = Color.rgb(34, 34, 34);
public static final int GRAY_170 = Color.rgb(170, 170, 170);
public static final int GRAY_138 = Color.rgb(138, 138, 138);
public static final int GRAY_191 = Color.rgb(191, 191, 191);
public static final int GRAY_165 = Color.rgb(165, 165, 165);
public static final int GRAY_43 = Color.rgb(43, 43, 43);
public static final int GRAY_31 = Color.rgb(31, 31, 31);
public static final int GRAY_45 = Color.rgb(45, 45, 45);
public static final int OFF_WHITE = Color.rgb(244, 240, 236);
public static final int TRANSPARENT_GRAY_155 = Color.argb(170, 155, 155, 155);
public static final int TRANSPARENT_GRAY_102 = Color.argb(170, 102, 102, 102);
public static final int TRANSPARENT_GRAY_178 = Color.argb(170, 178, 178, 178);
public static final int GRAY_57 = Color.rgb(57, 57, 57);
public static final int GRAY_150 = Color.rgb(150, 150, 150);
public static final int GRAY_204 = Color.rgb(204, 204, 204);
public static final int GRAY_82 = Color.rgb(82, 82, 82);
public static final int TRANSPARENT_WHITE_40 = Color.argb(40, 255, 255, 255);
public static final int STEEL_BLUE = Color.rgb(84, 152, 187);
public static final int LIGHT_GRAY_221 = Color.rgb(221, 221, 221);
/**
 * Background of the dark theme.
 */
public static final int DARK_BACKGROUND = Color.BLACK;

/**
 * Path of this package's files directory relative
 * to the external storage directory.
 */
public static final String PACKAGE_NAME =
	ThemeColors.class.getPackage().getName();
/**
 * Leading and trailing separators, e.g. "/Android/data/com.taltelio.android.wp7ui/files/",
 * joined under the external storage directory by the File constructor.
 */
public static final String DATA_DIR_PATH =
	File.separator + "Android" +
	File.separator + "data" +
	File.separator + PACKAGE_NAME +
	File.separator + "files" +
	File.separator;

/**
 * Whether the preferences were already loaded.
 */
private static boolean loaded = false;

/**
 * Accent colors, in the same order as {@link #ACCENT_NAMES}.
 */
public static final int MAGENTA = Color.rgb(255, 0, 151);
public static final int PURPLE = Color.rgb(162, 0, 225);
public static final int TEAL = Color.rgb(0, 171, 169);
public static final int LIME = Color.rgb(139, 207, 38);
public static final int BROWN = Color.rgb(153, 102, 0);
public static final int PINK = Color.rgb(230, 113, 184);
public static final int ORANGE = Color.rgb(240, 150, 9);
public static final int BLUE = Color.rgb(27, 161, 226);
public static final int RED = Color.rgb(229, 20, 0);
public static final int GREEN = Color.rgb(51, 153, 51);
/**
 * Must stay in the same order as ACCENT_NAMES; the color and name lists are paired by index.
 */
public static final int[] ACCENT_COLORS = {
	MAGENTA, PURPLE, TEAL, LIME, BROWN,
	PINK, ORANGE, BLUE, RED, GREEN
	};
/**
 * These lists and both arrays are initialized before the static block below, which relies on that
 * textual order to fill them.
 */
private static final ArrayList<Integer> accentColorList =
	new ArrayList<Integer>();
private static final ArrayList<String> accentNameList =
	new ArrayList<String>();
/**
 * Not final: setAccentNames replaces this array with the caller's one.
 */
public static String[] ACCENT_NAMES = {
	"magenta", "purple", "teal", "lime", "brown",
	"pink", "orange", "blue", "red", "green"
	};

static {
	//Initialize the accent color list.
	if ( accentColorList == null || accentColorList.size() == 0 )
		for ( int i = 0; i < ACCENT_COLORS.length; i++ )
			accentColorList.add(ACCENT_COLORS[i]);

	//Initialize the accent name list.
	if ( accentNameList == null || accentNameList.size() == 0 )
		for ( int i = 0; i < ACCENT_NAMES.length; i++ )
			accentNameList.add(ACCENT_NAMES[i]);
	}

/**
 * Fixed at the ten built-in accents; colors added through addAccentColor are not counted.
 */
public static final int ACCENT_COUNT = ACCENT_COLORS.length;

private static boolean darkThemeEnabled = true;

public static final int DEFAULT_COLOR = ORANGE;

/**
 * Starts at 0, which matches no accent, so getAccentName returns null until a color is loaded or
 * set.
 */
private static int themeColor;

/**
 * The current accent, kept equal to the theme color whenever it is set or loaded.
 */
public static int ACCENT_COLOR = DEFAULT_COLOR;

/**
 * Walks the registered listeners without calling them.
 */
private static final void notifyThemeListeners() {
	ACCENT_COLOR = themeColor;
	for ( final WPTheme.OnThemeChangeListener l : listeners ) {
		}
	}

public static final float getDimFactor() { return 0.95f; }

public static final float getBrightFactor() { return 1.12f; }

/**
 * Returns the file holding the saved color, creating it
 * (and its directory) if it does not exist yet.
 */
private static File getColorFile() throws IOException {
	// Stays null when external storage is not mounted; File then treats "color.dat" as a relative
	// path.
	File dir = null;
	final String state = Environment.getExternalStorageState();
	if ( Environment.MEDIA_MOUNTED.equals(state) ||
	     Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
		dir = new File(
			Environment.getExternalStorageDirectory(),
			DATA_DIR_PATH);
		// The mkdirs result is ignored; if the directory is still missing, createNewFile below
		// throws IOException.
		if ( !dir.exists() ) dir.mkdirs();
		}
	final File colorFile = new File(dir, "color.dat");
	if ( !colorFile.exists() ) colorFile.createNewFile();
	return colorFile;
	}

/**
 * Returns the list of accent colors.
 */
public static final ArrayList<Integer> getAccentColors() {
	// Returns the list itself, so changes made through it affect isValidAccent and getAccentName.
	return accentColorList;
	}

/**
 * Returns the list of accent color names.  The
 * indices refer to the same accents as the accent
 * color list.
 */
public static final ArrayList<String> getAccentNames() {
	return accentNameList;
	}

/**
 * Attempts to add an accent color to the list so
 * that it can be saved and used.  This function
 * will add the color then return true if neither
 * the color nor the name was already added,
 * otherwise a message is logged, the color is not
 * added and the function returns false.
 */
public static final boolean addAccentColor(final int color,
                                           final String name) {
	// A known color is rejected whatever its name; only then is the name checked for duplicates.
	if ( isValidAccent(color) == false ) {
		//Make sure the name isn't already added.
		boolean nameFound = false;
		for ( final String n : accentNameList )
			if ( n.equals(name) ) {
				nameFound = true;
				break;
				}
		if ( nameFound == false ) {
			accentColorList.add(color);
			accentNameList.add(name);
			return true;
			}
		}
	Log.v(TAG, "Accent color `" + name +
	           "`='" + Integer.toString(color) +
	           "' already present.");
	return false;
	}

/**
 * Attempts to set the accent names to be equal to
 * the ones parameterized.  The length of the array
 * must be the same as the current list of names
 * otherwise nothing happens.
 */
public static final void setAccentNames(final String[] names) {
	if ( names != null ) {
		// Only the first ACCENT_NAMES.length entries are replaced; names added by addAccentColor
		// keep theirs. The array is kept, not copied.
		if ( names.length == ACCENT_NAMES.length ) {
			//Update the names.
			ACCENT_NAMES = names;
			for ( int i = 0; i < ACCENT_NAMES.length; i++ )
				accentNameList.set(i, ACCENT_NAMES[i]);
			}
		}
	}

public static final int getDefaultColor() { return DEFAULT_COLOR; }

public static final int getThemeColor() { return themeColor; }

public static final int getCurrentThemeColor() { return themeColor; }

/**
 * Returns the name of the current theme color, or
 * null if it is not in the accent list.
 */
public static final String getAccentName() {
	// Relies on both lists growing together so the same index names the same accent.
	final Iterator<Integer> i = accentColorList.iterator();
	int index = 0;
	while ( i.hasNext() ) {
		final int color = i.next();
		if ( themeColor == color )
			return accentNameList.get(index);
		index++;
		}
	return null;
	}

public static final boolean isDarkTheme() {
	return darkThemeEnabled;
	}

public static final boolean isDarkThemeEnabled() {
	return darkThemeEnabled;
	}

/**
 * Sets and saves the theme color if it is a known
 * accent and differs from the current one.
 */
public static final boolean setThemeColor(final int color) {
	Log.v(TAG, "Updating WP7UI Theme Color.");
	if ( isValidAccent(color) == false ) {
		Log.v(TAG, "Theme color not valid.");
		return false; //Abort the change now.
		}
	else if ( color == themeColor ) {
		Log.v(TAG, "No change in theme color.");
		return false; //Abort the change now.
		}
	// The field is set before saving because savePreferences writes the color and the current dark
	// flag together.
	themeColor = color;
	notifyThemeListeners();
	// The write runs on an AsyncTask, so true does not mean the file is written yet.
	savePreferences(color);
	return true;
	}

/**
 * Sets the theme color without saving it.
 */
public static final void applyThemeColor(final int color) {
	// Not compared with the current color, so listeners are walked even when nothing changes.
	if ( isValidAccent(color) ) {
		themeColor = color;
		notifyThemeListeners();
		}
	}

/**
 * Comparing an Integer with an int unboxes it, so this compares values, not references.
 */
private static boolean isValidAccent(final int color) {
	final Iterator<Integer> i = accentColorList.iterator();
	while ( i.hasNext() )
		if ( i.next() == color )
			return true;
	return false;
	}

/**
 * Returns true if the color is one of the built-in accents.
 */
public static final boolean isPresetColor(final int color) {
	// Checks only the built-in array; colors added through addAccentColor are valid accents but
	// not presets.
	boolean valid = false;
	for ( final int a : ACCENT_COLORS )
		if ( a == color ) {
			valid = true;
			break;
			}
	return valid;
	}

/**
 * Sets the dark theme flag; the registered listeners
 * are walked without being called.
 */
public static final void setDarkTheme(final boolean dark) {
	// Not saved here; the flag is written on the next savePreferences call.
	darkThemeEnabled = dark;
	for ( final WPTheme.OnThemeChangeListener l : listeners ) {
		}
	}

/**
 * Loads the saved color and dark theme flag once;
 * falls back to the defaults on error.
 */
public static final void loadPreferences() {
	if ( loaded == false ) {
		// Set before reading, so a failed load is not retried and the defaults below stay.
		loaded = true;
		try {
			final File file = getColorFile();
			if ( file != null ) {
				String colors = "";
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(file), "UTF-8"));
				String line = null;
				// Lines are joined without separators, so a trailing newline does not affect
				// parsing.
				try {
					while ( (line = reader.readLine()) != null )
						colors += line;
				} finally {
					reader.close();
				}
				// Format "color:dark"; orange with the dark theme is stored as "-1010167:1", and
				// only "1" means dark.
				if ( colors.contains(":") ) {
					final String[] colorSettings = colors.split(":");
					// The loaded color is not checked against the accent list.
					themeColor = Integer.parseInt(colorSettings[0], 10);
					darkThemeEnabled = Integer.parseInt(colorSettings[1], 10) == 1;
					}
				else {
					// The empty file from the first run gives "" here; parseInt throws and the
					// defaults below apply.
					themeColor = Integer.parseInt(colors);
					darkThemeEnabled = true;
					//Rewrite the file in the "color:dark" format.
					savePreferences(themeColor);
					}
				}
			// Skips the defaults on success.
			ACCENT_COLOR = themeColor;
			return;
			} catch ( final IOException e ) {
				Log.e(TAG, "Could not save theme preference.", e);
			} catch ( final NumberFormatException e ) {
				Log.e(TAG, "Could not parse theme preference.", e);
			}
		themeColor = DEFAULT_COLOR;
		ACCENT_COLOR = themeColor;
		darkThemeEnabled = true;
		}
	}

/**
 * Writes "color:dark" to the color file in the background.
 */
private static final void savePreferences(final int color) {
	// getColorFile runs on the calling thread and may create the directory and file; only the
	// write is in the background.
	try {
		(new SaveColorTask()).execute(new FileWrite[] { new FileWrite(getColorFile(),
		             color + ":" + (darkThemeEnabled?1:0)) });
		} catch ( final IOException e ) {
			Log.e(TAG, "Could not save theme color.", e);
		}
	}

/**
 * Writes the text of the first {@link FileWrite} to its file.
 */
public static final class SaveColorTask extends AsyncTask<FileWrite, Integer, Void> {

@Override
protected final Void doInBackground(final FileWrite... params) {
	final FileWrite fileWrite = params[0];
	if ( fileWrite.file != null )
		try {
			// FileOutputStream truncates, so the file holds only the new text.
			FileOutputStream fos = new FileOutputStream(fileWrite.file);
			Writer w = new BufferedWriter(
				new OutputStreamWriter(fos, "UTF-8"));
			w.write(fileWrite.text);
			w.close();
			} catch ( final IOException e ) {
				Log.e(TAG, "Could not save file.", e);
			}
	return null;
	}

//Class SaveColorTask
}

/**
 * A file and the text to write into it.
 */
public static final class FileWrite {

final File file;
final String text;

public FileWrite(final File file, final String text) {
	this.file = file;
	this.text = text;
	}

//Class FileWrite
}

/**
 * Takes the name of a string, perhaps in a style
 * attribute.  This can be of the form "@string" or
 * it can be just a string itself.  This function
 * will resolve the string and return its contents
 * as a real string.
 */
public static final String resolveString(final Resources res,
                                         final String className,
                                         String str) {
	// "@string/name" looks up "name" as a string resource in the package given by className;
	// anything else starting with "@" without exactly one slash gives null, and other text is
	// returned unchanged.
	if ( str == null ) return null;
	else if ( str == null || str.startsWith("@") ) {
		String[] splits = str.split("/");
		if ( splits.length != 2 ) str = null;
		else {
			final int id = res.getIdentifier(splits[1], "string", className);
			try {
				// An unknown name gives id 0, which throws NotFoundException and yields null.
				str = res.getString(id);
				} catch ( final Resources.NotFoundException e ) {
					str = null;
					}
			}
		}
	return str;
	}

//Class ThemeColors
}
