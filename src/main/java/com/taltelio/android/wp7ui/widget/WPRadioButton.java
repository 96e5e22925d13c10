package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.taltelio.android.wp7ui.drawable.DrawableFactory;

/**
 * A RadioButton drawn with the WP radio states; the counterpart of {@link WPCheckBox}.
 */
public class WPRadioButton extends RadioButton {
	
	public static final String TAG = WPRadioButton.class.getSimpleName();
	
	/**
	 * Whether the density has already been applied to the icon size.
	 */
	private static boolean densityApplied = false;
	public static int iconSize = 26;
	
	public WPRadioButton(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		applyDensity();
	}
	
	public WPRadioButton(final Context context, final AttributeSet attributes,
			final int style) {
		super(context, attributes, style);
		applyDensity();
	}
	
	private void applyDensity() {
		// Scaled once per process, like WPCheckBox.iconSize.
		if (densityApplied == false) {
			iconSize = (int) (iconSize * getContext().getResources().getDisplayMetrics().density);
			densityApplied = true;
		}
		setButtonDrawable(DrawableFactory.createRadioStates());
	}
	
}
