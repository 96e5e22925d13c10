/*
 * Draws a Bluetooth status glyph for the status bar from the enabled, connected and discovering
 * flags that a shared BluetoothMonitor pushes to it. Each state or color change runs updateBars,
 * which rebuilds the stroke paint, the rounded backdrop and five line segments from the measured
 * size, and then posts an invalidate so onDraw paints them. On attach the view registers with the
 * monitor and, when its parent is a StatusBarView, with that bar's color callbacks. On detach it
 * drops only the monitor listener. The live, color and index values come from layout attributes,
 * and they survive with hidden through the saved-state Bundle.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public final class BluetoothView extends View implements
    StatusBarView.BackgroundColorListener, ColorableView, ColorListener, StatusProvider.Listener {
 public static final String TAG =
  BluetoothView.class.getSimpleName();
 
 private int baseColor = Color.WHITE;
 private BluetoothMonitor monitor;
 private boolean live = true;
 /**
  * Set by hide and latched: while it is true, setVisibility ignores every call, so state updates
  * cannot make the view reappear.
  */
 private boolean hidden = false;
 private boolean enabled = false;
 private boolean connected = false;
 private boolean discovering = false;
 private Resources resources;
 private DisplayMetrics metrics;
 /**
  * activeColor is the line color used while connected; it starts as black and
  * onBackgroundColorChanged replaces it.
  */
 private int index, activeColor = Color.BLACK;
 private RectF bounds;
 private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
   fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
 /**
  * Each row holds x1, y1, x2, y2 for one drawLine call; it stays null until updateBars first runs
  * while the view is visible and enabled.
  */
 private float[][] signalLines;
 
 @Override
 public final void onUpdate(final Object t) {
  final BluetoothState state =
    (BluetoothState) t;
  
  this.enabled = state.isEnabled();
  this.connected = state.isConnected();
  this.discovering = state.isDiscovering();
  // The geometry depends on connected (stroke scale and inset), so it is rebuilt before the redraw
  // is queued; postInvalidate may be called from any thread.
  updateBars();
  postInvalidate();
 }
 
 public BluetoothView(Context context, AttributeSet attrs) {
  this(context, attrs, -1);
 }
 
 public BluetoothView(Context context, AttributeSet attrs, int style) {
  super(context, attrs, style);
  
  if (attrs != null) {
   // monitor is still null here, so setLive only stores the flag, and onAttachedToWindow later
   // passes it to the monitor.
   setLive(attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "live", live));
   setColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "color", baseColor));
   this.index = attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "index", index);
  }
 }
 
 @Override
 public final void setVisibility(int visibility) {
  if (!hidden) super.setVisibility(visibility);
 }
 
 public final void hide() {
  hidden = true;
  super.setVisibility(View.GONE);
 }
 
 @Override
 public final void onBackgroundColorChanged(int color) {
  this.activeColor = color;
  // When the bar reports no color (0) or the glyph's own color, connected lines drawn over the
  // baseColor fill would vanish, so black is used instead.
  if (activeColor == 0 || activeColor == baseColor) {
   activeColor = Color.BLACK;
  }
  
  updateBars();
  postInvalidate();
 }
 
 @Override
 protected final void onMeasure(int widthSpec, int heightSpec) {
  final int widthMode =
    MeasureSpec.getMode(widthSpec),
  heightMode =
    MeasureSpec.getMode(heightSpec),
  widthSize =
    MeasureSpec.getSize(widthSpec),
  heightSize =
    MeasureSpec.getSize(heightSpec);
  
  int measuredHeight, measuredWidth;
  
  // Sizes with a zero side, or with height already twice the width, are kept; otherwise the larger
  // side is cut to a 9.5:19 width-to-height ratio. Example: width 10 and height 30 give height
  // round(10 * 19 / 9.5) = 20; width 30 and height 19 give width round(9.5) = 10. The ratio test
  // uses integer division, so 21 by 10 also gives 2 and stays unchanged.
  if (heightSize == 0 || widthSize == 0 || heightSize + widthSize == 0 || heightSize / widthSize == 2f) {
   measuredHeight = heightSize;
   measuredWidth = widthSize;
  } else {
   if (heightSize > widthSize) {
    measuredHeight = Math.round(widthSize * 19f / 9.5f);
    measuredWidth = widthSize;
   } else {
    measuredHeight = heightSize;
    measuredWidth = Math.round(heightSize * 9.5f / 19f);
   }
  }
  setMeasuredDimension(measuredWidth, measuredHeight);
 }
 
 @Override
 public final void onDraw(Canvas canvas) {
  // Nothing is drawn while Bluetooth is off, and the backdrop and lines appear only once
  // updateBars has filled them.
  if (getVisibility() != VISIBLE || !enabled) return;

  if (connected && bounds != null) {
   canvas.drawRoundRect(bounds, 6f, 7.5f, fillPaint);
  }

  // When connected, activeColor lines sit on a baseColor pill; otherwise baseColor lines are drawn
  // with no backdrop.
  linePaint.setColor(connected ? activeColor : baseColor);
  
  if (signalLines != null && signalLines.length > 0) {
   final int length = signalLines.length;
   for (int i = 0; i < length; i++) {
    canvas.drawLine(signalLines[i][0], signalLines[i][1], 
      signalLines[i][2], signalLines[i][3], linePaint);
   }
  }
 }
 
 private final void updateBars() {
  // Skipped while the view is hidden or disabled, which leaves bounds and signalLines from the
  // last run (or null); onDraw guards against that.
  if (getVisibility() != VISIBLE || !enabled) return;
  // With COMPLEX_UNIT_PX, dpToPx returns its input unchanged, so these are the measured pixel
  // sizes; the bounds leave the bottom 4 units unused.
  final float width = dpToPx(getMeasuredWidth()),
    height = dpToPx(getMeasuredHeight()) - dpToPx(4f);
  
  final float strokeScale = connected ? 1.33f : 1.66f;
  
  // The stroke scales with width relative to 9.5. Example: width 19 gives 2 x 1.33 = 2.66 when
  // connected and 3.32 otherwise, and the connected inset is 2.66 x 1.25 = 3.325, which pulls line
  // ends inside the pill.
  final float strokeWidth = strokeScale * (width / dpToPx(9.5f)),
    widthHalf = width / 2f,
    heightQuarter = height / 4f,
    threeQuarter = heightQuarter * 3f;
  
  linePaint.setAntiAlias(true);
  linePaint.setColor(baseColor);
  linePaint.setStyle(Paint.Style.STROKE);
  linePaint.setStrokeWidth(strokeWidth);
  
  fillPaint.setAntiAlias(true);
  fillPaint.setColor(baseColor);
  fillPaint.setStyle(Paint.Style.FILL);
  
  bounds = new RectF(0f, 0f, width, height);
  
  final float inset = connected ? strokeWidth * 1.25f : 0f;
  
  // Rune shape: a vertical spine, an X spanning the quarter and three-quarter heights, and two
  // strokes running from the spine's ends to the right edge.
  signalLines = new float[][]{
      
      //Vertical line
      {widthHalf, 0f + inset,
       widthHalf, height - inset},
       
      //Crossing line, upper left to lower right
      {0f + inset, heightQuarter,
       width - inset, threeQuarter},
       
      //Crossing line, lower left to upper right
      {0f + inset, threeQuarter,
       width - inset, heightQuarter},
       
      //Diagonal line
      {widthHalf, 0f + inset,
       width - inset, heightQuarter},
       
      //Diagonal line
      {widthHalf, height - inset,
       width - inset, threeQuarter}
  };
 }
 
 /**
  * Resources and display metrics are looked up once and then cached in fields.
  */
 private float dpToPx(final float dp) {
  if (resources == null) {
   resources = getContext().getResources();
  }
  
  if (metrics == null) {
   metrics = resources.getDisplayMetrics();
  }
  return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, metrics);
 }
 
 @Override
 protected final void onAttachedToWindow() {
  super.onAttachedToWindow();
  monitor = BluetoothMonitor.getInstance(getContext());
  if (monitor != null) {
   monitor.setEnabled(live);
   monitor.addListener(this);
  }
  
  final ViewParent parent = getParent();
  // Only a StatusBarView parent supplies background-color callbacks; under any other parent
  // activeColor stays black.
  if (parent != null && parent instanceof StatusBarView) {
   ((StatusBarView)parent).addColorListener(this);
  }
 }
 
 @Override
 protected final void onDetachedFromWindow() {
  super.onDetachedFromWindow();
  if (monitor != null) {
   monitor.removeListener(this);
  }
  this.monitor = null;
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
 public final void setColor(final int color) {
  baseColor = color;
  updateBars();
  postInvalidate();
 }
 
 @Override
 public final Parcelable onSaveInstanceState() {
  final Bundle bundle = new Bundle();
  bundle.putParcelable("superstate", super.onSaveInstanceState());
  bundle.putBoolean("live", live);
  bundle.putBoolean("hidden", hidden);
  bundle.putInt("color", baseColor);
  bundle.putInt("index", index);
  return bundle;
 }
 
 @Override
 public final void onRestoreInstanceState (Parcelable state) {
  final Bundle bundle = (Bundle)state;
  super.onRestoreInstanceState(bundle.getParcelable("superstate"));
  
  hidden = bundle.getBoolean("hidden");
  // The base setVisibility is called because the overridden one ignores calls once hidden is true;
  // restoring hidden first also makes setColor's updateBars see GONE and skip.
  if (hidden) super.setVisibility(View.GONE);
  
  setLive(bundle.getBoolean("live"));
  setColor(bundle.getInt("color"));
  index = bundle.getInt("index");
 }
}
