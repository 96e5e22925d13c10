package com.taltelio.android.wp7ui.extras;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;

import com.taltelio.android.wp7bar.R;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.widget.ScrollView;
import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * The "what's new" dialog, due once per new version of the app. The version last shown is kept
 * in this class's own preferences and is stored whenever the dialog closes.
 */
public final class ChangeLog {
	public static final String TAG = ChangeLog.class.getSimpleName();
	
	private static final String PREFERENCES = "changelog";
	private static final String LAST_VERSION = "last_version";
	
	/** Told whenever a changelog dialog closes. */
	public interface OnCloseListener {
		void onClose();
	}
	
	private static OnCloseListener closeListener;
	
	private final Context context;
	private final SharedPreferences preferences;
	/** "versionName/versionCode" of the running app. */
	private final String currentVersion;
	
	public ChangeLog(final Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String version;
		try {
			final PackageInfo info =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName + "/" + info.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			version = "";
		}
		currentVersion = version;
	}
	
	/** Sets the listener told when any changelog dialog closes. */
	public static void setOnCloseListener(final OnCloseListener listener) {
		closeListener = listener;
	}
	
	/** Whether the changelog of this version was not shown yet, also on the first install. */
	public final boolean shouldShow() {
		return !currentVersion.equals(preferences.getString(LAST_VERSION, null));
	}
	
	/**
	 * Builds the dialog. Closing it, however, marks this version as seen and tells the close
	 * listener.
	 */
	public final Dialog createDialog() {
		final WPDialog dialog = new WPDialog(context);
		dialog.setTitle(R.string.changelog_title);
		dialog.enableFullHeight();
		final ScrollView scroll = new ScrollView(context);
		scroll.setSmoothScrolling(true);
		scroll.setBackgroundColor(Color.TRANSPARENT);
		final WPTextView text = new WPTextView(context);
		text.setText(R.string.changelog_text);
		text.setTextColor(ThemeColors.isDarkThemeEnabled() ? Color.WHITE : Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		scroll.addView(text);
		dialog.setMessageView(scroll);
		dialog.setPrimaryButtonRes(R.string.changelog_ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface d, final int which) {
				d.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(final DialogInterface d) {
				preferences.edit().putString(LAST_VERSION, currentVersion).commit();
				final OnCloseListener listener = closeListener;
				if (listener != null) listener.onClose();
			}
		});
		return dialog;
	}
	
}
