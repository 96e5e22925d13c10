package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CheckBox;

import com.taltelio.android.wp7ui.drawable.DrawableFactory;

public class WPCheckBox extends CheckBox {
	
	public static final String TAG = WPCheckBox.class.getSimpleName();
	
	/**
	 * Whether the density has already been applied to the icon size.
	 */
	private static boolean densityApplied = false;
	public static int iconSize = 26;
	
	private Resources resources;
	private DisplayMetrics metrics;
	
	public WPCheckBox(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		
		applyDensity();
	}
	
	public WPCheckBox(final Context context, final AttributeSet attributes,
			final int style) {
		super(context, attributes, style);
		
		applyDensity();
	}
	
	private void applyDensity() {
		// The static flag scales iconSize once per process using the first instance's density.
		// Scaling again would multiply pixels. Example: 26 at density 1.5 becomes 39.
		if(densityApplied == false) {
			// This code never needs to be run again.
			if(this.resources == null) {
				this.resources = this.getContext().getResources();
			}

			if(this.metrics == null) {
				this.metrics = this.resources.getDisplayMetrics();
			}

			iconSize = (int) (iconSize * metrics.density);
			densityApplied = true;
		}

		// Sets the button drawable to the appropriate states.
		setButtonDrawable(DrawableFactory.createCheckBoxStates());
	}

}
