/*
 * Builds a theme view after adding a white accent and setting a title. It then clicks two colour
 * rows and dismisses the view, logging each colour the listener receives, in order.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WPThemeViewTest {

	@Test public void tileTapReportsItsColourAndDismissReportsZero() {
		// White is added before the view is built, so it gets a row, found later from white's
		// position in the accent list.
		ThemeColors.addAccentColor(Color.WHITE, "white");
		WPThemeView.setTitle("accent");
		WPThemeView view = new WPThemeView(RuntimeEnvironment.getApplication());
		final StringBuilder picked = new StringBuilder();
		view.setOnThemeSelectedListener(new WPThemeView.OnThemeSelectedListener() {
			@Override public void onThemeSelected(int color) { picked.append(color).append(';'); }
		});
		ViewGroup list = (ViewGroup) view.getChildAt(0);
		assertEquals("accent", ((TextView) list.getChildAt(0)).getText().toString());
		// One row per accent after the title, in the list's order: teal is the third.
		assertEquals(ThemeColors.getAccentColors().size() + 1, list.getChildCount());
		// Child 3 is the third accent, because child 0 is the title. The accent's name is in the
		// row's second child.
		ViewGroup teal = (ViewGroup) list.getChildAt(3);
		assertEquals(ThemeColors.getAccentNames().get(2), ((TextView) teal.getChildAt(1)).getText().toString());
		teal.performClick();
		list.getChildAt(ThemeColors.getAccentColors().indexOf(Color.WHITE) + 1).performClick();
		view.dismiss();
		// The expected log is teal, then white, then 0 from a dismiss with no choice.
		assertEquals(ThemeColors.TEAL + ";" + Color.WHITE + ";0;", picked.toString());
	}
}
