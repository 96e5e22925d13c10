/*
 * Checks that taps flip the toggle switch's checked state and reach its change listener, and that
 * clearing the listener still lets a tap toggle it.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WPToggleSwitchTest {

	@Test public void tapTogglesAndReportsEveryChange() {
		final StringBuilder calls = new StringBuilder();
		WPToggleSwitch toggle = new WPToggleSwitch(RuntimeEnvironment.getApplication());
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// StringBuilder writes a null object as "null", so the expected log shows the
				// listener receives null rather than the switch.
				calls.append(button).append(':').append(isChecked).append(';');
			}
		});
		toggle.performClick();
		assertTrue(toggle.isChecked());
		// setChecked(true) on a switch that is already checked adds nothing to the log, so only
		// the two taps are reported.
		toggle.setChecked(true);
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals("null:true;null:false;", calls.toString());
	}

	@Test public void nullListenerStillToggles() {
		WPToggleSwitch toggle = new WPToggleSwitch(RuntimeEnvironment.getApplication());
		toggle.setOnCheckedChangeListener(null);
		toggle.performClick();
		assertTrue(toggle.isChecked());
	}
}
