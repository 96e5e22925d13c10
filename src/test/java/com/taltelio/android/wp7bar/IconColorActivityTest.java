/*
 * Checks that IconColorActivity lists eleven icons, each row showing its label and a swatch
 * painted with that icon's stored colour.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconColorActivityTest {

	@Test public void listsEachIconWithItsColour() {
		final SettingsStore settings = freshSettings();
		// The carrier colour is stored before launch because the rows read their colours when the
		// screen builds them.
		settings.setIntPref("icon_carrier_color", Color.GREEN);
		final ListView list = launch(IconColorActivity.class).getListView();

		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Carrier", ((TextView) list.getChildAt(2).findViewById(R.id.item_text)).getText().toString());
		assertEquals(Color.GREEN, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.color_pref).getBackground()).getColor());
		// Row 0's colour was never set in this test, and its swatch shows white.
		assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.color_pref).getBackground()).getColor());
	}
}
