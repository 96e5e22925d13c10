/*
 * Checks that the change log asks to be shown on a first run, stops asking once its dialog has
 * been shown and dismissed, and asks again after the installed package's version code goes up. A
 * static close listener counts the dismissals.
 */
package com.taltelio.android.wp7ui.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {

	@Test public void showsOncePerVersion() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener increment a counter owned by the method.
		final int[] closed = new int[1];
		ChangeLog.setOnCloseListener(new ChangeLog.OnCloseListener() {
			@Override public void onClose() { closed[0]++; }
		});
		assertTrue(new ChangeLog(activity).shouldShow());
		Dialog dialog = new ChangeLog(activity).createDialog();
		dialog.show();
		dialog.dismiss();
		// Runs whatever the dismissal posted to the main looper, so the close callback has fired
		// before the count is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, closed[0]);
		assertFalse(new ChangeLog(activity).shouldShow());

		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		// Raising the version code and reinstalling the package info through the shadow package
		// manager looks like an app update to a fresh ChangeLog.
		info.versionCode++;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(new ChangeLog(activity).shouldShow());
	}
}
