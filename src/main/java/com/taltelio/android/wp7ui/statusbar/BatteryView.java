/*
 * Draws the battery icon from BatteryMonitor's states. onUpdate clamps the level, stores the
 * charging flag and rebuilds the outline, nub, fill and bolt in updateGeometry; onSizeChanged and
 * setColor rebuild them too, so onDraw only paints what was last computed. Until the view has a
 * size, updateGeometry does nothing, paint colors included. Attaching takes the shared monitor and
 * registers as a listener, detaching removes it; live, hidden, color and index are restored from a
 * Bundle.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Status-bar battery icon: an outlined body with a terminal nub, filled in proportion to the
 * level, and a bolt left of the body while charging. Fed by BatteryMonitor.
 */
public final class BatteryView extends View
		implements ColorableView, ColorListener, StatusProvider.Listener {
	
	public static final String TAG = BatteryView.class.getSimpleName();
	
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.wp7ui.example/wp7ui";
	
	private int color = Color.WHITE;
	private int index;
	private boolean live = true, hidden = false;
	
	/** Level in percent and charging flag of the last state. */
	private int level = 100;
	private boolean charging = false;
	
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF body = new RectF(), nub = new RectF(), fill = new RectF();
	private Path bolt;
	
	private BatteryMonitor monitor;
	
	@Override
	public final void onUpdate(final Object o) {
		final BatteryState battery = (BatteryState) o;
		if (battery == null) return;
		// Clamping keeps the fill inside the body: a level of 105 draws as 100, a negative one as
		// 0.
		level = Math.max(0, Math.min(100, battery.getLevel()));
		charging = battery.isCharging();
		updateGeometry();
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	public BatteryView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BatteryView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue(WINDOWS_UI_NAMESPACE, "live", live));
			// Before the first layout updateGeometry returns early, so the color is only stored;
			// onSizeChanged applies it to the paints.
			setColor(attrs.getAttributeIntValue(WINDOWS_UI_NAMESPACE, "color", color));
			index = attrs.getAttributeIntValue(WINDOWS_UI_NAMESPACE, "index", index);
		}
	}
	
	/**
	 * After hide() the view stays GONE.
	 */
	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}
	
	public final void hide() {
		hidden = true;
		super.setVisibility(GONE);
	}
	
	/**
	 * Keeps a 2:1 width-to-height box inside the given sizes, e.g. 60x20 becomes 40x20.
	 */
	@Override
	protected final void onMeasure(final int widthSpec, final int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
		// A zero size on either side leaves both sizes as given.
		if (width != 0 && height != 0) {
			// Otherwise the side that is too long is cut: 60x20 becomes 40x20, 30x20 becomes
			// 30x15.
			if (width > height * 2) width = height * 2;
			else height = width / 2;
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateGeometry();
	}
	
	/**
	 * The bolt takes the left quarter while charging; the body takes the rest less the nub.
	 */
	private void updateGeometry() {
		final float width = getWidth(), height = getHeight();
		if (width <= 0 || height <= 0) return;
		
		// The stroke is a tenth of the height with a floor of one pixel: a height of 20 gives 2.
		final float stroke = Math.max(1f, height / 10f);
		// At a width of 40 the bolt gets the first 10 pixels while charging.
		final float left = charging ? width * 0.25f : 0f;
		final float nubWidth = width * 0.06f;
		
		strokePaint.setStrokeWidth(stroke);
		strokePaint.setColor(color);
		fillPaint.setColor(color);
		
		// The stroke is centered on the rectangle's edge, so insetting by half a stroke keeps the
		// outline inside the view. At 40x20, not charging, with stroke 2 and nub 2.4: the body
		// runs from 1 to 36.6 across and 5 to 15 down.
		body.set(left + stroke / 2, height * 0.2f + stroke / 2,
				width - nubWidth - stroke / 2, height * 0.8f - stroke / 2);
		nub.set(width - nubWidth, height * 0.38f, width, height * 0.62f);
		
		// The fill sits one stroke inside the outline and grows with the level.
		final float inner = body.width() - stroke * 2;
		fill.set(body.left + stroke, body.top + stroke,
				body.left + stroke + inner * level / 100f, body.bottom - stroke);
		
		if (charging) {
			bolt = new Path();
			// All bolt points are scaled by left, so the bolt spans the full height inside the
			// strip reserved for it.
			bolt.moveTo(left * 0.6f, 0);
			bolt.lineTo(left * 0.1f, height * 0.55f);
			bolt.lineTo(left * 0.45f, height * 0.55f);
			bolt.lineTo(left * 0.3f, height);
			bolt.lineTo(left * 0.9f, height * 0.4f);
			bolt.lineTo(left * 0.55f, height * 0.4f);
			bolt.close();
		} else {
			// A null bolt tells onDraw to skip it.
			bolt = null;
		}
	}
	
	@Override
	protected final void onDraw(final Canvas canvas) {
		if (getVisibility() != VISIBLE) return;
		
		canvas.drawRect(body, strokePaint);
		canvas.drawRect(nub, fillPaint);
		// At level 0 the fill rectangle has zero width, so it is not drawn.
		if (level > 0) canvas.drawRect(fill, fillPaint);
		if (bolt != null) canvas.drawPath(bolt, fillPaint);
	}
	
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = BatteryMonitor.getInstance(getContext());
		monitor.setLiveUpdates(live);
		monitor.addListener(this);
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listener is removed here; the monitor itself is not unregistered.
		if (monitor != null) monitor.removeListener(this);
		monitor = null;
	}
	
	@Override
	public final int getIndex() {
		return index;
	}
	
	private void setLive(final boolean live) {
		this.live = live;
		if (monitor != null) monitor.setLiveUpdates(live);
	}
	
	@Override
	public final void setColor(final int newColor) {
		color = newColor;
		// The paints take the color only inside updateGeometry, so it must rerun before the
		// redraw.
		updateGeometry();
		invalidate();
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putBoolean("live", live);
		bundle.putBoolean("hidden", hidden);
		bundle.putInt("color", color);
		bundle.putInt("index", index);
		return bundle;
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state) {
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superstate"));
		
		hidden = bundle.getBoolean("hidden");
		if (hidden) super.setVisibility(GONE);
		
		setLive(bundle.getBoolean("live"));
		// Restoring the color rebuilds the geometry against the current size.
		setColor(bundle.getInt("color"));
		index = bundle.getInt("index");
	}
}
