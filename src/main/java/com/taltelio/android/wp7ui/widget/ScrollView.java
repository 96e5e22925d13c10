package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scrolling body of long texts, for example in dialogs.
 */
public class ScrollView extends android.widget.ScrollView {
	public static final String TAG = ScrollView.class.getSimpleName();
	
	public ScrollView(final Context context) {
		super(context);
	}
	
	public ScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/** In a dialog the body scrolls without fading edges or overscroll glow. */
	public final void setDialogMode(final boolean dialog) {
		setVerticalFadingEdgeEnabled(!dialog);
		setOverScrollMode(dialog ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
	}
	
	/** Sets whether arrow keys and page moves scroll smoothly. */
	public final void setSmoothScrolling(final boolean smooth) {
		setSmoothScrollingEnabled(smooth);
	}
	
}
