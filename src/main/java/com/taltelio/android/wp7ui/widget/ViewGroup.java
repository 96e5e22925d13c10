package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

/**
 * A class with some generic component-based operations
 */
public class ViewGroup extends android.view.ViewGroup {

    /**
     * A logger tag.
     */
    public static final String TAG = ViewGroup.class.getSimpleName();

    /**
     * The {@link View} class, used to look up the detach methods.
     */
    private static final Class<View> viewClass =  View.class;

    /** The method used for dispatching start-temp-detach. */
    private static Method dispatchStartMethod;
    /** The method used for dispatching finish-temp-detach. */
    private static Method dispatchFinishMethod;

    static {
        // If the first lookup throws, the second is never tried and both fields stay null. If only
        // the second fails, start-detach still works and finish-detach returns false.
        try {
            // Resolve
            dispatchStartMethod =
                    viewClass.getMethod("dispatchStartTemporaryDetach");
            dispatchFinishMethod =
                    viewClass.getMethod("dispatchFinishTemporaryDetach");

        } catch(NoSuchMethodException nsme) {
            Log.e(TAG, "Could not retreive dispatch detach methods.", nsme);
        }
    }

    /**
     * Not used here; available to subclasses.
     */
    protected int extraBottom;
    protected int extraLeft;
    protected int extraRight;
    protected int extraTop;
    /** The current over-scroll mode. */
    protected int overScrollMode;
    /** The last scroll position set by {@link #onOverScrolled}. */
    protected int scrollX;
    protected int scrollY;

    public ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Offset every child by the given amount in the Y direction
     * @param offset The amount to offset the children by.
     */
    protected final void offsetChildren(int offset) {
        // A positive offset moves children down and a negative one moves them up. No relayout is
        // requested.
        View child;
        int childCount = this.getChildCount();
        for(int i = 0; i < childCount; i++) {
            child = this.getChildAt(i);
            child.offsetTopAndBottom(offset);
        }
    }

    @Override
    public int getOverScrollMode() {
        return overScrollMode;
    }


    @Override
    public void setOverScrollMode(int overscrollMode) throws IllegalArgumentException {
		// Only the three platform modes are accepted. Any other value throws and leaves the
		// previous mode in place.
		if ((overscrollMode != OVER_SCROLL_ALWAYS) &&
		    (overscrollMode != OVER_SCROLL_IF_CONTENT_SCROLLS) &&
		    (overscrollMode != OVER_SCROLL_NEVER)) {
			throw new IllegalArgumentException("Invalid overscroll mode: " + overscrollMode);
		}
		overScrollMode = overscrollMode;
    }

    /**
     * Lays out nothing; subclasses may override this.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		// The position is recorded so subclasses can read it. scrollTo then moves the content, and
		// awakenScrollBars shows the scrollbars briefly.
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		super.scrollTo(scrollX, scrollY);
		awakenScrollBars();
	}
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// The vertical over-scroll distance comes from the view height,
		// not from the given maximum.
		maxOverScrollY = (int) (getHeight() * 0.3f);
		// The vertical over-scroll limit is 30% of the height. Example: a height of 1000 gives
		// 300. Before layout the height is 0, so 200 is used instead.
		if (maxOverScrollY <= 0) {
			maxOverScrollY = 200;
		}
		final boolean canScrollHorizontal = computeHorizontalScrollRange() >
											computeHorizontalScrollExtent();
		final boolean canScrollVertical = computeVerticalScrollRange() >
									      computeVerticalScrollExtent();
		// An axis may over-scroll when the mode is ALWAYS, or when it is IF_CONTENT_SCROLLS and
		// the content range exceeds the visible extent. NEVER turns off both axes.
		final boolean overScrollHorizontal = overScrollMode == OVER_SCROLL_ALWAYS ||
		                                    (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
		                                    canScrollHorizontal);
		final boolean overScrollVertical = overScrollMode == OVER_SCROLL_ALWAYS ||
		                                  (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
		                                  canScrollVertical);

		int newScrollX = scrollX + deltaX;
		if (!overScrollHorizontal) {
			maxOverScrollX = 0;
		}

		int newScrollY = scrollY + deltaY;
		if (!overScrollVertical) {
			maxOverScrollY = 0;
		}

		// Clamp values if at the limits and record
		final int left = -maxOverScrollX;
		// The allowed span is [-max, range + max]. Example: scrollRangeY 500 and maxOverScrollY
		// 300 give -300 to 800, so a newScrollY of 900 becomes 800 and is flagged as clamped.
		final int right = maxOverScrollX + scrollRangeX;
		final int top = -maxOverScrollY;
		final int bottom = maxOverScrollY + scrollRangeY;

		boolean clampedX = false;
		if (newScrollX > right) {
			newScrollX = right;
			clampedX = true;
		} else if (newScrollX < left) {
			newScrollX = left;
			clampedX = true;
		}

		boolean clampedY = false;
		if (newScrollY > bottom) {
			newScrollY = bottom;
			clampedY = true;
		} else if (newScrollY < top) {
			newScrollY = top;
			clampedY = true;
		}

		// This is called even when nothing was clamped, so every overScrollBy call moves the view.
		onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);

		// True tells the caller that the motion hit a limit on at least one axis.
		return clampedX || clampedY;
	}
    /**
     * Invokes the appropriate temporary-detach method if the current SDK
     * level supports it.
     *
     * @param view The {@link View} to invoke the method on.
     */
    public static final boolean invokeStartDetach(View view) {
        // This returns false when the method was not resolved or when invoking it throws. The
        // exception is dropped.
        boolean result = false;

        if(dispatchStartMethod != null) {
            try {
                dispatchStartMethod.invoke(view);
                result = true;

            } catch(Exception e) {
                // Don't bother handling this, result will be false.
            }
        }

        return result;
    }

    /**
     * Invokes the appropriate temporary-detach method if the current SDK
     * level supports it.
     *
     * @param view The {@link View} to invoke the method on.
     */
    public static final boolean invokeFinishDetach(View view) {
        // Same contract as invokeStartDetach: false when unresolved or when the call throws.
        boolean result = false;

        if(dispatchFinishMethod != null) {
            try {
                dispatchFinishMethod.invoke(view);
                result = true;

            } catch(Exception e) {
                // Don't bother handling this, result will be false.
            }
        }

        return result;
    }
}
