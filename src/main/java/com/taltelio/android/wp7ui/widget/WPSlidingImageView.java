/*
 * Cycles through bitmaps from an ImageProvider, one slide per timer tick. On each tick run() stops
 * the timer if the view is locked and skips if there is no provider. Otherwise it starts a slide,
 * or it locks once the last image is reached without endless mode. startSlide aims a Scroller one
 * view size in a random direction; computeScroll turns its offsets into draw positions and
 * advances the index when the scroll ends, and onDraw paints both bitmaps.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Slides from the current bitmap to the next one in a random direction, once per timer period. A
 * single-thread scheduler times the slides and posts run() to the UI thread, which alone touches
 * the scroller and the fields.
 */
public class WPSlidingImageView extends View implements Runnable {
	
	private static final String TAG = WPSlidingImageView.class.getSimpleName();
	
	
	
	/** Interface to provide a valid bitmap for each index below the count. */
	public interface ImageProvider {
		/**
		 * Called from onDraw with the shown index and the one after it; in endless mode an index
		 * at or past the count is mapped back to 0.
		 */
		public Bitmap getBitmap(int index);
		public int getCount();
	}
	
	/** Events to listen to. */
	public interface SlideListener {
	}
	
	/** Parcelable the data of this view. */
	public static final class SavedSlidingState extends BaseSavedState {
		
		public static final Creator<SavedSlidingState> CREATOR = new Creator<SavedSlidingState>() {
			@Override 
			public final SavedSlidingState createFromParcel(Parcel in) {
				return new SavedSlidingState(in);
			}

			@Override 
			public final SavedSlidingState[] newArray(int size) {
				return new SavedSlidingState[size];
			}
		};
		
		int savedFirst, savedSecond;

		private SavedSlidingState(Parcel in) {
			super(in);
			savedFirst = in.readInt();
			savedSecond = in.readInt();
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedFirst);
			dest.writeInt(savedSecond);
		}
	}
	
	public static final String ATTR_NS = "http://schema.taltelio.com/wp7ui";
	
	public static final String ATTR_IMAGE_INTERVAL = "imageInterval";
	public static final String ATTR_ANIMATION_DURATION = "animationDuration";
	public static final String ATTR_ENDLESS = "endless";
	
	/**
	 * Times are in milliseconds, and one timer period is interval + animationDuration, 10600 ms by
	 * default. The X/Y pairs are the draw offsets of the shown and the incoming bitmap, and all
	 * are 0 while idle.
	 */
	private int interval = 10000, animationDuration = 600,
			index = 0, currentX = 0, currentY = 0, nextX = 0, nextY = 0;
	
	/**
	 * locked makes the next timer tick stop the scheduler.
	 */
	private boolean endless = true, animating = false, locked = false;
	
	/**
	 * Fetched once per slide and dropped by the first draw after the slide ends.
	 */
	private Bitmap currentBitmap, nextBitmap;
	
	private final static int UP = 2, DOWN = 3, LEFT = 0, RIGHT = 1;
	
	private ImageProvider imageProvider;
	private SlideListener slideListener;
	
	private int direction;
	
	private final Random random = new Random();
	
	private final Paint paint = new Paint();
	private ScheduledExecutorService scheduler;
	/**
	 * Bound to the main looper, so run() executes on the UI thread rather than on the scheduler's
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Scroller scroller;
	
	private int viewWidth, viewHeight;
	
	public WPSlidingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set our interval.
		int attributeInterval = attrs.getAttributeIntValue(ATTR_NS, ATTR_IMAGE_INTERVAL, -1);
		if(attributeInterval >= 0) {
			interval = attributeInterval;
			restartScheduler();
		}
		
		// Set endless.
		boolean attributeEndless = attrs.getAttributeBooleanValue(ATTR_NS, ATTR_ENDLESS, true);
		if(endless != attributeEndless) {
			endless = attributeEndless;
			if(endless) unlock();
		}
		
		// Set our animation duration.
		int attributeDuration = attrs.getAttributeIntValue(ATTR_NS, ATTR_ANIMATION_DURATION, -1);
		if(attributeDuration >= 0) {
			animationDuration = attributeDuration;
			restartScheduler();
		}
		
		// Set our default settings
		paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
	    
	    scroller = new Scroller(getContext());
	    
	    setFocusable(true);
		setFocusableInTouchMode(true);
		
	    restartScheduler();
	}
	
	/**
	 * Only sets the flag; the timer stops when its next tick reaches run().
	 */
	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		lock();
	}
	
	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Restarts the timer only if the view was locked; hiding the view does not lock it.
		if(visibility == View.VISIBLE) unlock();
	}
	
	private void restartScheduler() {
		// Shutting the old scheduler down first keeps two timers from posting slides; the first
		// tick comes one full period after the restart.
		if(scheduler != null) scheduler.shutdownNow();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override public void run() { handler.post(WPSlidingImageView.this); }
		}, interval + animationDuration, interval + animationDuration, 
				TimeUnit.MILLISECONDS);
	}
	
	public final void setImageProvider(ImageProvider provider) {
		imageProvider = provider;
	}
	
	/**
	 * Locked is checked first, so a locked view stops its timer even without a provider. With 3
	 * images at index 2, endless mode slides on, and otherwise the view locks.
	 */
	@Override public void run() {
		if(locked) {
			if(scheduler != null) {
				scheduler.shutdownNow(); scheduler = null;
			}
		} else if (imageProvider == null) {
			// Nothing to slide until an image provider is set.
		} else if (index + 1 < imageProvider.getCount()) {
			startSlide();
		} else if (endless) {
			startSlide();
		} else if (!endless) {
			lock();
		}
	}
	
	@Override public void computeScroll() {
		super.computeScroll();
		// The last computeScrollOffset call that returns true lands on the final position, so the
		// end branch runs once per slide; index 2 of 3 becomes 0 when endless.
		if(scroller.computeScrollOffset() && animating) {
			if(scroller.getCurrX() == scroller.getFinalX() && scroller.getCurrY() == scroller.getFinalY()) {
				currentX = 0; currentY = 0; nextY = 0; nextX = 0;
				animating = false;
				if (index + 1 < imageProvider.getCount()) 
					index++;
				else if (endless) 
					index = 0;
				if(slideListener != null) {
					SlideListener listener = slideListener;
				}
			} else {
				// For UP with height 800, halfway through gives currentY 400 and nextY -400, so
				// the next bitmap approaches 0 as the scroll ends.
				switch(direction) {
					case UP: {
						currentY = scroller.getCurrY();
						nextY = scroller.getCurrY() - viewHeight;
					} break;
					case DOWN: {
						currentY = scroller.getCurrY();
						nextY = scroller.getCurrY() + viewHeight;
					} break;
					case LEFT: {
						currentX = scroller.getCurrX();
						nextX = scroller.getCurrX() - viewWidth;
					} break;
					case RIGHT: {
						currentX = scroller.getCurrX();
						nextX = viewWidth + scroller.getCurrX();
					} break;
				}
				// Redrawing makes the framework call computeScroll again, which steps the
				// animation on.
				postInvalidate();
			}
		}
	}
	
	private void startSlide() {
		animating = true;
		if(slideListener != null) {
			SlideListener listener = slideListener;
		}
		direction = random.nextInt(4);

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		
		int dx = 0, dy = 0;
		
		switch (direction) {
			// Moving a full view size leaves the incoming bitmap at 0,0 when the scroll ends.
			case UP: { dx = 0; dy = viewHeight; } break;
			case DOWN: { dx = 0; dy = -viewHeight; } break;
			case LEFT: { dx = viewWidth; dy = 0; } break;
			case RIGHT: { dx = -viewWidth; dy = 0; } break;
		}
		scroller.startScroll(0, 0, dx, dy, animationDuration);
		postInvalidate();
	}
	
	private Bitmap getBitmap(int i) {
		// With 3 images in endless mode, index 3 fetches bitmap 0; a negative index always fetches
		// bitmap 0.
		return (i < imageProvider.getCount() || !endless)
				&& i >= 0 ? imageProvider.getBitmap(i) : imageProvider.getBitmap(0);
	}
	
	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (canvas) {
			canvas.drawColor(Color.BLACK);
			canvas.drawPaint(paint);
			try {
				if(animating) {
					if(currentBitmap == null) 
						currentBitmap = getBitmap(index);
					if(nextBitmap == null) 
						nextBitmap = getBitmap(index + 1);
				} else {
					currentBitmap = nextBitmap = null;
				}
				canvas.drawBitmap(currentBitmap == null 
						? getBitmap(index) : currentBitmap, currentX, currentY, paint);
				if(animating) 
					canvas.drawBitmap(nextBitmap == null 
							? getBitmap(index + 1) : nextBitmap, nextX, nextY, paint);
			} catch (NullPointerException error) {
				// A missing provider or a null bitmap lands here, and the frame keeps only the
				// black fill.
				Log.e(TAG, "Bitmap @ index (" + index + "1) was null.");
			}
		}
	}
	
	@Override protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putInt("index", index);
		bundle.putBoolean("locked", locked);
		// Locking after storing the flag means the saved value is the state from before saving;
		// the timer stops at its next tick until the window is shown again.
		lock();
		return bundle;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state) {
		Bundle restoredBundle = (Bundle) state;
		super.onRestoreInstanceState(restoredBundle.getParcelable("superstate"));
		
		int first = 0;
		// A saved index of 0 or below keeps the current one; a higher index is checked against the
		// provider's count, so a provider must be set before restoring.
		if (restoredBundle.getInt("index") > first) {
			int item = restoredBundle.getInt("index");
			if (item < first || item >= imageProvider.getCount()) {
				Log.e(TAG, "Cannot set selection " + item + " out of bound (" 
							+ first + ", " + imageProvider.getCount() + ")");
			} else {
				index = item;
			}
		}
		
		if (restoredBundle.getBoolean("locked")) {
			lock();
		}
	}
	
	private void lock() {
		if(!locked) {
			locked = true;
		}
	}
	
	private void unlock() {
		if(locked) {
			locked = false;
			restartScheduler();
		}
	}
	
}
