/*
 * Draws one radio button icon: a circle filled with the given color and, if built as checked, a
 * black dot at its center. Each instance has a fixed look.
 */
package com.taltelio.android.wp7ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import com.taltelio.android.wp7ui.widget.WPRadioButton;

public final class RadioButtonDrawable extends ShapeDrawable {
	// Fill color.
	private int color = 0;
	
	// Check state.
	private boolean checked = false;
	
	public RadioButtonDrawable(final int color, final boolean checked) {
		super(new OvalShape());
		setIntrinsicHeight(WPRadioButton.iconSize);
		setIntrinsicWidth(WPRadioButton.iconSize);
		this.color = color;
		this.checked = checked;
	}
	
	@Override
	protected final void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// Half the height, using integer division. For example, a 40 pixel icon gives a center of
		// 20, so the dot's radius is 10 and its diameter is half the icon width.
		final float center = getIntrinsicHeight()/2;
		paint.setAntiAlias(true);
		paint.setColor(color);		
		shape.draw(canvas, paint);		
		if (checked) {
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			canvas.drawCircle(center, center, center*0.5f, paint);
		}
	}
}
