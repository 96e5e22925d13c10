package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.taltelio.android.wp7ui.ThemeColors;

import java.util.ArrayList;

/**
 * A WP-style toast: a strip of text at the top of the screen in the accent color.
 * <p>It lives in its own window of the application context, so it can be shown from a service
 * and stays after the activity that showed it finishes. Toasts shown while one is visible
 * wait for it to hide. The listener hears when a toast shows (true) and hides (false).
 */
public final class WPToast {
	public static final String TAG = WPToast.class.getSimpleName();
	
	/** How long a toast stays, in milliseconds. */
	public static final int DURATION = 3000;
	
	/** Told when a toast shows or hides. */
	public interface Listener {
		/**
		 * @param showing True while a toast is showing, false once it hid.
		 */
		void onBackgroundChanged(boolean showing);
	}
	
	private static Handler handler;
	private static Listener listener;
	/** Toasts waiting to show; the first one is the one showing. */
	private static final ArrayList<WPToast> queue = new ArrayList<WPToast>();
	
	private final Context context;
	private final String text;
	private WPTextView view;
	
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public final void run() {
			hide();
		}
	};
	
	private WPToast(final Context context, final String text) {
		this.context = context.getApplicationContext() != null ?
				context.getApplicationContext() : context;
		this.text = text;
	}
	
	/**
	 * Makes a toast with a message.
	 * @param context Any context: an activity, a service or the application.
	 * @param text The message.
	 */
	public static WPToast makeText(final Context context, final String text) {
		return new WPToast(context, text);
	}
	
	/**
	 * Prepares the toasts to run on the main thread, whichever thread shows them.
	 */
	public static synchronized void init() {
		if (handler == null) handler = new Handler(Looper.getMainLooper());
	}
	
	/** Sets the listener told when toasts show and hide; null for none. */
	public static synchronized void setListener(final Listener l) {
		listener = l;
	}
	
	/** Shows the toast now, or after the toasts already queued. */
	public final void show() {
		init();
		synchronized (WPToast.class) {
			queue.add(this);
			if (queue.size() > 1) return;
		}
		handler.post(new Runnable() {
			@Override
			public final void run() {
				display();
			}
		});
	}
	
	private void display() {
		view = new WPTextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		view.setBackgroundColor(ThemeColors.getCurrentThemeColor());
		final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		try {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
		} catch (final RuntimeException e) {
			// Without the overlay permission the message still shows, as a system toast.
			Log.w(TAG, "Could not add the toast window.", e);
			view = null;
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
		final Listener l = listener;
		if (l != null) l.onBackgroundChanged(true);
		handler.postDelayed(hideRunnable, DURATION);
	}
	
	private void hide() {
		handler.removeCallbacks(hideRunnable);
		final WPToast next;
		synchronized (WPToast.class) {
			queue.remove(this);
			next = queue.isEmpty() ? null : queue.get(0);
		}
		if (view != null) {
			try {
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
			} catch (final RuntimeException e) {
				Log.w(TAG, "Could not remove the toast window.", e);
			}
			view = null;
		}
		final Listener l = listener;
		if (l != null) l.onBackgroundChanged(false);
		if (next != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				next.display();
			}
		});
	}
	
}
