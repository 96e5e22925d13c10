/*
 * Draws a 4x4 sliding image view into a bitmap and reads one pixel to learn which image is on
 * screen. The view is never added to a window, so it is measured and laid out by hand. run()
 * serves as the timer tick, and computeScroll() moves the slide on after the looper clock
 * advances.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WPSlidingImageViewTest {

	/**
	 * The provider fills image i with colors[i], so the drawn colour names the image being shown.
	 */
	private final int[] colors = { Color.RED, Color.GREEN, Color.BLUE };

	private int drawnColor(View view) {
		final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Pixel (1,1) lies inside the 4x4 view, so it shows whichever image covers the view.
		return bitmap.getPixel(1, 1);
	}

	/** A timer tick slides from the first image to the second; a tick before any provider does nothing. */
	@Test public void aTickSlidesToTheNextImage() {
		final WPSlidingImageView view = new WPSlidingImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		view.measure(View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 4, 4);
		// This tick comes before any provider is set, so the test fails if a tick without images
		// throws.
		view.run();
		view.setImageProvider(new WPSlidingImageView.ImageProvider() {
			@Override public Bitmap getBitmap(int index) {
				final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(colors[index]);
				return bitmap;
			}
			@Override public int getCount() { return colors.length; }
		});
		assertEquals(Color.RED, drawnColor(view));
		view.run();
		// 600 ms of looper time lets the slide run to its end before computeScroll() settles the
		// scroll position.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		view.computeScroll();
		assertEquals(Color.GREEN, drawnColor(view));
		// Leaving the window stops the timer on its next tick.
		view.onDetachedFromWindow();
	}
}
