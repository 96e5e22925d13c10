/*
 * Tests toasts through a listener that logs each background change as "true;" or "false;", and
 * through the views held by Robolectric's window manager shadow. One test shows a toast from an
 * activity that then finishes. The other queues two toasts from a service and advances the looper
 * clock by WPToast.DURATION to see them shown one after the other.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.taltelio.android.wp7ui.ThemeColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WPToastTest {

	/** A bare service, to show a toast from a service context. */
	public static class PlainService extends Service {
		@Override public IBinder onBind(Intent intent) { return null; }
	}

	/**
	 * JUnit creates a new test instance for each test method, so each test starts with an empty
	 * log.
	 */
	private final StringBuilder calls = new StringBuilder();

	@Before public void listen() {
		WPToast.init();
		WPToast.setListener(new WPToast.Listener() {
			@Override public void onBackgroundChanged(boolean isDark) { calls.append(isDark).append(';'); }
		});
	}

	private static List<View> toastViews() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists the views added to the window manager, so the toast view can be found
		// and its removal checked.
		return ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews();
	}

	@Test public void toastOutlivesItsActivityAndTellsItsListener() {
		ThemeColors.applyThemeColor(ThemeColors.BLUE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WPToast.makeText(activity, "saved").show();
		activity.finish();
		ShadowLooper.idleMainLooper();
		// One "true;" means showing the toast changed the background once, even though its
		// activity had already finished.
		assertEquals("true;", calls.toString());
		List<View> views = toastViews();
		// The most recently added window view is taken to be the toast.
		WPTextView toast = (WPTextView) views.get(views.size() - 1);
		assertEquals("saved", toast.getText().toString());
		// The background is the blue applied through applyThemeColor at the start of the test.
		assertEquals(ThemeColors.BLUE, ((android.graphics.drawable.ColorDrawable) toast.getBackground()).getColor());

		// After DURATION ms the listener gets false and the view is gone from the window manager.
		ShadowLooper.idleMainLooper(WPToast.DURATION, TimeUnit.MILLISECONDS);
		assertEquals("true;false;", calls.toString());
		assertTrue(!toastViews().contains(toast));
	}

	@Test public void toastFromServiceWaitsForTheOneShowing() {
		Service service = Robolectric.setupService(PlainService.class);
		WPToast.makeText(service, "one").show();
		WPToast.makeText(service, "two").show();
		ShadowLooper.idleMainLooper();
		assertEquals("true;", calls.toString());
		// The second toast shows only when the first one's DURATION ends. This gives
		// true;false;true; rather than two trues in a row.
		ShadowLooper.idleMainLooper(WPToast.DURATION, TimeUnit.MILLISECONDS);
		assertEquals("true;false;true;", calls.toString());
		ShadowLooper.idleMainLooper(WPToast.DURATION, TimeUnit.MILLISECONDS);
		assertEquals("true;false;true;false;", calls.toString());
	}
}
