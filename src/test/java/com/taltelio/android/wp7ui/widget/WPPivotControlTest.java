package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WPPivotControlTest {

	private WPPivotControl pivot;
	private WPPivotHeader header;
	private WPPivotView pages;
	private final View[] page = new View[3];

	/** Builds a pivot of three pages the way inflation does, then the screen's setup calls. */
	@Before public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		pivot = new WPPivotControl(activity, Robolectric.buildAttributeSet().build());
		for (int i = 0; i < page.length; i++) {
			page[i] = new FrameLayout(activity);
			pivot.addView(page[i], new LinearLayout.LayoutParams(-1, -1));
		}
		pivot.onFinishInflate();
		// Home and Advanced restyle the header before any title exists.
		pivot.updateHeader();
		pivot.resetHeader();
		pivot.addTab(0, android.R.string.ok).addTab(0, android.R.string.cancel).addTab(0, android.R.string.copy);
		activity.setContentView(pivot);
		ShadowLooper.idleMainLooper();
		header = (WPPivotHeader) pivot.getChildAt(0);
		pages = (WPPivotView) pivot.getChildAt(1);
	}

	private void touch(int action, long time, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		pivot.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Lets the slide run to its end, then checks page and title are in place. */
	private void assertPage(int index) {
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		pages.computeScroll();
		header.computeScroll();
		assertSame(page[index], pages.getCurrentView());
		assertSame(header.getChildAt(index), header.getCurrentTabView());
		assertEquals(index * pages.getWidth(), pages.getScrollX());
		assertEquals(header.getChildAt(index).getLeft(), header.getScrollX());
	}

	@Test public void swipeLeftSlidesInTheNextPage() {
		float y = header.getHeight() + 50;
		touch(MotionEvent.ACTION_DOWN, 0, 250, y);
		touch(MotionEvent.ACTION_MOVE, 10, 200, y);
		touch(MotionEvent.ACTION_MOVE, 20, 120, y);
		touch(MotionEvent.ACTION_MOVE, 30, 60, y);
		touch(MotionEvent.ACTION_UP, 40, 40, y);
		assertPage(1);
	}

	@Test public void tapOnATitleAndDpadMoveThePages() {
		assertEquals(3, header.getChildCount());
		View third = header.getChildAt(2);
		float x = third.getLeft() - header.getScrollX() + 5;
		touch(MotionEvent.ACTION_DOWN, 0, x, 10);
		touch(MotionEvent.ACTION_UP, 50, x, 10);
		assertPage(2);
		// Right of the last page comes the first again, one page further right, not back across all.
		pivot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(pages.getWidth(), pages.getScroller().getFinalX() - pages.getScroller().getStartX());
		assertPage(0);
		pivot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(-pages.getWidth(), pages.getScroller().getFinalX() - pages.getScroller().getStartX());
		assertPage(2);
	}

	/** On the last page the first title follows the last one in the header. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void wrappedTitlesShowAfterTheLast() {
		pivot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertPage(2);
		final Bitmap bitmap = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
		header.draw(new Canvas(bitmap));
		final int from = header.getChildAt(2).getRight() - header.getScrollX();
		boolean drawn = false;
		for (int x = from; x < from + header.getChildAt(0).getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) drawn |= bitmap.getPixel(x, y) != 0;
		assertTrue(drawn);
	}
}
