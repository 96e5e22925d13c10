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

import com.taltelio.android.wp7ui.menu.MotionVelocityTracker;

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

	/** A touch event of two fingers, listed in the order of the given ids. */
	private static MotionEvent event(int action, long time, int[] ids, float[] xs, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		return MotionEvent.obtain(0, time, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(int action, long time, float x0, float x1, float y) {
		MotionEvent e = event(action, time, new int[] {0, 1}, new float[] {x0, x1}, y);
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

	/** A second finger put down and the first one lifted carry the drag on without a jump. */
	@Test public void secondFingerCarriesTheDragOn() {
		float y = header.getHeight() + 50;
		touch(MotionEvent.ACTION_DOWN, 0, 250, y);
		touch(MotionEvent.ACTION_MOVE, 10, 200, y);
		touch(MotionEvent.ACTION_MOVE, 20, 120, y);
		assertEquals(130, pages.getScrollX());
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 120, 400, y);
		touch(MotionEvent.ACTION_MOVE, 40, 120, 390, y);
		assertEquals(140, pages.getScrollX());
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 120, 390, y);
		touch(MotionEvent.ACTION_MOVE, 60, 110, y);
		assertEquals(150, pages.getScrollX());
	}

	/** The fling speed of a finger keeps its history when a new finger is listed before it. */
	@Test public void flingTrackerKeepsTheHistoryOfAFinger() {
		MotionVelocityTracker tracker = MotionVelocityTracker.obtain();
		for (int t = 0; t <= 20; t += 10) {
			MotionEvent e = t < 20 ? event(MotionEvent.ACTION_MOVE, t, new int[] {0}, new float[] {t}, 0)
					: event(MotionEvent.ACTION_POINTER_DOWN, t, new int[] {1, 0}, new float[] {300, t}, 0);
			tracker.addMovement(e);
			e.recycle();
		}
		tracker.computeCurrentVelocity(5000);
		assertEquals(1000, tracker.getXVelocity(0), 1);
		tracker.recycle();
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
