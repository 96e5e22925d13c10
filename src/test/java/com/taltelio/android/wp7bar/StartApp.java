package com.taltelio.android.wp7bar;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.taltelio.android.wp7ui.statusbar.StatusBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * It runs the app under Robolectric the way Android does: the Application named in the manifest,
 * the activity of the MAIN/LAUNCHER entry, then AccessibleBarService bound as the system binds it
 * once the user turns it on in Accessibility settings. It saves PNGs of the home screen and of
 * the bar window under target/ (or the build dir given with -Dbuild.dir) and prints their paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test public void start() throws Exception {
		// A phone shows the system status bar; Robolectric's display may have none.
		systemStatusBarShown();
		// and has its shared storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Application app = RuntimeEnvironment.getApplication();
		final File out = new File(System.getProperty("build.dir", "target"));
		out.mkdirs();
		System.out.println("Application: " + app.getClass().getName());

		// The launcher starts the app's MAIN/LAUNCHER activity.
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		idle(1500);
		System.out.println("Home screen: " + save(home.getWindow().getDecorView(), new File(out, "home.png")));

		// The user turns the service on in Accessibility settings; the system then binds it.
		final ComponentName service = new ComponentName(app, AccessibleBarService.class);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				service.flattenToString());
		final AccessibleBarService bar = Robolectric.buildService(AccessibleBarService.class,
				new Intent(AccessibilityService.SERVICE_INTERFACE).setComponent(service)).create().bind().get();
		bar.onServiceConnected();
		idle(1500);

		final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		View barWindow = null;
		for (final View v : ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews()) {
			if (v instanceof StatusBarView) barWindow = v;
		}
		if (barWindow == null) {
			throw new AssertionError("The bar window was not added.");
		}
		System.out.println("Bar window: " + save(barWindow, new File(out, "bar.png")));
	}

	/** Gives Robolectric's default display a standard system status bar. */
	private static void systemStatusBarShown() throws Exception {
		final Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		final Method get = ui.getDeclaredMethod("systemUiForDefaultDisplay");
		get.setAccessible(true);
		final Field standard = ui.getDeclaredField("STANDARD_STATUS_BAR");
		standard.setAccessible(true);
		final Method set = ui.getDeclaredMethod("setStatusBarBehavior",
				Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		set.setAccessible(true);
		set.invoke(get.invoke(null), standard.get(null));
	}

	private static void idle(final long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lays the view out at its window size if needed, draws it and writes it as a PNG. */
	private static String save(final View view, final File file) throws Exception {
		int width = view.getWidth(), height = view.getHeight();
		if (width <= 0 || height <= 0) {
			final int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
			view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			width = view.getMeasuredWidth();
			height = Math.max(1, view.getMeasuredHeight());
			view.layout(0, 0, width, height);
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file.getAbsolutePath();
	}
}
