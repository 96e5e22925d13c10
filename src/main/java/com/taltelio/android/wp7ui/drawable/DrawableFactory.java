/*
 * Static builders for the library's drawables, each returning a new object. The progress and
 * toggle builders nest a ClipDrawable inside a ProgressLayerDrawable. The checkbox and radio
 * builders fill a StateListDrawable with one fixed-look icon per state. The button builders return
 * OutlinedShapeDrawables whose fill, outline and padding depend on an integer type code.
 */
package com.taltelio.android.wp7ui.drawable;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.Gravity;

import com.taltelio.android.wp7ui.ThemeColors;

public final class DrawableFactory {
	public static final String TAG = DrawableFactory.class.getSimpleName();
		
	/**
	 * Returns a 16 by 16 white square.
	 */
	public static final ShapeDrawable createDot() {
		ShapeDrawable dot = new ShapeDrawable( new RectShape() );
		dot.setIntrinsicHeight(16);
		dot.setIntrinsicWidth(16);
		dot.getPaint().setColor(Color.WHITE);
		return dot;
	}
	
	public static final ProgressLayerDrawable createProgressBar() {
		ShapeDrawable background = new ShapeDrawable( new RectShape() );
		ShapeDrawable progress = new ShapeDrawable( new RectShape() );
		background.getPaint().setColor(ThemeColors.GRAY_45);
		progress.getPaint().setColor(ThemeColors.getThemeColor());
		// ClipDrawable shows only a left-anchored share of the progress shape, set by the
		// drawable's level: 0 shows none and 10000 shows all.
		ClipDrawable clipDrawable = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ProgressLayerDrawable layers = new ProgressLayerDrawable( new Drawable[] { background, clipDrawable } );
		// Registering the raw progress shape under this id lets ProgressLayerDrawable keep it, so
		// a later updateColor repaints it with the current theme color.
		layers.setDrawableByLayerId(android.R.id.progress, progress);
		layers.setDrawableByLayerId(android.R.id.background, background);
		return layers;
	}
	
	/** Creates an outlined progress drawable; when the flag is off both layers
	 * use the gray disabled color. **/
	public static final ProgressLayerDrawable createToggleTrack(final boolean enabled, final int trackColor, final int baseTrackColor) {
		// This unclipped layer always fills with trackColor and lies under the clipped overlay.
		// Its outline is gray when disabled, and otherwise white or black depending on the theme.
		OutlinedShapeDrawable progress = new OutlinedShapeDrawable(
			trackColor,
			!enabled ? ThemeColors.GRAY_33 : (ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK)
		);
		OutlinedShapeDrawable background = new OutlinedShapeDrawable(
			!enabled ? ThemeColors.GRAY_33 : baseTrackColor, 
			trackColor
		);
		// The overlay fills with baseTrackColor, or gray when disabled, and is revealed from the
		// left as the level rises.
		ClipDrawable clipDrawable = new ClipDrawable(background, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ProgressLayerDrawable layers = new ProgressLayerDrawable( new Drawable[] { progress, clipDrawable } );
		// The ids are swapped compared with createProgressBar, so updateColor recolors the clipped
		// overlay's fill rather than the full-width layer.
		layers.setDrawableByLayerId(android.R.id.progress, background);
		layers.setDrawableByLayerId(android.R.id.background, progress);
		return layers;
	}
	
	/**
	 * Shows startColor at first; startTransition fades to endColor.
	 */
	public static final TransitionDrawable createTransition(final int startColor, final int endColor, final int top, final int bottom) {
		ShapeDrawable ontop = new ShapeDrawable( new RectShape() );
		ShapeDrawable bottom_ = new ShapeDrawable( new RectShape() );
		ontop.getPaint().setColor(startColor);
		bottom_.getPaint().setColor(endColor);
		// LayerDrawable includes its layers' padding in its own, so these top and bottom values
		// reach any view that uses the transition as its background.
		bottom_.setPadding(new Rect(0, top, 0, bottom));
		return new TransitionDrawable( new Drawable[] { ontop, bottom_ } );
	}
		
	public static final StateListDrawable createButtonStates() {
		OutlinedShapeDrawable defaultD = new OutlinedShapeDrawable(Color.WHITE, Color.WHITE);
		OutlinedShapeDrawable pressedD = new OutlinedShapeDrawable(ThemeColors.OFF_WHITE, ThemeColors.OFF_WHITE);
		defaultD.setPadding(0, 14, 25, 14);
		pressedD.setPadding(0, 14, 25, 14);
		pressedD.setState(new int[] { android.R.attr.state_pressed });
		StateListDrawable buttonStates = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so pressed must come before
		// enabled. A disabled view matches neither entry and shows nothing.
		buttonStates.addState(new int[] { android.R.attr.state_pressed }, pressedD);
		buttonStates.addState(new int[] { android.R.attr.state_enabled }, defaultD);
		buttonStates.setAlpha(255);
		return buttonStates;
	}
		
	public static final StateListDrawable createRadioStates() {
		RadioButtonDrawable disabled = new RadioButtonDrawable(ThemeColors.GRAY_82, false);
		RadioButtonDrawable disabledChecked = new RadioButtonDrawable(ThemeColors.GRAY_82, true);
		RadioButtonDrawable enabled = new RadioButtonDrawable(ThemeColors.GRAY_204, false);
		RadioButtonDrawable pressed = new RadioButtonDrawable(Color.WHITE, false);
		RadioButtonDrawable enabledChecked = new RadioButtonDrawable(ThemeColors.GRAY_204, true);
		RadioButtonDrawable pressedChecked = new RadioButtonDrawable(Color.WHITE, true);
		StateListDrawable radioStates = new StateListDrawable();
		// Entries run from most to least specific, because the first match wins. For example,
		// enabled, checked and pressed selects the white checked icon, while a checked view that
		// is not enabled falls through to the gray 82 checked icon.
		radioStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_pressed }, pressedChecked);
		radioStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, enabledChecked);
		radioStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, pressed);
		radioStates.addState(new int[] { android.R.attr.state_enabled }, enabled);
		radioStates.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, disabledChecked);
		radioStates.addState(new int[] { android.R.attr.state_checked }, disabledChecked);
		// The wildcard catches every remaining state, such as a view that is neither enabled nor
		// checked.
		radioStates.addState(StateSet.WILD_CARD, disabled);
		radioStates.setAlpha(255);
		return radioStates;
	}
		
	/**
	 * Uses the same state order and colors as createRadioStates, with square checkbox icons.
	 */
	public static final StateListDrawable createCheckBoxStates() {
		CheckBoxDrawable disabled = new CheckBoxDrawable(ThemeColors.GRAY_82, false);
		CheckBoxDrawable disabledChecked = new CheckBoxDrawable(ThemeColors.GRAY_82, true);
		CheckBoxDrawable enabled = new CheckBoxDrawable(ThemeColors.GRAY_204, false);
		CheckBoxDrawable pressed = new CheckBoxDrawable(Color.WHITE, false);
		CheckBoxDrawable enabledChecked = new CheckBoxDrawable(ThemeColors.GRAY_204, true);
		CheckBoxDrawable pressedChecked = new CheckBoxDrawable(Color.WHITE, true);
		StateListDrawable boxStates = new StateListDrawable();
		boxStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_pressed }, pressedChecked);
		boxStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, enabledChecked);
		boxStates.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, pressed);
		boxStates.addState(new int[] { android.R.attr.state_enabled }, enabled);
		boxStates.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_checked }, disabledChecked);
		boxStates.addState(new int[] { android.R.attr.state_checked }, disabledChecked);
		boxStates.addState(StateSet.WILD_CARD, disabled);
		boxStates.setAlpha(255);
		return boxStates;
	}
		
	public static final OutlinedShapeDrawable createPaddedButton(final int type, final int top, final int bottom) {
		int baseColor = Color.BLACK;
		int textColor = Color.WHITE;
		// Every type starts as a black fill with a white outline. Types not listed here, including
		// 1, keep that look; type 5, for example, gives a white fill with a black outline.
		switch (type) {
		case 2:
			baseColor = Color.WHITE;
			break;
		case 3:
			textColor = ThemeColors.GRAY_66;
			break;
		case 4:
			baseColor = ThemeColors.GRAY_43;
			break;
		case 5:
			baseColor = Color.WHITE;
			textColor = Color.BLACK;
			break;
		case 6:
			textColor = Color.BLACK;
			break;
		case 7:
			baseColor = ThemeColors.GRAY_204;
			textColor = ThemeColors.GRAY_204;
			break;
		case 8:
			baseColor = ThemeColors.LIGHT_GRAY_221;
			textColor = Color.BLACK;
			break;
		}
		OutlinedShapeDrawable padded = new OutlinedShapeDrawable(baseColor, textColor);
		padded.setPadding(24, top, 24, bottom);
		return padded;
	}
	
	public static final OutlinedShapeDrawable createStyledButton(final int type) {
		int defaultClr = Color.WHITE;
		int pressedClr = Color.WHITE;
		switch (type) {
		case 1:
			pressedClr = Color.WHITE;
			break;
		case 2:
			defaultClr = ThemeColors.GRAY_191;
			pressedClr = defaultClr;
			break;
		case 3:
			defaultClr = ThemeColors.getThemeColor();
			pressedClr = defaultClr;
			break;
		case 4:
			defaultClr = ThemeColors.GRAY_33;
			pressedClr = defaultClr;
		}
		// Fill and outline always get the same color for every type, so each button draws as one
		// solid block.
		OutlinedShapeDrawable button = new OutlinedShapeDrawable(pressedClr, defaultClr);
		button.setPadding(16, 18, 24, 16);
		return button;
	}
	
	public static final OutlinedShapeDrawable createDefaultButton() {
		OutlinedShapeDrawable button = new OutlinedShapeDrawable(Color.BLACK, ThemeColors.GRAY_43);
		button.setPadding(8, 8, 8, 8);
		return button;
	}
}
