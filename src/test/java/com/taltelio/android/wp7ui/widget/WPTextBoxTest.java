/*
 * Checks that a focus listener set on the text box hears the inner text field gain focus, while
 * the box still shows the soft keyboard, as seen through Robolectric's shadow of
 * InputMethodManager.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPTextBoxTest {

	/** A focus listener set on the text box hears focus, and the box still opens the keyboard. */
	@Test public void focusReachesTheListenerAndOpensTheKeyboard() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WPTextBox box = new WPTextBox(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(box);
		final StringBuilder focus = new StringBuilder();
		box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) { focus.append(hasFocus).append(';'); }
		});
		// Focus is requested on the inner textBoxView, not on the box, so passing means the box
		// hands the change on to the listener it was given.
		assertTrue(box.textBoxView.requestFocus());
		// A single "true;" means one focus gain and no repeated call.
		assertEquals("true;", focus.toString());
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
