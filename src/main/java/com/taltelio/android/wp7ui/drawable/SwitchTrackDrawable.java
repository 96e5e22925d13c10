/*
 * Holds a three-layer LayerDrawable for a switch: left track, thumb and right track. Callers show
 * it through getLayers and change it through setChecked, which repaints the shared thumb shape
 * only when the state actually changes. A checked thumb is white or black depending on the theme;
 * an unchecked thumb is gray.
 */
package com.taltelio.android.wp7ui.drawable;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.taltelio.android.wp7ui.ThemeColors;

public final class SwitchTrackDrawable {
	private LayerDrawable layers = null;
	private ShapeDrawable thumb = new ShapeDrawable(new RectShape());
	// Check state.
	private boolean checked = false;
	
	public SwitchTrackDrawable(final boolean checked, final int baseTrackColor) {
		// Start from the opposite state so the thumb color is always applied.
		this.checked = !checked;
		this.setChecked(checked);
		final ShapeDrawable rightTrack = new ShapeDrawable(new RectShape());
		final ShapeDrawable leftTrack = new ShapeDrawable(new RectShape());
		leftTrack.getPaint().setColor(baseTrackColor);
		rightTrack.getPaint().setColor(baseTrackColor);
		updateThumbColor();
		thumb.setIntrinsicHeight(46);
		thumb.setIntrinsicWidth(30);
		leftTrack.setIntrinsicHeight(46);
		rightTrack.setIntrinsicHeight(46);
		leftTrack.setIntrinsicWidth(6);
		rightTrack.setIntrinsicWidth(6);
		layers = new LayerDrawable(new Drawable[] { leftTrack, thumb, rightTrack });
		// Insets position each layer across a 36 by 46 drawable. The left track spans 0 to 12, the
		// thumb 6 to 36 and the right track 30 to 36. Later layers draw on top, so what shows is
		// track from 0 to 6, thumb from 6 to 30, and track from 30 to 36.
		layers.setLayerInset(0, 0, 0, 24, 0);
		layers.setLayerInset(1, 6, 0, 0, 0);
		layers.setLayerInset(2, 30, 0, 0, 0);
	}
	
	private final void updateThumbColor() {
		thumb.getPaint().setColor(checked ? 
				ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK
				: ThemeColors.GRAY_33);
	}
	
	public final LayerDrawable getLayers() {
		return layers;
	}
	
	public final void setChecked(final boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			updateThumbColor();
		}
	}
}
