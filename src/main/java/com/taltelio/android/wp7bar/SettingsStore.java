/*
 * Keeps the app's settings in the default SharedPreferences behind one shared instance. Typed get
 * and set helpers do the reads and writes, and the many named accessors sit on top of them with
 * defaults and range checks. The constructor records the version code and a start date, and
 * mirrors that date to a hidden file on external storage so a reinstall can recover it. Backup
 * writes every preference as one JSON line to another hidden file, and restore reapplies a fixed
 * list of keys from that line. Capability checks cache their answers in tri-state int fields, and
 * every write goes through a single reused Editor.
 */
package com.taltelio.android.wp7bar;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.taltelio.android.wp7ui.ThemeColors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class that manages all settings, as well as other data like the
 * version code of the app, and first install time of the app and information
 * about whether Accessibility features are available on this device.
 */
public final class SettingsStore {

	/**
	 * Built lazily by getInstance and then kept for the life of the process, together with the
	 * Context it was built from.
	 */
	private static SettingsStore instance;

	public static final String TAG = SettingsStore.class.getSimpleName();

	public static final String PACKAGE_NAME = SettingsStore.class
			.getPackage().getName();

	/**
	 * Fully opaque color returned by getBatteryBarColor when no bar color has been stored.
	 */
	public static final int DEFAULT_BAR_COLOR = Color.argb(255, 51, 181, 229);

	/**
	 * Class names that isServiceRunning compares against the class name of every running service;
	 * the package of the running service is not checked.
	 */
	private static final String[] accessibilityServiceNames = {AccessibleBarService.packageName + "." + AccessibleBarService.simpleName};

    public static final ComponentName screenOffComponent = new ComponentName("com.alioooop.mylockscreen.services", "ScreenOffService");

    private final ActivityManager activityManager;

	private final PackageManager packageManager;

    private final Context context;

	/**
	 * Keys of the per-icon boolean preferences. getIconKeys hands out this same list, and
	 * restoreSettings iterates over it.
	 */
	private static final ArrayList<String> iconKeys = new ArrayList<String>();

	static {
		iconKeys.add("icon_signal");
		iconKeys.add("icon_data");
		iconKeys.add("icon_carrier");
		iconKeys.add("icon_roaming");
		iconKeys.add("icon_wifi");
		iconKeys.add("icon_bluetooth");
		iconKeys.add("icon_ringer");
		iconKeys.add("icon_language");
		iconKeys.add("icon_battery_percent");
		iconKeys.add("icon_battery");
		iconKeys.add("icon_time");
	}

	/**
	 * Keys of the per-icon color ints. Each entry is the icon key at the same index with "_color"
	 * appended.
	 */
	private static final ArrayList<String> iconColorKeys = new ArrayList<String>();

	static {
		iconColorKeys.add("icon_signal_color");
		iconColorKeys.add("icon_data_color");
		iconColorKeys.add("icon_carrier_color");
		iconColorKeys.add("icon_roaming_color");
		iconColorKeys.add("icon_wifi_color");
		iconColorKeys.add("icon_bluetooth_color");
		iconColorKeys.add("icon_ringer_color");
		iconColorKeys.add("icon_language_color");
		iconColorKeys.add("icon_battery_percent_color");
		iconColorKeys.add("icon_battery_color");
		iconColorKeys.add("icon_time_color");
	}

    /**
     * Intent with the MAIN action and, after the static block below, the LAUNCHER category.
     */
    private static final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);

    static {
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

	/**
	 * Writes exportSettingsJson followed by a line break to ".statusbarplus" at the external
	 * storage root. It returns false if any step throws. With no stored preferences the file holds
	 * only a line break, and restoreSettings later fails to parse it.
	 */
	public final boolean backupSettings() {
		boolean success = false;
		final File sdcard = new File(Environment.getExternalStorageDirectory()
				.toString());
		final File sbFile = new File(sdcard, ".statusbarplus");
		try {
			// FileWriter truncates any earlier backup, so only the latest export is kept.
			final FileWriter fstream = new FileWriter(sbFile);
			final PrintWriter out = new PrintWriter(fstream);
			final String json = exportSettingsJson();
			out.println(json);
			out.flush();
			fstream.flush();
			out.close();
			fstream.close();
			success = true;
		} catch (final Throwable ex) {
			Log.e(TAG, "An error occurred during backup.", ex);
			success = false;
		}
		return success;
	}

	/**
	 * Serializes all entries of the default preferences into one JSON object, for example
	 * {"service_swipe":true,"service_drop_duration":8}. If there are no entries it returns an
	 * empty string rather than "{}".
	 */
	public final String exportSettingsJson() {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		final Map<String, ?> settings = sp.getAll();
		String settingsJson = "";
		if (settings != null && settings.size() != 0) {
			final JSONObject obj = new JSONObject(settings);
			settingsJson = obj.toString();
		}
		return settingsJson;
	}

	/**
	 * Reads the first line of the backup file and reapplies a fixed list of keys. Each key sits in
	 * its own try, so a missing key or a value of the wrong type is skipped and the others still
	 * apply. Keys outside this list, such as service_onboot, service_popup_dismiss_lock,
	 * service_pulldown_smooth and acra.enable, are not restored.
	 */
	public final boolean restoreSettings() {
		boolean success = false;
		final File sdcard = new File(Environment.getExternalStorageDirectory()
				.toString());
		final File sbFile = new File(sdcard, ".statusbarplus");
		try {
			final FileReader fstream = new FileReader(sbFile);
			final BufferedReader in = new BufferedReader(fstream);
			// If the file is empty this is null, and for an empty or blank line the JSONObject
			// constructor below throws. The outer catch then returns false with no preference
			// changed.
			final String json = in.readLine();
			// The one line is all a restore reads, so the file is closed before parsing.
			in.close();
			fstream.close();
			final JSONObject obj = new JSONObject(json);
			try {
				setIntPref("service_accent_color",
						obj.getInt("service_accent_color"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("service_drop_duration",
						obj.getInt("service_drop_duration"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("service_notification_timeout",
						obj.getInt("service_notification_timeout"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("color_background", obj.getInt("color_background"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("color_icons", obj.getInt("color_icons"));
			} catch (final JSONException ex) {
			}
			try {
				// Goes through the range-checked setter, so an override of 100 or more in the file
				// is dropped.
				setStatusbarHeightOverride(obj
						.getInt("service_statusbar_height_override"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("service_notification_text_color",
						obj.getInt("service_notification_text_color"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("service_battery_bar_height",
						obj.getInt("service_battery_bar_height"));
			} catch (final JSONException ex) {
			}
			try {
				// Only positions 0 to 3 are accepted by the setter; any other value leaves the
				// current position in place.
				setBatteryBarPosition(obj.getInt("service_battery_bar_position"));
			} catch (final JSONException ex) {
			}
			try {
				// Styles outside 0 to 2 are ignored by the setter.
				setBatteryBarStyle(obj.getInt("service_battery_bar_style"));
			} catch (final JSONException ex) {
			}
			try {
				setIntPref("service_battery_bar_color",
						obj.getInt("service_battery_bar_color"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_battery_bar_byten",
						obj.getBoolean("service_battery_bar_byten"));
			} catch (final JSONException ex) {
			}
			try {
				// Both swipe setters accept only 0 to 4, so an out-of-range action in the file
				// keeps the stored one.
				setSwipeLeftAction(obj.getInt("service_swipe_left_action"));
			} catch (final JSONException ex) {
			}
			try {
				setSwipeRightAction(obj.getInt("service_swipe_right_action"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_swipe",
						obj.getBoolean("service_swipe"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_popup_fullscreen",
						obj.getBoolean("service_popup_fullscreen"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_use_blacklist",
						obj.getBoolean("service_use_blacklist"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_notification",
						obj.getBoolean("service_notification"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_expand",
						obj.getBoolean("service_expand"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_drop_lock",
						obj.getBoolean("service_drop_lock"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_drop", obj.getBoolean("service_drop"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_root_hidesystem",
						obj.getBoolean("service_root_hidesystem"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_autohide_lock",
						obj.getBoolean("service_autohide_lock"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("icon_specific_colors",
						obj.getBoolean("icon_specific_colors"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_popup_wake",
						obj.getBoolean("service_popup_wake"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_handle_sms",
						obj.getBoolean("service_handle_sms"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_notification_vibrate",
						obj.getBoolean("service_notification_vibrate"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_statusbar_pull_clock",
						obj.getBoolean("service_statusbar_pull_clock"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("activity_app_animations",
						obj.getBoolean("activity_app_animations"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_lockscreen_display_hack",
						obj.getBoolean("service_lockscreen_display_hack"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_statusbar_data_wifi",
						obj.getBoolean("service_statusbar_data_wifi"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_statusbar_centerclock",
						obj.getBoolean("service_statusbar_centerclock"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_theme_dark",
						obj.getBoolean("service_theme_dark"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_statusbar_signalsense",
						obj.getBoolean("service_statusbar_signalsense"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_hidewith_notifierz",
						obj.getBoolean("service_hidewith_notifierz"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_battery_bar_present",
						obj.getBoolean("service_battery_bar_present"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_battery_bar_shy",
						obj.getBoolean("service_battery_bar_shy"));
			} catch (final JSONException ex) {
			}
			try {
				setBooleanPref("service_battery_bar_animate",
						obj.getBoolean("service_battery_bar_animate"));
			} catch (final JSONException ex) {
			}
			try {
				setStringPref("service_carrier_content",
						obj.getString("service_carrier_content"));
			} catch (final JSONException ex) {
			}
			// Icon keys hold booleans and are read with getBoolean, while the next loop reads the
			// color keys as ints.
			for (final String iconColorKey : iconKeys) {
				try {
					setBooleanPref(iconColorKey, obj.getBoolean(iconColorKey));
				} catch (final JSONException ex) {
				}
			}
			for (final String iconColorKey : iconColorKeys) {
				try {
					setIntPref(iconColorKey, obj.getInt(iconColorKey));
				} catch (final JSONException ex) {
				}
			}
			// Reached once the file is read and parsed, even if every single key above was
			// skipped.
			success = true;
		} catch (final Throwable ex) {
			Log.e(TAG, "An error occurred during backup.", ex);
			success = false;
		}
		return success;
	}

	/**
	 * Checks only that the file exists, so restoreSettings can still return false for an empty or
	 * malformed file.
	 */
	public static final boolean hasBackupFile() {
		final File sdcard = new File(Environment.getExternalStorageDirectory()
				.toString());
		final File sbFile = new File(sdcard, ".statusbarplus");
		return sbFile.exists();
	}

	/**
	 * Returns the shared static list itself, so a caller that adds or removes entries also changes
	 * what restoreSettings reads.
	 */
	public static final ArrayList<String> getIconKeys() {
		return iconKeys;
	}

	/**
	 * Shared list, as with getIconKeys.
	 */
	public static final ArrayList<String> getIconColorKeys() {
		return iconColorKeys;
	}

	/**
	 * Static splitter shared by every call to isAccessibilityServiceEnabled, which resets it with
	 * setString before each scan.
	 */
	private static final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
			':');

	/**
	 * Created by the first write and then reused by every setter and by removePref.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Produces a ten-character year-month-day string, which is stored under service_start and in
	 * the ".sbpt" file.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Cache flags: 0 means not yet checked, 1 means present and -1 means absent. The first check
	 * fixes the value for the life of the instance.
	 */
	private int accessibilityState = 0;
	private int telephonyState = 0;

	@SuppressWarnings("ConstantConditions")
	private SettingsStore(Context context) {
		this.context = context;

		activityManager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE
        );

		packageManager = context.getPackageManager();

		try {
			// Store the version code of this app in SharedPreferences.
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0
            );
			// Overwritten on every construction, so the stored code always matches the installed
			// package. The lookup of the app's own package is not expected to fail, and a failure
			// is ignored.
			setIntPref("app_version_code", packageInfo.versionCode);
		} catch (final PackageManager.NameNotFoundException exc) {
		}

		final Date date = new Date();
		final String newDate = dateFormat.format(date);
		// Null when ".sbpt" is missing, unreadable or empty (see readStartFile).
		final String external = readStartFile();
        final String preference = getStringPref(
                "service_start",
                null
        );

		// Now decide whether to write the start
		// date to the filesystem!
		if (external == null) {

			// Without the external file, record today as the start date.
			setStringPref("service_start", newDate);

			// Write the start date to the file.
			try {
                final File storageDir = Environment
                        .getExternalStorageDirectory();
                // If storage is not writable the file is not created. Every later construction
                // then again sees no file and resets service_start to the current date.
                if (storageDir.canWrite()) {
                    final File marketFile = new File(storageDir, ".sbpt");
                    final BufferedWriter writer = new BufferedWriter(
                            new FileWriter(marketFile)
                    );
                    writer.write(newDate);
                    writer.close();
                }
			} catch (final Throwable ignored) {
			}

		} else if (external != null && preference == null) {

			// Restore the start date from the external file.
			setStringPref("service_start", external);

		}
	}

	/**
	 * Later calls ignore their context argument and return the instance built from the first one.
	 */
	public static final SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore(context);
		}
		return instance;
	}

	/**
	 * Asks PackageManager for activities that handle the accessibility settings action with
	 * MATCH_DEFAULT_ONLY, and treats one or more matches as present. The answer is cached in
	 * accessibilityState.
	 */
	public final boolean hasAccessibilitySettings() {
		boolean has = false;
		if (accessibilityState == 1) {
			has = true;
		} else if (accessibilityState == -1) {
			has = false;
		} else {
			int found = packageManager
					.queryIntentActivities(
							new Intent(
									android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS),
							PackageManager.MATCH_DEFAULT_ONLY).size();
			has = found > 0;
			accessibilityState = has ? 1 : -1;
		}
		return has;
	}

	/**
	 * First calls TelephonyManager's isSmsCapable through reflection and caches its result. If
	 * there is no telephony service, or reflection throws because the method is absent or
	 * inaccessible, it falls back to the FEATURE_TELEPHONY system feature. Either way the result
	 * is cached in telephonyState.
	 */
	public final boolean hasTelephony() {
		boolean telephony = false;
		if (telephonyState == 1) {
			telephony = true;
		} else if (telephonyState == -1) {
			telephony = false;
		} else {
			try {
				final TelephonyManager manager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null) {
					final Method method = TelephonyManager.class
							.getDeclaredMethod("isSmsCapable");
					if (method != null) {
						method.setAccessible(true);
					}
					// invoke returns an Object, so it is cast and unboxed; a null result would
					// throw and lead to the feature check below.
					telephony = (Boolean) method.invoke(manager);
					telephonyState = telephony ? 1 : -1;
					return telephony;
				}
			} catch (final Throwable ignored) {
			}
			telephony = packageManager
					.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			telephonyState = telephony ? 1 : -1;
		}
		return telephony;
	}

	/**
	 * True only when the secure ACCESSIBILITY_ENABLED setting equals 1. A missing setting is
	 * logged and treated as disabled.
	 */
	private boolean isAccessibilityEnabled() {
		boolean accessibility = true;
		try {
			accessibility = android.provider.Settings.Secure.getInt(
					context.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED) == 1;
		} catch (final Settings.SettingNotFoundException exc) {
			Log.e(TAG, "Accessibility could not be found.", exc);
			accessibility = false;
		}
		return accessibility;
	}

	/**
	 * Scans all running services for a class name listed in accessibilityServiceNames. If none
	 * matches it does not return false straight away, but defers to whether the service is enabled
	 * in the secure settings. So the service counts as running whenever it is enabled there.
	 */
	public final boolean isServiceRunning() {
		for (final ActivityManager.RunningServiceInfo service : activityManager
				.getRunningServices(Integer.MAX_VALUE)) {
			for (final String componentName : accessibilityServiceNames) {
				if (componentName.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
        // Check the accessibility settings.
        return isAccessibilityServiceEnabled();
	}

	/**
	 * Only stores a preference; isServiceRunning does not read it.
	 */
	public final void setServiceRunning(boolean enabled) {
		setBooleanPref("service_running", enabled);
	}

	/**
	 * Builds the flattened component name "package/package.SimpleName" and compares it, ignoring
	 * case, with each colon-separated entry of ENABLED_ACCESSIBILITY_SERVICES. For example, for
	 * "x/x.Other:P/P.Bar" the second entry matches when P and Bar are the service's package and
	 * simple name. It returns false at once if accessibility is off globally or the setting is
	 * null.
	 */
	public final boolean isAccessibilityServiceEnabled() {
		boolean found = false;
		if (!isAccessibilityEnabled()) {
			return found;
		}
		final String service = AccessibleBarService.packageName + "/"
				+ AccessibleBarService.packageName + "."
				+ AccessibleBarService.simpleName;
		final String settingValue;
		try {
			settingValue = Settings.Secure.getString(context
					.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue == null) {
				return found;
			}
		} catch (final Throwable exc) {
			Log.e(TAG, "Accessibility Services could not be found.", exc);
			return found;
		}
		colonSplitter.setString(settingValue);
		while (colonSplitter.hasNext()) {
			final String componentName = colonSplitter.next();
			if (componentName.equalsIgnoreCase(service)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the stored boolean or the default. If the key holds another type, such as an int 1,
	 * the ClassCastException removes the key and the default is returned, so the next write starts
	 * clean. getStringPref and getIntPref behave the same way.
	 */
	public final boolean getBooleanPref(String key, boolean defaultValue) {
		try {
			defaultValue = PreferenceManager.getDefaultSharedPreferences(
					context).getBoolean(key, defaultValue);
		} catch (final ClassCastException ignored) {
			removePref(key);
		}
		return defaultValue;
	}

	/**
	 * On API level 9 and above apply queues the write first. commit then runs on every level, so
	 * the call does not return until the edit is written.
	 */
	public final void setBooleanPref(String key, boolean value) {
		if (editor == null) {
			editor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		}
		editor.putBoolean(key, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		editor.commit();
	}

	/**
	 * Drops a key whose stored type did not match, and writes the change with the same
	 * apply-then-commit sequence as the setters.
	 */
	private void removePref(String key) {
		if (editor == null) {
			editor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		}
		editor.remove(key);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		editor.commit();
	}

	private String getStringPref(String key, String defaultValue) {
		try {
			defaultValue = PreferenceManager.getDefaultSharedPreferences(
					context).getString(key, defaultValue);
		} catch (final ClassCastException ignored) {
			removePref(key);
		}
		return defaultValue;
	}

	private void setStringPref(String key, String value) {
		if (editor == null) {
			editor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		}
		editor.putString(key, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		editor.commit();
	}

	public final int getIntPref(String key, int defaultValue) {
		try {
			defaultValue = PreferenceManager.getDefaultSharedPreferences(
					context).getInt(key, defaultValue);
		} catch (final ClassCastException ignored) {
			removePref(key);
		}
		return defaultValue;
	}

	public final void setIntPref(String key, int value) {
		if (editor == null) {
			editor = PreferenceManager.getDefaultSharedPreferences(context)
					.edit();
		}
		editor.putInt(key, value);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		}
		editor.commit();
	}

	public final boolean isStartOnBoot() {
		return getBooleanPref("service_onboot", false);
	}

	public final void setStartOnBoot(boolean enabled) {
		setBooleanPref("service_onboot", enabled);
	}

	public final int getDropDuration() {
		// Falls back to 8 when no duration has been stored.
		return getIntPref("service_drop_duration", 8);
	}

	public final void setDropDuration(int duration) {
		setIntPref("service_drop_duration", duration);
	}

	public final int getNotificationTimeout() {
		return getIntPref("service_notification_timeout", 8);
	}

	public final void setNotificationTimeout(int timeout) {
		setIntPref("service_notification_timeout", timeout);
	}

	public final boolean isSwipeEnabled() {
		return getBooleanPref("service_swipe", true);
	}

	public final void setSwipeEnabled(boolean enabled) {
		setBooleanPref("service_swipe", enabled);
	}

	public final boolean isPopupFullscreen() {
		return getBooleanPref("service_popup_fullscreen", false);
	}

	public final void setPopupFullscreen(boolean enabled) {
		setBooleanPref("service_popup_fullscreen", enabled);
	}

	public final void setExpandEnabled(boolean enabled) {
		setBooleanPref("service_expand", enabled);
	}

	public final boolean isExpandEnabled() {
		return getBooleanPref("service_expand", false);
	}

	public final void setDropEnabled(boolean enabled) {
		setBooleanPref("service_drop", enabled);
	}

	public final boolean isDropLockEnabled() {
		return getBooleanPref("service_drop_lock", false);
	}

	public final void setDropLockEnabled(boolean enabled) {
		setBooleanPref("service_drop_lock", enabled);
	}

	public final boolean isDropEnabled() {
		return getBooleanPref("service_drop", false);
	}

	public final void setNotificationEnabled(boolean enabled) {
		setBooleanPref("service_notification", enabled);
	}

	public final boolean isNotificationEnabled() {
		return getBooleanPref("service_notification", false);
	}

	public final int getBackgroundColor() {
		return getIntPref("color_background", Color.BLACK);
	}

	public final void setBackgroundColor(int color) {
		setIntPref("color_background", color);
	}

	public final int getAccentColor() {
		// Default comes from ThemeColors, so an unset accent follows whatever that class returns.
		return getIntPref("service_accent_color", ThemeColors.getDefaultColor());
	}

	public final void setAccentColor(int color) {
		setIntPref("service_accent_color", color);
	}

	public final int getIconColor() {
		return getIntPref("color_icons", Color.WHITE);
	}

	public final void setIconColor(int color) {
		setIntPref("color_icons", color);
	}

	public final void setAutohideLock(boolean enabled) {
		setBooleanPref("service_autohide_lock", enabled);
	}

	public final boolean isAutohideLock() {
		return getBooleanPref("service_autohide_lock", false);
	}

	public final void setRootHideSystem(boolean enabled) {
		setBooleanPref("service_root_hidesystem", enabled);
	}

	public final boolean isRootHideSystem() {
		return getBooleanPref("service_root_hidesystem", false);
	}

	public final void setPopupWake(boolean enabled) {
		setBooleanPref("service_popup_wake", enabled);
	}

	public final boolean isPopupWake() {
		return getBooleanPref("service_popup_wake", false);
	}

	public final void setPopupDismissLock(boolean enabled) {
		setBooleanPref("service_popup_dismiss_lock", enabled);
	}

	public final boolean isPopupDismissLock() {
		return getBooleanPref("service_popup_dismiss_lock", false);
	}

	public final void setHandleSms(boolean enabled) {
		setBooleanPref("service_handle_sms", enabled);
	}

	public final boolean isHandleSms() {
		return getBooleanPref("service_handle_sms", true);
	}

	public final void setNotificationVibrate(boolean enabled) {
		setBooleanPref("service_notification_vibrate", enabled);
	}

	public final boolean isNotificationVibrate() {
		return getBooleanPref("service_notification_vibrate", true);
	}

	public final void setCarrierContent(String carrier) {
		setStringPref("service_carrier_content", carrier);
	}

	public final String getCarrierContent() {
		return getStringPref("service_carrier_content", "");
	}

	/**
	 * Accepts only 0 to 4 inclusive. Both swipe setters silently ignore any other value, so 5
	 * leaves the previous action stored.
	 */
	private static boolean isValidSwipeAction(int action) {
		return action == 0 || action == 1 || action == 2 || action == 3
				|| action == 4;
	}

	public final void setSwipeLeftAction(int swipeType) {
		if (isValidSwipeAction(swipeType)) {
			setIntPref("service_swipe_left_action", swipeType);
		}
	}

	public final int getSwipeLeftAction() {
		return getIntPref("service_swipe_left_action", 0);
	}

	public final void setSwipeRightAction(int swipeType) {
		if (isValidSwipeAction(swipeType)) {
			setIntPref("service_swipe_right_action", swipeType);
		}
	}

	public final int getSwipeRightAction() {
		return getIntPref("service_swipe_right_action", 0);
	}

	public final void setNotificationTextColor(int color) {
		setIntPref("service_notification_text_color", color);
	}

	public final int getNotificationTextColor() {
		return getIntPref("service_notification_text_color", 0);
	}

	public final void setBatteryBarColor(int color) {
		setIntPref("service_battery_bar_color", color);
	}

	public final int getBatteryBarColor() {
		return getIntPref("service_battery_bar_color", DEFAULT_BAR_COLOR);
	}

	public final void setBatteryBarStyle(int style) {
		// Only styles 0, 1 and 2 are stored; any other value is ignored without error.
		if (style == 0 || style == 1 || style == 2) {
			setIntPref("service_battery_bar_style", style);
		}
	}

	public final int getBatteryBarStyle() {
		return getIntPref("service_battery_bar_style", 0);
	}

	public final void setBatteryBarPresent(boolean enabled) {
		setBooleanPref("service_battery_bar_present", enabled);
	}

	public final boolean isBatteryBarPresent() {
		return getBooleanPref("service_battery_bar_present", false);
	}

	public final void setBatteryBarAnimate(boolean enabled) {
		setBooleanPref("service_battery_bar_animate", enabled);
	}

	public final boolean isBatteryBarAnimate() {
		return getBooleanPref("service_battery_bar_animate", false);
	}

	public final void setBatteryBarShy(boolean enabled) {
		setBooleanPref("service_battery_bar_shy", enabled);
	}

	public final boolean isBatteryBarShy() {
		return getBooleanPref("service_battery_bar_shy", false);
	}

	public final int getBatteryBarPosition() {
		return getIntPref("service_battery_bar_position", 0);
	}

	public final void setBatteryBarPosition(int position) {
		// Only positions 0 to 3 are stored; other values keep the current one.
		if (position == 0 || position == 1 || position == 2 || position == 3) {
			setIntPref("service_battery_bar_position", position);
		}
	}

	/**
	 * Raw stored height, 0 when unset, without the fallback that getBatteryBarHeight applies.
	 */
	public final int getBatteryBarHeightPref() {
		return getIntPref("service_battery_bar_height", 0);
	}

    @SuppressWarnings("ConstantConditions")
	public final int getBatteryBarHeight() {
		// Zero or negative means no explicit height, so the status bar height from StatusBarDimens
		// is used instead. For example, a stored 0 gives the device's status bar height.
		int height = getIntPref("service_battery_bar_height", 0);
		if (height <= 0) {
			height = StatusBarDimens.getStatusBarHeight(context.getApplicationContext());
		}
		return height;
	}

	public final void setBatteryBarHeight(int height) {
		setIntPref("service_battery_bar_height", height);
	}

	public final boolean isStatusbarPullClock() {
		return getBooleanPref("service_statusbar_pull_clock", false);
	}

	public final void setStatusbarPullClock(boolean pullClock) {
		setBooleanPref("service_statusbar_pull_clock", pullClock);
	}

	public final boolean isAppAnimations() {
		return getBooleanPref("activity_app_animations", true);
	}

	public final void setLockscreenDisplayHack(boolean hack) {
		setBooleanPref("service_lockscreen_display_hack", hack);
	}

	public final boolean isLockscreenDisplayHack() {
		return getBooleanPref("service_lockscreen_display_hack", true);
	}

	public final void setAppAnimations(boolean appAnimations) {
		setBooleanPref("activity_app_animations", appAnimations);
	}

	public final void setCenterClock(boolean centerClock) {
		setBooleanPref("service_statusbar_centerclock", centerClock);
	}

	public final boolean isCenterClock() {
		return getBooleanPref("service_statusbar_centerclock", false);
	}

	public final void setDataWifi(boolean dataWifi) {
		setBooleanPref("service_statusbar_data_wifi", dataWifi);
	}

	public final boolean isDataWifi() {
		return getBooleanPref("service_statusbar_data_wifi", false);
	}

	public final void setThemeDark(boolean dark) {
		setBooleanPref("service_theme_dark", dark);
	}

	public final boolean isThemeDark() {
		return getBooleanPref("service_theme_dark", true);
	}

	public final void setSignalSense(boolean signalsense) {
		setBooleanPref("service_statusbar_signalsense", signalsense);
	}

	public final boolean isSignalSense() {
		return getBooleanPref("service_statusbar_signalsense", false);
	}

	public final void setAcraEnabled(boolean acraEnabled) {
		setBooleanPref("acra.enable", acraEnabled);
	}

	public final boolean isAcraEnabled() {
		return getBooleanPref("acra.enable", true);
	}

    public final void setHideWithNotifierz(boolean hideWithNotifierz) {
        setBooleanPref("service_hidewith_notifierz", hideWithNotifierz);
    }

    public final boolean isHideWithNotifierz() {
        return getBooleanPref("service_hidewith_notifierz", true);
    }

    public final boolean isNoGood() {
        return getBooleanPref("service_no_good", false);
    }

	public final void setBatteryBarByten(boolean byten) {
		setBooleanPref("service_battery_bar_byten", byten);
	}

	public final boolean isBatteryBarByten() {
		return getBooleanPref("service_battery_bar_byten", false);
	}

	public final void setPulldownSmooth(boolean smooth) {
		setBooleanPref("service_pulldown_smooth", smooth);
	}

	public final boolean isPulldownSmooth() {
		return getBooleanPref("service_pulldown_smooth", true);
	}

	public final int getStatusbarHeightOverride() {
		return getIntPref("service_statusbar_height_override", 0);
	}

	public final void setStatusbarHeightOverride(int newHeight) {
		// Only values below 100 are stored; 100 or more is ignored, while zero and negatives pass
		// through.
		if (newHeight < 100) {
			setIntPref("service_statusbar_height_override", newHeight);
		}
	}

	/**
	 * Returns the first line of ".sbpt" at the external storage root. It returns null if the file
	 * is missing or empty, or if opening or reading it throws.
	 */
	private static String readStartFile() {
		String result = null;
		try {
			final File sdcard = Environment.getExternalStorageDirectory();
			final File marketFile = new File(sdcard, ".sbpt");
			final BufferedReader reader = new BufferedReader(new FileReader(
					marketFile));
			result = reader.readLine();
			reader.close();
		} catch (final Throwable ignored) {
		}
		return result;
	}
}
