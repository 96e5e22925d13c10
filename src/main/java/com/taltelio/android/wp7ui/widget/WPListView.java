/*
 * Draws list rows with scale effects: a pressed row shrinks by the theme's dim factor, and after
 * an overscroll the other rows stretch with the overscroll distance, capped at the bright factor.
 * onOverScrolled stores that distance and invalidates, and drawChild reads it.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.ThemeColors;

/**
 * Extension to the ListView that make Windows Phone 7 stylized
 * "Stretched" List Items exist.
 */
public class WPListView extends ListView {
	public static final String TAG = WPListView.class.getSimpleName();

	private int stretchedCount;
	private float overscroll;

	public WPListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Catch overscroll events.
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// For example, scrollY -120 in an 800 px list gives 120.
		overscroll = Math.abs(scrollY % this.getHeight());
		stretchedCount = 0;
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final boolean ret;
		if (child.isPressed()) {
			// Shrink the pressed item around its left center.
			canvas.save();
			// Scaling about the left edge at mid-height keeps the row anchored on the left while
			// it resizes.
			int dx = child.getLeft();
			int dy = child.getTop() + child.getHeight()/2;
			canvas.translate(dx, dy);
			canvas.scale(ThemeColors.getDimFactor(), ThemeColors.getDimFactor());
			canvas.translate(-dx, -dy);
			ret = super.drawChild(canvas, child, drawingTime);
			// Asks for another frame so the scaled drawing keeps up with state changes.
			child.postInvalidate();
			canvas.restore();
		} else if (overscroll > 0) {
			// Stretch the items in proportion to the overscroll, capped.
			float scale = 1.0f + (0.40f * (overscroll / getHeight()));
			if (scale > ThemeColors.getBrightFactor()) scale = ThemeColors.getBrightFactor();
			canvas.save();
			int dx = child.getLeft();
			int dy = child.getTop() + child.getHeight()/2;
			canvas.translate(dx, dy);
			canvas.scale(scale, scale);
			canvas.translate(-dx, -dy);
			ret = super.drawChild(canvas, child, drawingTime);
			child.postInvalidate();
			canvas.restore();
			stretchedCount++;
		} else {
			ret = super.drawChild(canvas, child, drawingTime);
		}
		return ret;
	}
}
