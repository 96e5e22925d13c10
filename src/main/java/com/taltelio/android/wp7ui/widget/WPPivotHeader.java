package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.taltelio.android.wp7ui.ThemeColors;

/**
 * The row of tab titles above the pages of a {@link WPPivotControl}. The current title sits at
 * the left in full color and the others are dimmed; the row wraps around, so the first title
 * follows the last. A tap on a title, or on a wrapped copy of it, tells the
 * {@link TabHeaderListener}.
 */
public class WPPivotHeader extends LinearLayout {
	public static final String TAG = WPPivotHeader.class.getSimpleName();
	
	/** Told which title was tapped. */
	public interface TabHeaderListener {
		void onTabHeaderClicked(int index);
	}
	
	private final Scroller scroller;
	private TabHeaderListener listener;
	private int currentTab;
	/** The typeface style of the titles, kept for titles set later; 0 for the default. */
	private int style;
	private final int gap;
	private final int touchSlop;
	private float downX;
	
	public WPPivotHeader(final Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setBaselineAligned(false);
		// The wrapped copies in dispatchDraw lie outside the padding clip of the row itself.
		setClipToPadding(false);
		scroller = new Scroller(context, new DecelerateInterpolator());
		gap = (int) (18 * context.getResources().getDisplayMetrics().density);
		setPadding(0, 0, 0, gap / 2);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public final void setTabHeaderListener(final TabHeaderListener listener) {
		this.listener = listener;
	}
	
	public final Scroller getScroller() {
		return scroller;
	}
	
	/** Replaces the titles, one per page. */
	public final void setTabTitles(final String[] titles) {
		removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			final WPTextView title = new WPTextView(getContext());
			title.setText(titles[i]);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
			title.setSingleLine(true);
			title.setPadding(0, 0, gap, 0);
			if (style != 0) title.setStyle(style);
			addView(title, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if (currentTab >= titles.length) currentTab = 0;
		updateTabs();
		requestLayout();
	}
	
	/** Colors the titles with the current theme: the current one full, the others dimmed. */
	public final void updateTabs() {
		final boolean dark = ThemeColors.isDarkTheme();
		for (int i = 0; i < getChildCount(); i++) {
			((WPTextView) getChildAt(i)).setTextColor(i == currentTab ?
					(dark ? Color.WHITE : Color.BLACK) : (dark ? ThemeColors.GRAY_82 : ThemeColors.GRAY_170));
		}
	}
	
	/** Sets the typeface style of the titles, also of titles set later. */
	public final void resetTabs(final int style) {
		this.style = style;
		for (int i = 0; i < getChildCount(); i++) {
			((WPTextView) getChildAt(i)).setStyle(style);
		}
	}
	
	/**
	 * Moves a title to the left.
	 * @param index The title.
	 * @param headerAnimation -2 jumps, any other value scrolls (-1 after a tap on a title, which
	 * always moves forward).
	 * @param direction 1 for the previous title, 2 for the next.
	 */
	public final void setCurrentTab(final int index, final int headerAnimation, final int direction) {
		currentTab = index;
		updateTabs();
		final View title = getChildAt(index);
		if (title == null) return;
		final int total = getRowWidth();
		if (headerAnimation == -2 || total == 0) {
			scroller.abortAnimation();
			scrollTo(title.getLeft(), 0);
			return;
		}
		int delta = title.getLeft() - getScrollX();
		// The row wraps, so the same title also sits one turn to the left or right.
		while (delta > total / 2) delta -= total;
		while (delta < -total / 2) delta += total;
		if (headerAnimation == -1 && delta < 0) delta += total;
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		postInvalidate();
	}
	
	/** The current title, or null before titles are set. */
	public final WPTextView getCurrentTabView() {
		return (WPTextView) getChildAt(currentTab);
	}
	
	/** The title left of the current one, wrapping round to the last. */
	public final WPTextView getNeighborTabView() {
		final int count = getChildCount();
		return count == 0 ? null : (WPTextView) getChildAt((currentTab + count - 1) % count);
	}
	
	/** Width of one turn of the row: every title with its gap. */
	private int getRowWidth() {
		final int count = getChildCount();
		return count == 0 ? 0 : getChildAt(count - 1).getRight();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
				final int total = getRowWidth();
				if (total == 0 || Math.abs(event.getX() - downX) > touchSlop) break;
				// A tap on a wrapped copy counts for the title it copies.
				final int x = (((int) event.getX() + getScrollX()) % total + total) % total;
				for (int i = 0; i < getChildCount(); i++) {
					final View title = getChildAt(i);
					if (x >= title.getLeft() && x < title.getRight()) {
						if (listener != null) listener.onTabHeaderClicked(i);
						break;
					}
				}
				break;
		}
		return true;
	}
	
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			final View title = getChildAt(currentTab);
			if (scroller.isFinished() && title != null) {
				// Back from a wrapped position to the title itself.
				scrollTo(title.getLeft(), 0);
			} else {
				scrollTo(scroller.getCurrX(), 0);
				postInvalidate();
			}
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Titles keep their whole width even when the row is wider than the header.
		int height = 0;
		final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(unspecified, unspecified);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		final View title = getChildAt(currentTab);
		if (scroller.isFinished() && title != null) scrollTo(title.getLeft(), 0);
	}
	
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		final int total = getRowWidth();
		if (total == 0) return;
		// The wrapped copies of the row, left and right of it, as far as the header shows.
		for (int shift = -total; shift <= getScrollX() + getWidth(); shift += total) {
			if (shift == 0 || shift + total <= getScrollX()) continue;
			canvas.save();
			canvas.translate(shift, 0);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
	}
	
}
