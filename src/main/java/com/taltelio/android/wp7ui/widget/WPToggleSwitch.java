package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.drawable.DrawableFactory;
import com.taltelio.android.wp7ui.drawable.ProgressLayerDrawable;
import com.taltelio.android.wp7ui.drawable.SwitchTrackDrawable;

/**
 * A WP on/off switch: an outlined track that fills with the accent color when on, and a
 * thumb at the left (off) or right (on). A tap toggles it.
 * <p>It is not a CompoundButton; the listener gets null as its button.
 */
public class WPToggleSwitch extends View implements Checkable {
	public static final String TAG = WPToggleSwitch.class.getSimpleName();
	
	private boolean checked = false;
	private CompoundButton.OnCheckedChangeListener listener;
	private final float density;
	
	public WPToggleSwitch(final Context context) {
		this(context, null);
	}
	
	public WPToggleSwitch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(true);
	}
	
	/**
	 * Sets the listener called on every change of the checked state; null for none.
	 */
	public final void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final boolean isChecked() {
		return checked;
	}
	
	@Override
	public final void setChecked(final boolean checked) {
		if (this.checked == checked) return;
		this.checked = checked;
		invalidate();
		final CompoundButton.OnCheckedChangeListener l = listener;
		if (l != null) l.onCheckedChanged(null, checked);
	}
	
	@Override
	public final void toggle() {
		setChecked(!checked);
	}
	
	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize((int) (90 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (36 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final int right = getWidth() - getPaddingRight();
		final int bottom = getHeight() - getPaddingBottom();
		final int background = ThemeColors.isDarkTheme() ? Color.BLACK : Color.WHITE;
		// The accent fills the outlined track from the left: all of it when on, none when off.
		final ProgressLayerDrawable track =
				DrawableFactory.createToggleTrack(isEnabled(), background, ThemeColors.getThemeColor());
		final int inset = (int) (6 * density);
		track.setBounds(left, top + inset, right, bottom - inset);
		track.setLevel(checked ? 10000 : 0);
		track.draw(canvas);
		final Drawable thumb = new SwitchTrackDrawable(checked, background).getLayers();
		final int thumbWidth = (int) (24 * density);
		final int thumbLeft = checked ? right - thumbWidth : left;
		thumb.setBounds(thumbLeft, top, thumbLeft + thumbWidth, bottom);
		thumb.draw(canvas);
	}
	
}
