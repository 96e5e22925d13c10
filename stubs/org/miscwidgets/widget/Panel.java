/*
 * Stand-in for the sliding panel of a widget library no package registry serves: a LinearLayout
 * whose first child is the handle and whose second child is the content. The content starts
 * hidden; a tap on the handle toggles it. isOpen() tells whether the panel is open;
 * setOpen(open, animate) opens or closes it.
 */
package org.miscwidgets.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class Panel extends LinearLayout {

	private View handle, content;

	public Panel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = getChildAt(0);
		content = getChildAt(1);
		if (content != null) {
			content.setVisibility(GONE);
		}
		if (handle != null) {
			handle.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) { setOpen(!isOpen(), true); }
			});
		}
	}

	/** Whether the content is showing. */
	public boolean isOpen() {
		return content != null && content.getVisibility() == VISIBLE;
	}

	/** Opens or closes the panel; returns false when it already was in that state. */
	public boolean setOpen(final boolean open, final boolean animate) {
		if (content == null || open == isOpen()) {
			return false;
		}
		content.setVisibility(open ? VISIBLE : GONE);
		if (animate) {
			final int height = Math.max(content.getHeight(), content.getMeasuredHeight());
			final TranslateAnimation slide = open
					? new TranslateAnimation(0, 0, height, 0)
					: new TranslateAnimation(0, 0, -height, 0);
			slide.setDuration(200);
			startAnimation(slide);
		}
		return true;
	}
}
