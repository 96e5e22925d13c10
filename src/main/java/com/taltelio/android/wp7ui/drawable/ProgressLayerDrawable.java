package com.taltelio.android.wp7ui.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.taltelio.android.wp7ui.ThemeColors;

/** Layered drawable whose progress layer can be recolored with the theme color. **/
public final class ProgressLayerDrawable extends LayerDrawable {
	/**
	 * Null until a layer is set under android.R.id.progress; updateColor does nothing before that.
	 */
	private ShapeDrawable progressDrawable = null;
	public ProgressLayerDrawable(Drawable[] layers) {
		super(layers);
	}
	
	/**
	 * A layer set under android.R.id.progress must be a ShapeDrawable, or the cast fails.
	 */
	@Override
	public final boolean setDrawableByLayerId(int id, Drawable layer) {
		// The progress drawable is needed to update the progress bar color.
		if (id == android.R.id.progress) progressDrawable = (ShapeDrawable)layer;
		
		return super.setDrawableByLayerId(id, layer);
	}
	
	public final void updateColor() {
		if (progressDrawable != null) {
			progressDrawable.getPaint().setColor(ThemeColors.getThemeColor());
		}
	}
}
