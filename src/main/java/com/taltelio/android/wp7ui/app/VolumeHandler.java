/*
 * Shows a popup at the top of the screen with the current and maximum volume, and hides it after
 * five seconds without updates. Posting updateRunnable to this handler runs refresh, which either
 * updates the open popup's text or builds and shows a new popup. VolumeToast holds the shared
 * state: popupWindow exists only while shown, and visible is cleared before dismissal so the
 * dismiss callback does not hide twice. Each show or update restarts the same pending hide on the
 * toast's own handler.
 */
package com.taltelio.android.wp7ui.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPTextView;

/** Logic for showing/hiding the volume toast. */
public final class VolumeHandler extends Handler {
	/** Log tag for this class. */
	public static final String TAG =
			VolumeHandler.class.getSimpleName();
	private final Context context;
	/**
	 * Package-visible so callers can post it to this handler, for example after a delay, and have
	 * refresh run on the handler's thread.
	 */
	final Runnable updateRunnable = new Runnable() {
		@Override
		public final void run() {
			VolumeHandler.this.refresh();
		}
	};
	private final VolumeToast volumeToast;
	
	/**
	 * Creates an instance of a VolumeHandler using
	 * a specific Context.
	 * @param context - The Context to show the toast in.
	 */
	public VolumeHandler(final Context context) {
		this.context = context;
		volumeToast = new VolumeToast(context);
	}
	

	/** Refreshes the volume toast. */
	public final void refresh() {
		// While visible, only the text changes and the hide deadline moves; otherwise show builds
		// the popup.
		if (volumeToast.isVisible()) {
			volumeToast.updateVolume();
		} else volumeToast.show();
	}	
	
	private static final class VolumeTextView extends WPTextView {
		/** Child log tag for this class. */
		public static final String TAG =
				VolumeTextView.class.getSimpleName();
		private static final ForegroundColorSpan lowColorSpan =
				new ForegroundColorSpan(Color.rgb(0, 11, 255));
		private static final ForegroundColorSpan highColorSpan =
				new ForegroundColorSpan(Color.rgb(255, 176, 0));
		private static final RelativeSizeSpan sizeSpan =
				new RelativeSizeSpan(0.4F);
		private static final Spannable.Factory spanFactory =
				Spannable.Factory.getInstance();
		private int volume;
		private int maxVolume;
		
		public VolumeTextView(final Context context) {
			super(context);
		}
		
		private void updateText() {
			// Values below 10 get a leading zero, so volume 7 with maximum 15 becomes "07/15".
			final String volumeString =
					(volume < 10 ? "0" : "") + Integer.toString(volume);
			final String maxVolumeString =
					(maxVolume < 10 ? "0" : "") + Integer.toString(maxVolume);
			final String formatted =
					volumeString + '/' + maxVolumeString;
			final Spannable spans =
					spanFactory.newSpannable(formatted);
			final int length =
					spans.length();
			// For "07/15" this index is 2, so "07" gets the high color while "/15" gets the low
			// color and is drawn at 40% size.
			final int lastSetSpanIndex =
					volumeString.length();
			spans.setSpan(lowColorSpan,
					lastSetSpanIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spans.setSpan(highColorSpan, 0,
					lastSetSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spans.setSpan(sizeSpan,
					lastSetSpanIndex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			super.setText(spans);
		}
		
		public final void setVolume(final int volume) {
			this.volume = volume;
			this.updateText();
		}

		public final void setMaxVolume(final int maxVolume) {
			this.maxVolume = maxVolume;
			this.updateText();
		}
		@Override
		public final Parcelable onSaveInstanceState() {
			// The volume values are saved beside the parent state; restore casts the incoming
			// state to Bundle and reads these same keys.
			final Bundle bundle = new Bundle();
			bundle.putParcelable("superstate", super.onSaveInstanceState());
			bundle.putInt("volume", volume);
			bundle.putInt("maxvolume", maxVolume);
			return bundle;
		}
		@Override
		public final void onRestoreInstanceState(final Parcelable state) {
			final Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("superstate"));
			setVolume(bundle.getInt("volume"));
			setMaxVolume(bundle.getInt("maxvolume"));
		}
	}
	
	private static final class VolumeToast implements
	PopupWindow.OnDismissListener {
		public static final String TAG =
				VolumeToast.class.getSimpleName();
		/**
		 * Runs hideRunnable on the looper of the thread that created the toast.
		 */
		private final Handler handler = new Handler();
		private Context context;
		private PopupWindow popupWindow;
		private LinearLayout container;
		private VolumeTextView volumeText;
		private final AudioManager audioManager;
		private boolean visible;
		
		public final synchronized void show() {
			// An existing popup is reused; only its hide timer restarts.
			if (popupWindow != null) {
				scheduleHide();
				return;
			}
			visible = true;
			// Setup the root layout.
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setPadding(12, 12, 12, 12);
			// Setup the text view.
			volumeText = new VolumeTextView(context);
			volumeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			// Called only after volumeText is assigned, because updateVolume does nothing while it
			// is null.
			updateVolume();
			container.addView(volumeText);
			// Make the popup window.
			popupWindow = new PopupWindow(container,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			popupWindow.setBackgroundDrawable(new ColorDrawable(ThemeColors.GRAY_43));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(this);
			// Anchors to the activity's decor view when the context is an Activity; otherwise the
			// container itself is passed as the anchor.
			popupWindow.showAtLocation(context instanceof Activity ?
					((Activity) context).getWindow().getDecorView() : container, Gravity.TOP, 0, 0);
			scheduleHide();
		}
		
		public VolumeToast(final Context context) {
			this.context = context;
			audioManager = (AudioManager) context
					.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		}

		private void scheduleHide() {
			// Removing first keeps a single pending hide, so each call restarts the full 5000 ms
			// countdown.
			handler.removeCallbacks(hideRunnable);
			handler.postDelayed(hideRunnable, 5000);
		}
		@Override
		public final void onDismiss() {
			// Dismissals from outside touches reach hide here to reset state; dismissals started
			// by hide already cleared visible and stop here.
			if (visible) hide();
		}
		
		public final void updateVolume() {
			if (volumeText != null) {
				scheduleHide();
				// Uses the music stream while music plays, else the ring stream; each of the two
				// reads checks isMusicActive again.
				volumeText.setVolume(audioManager.getStreamVolume
						(audioManager.isMusicActive() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING));
				volumeText.setMaxVolume(audioManager.getStreamMaxVolume
						(audioManager.isMusicActive() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING));
			}
		}

		public final synchronized void hide() {
			// Cleared before dismiss so onDismiss does not call hide again; nulling popupWindow
			// lets the next show build a new popup.
			visible = false;
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
		
		public final boolean isVisible() {
			return visible;
		}
		
		private final Runnable hideRunnable = new Runnable() {
			@Override
			public final void run() {
				VolumeToast.this.hide();
			}
		};
	}
}
