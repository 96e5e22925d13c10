/*
 * Checks under Robolectric that a jump view built with an empty attribute set lays out 27 tiles
 * once the main looper runs, and that the second tile reads "a" and has a size.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WPJumpViewTest {

	/** Built as inflation does, the view shows a tile for "#" and each letter. */
	@Test public void showsATileForEachLetter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WPJumpView jump = new WPJumpView(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(jump);
		// Idling the main looper runs the work posted by setContentView, so the tiles have widths
		// and heights before they are checked.
		ShadowLooper.idleMainLooper();
		// 27 is "#" plus 26 letters, so index 0 holds "#" and index 1 holds "a".
		assertEquals(27, jump.getChildCount());
		TextView a = (TextView) jump.getChildAt(1);
		assertEquals("a", a.getText().toString());
		assertTrue(a.getWidth() > 0 && a.getHeight() > 0);
	}
}
