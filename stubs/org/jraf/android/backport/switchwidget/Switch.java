/*
 * Stand-in for the switch widget of a back-port library no package registry serves. The callers
 * only test "instanceof Switch"; on this platform the framework's own Switch does the work.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(final Context context) {
		super(context);
	}

	public Switch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
