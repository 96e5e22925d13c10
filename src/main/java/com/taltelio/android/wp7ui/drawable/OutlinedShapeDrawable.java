/*
 * Draws a rectangle filled with one color and outlined with another. The constructor copies the
 * base paint into a second paint, then sets the fill color on the original and stroke settings on
 * the copy. onDraw paints the fill first, so the outline lies on top.
 */
package com.taltelio.android.wp7ui.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public final class OutlinedShapeDrawable extends ShapeDrawable {
	private int strokeWidth = 6;
	private Paint strokePaint = null;
	private OutlinedShapeDrawable(final int fillColor, final int strokeColor, byte dud) {
		super(new RectShape());
		Paint paint = getPaint();
		// The copy is made before the fill color is set, so only the stroke paint's explicit
		// settings differ. The strokeWidth field is already 6 here, because field initializers run
		// before the constructor body.
		strokePaint = new Paint(paint);
		paint.setColor(fillColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
	}
	
	public OutlinedShapeDrawable(final int fillColor, final int strokeColor) {
		this(fillColor, strokeColor, (byte)0);
	}
	
	@Override
	protected final void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, paint);
		shape.draw(canvas, strokePaint);
	}
}
