package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Status-bar Wi-Fi icon: a dot with four arcs fanning up from it. Nothing is drawn while Wi-Fi and
 * the hotspot are off; while Wi-Fi is on but not connected every arc is unlit; once connected the
 * arcs light by signal level. An active hotspot mirrors the arcs below the dot, all lit. Fed by
 * WifiProvider.
 */
public final class WifiView extends View
		implements ColorableView, ColorListener, StatusProvider.Listener {
	
	public static final String TAG = WifiView.class.getSimpleName();
	
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.wp7ui.example/wp7ui";
	
	/** WifiState supplicant code of a completed connection. */
	private static final int SUPPLICANT_COMPLETED = 2;
	private static final int ARC_COUNT = 4;
	
	private int color = Color.WHITE;
	private int index;
	private boolean live = true, hidden = false;
	
	/** Values of the last state; the level is -1 while Wi-Fi is off. */
	private int level = -1, supplicantCode = -1;
	private boolean wifiEnabled = false, hotspot = false;
	
	private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						unlitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF[] arcs = new RectF[ARC_COUNT];
	private float centerX, centerY, dotRadius;
	
	private WifiProvider monitor;
	
	@Override
	public final void onUpdate(final Object o) {
		final WifiState wifi = (WifiState) o;
		if (wifi == null) return;
		level = wifi.getLevel();
		supplicantCode = wifi.getSupplicantCode();
		wifiEnabled = wifi.isEnabled();
		hotspot = wifi.isHotspot();
		updateGeometry();
		postInvalidate();
	}
	
	public WifiView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WifiView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		litPaint.setStyle(Paint.Style.STROKE);
		unlitPaint.setStyle(Paint.Style.STROKE);
		
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue(WINDOWS_UI_NAMESPACE, "live", live));
			setColor(attrs.getAttributeIntValue(WINDOWS_UI_NAMESPACE, "color", color));
			index = attrs.getAttributeIntValue(WINDOWS_UI_NAMESPACE, "index", index);
		}
	}
	
	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}
	
	public final void hide() {
		hidden = true;
		super.setVisibility(GONE);
	}
	
	/**
	 * Keeps a 4:3 width-to-height box inside the given sizes, e.g. 60x30 becomes 40x30.
	 */
	@Override
	protected final void onMeasure(final int widthSpec, final int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
		if (width != 0 && height != 0) {
			if (width * 3 > height * 4) width = height * 4 / 3;
			else height = width * 3 / 4;
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateGeometry();
	}
	
	/**
	 * The dot sits at the bottom centre, or at the centre when the hotspot mirrors the arcs. The
	 * arcs are evenly spaced out to the largest radius that fits a 90 degree fan.
	 */
	private void updateGeometry() {
		final float width = getWidth(), height = getHeight();
		
		litPaint.setColor(color);
		// Unlit arcs use the colour at alpha 102, as the unlit signal bars do.
		unlitPaint.setColor(Color.argb(102, Color.red(color), Color.green(color),
				Color.blue(color)));
		if (width <= 0 || height <= 0) return;
		
		final float maxRadius = Math.min(width / 2f / 0.7071f, hotspot ? height / 2f : height);
		final float step = maxRadius / (ARC_COUNT + 1);
		final float stroke = step * 0.6f;
		litPaint.setStrokeWidth(stroke);
		unlitPaint.setStrokeWidth(stroke);
		
		centerX = width / 2f;
		centerY = hotspot ? height / 2f : height - stroke / 2f;
		dotRadius = step * 0.6f;
		for (int i = 0; i < ARC_COUNT; i++) {
			final float r = step * (i + 1) + step * 0.5f - stroke / 2f;
			arcs[i] = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
		}
	}
	
	@Override
	protected final void onDraw(final Canvas canvas) {
		if (getVisibility() != VISIBLE || arcs[0] == null) return;
		if (!wifiEnabled && !hotspot) return;
		
		final boolean connected = wifiEnabled && supplicantCode == SUPPLICANT_COMPLETED && level > 0;
		// Level in percent lights arcs rounded up: 2 lights one, 100 lights all four.
		final int lit = hotspot ? ARC_COUNT :
			(connected ? (level * ARC_COUNT + 99) / 100 : 0);
		
		litPaint.setStyle(Paint.Style.FILL);
		unlitPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX, centerY, dotRadius, connected || hotspot ? litPaint : unlitPaint);
		litPaint.setStyle(Paint.Style.STROKE);
		unlitPaint.setStyle(Paint.Style.STROKE);
		
		for (int i = 0; i < ARC_COUNT; i++) {
			final Paint paint = i < lit ? litPaint : unlitPaint;
			canvas.drawArc(arcs[i], -135f, 90f, false, paint);
			if (hotspot) canvas.drawArc(arcs[i], 45f, 90f, false, paint);
		}
	}
	
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = WifiProvider.getInstance(getContext());
		monitor.setEnabled(live);
		monitor.addListener(this);
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListener(this);
		monitor = null;
	}
	
	@Override
	public final int getIndex() {
		return index;
	}
	
	private void setLive(final boolean live) {
		this.live = live;
		if (monitor != null) monitor.setEnabled(live);
	}
	
	@Override
	public final void setColor(final int newColor) {
		color = newColor;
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
		setColor(bundle.getInt("color"));
		index = bundle.getInt("index");
	}
}
