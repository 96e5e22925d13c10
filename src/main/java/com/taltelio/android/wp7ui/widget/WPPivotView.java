package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * The pages of a {@link WPPivotControl}: every child fills the view and the children sit side
 * by side, page i at x = i * width. The pages wrap around: left of the first page the last one
 * shows, right of the last page the first one.
 */
public class WPPivotView extends android.view.ViewGroup {
	public static final String TAG = WPPivotView.class.getSimpleName();
	
	private final Scroller scroller;
	private int currentTab;
	
	public WPPivotView(final Context context) {
		super(context);
		scroller = new Scroller(context, new DecelerateInterpolator());
		setHorizontalScrollBarEnabled(false);
	}
	
	public final Scroller getScroller() {
		return scroller;
	}
	
	/** The page shown now, or null without pages. */
	public final View getCurrentView() {
		return getChildAt(currentTab);
	}
	
	/**
	 * Moves to a page.
	 * @param index The page.
	 * @param pivotAnimation -1 slides the page in, any other value jumps to it.
	 * @param direction 1 for the previous page, 2 for the next; the slide takes the shorter
	 * way round.
	 */
	public final void setCurrentTab(final int index, final int pivotAnimation, final int direction) {
		currentTab = index;
		final int width = getWidth();
		final int count = getChildCount();
		if (pivotAnimation != -1 || width == 0 || count == 0) {
			scroller.abortAnimation();
			scrollTo(index * width, 0);
			return;
		}
		final int total = count * width;
		int delta = index * width - getScrollX();
		// Pages wrap, so the same page also sits one turn to the left or right.
		while (delta > total / 2) delta -= total;
		while (delta < -total / 2) delta += total;
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		postInvalidate();
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (scroller.isFinished()) {
				// Back from a wrapped position to the page itself.
				scrollTo(currentTab * getWidth(), 0);
			} else {
				scrollTo(scroller.getCurrX(), 0);
				postInvalidate();
			}
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int maxHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				child.measure(childWidthSpec, heightMeasureSpec);
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			}
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ?
					Math.min(maxHeight, height) : maxHeight;
		}
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (scroller.isFinished()) scrollTo(currentTab * width, 0);
	}
	
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		final int count = getChildCount();
		if (count < 2) return;
		final int total = count * getWidth();
		final long drawingTime = getDrawingTime();
		// The wrapped copies: the last page left of the first, the first right of the last.
		if (getScrollX() < 0) {
			canvas.save();
			canvas.translate(-total, 0);
			drawChild(canvas, getChildAt(count - 1), drawingTime);
			canvas.restore();
		}
		if (getScrollX() > total - getWidth()) {
			canvas.save();
			canvas.translate(total, 0);
			drawChild(canvas, getChildAt(0), drawingTime);
			canvas.restore();
		}
	}
	
}
