/*
 * Draws one checkbox icon: a square filled with the given color and, if built as checked, a black
 * check mark of two thick lines on top. Each instance has a fixed look, so a state list needs one
 * instance per color and check pairing.
 */
package com.taltelio.android.wp7ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.taltelio.android.wp7ui.widget.WPCheckBox;

public final class CheckBoxDrawable extends ShapeDrawable {
	// Fill color.
	private int color = 0;
	
	// Check state.
	private boolean checked = false;
	
	public CheckBoxDrawable(final int color, final boolean checked) {
		super(new RectShape());
		setIntrinsicHeight(WPCheckBox.iconSize);
		setIntrinsicWidth(WPCheckBox.iconSize);
		this.color = color;
		this.checked = checked;
	}
	
	@Override
	protected final void onDraw(Shape shape, Canvas canvas, Paint paint) {
		final int width = getIntrinsicWidth();
		paint.setAntiAlias(true);
		paint.setColor(color);
		shape.draw(canvas, paint);		
		if (checked) {
			// Integer division makes the line an eighth of the width, rounded down. For example, a
			// width of 44 gives a stroke of 5.
			final float strokeWidth = width/8;
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(strokeWidth);
			canvas.drawLine(width*0.20f, width*0.45f, width*0.5f, width*0.80f, paint);
			canvas.drawLine(width*0.45f, width*0.80f, width*0.8f, width*0.225f, paint);
		}
	}
}
