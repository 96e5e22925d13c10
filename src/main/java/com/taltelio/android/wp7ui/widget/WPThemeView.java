package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.drawable.OutlinedShapeDrawable;

import java.util.ArrayList;

/**
 * The accent picker: a title and one row per accent of {@link ThemeColors}, a colored tile
 * and the accent's name. A tap on a row reports that color; {@link #dismiss()} reports 0.
 */
public class WPThemeView extends ScrollView {
	public static final String TAG = WPThemeView.class.getSimpleName();
	
	/** Told which accent was picked, or 0 when the picker was left without one. */
	public interface OnThemeSelectedListener {
		void onThemeSelected(int color);
	}
	
	/** Title of the pickers made from now on. */
	private static String title;
	
	private OnThemeSelectedListener listener;
	
	public WPThemeView(final Context context) {
		super(context);
		init();
	}
	
	public WPThemeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/** Sets the title shown by the pickers made after this call. */
	public static void setTitle(final String text) {
		title = text;
	}
	
	public final void setOnThemeSelectedListener(final OnThemeSelectedListener listener) {
		this.listener = listener;
	}
	
	/** Leaves the picker without a choice: the listener gets 0. */
	public final void dismiss() {
		if (listener != null) listener.onThemeSelected(0);
	}
	
	private void init() {
		final Context context = getContext();
		final float density = context.getResources().getDisplayMetrics().density;
		final boolean dark = ThemeColors.isDarkTheme();
		final int textColor = dark ? Color.WHITE : Color.BLACK;
		setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
		final LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		final int padding = (int) (12 * density);
		list.setPadding(padding, padding, padding, padding);
		final WPTextView titleView = new WPTextView(context);
		titleView.setText(title);
		titleView.setTextColor(textColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setPadding(0, 0, 0, padding);
		list.addView(titleView);
		final ArrayList<Integer> colors = ThemeColors.getAccentColors();
		final ArrayList<String> names = ThemeColors.getAccentNames();
		final int tileSize = (int) (48 * density);
		for (int i = 0; i < colors.size(); i++) {
			final int color = colors.get(i);
			final LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, padding / 2, 0, padding / 2);
			final View tile = new View(context);
			// The outline keeps a black tile visible on black and a white one on white.
			tile.setBackgroundDrawable(new OutlinedShapeDrawable(color,
					dark ? ThemeColors.GRAY_66 : ThemeColors.GRAY_204));
			row.addView(tile, new LinearLayout.LayoutParams(tileSize, tileSize));
			final WPTextView name = new WPTextView(context);
			name.setText(i < names.size() ? names.get(i) : null);
			name.setTextColor(textColor);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			name.setPadding(padding, 0, 0, 0);
			row.addView(name);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					if (listener != null) listener.onThemeSelected(color);
				}
			});
			list.addView(row);
		}
		addView(list);
	}
	
}
