package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * An invisible View that only takes up space. It measures itself
 * from its suggested minimum size and the MeasureSpec it is given,
 * and it never needs to be drawn, so this view doesn't do that.
 */
public final class Space extends View {
	/**
	 * Standard constructor.
	 * @param context The application context.
	 * @param attributes The attributes from the layout.
	 */
	public Space(final Context context, final AttributeSet attributes) {
		this(context, attributes, 0);
	}
	
	/**
	 * Standard constructor.
	 * @param context The application context.
	 * @param attributes The attributes from the layout.
	 * @param defStyle The default style information.
	 */
	public Space(final Context context, final AttributeSet attributes,
			final int defStyle) {
		super(context, attributes, defStyle);
		
		// Only VISIBLE is demoted to INVISIBLE, so the view still takes part in layout but shows
		// nothing. A view that is already INVISIBLE or GONE keeps that visibility.
		if (getVisibility() == VISIBLE) setVisibility(INVISIBLE);
	}
	
	/**
	 * Doesn't do any drawing!
	 */
	@Override
	public final void draw(final Canvas canvas) { }
	
	/**
	 * Given an input size and a MeasureSpec in integer format,
	 * determines this View's preferred size.
	 * @param suggestedSize The suggested size.
	 * @param measureSpec Integer-formatted MeasureSpec.
	 * @return This View's suggested size.
	 */
	private static int measureSize(int suggestedSize,
			final int measureSpec) {
		//Initial measurments.
		final int spec = View.MeasureSpec.getMode(measureSpec);
		// Example for a suggested size of 50: AT_MOST 30 gives 30, EXACTLY 30 gives 30, and
		// UNSPECIFIED gives 50. The spec size wins under EXACTLY even when it is smaller than the
		// suggestion.
		final int specSize = View.MeasureSpec.getSize(measureSpec);
		
		//At most: no larger than the spec size.
        //Exactly: the spec size. Otherwise the suggested size.
        switch (spec) {
	        case View.MeasureSpec.AT_MOST:
	            suggestedSize = Math.min(suggestedSize, specSize);
	            break;
	        case View.MeasureSpec.EXACTLY:
	            suggestedSize = specSize;
	            break;
	        default: break;
        }
        
        return suggestedSize;
	}
	
	/**
	 * The measurements for this View, taken from the suggested
	 * minimum width and height and the given MeasureSpecs.
	 * @see #measureSize(int, int)
	 */
	@Override
	protected final void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// Both axes start from the suggested minimum, which is the larger of the minimum size and
		// the background's minimum. With neither set, an UNSPECIFIED spec measures to 0.
		final int width = measureSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		
		final int height = measureSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		
		//Save the new dimensions.
        setMeasuredDimension(width, height);
	}
}
