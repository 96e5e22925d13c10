/*
 * Keeps a strip of child views lifted out of place after layout, drops them back on a short tap
 * and lifts them again after a delay. A tap calls slideChildren, which posts one message per child
 * to SlideAnimationHandler with cascading delays; the first of these later posts to
 * ExpandStateHandler, which sets expanded and clears the in-progress flags. A fast swipe longer
 * than the view's height instead invokes the status bar's expand method, looked up by reflection
 * and cached in static fields. The childHidden flags, one per child position, are shared by
 * layout, slides and add, remove, hide and show.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltelio.android.wp7ui.menu.DisplayConfig;
import com.taltelio.android.wp7ui.menu.MotionVelocityTracker;
import com.taltelio.android.wp7ui.widget.WPDigitalClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusBarView extends RelativeLayout implements StateListener {
	public static final String LOG_TAG = StatusBarView.class.getSimpleName();

	/**
	 * Shared by every instance: each method handle is looked up only while still null, so the
	 * first constructor that gets a service fills them, later instances reuse them, and the static
	 * expandStatusBar works only after that.
	 */
	private static Field statusBarServiceField;
	private static Class<?> statusBarManagerClass = null;
	private static Method expandMethod = null;
	private static Method collapseMethod = null;
	private static Method disableMethod = null;

	/**
	 * Zero when the platform has no such dimen; statusBarHeight then stays -1 and
	 * getStatusBarHeight falls back to its density table.
	 */
	private static final int statusBarHeightResId = Resources.getSystem().
		getIdentifier("status_bar_height", "dimen", "android");
	private static int statusBarHeight = -1;
	/**
	 * One flag per child position; must stay the same length as the child list, so onLayout
	 * reallocates it, addView grows it and removeView shrinks it.
	 */
	private boolean[] childHidden;
	static {
		if(statusBarHeightResId != 0) {
			try {
				statusBarHeight = Resources.getSystem().
				getDimensionPixelSize(statusBarHeightResId);
			} catch(Resources.NotFoundException e) {}
		}
	}

	private float touchDownX;
	private float touchDownY;
	/**
	 * scheduleAutoHide multiplies this by 1000, so the default 8 keeps a dropped strip down for
	 * 8000 ms.
	 */
	private int hideDelaySeconds = 8;
	private MotionVelocityTracker velocityTracker;

	/**
	 * Set from each ACTION_DOWN and read on ACTION_UP; reset puts back the initial 255.
	 */
	private int activePointerId = 255;

	private int backgroundColor = 0;

	/**
	 * True only after ExpandStateHandler runs at the end of a drop; collapse() does nothing while
	 * it is false.
	 */
	private boolean expanded = false;
	/**
	 * When false, dispatchDraw draws children normally, SlideAnimationHandler ignores its messages
	 * and hideChild and showChild return false.
	 */
	private boolean dropAllowed = true;
	private boolean expandRequested = false;
	private boolean expandAllowed = true;

	/**
	 * Cleared on attach so the next onLayout lifts the children again and rebuilds childHidden.
	 */
	private boolean laidOut = false;
	/**
	 * Set when a drop starts and cleared by ExpandStateHandler or reset; while set, taps only
	 * re-arm the auto-hide timer and hideChild refuses.
	 */
	private boolean expandInProgress = false;
	/**
	 * Set by collapse() until ExpandStateHandler or reset clears it; showChild refuses while it is
	 * set.
	 */
	private boolean collapseInProgress = false;

	/**
	 * When true, animateChildren fills each position with the child whose ColorListener index
	 * equals it instead of the child at that position.
	 */
	private boolean indexable = false;
	private boolean locked = false;
	/**
	 * While false, the WPDigitalClock stays at its laid-out place and slides skip it; hideClock
	 * sets it once.
	 */
	private boolean pullClock = false;
	private boolean screenOn = true;

	/**
	 * Listeners are held weakly; setBackgroundColor drops cleared references as it notifies.
	 */
	private final ArrayList<WeakReference<BackgroundColorListener>>
		colorListeners = new ArrayList<WeakReference<BackgroundColorListener>>();
	/**
	 * Bound to the Looper of the constructing thread; carries only the auto-hide runnable.
	 */
	private final Handler handler = new Handler();

	private final BounceInterpolator bounceInterpolator = new BounceInterpolator();
	private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

	/**
	 * One shared instance, so cancelAutoHide can remove what scheduleAutoHide posted.
	 */
	private final Runnable collapseRunnable = new Runnable() {
		@Override public final void run() {
			collapse();
		}
	};

	/**
	 * Null when the context returns no service under that name; then no method handles are looked
	 * up.
	 */
	private final Object statusBarService;

	private int layoutTextColor = Integer.MAX_VALUE;

	private boolean touchConsumed = false;
	/**
	 * False until the first dispatchDraw in drop mode has run.
	 */
	private boolean drawnOnce = false;

	private int titleTextSize;
	private int itemHeight;
	/**
	 * Passed to the velocity tracker as its units argument in onTouchEvent.
	 */
	private int animationDuration;

	static {
		// Looks the constant up reflectively; if that fails the field stays null and
		// getStatusBarServiceName uses its fallback.
		try {
			statusBarServiceField = Context.class.getDeclaredField("STATUS_BAR_SERVICE");
			if(statusBarServiceField != null) {
				statusBarServiceField.setAccessible(true);
			}
		} catch(Throwable t) {
			Log.e(LOG_TAG, "Context.STATUS_BAR_SERVICE not available.", t);
		}
	}

	/**
	 * Returns the constant's value read from the given context, or the literal statusbar when the
	 * field is missing, unreadable or null.
	 */
	public static final String getStatusBarServiceName(final Context context) {
		if(statusBarServiceField != null) {
			try {
				Object value = statusBarServiceField.get(context);
				if(value != null) return value.toString();
			} catch(Throwable t) {
				Log.e(LOG_TAG, "Context.STATUS_BAR_SERVICE not available.", t);
			}
		}
		return "statusbar";
	}

	public StatusBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		statusBarService = context.getSystemService(
			getStatusBarServiceName(context));

		if(attrs != null) {
			expandAllowed = attrs.getAttributeBooleanValue(
				"http://schema.wp7ui.example/wp7ui", "expand", expandAllowed);
			dropAllowed = attrs.getAttributeBooleanValue(
				"http://schema.wp7ui.example/wp7ui", "drop", dropAllowed);
			indexable = attrs.getAttributeBooleanValue(
				"http://schema.wp7ui.example/wp7ui", "indexable", indexable);
			int color = attrs.getAttributeIntValue(
				"http://schema.wp7ui.example/wp7ui", "color", Integer.MAX_VALUE);
			// Integer.MAX_VALUE is the "not given" default, so that exact value cannot be
			// requested as a color. The children come after this constructor, so the color is
			// applied in onFinishInflate.
			if(color != Integer.MAX_VALUE) {
				layoutTextColor = color;
			}
		}

		final DisplayConfig config = DisplayConfig.getInstance(getContext());
		titleTextSize = config.getTitleTextSize();
		itemHeight = config.getItemHeight();
		animationDuration = config.getAnimationDuration();

		// Each lookup tries the older method name first and then the newer one; failing both
		// leaves the handle null, which expand() and expandStatusBar turn into a false result.
		if(statusBarService != null) {
			if(statusBarManagerClass == null) {
				statusBarManagerClass = statusBarService.getClass();
			}
			if(expandMethod == null) {
				try {
					expandMethod = statusBarManagerClass.getDeclaredMethod(
						"expand");
					if(expandMethod != null) {
						expandMethod.setAccessible(true);
					}
				} catch(Throwable t) {
					// Newer platforms name it expandNotificationsPanel.
					try {
						expandMethod = statusBarManagerClass.getDeclaredMethod(
							"expandNotificationsPanel");
						expandMethod.setAccessible(true);
					} catch(Throwable t2) {
					}
				}
			}
			if(collapseMethod == null) {
				try {
					collapseMethod = statusBarManagerClass.getDeclaredMethod(
						"collapse");
					if(collapseMethod != null) {
						collapseMethod.setAccessible(true);
					}
				} catch(Throwable t) {
					// Newer platforms name it collapsePanels.
					try {
						collapseMethod = statusBarManagerClass.getDeclaredMethod(
							"collapsePanels");
						collapseMethod.setAccessible(true);
					} catch(Throwable t2) {
					}
				}
			}
			if(disableMethod == null) {
				try {
					disableMethod = statusBarManagerClass.getDeclaredMethod(
						"disable", new Class[]{Integer.TYPE});
					if(disableMethod != null) {
						disableMethod.setAccessible(true);
					}
				} catch(Throwable t) {
				}
			}

		}

		setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
	}

	/**
	 * Null is ignored; adding the same listener twice stores two references and notifies it twice.
	 */
	public final void addColorListener(final BackgroundColorListener listener) {
		if(listener != null) {
			colorListeners.add(new WeakReference<BackgroundColorListener>(
				listener));
		}
	}

	/**
	 * Uses the system dimen when found; otherwise picks by screen density, so a high-density
	 * screen gets 38 and any density not listed gets 25, the medium value.
	 */
	public static final int getStatusBarHeight(final Context context) {
		if(statusBarHeight > 0) {
			return statusBarHeight;
		} else {
			// Fall back to system density lookup table.
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay().getMetrics(displayMetrics);

			switch(displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					return 19;
				case DisplayMetrics.DENSITY_MEDIUM:
					return 25;
				case DisplayMetrics.DENSITY_XHIGH:
					return 50;
				case DisplayMetrics.DENSITY_HIGH:
					return 38;
				default:
					return 25;
			}
		}
	}

	/**
	 * Static variant for callers without a view: it fetches the service from the given context and
	 * returns false when no handle is cached yet or the call throws.
	 */
	public static final boolean expandStatusBar(final Context context) {
		if(expandMethod != null) {
			try {
				expandMethod.invoke(context.getSystemService(
					getStatusBarServiceName(context)));
				return true;
			} catch(Throwable t) {}
		}
		return false;
	}

	/**
	 * Calls the cached handle on this view's own service and returns false, leaving
	 * expandRequested unchanged, if the handle is missing or the call throws.
	 */
	private boolean expand() {
		if(expandMethod != null) {
			try {
				expandMethod.invoke(statusBarService);
				expandRequested = true;
				return true;
			} catch (Throwable t) {}
		}
		return false;
	}

	/**
	 * Acts only on a change of value, and with drop disabled only the flag changes. Locking drops
	 * the children at once without arming auto-hide, or, if they are already down or dropping,
	 * cancels any pending auto-hide so they stay; unlocking collapses, which does nothing unless
	 * expanded.
	 */
	public final void setLocked(final boolean lock) {
		if(lock != locked) {
			locked = lock;
			if(!dropAllowed) return;
			if(locked) {
				if(!expanded && !expandInProgress) {
					expandInProgress = true;
					expandImmediately();
				} else {
					cancelAutoHide();
				}
			} else {
				collapse();
			}
		}
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Forwards a changed screen state to visible direct children that are StateListeners; a
	 * repeated value is not forwarded.
	 */
	@Override public final void onStateChanged(final boolean screenOn) {
		if(this.screenOn != screenOn) {
			this.screenOn = screenOn;
			int count = getChildCount();
			for(int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if(child != null && child.getVisibility() == View.VISIBLE &&
					child instanceof StateListener) {
					((StateListener)child).onStateChanged(this.screenOn);
				}
			}
		}
	}

	public final void setChildTextColor(final int color) {
		applyTextColor(this, color);
	}

	/**
	 * Walks the tree depth first; a child that is both a ColorableView and a TextView gets both
	 * calls.
	 */
	private final void applyTextColor(ViewGroup group, int color) {
		final int count = group.getChildCount();
		for(int i = 0; i < count; i++) {
			final View child = group.getChildAt(i);
			if(child instanceof ViewGroup) {
				applyTextColor((ViewGroup)child, color);
			}
			if(child instanceof ColorableView) {
				((ColorableView)child).setColor(color);
			}
			if(child instanceof TextView) {
				((TextView)child).setTextColor(color);
			}
		}
	}

	/**
	 * One-shot: after the first call pullClock is true and later calls return at once. Before any
	 * flags exist or with drop disabled only the flag changes; otherwise each visible clock is
	 * lifted by the measured height and flagged as not hidden, so later slides move it with the
	 * other children.
	 */
	public final void hideClock() {
		if(pullClock) return;
		pullClock = true;
		if(childHidden == null || !dropAllowed) return;
		final int h = getMeasuredHeight();
		final TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
			pullClock ? -h : 0);
		anim.setDuration(0);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		final int childCount = getChildCount();
		for(int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if(child == null || child.getVisibility() != View.VISIBLE)
				continue;
			if(child instanceof WPDigitalClock) {
				childHidden[i] = !pullClock;
				child.startAnimation(anim);
			}
		}
	}

	/**
	 * Repeating the current color returns before notifying; since the field starts at 0, a first
	 * call with 0 does not even reach the superclass. Live listeners are notified in insertion
	 * order.
	 */
	@Override
	public void setBackgroundColor(final int color) {
		if(color == backgroundColor) {
			return;
		} else {
			backgroundColor = color;
			super.setBackgroundColor(backgroundColor);
		}
		for(Iterator<WeakReference<BackgroundColorListener>> it =
			colorListeners.iterator(); it.hasNext();) {
			WeakReference<BackgroundColorListener> ref = it.next();
			if(ref != null && ref.get() != null) {
				ref.get().onBackgroundColorChanged(backgroundColor);
			}
			if(ref != null && ref.get() == null) {
				it.remove();
			}
		}
	}

	/**
	 * Last color passed to setBackgroundColor, or 0 before any call; backgrounds set by other
	 * means are not reflected.
	 */
	public final int getBackgroundColor() { return backgroundColor; }
	public final void setHideDelaySeconds(final int seconds) {
		hideDelaySeconds = seconds;
	}
	public final void setExpandAllowed(final boolean enabled) {
		expandAllowed = enabled;
	}
	/**
	 * One-way switch. While dropAllowed is still true the offset below is 0, so each visible child
	 * is moved back to its laid-out place and flagged hidden; afterwards dispatchDraw draws every
	 * child normally.
	 */
	public final void disableDrop() {
		if(dropAllowed) {
			if(childHidden != null) {
				final int h = getMeasuredHeight();
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
					dropAllowed ? 0 : -h);
				anim.setDuration(0);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				int childCount = getChildCount();
				for(int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					if(child != null && child.getVisibility() == View.VISIBLE) {
						child.startAnimation(anim);
						if(dropAllowed && !childHidden[i]) {
							childHidden[i] = true;
						} else if(!dropAllowed && childHidden[i]) {
							childHidden[i] = false;
						}
					}
				}
			}
			dropAllowed = false;
		}
	}

	/**
	 * Rebuilds the flags without the removed child's slot before the superclass removes it; flags
	 * [false, true, false] for A, B, C become [false, false] when B is removed.
	 */
	@Override
	public void removeView(final View view) {
		if(view != null) {
			final int childCount = getChildCount();
			final boolean[] tmp = childHidden;
			childHidden = tmp == null ? null : new boolean[childCount - 1];
			int newPosCounter = 0;
			for(int i = 0; tmp != null && i < childCount; i++) {
				if(view.equals(getChildAt(i))) {
					continue;
				} else if(newPosCounter < childCount - 1) {
					childHidden[newPosCounter] = tmp[i];
					newPosCounter++;
				}
			}
			super.removeView(view);
		}
	}

	/**
	 * ViewGroup's other single-child addView overloads route through this one. indexOfChild after
	 * the insert gives the real position even for index -1; flags [true, false] with a child
	 * inserted at 1 become [true, false, false], the new child's flag being false.
	 */
	@Override
	public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// A flag for the new child is inserted at its position, keeping the flags aligned.
		if(childHidden != null) {
			final boolean[] tmp = childHidden;
			final int at = indexOfChild(child);
			childHidden = new boolean[tmp.length + 1];
			System.arraycopy(tmp, 0, childHidden, 0, at);
			System.arraycopy(tmp, at, childHidden, at + 1, tmp.length - at);
		}
	}

	/**
	 * Sends every slide message at once; used when locking.
	 */
	private final synchronized void expandImmediately() {
		animateChildren(true, true);
	}

	/**
	 * Sends slide messages with cascading delays; used by taps and collapse.
	 */
	private final synchronized void slideChildren(boolean expand) {
		animateChildren(expand, false);
	}

	private final synchronized void animateChildren(final boolean expand,
		final boolean immediate)
	{
		// Allocates the flags if none exist yet; first stays true until a slide is scheduled, so
		// only that first message carries the state update.
		final int childCount = getChildCount();
		if(childHidden == null) {
			childHidden = new boolean[childCount];
		}
		final SlideAnimationHandler handler = new SlideAnimationHandler();
		boolean first = true;

		for(int i = 0; i < childCount; i++) {
			final View child;
			if(indexable) {
				// Find the child whose declared index matches this position.
				final int count = getChildCount();
				View found = null;
				for(int j = 0; j < count; j++) {
					final View temp = getChildAt(j);
					if(temp != null && temp instanceof ColorListener &&
						((ColorListener)temp).getIndex() == i) {
						found = temp;
						break;
					}
				}
				// Position i gets null when no ColorListener reports index i, and scheduleSlide
				// then skips it.
				child = found;
			} else {
				child = getChildAt(i);
			}
			if(scheduleSlide(i, child, childCount, handler, expand, immediate, first))
				first = false;
			// A clock at this position is scheduled again by position, which in indexable mode
			// reaches it even when no index points at it.
			if(!(getChildAt(i) instanceof WPDigitalClock)) continue;
			if(scheduleSlide(i, getChildAt(i), childCount, handler, expand,
				immediate, first)) first = false;
		}
		// Nothing slid, so the state is settled at once.
		if(first) {
			final Message m = new Message();
			m.arg1 = expand ? 1 : 0;
			new ExpandStateHandler().sendMessage(m);
		}
	}

	/**
	 * Skips null or invisible children, the clock while it is not pulled, and hidden children
	 * other than BatteryView. Returns whether the child was scheduled.
	 */
	private final boolean scheduleSlide(final int index, final View child,
		final int childCount, final SlideAnimationHandler handler,
		final boolean expand, final boolean immediate, final boolean first)
	{
		// The flag is read at the child's real position, not at the loop position, since in
		// indexable mode the two can differ; a hidden BatteryView still slides.
		if(child == null || child.getVisibility() != View.VISIBLE ||
			((child instanceof WPDigitalClock) && !pullClock) ||
			(childHidden[indexOfChild(child)] && !(child instanceof BatteryView)))
		{
			return false;
		}

		final Message m = new Message();
		m.obj = child;
		m.arg1 = expand ? 1 : 0;
		// Only the first child scheduled carries the state update.
		m.arg2 = first ? 1 : 0;

		if(immediate) {
			// Animate immediately.
			handler.sendMessage(m);
		} else {
			// Animate with delay in cascading order.
			handler.sendMessageDelayed(m, (expand ? (childCount - index) : index)
				* 50);
		}
		return true;
	}

	/**
	 * Does nothing unless expanded; expanded itself turns false only when ExpandStateHandler runs
	 * after the slide.
	 */
	private void collapse() {
		if(expanded) {
			collapseInProgress = true;
			slideChildren(false);
		}
	}

	/**
	 * Posts without removing an earlier post; the tap path that re-arms the timer cancels first.
	 */
	private void scheduleAutoHide() {
		handler.postDelayed(collapseRunnable, hideDelaySeconds * 1000);
	}

	private void cancelAutoHide() {
		handler.removeCallbacks(collapseRunnable);
	}

	/**
	 * Returns the bar to rest (after an unlock): no pending auto-hide, no gesture and no slide in
	 * progress. expanded is kept, so a following collapse() still slides the children back.
	 */
	public final void reset() {
		cancelAutoHide();
		expandInProgress = false;
		collapseInProgress = false;
		if(velocityTracker != null) {
			// The tracker is recycled only here; onTouchEvent reuses it across gestures until
			// then.
			velocityTracker.recycle();
			velocityTracker = null;
		}
		activePointerId = 255;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return super.onInterceptTouchEvent(event);
	}

	public final void setTouchConsumed(final boolean value) {
		touchConsumed = value;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A locked strip skips gesture handling and leaves the event to RelativeLayout.
		if(locked) {
			return super.onTouchEvent(event);
		}
		if(dropAllowed) {
			invalidate();
		}
		synchronized(event) {
			if(velocityTracker == null) {
				velocityTracker = MotionVelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Takes the id of the highest-index pointer in the down event; if the lookup
				// throws, pointer 0 and the primary coordinates are used.
				activePointerId = event.getPointerId(Math.max(0,
					event.getPointerCount() - 1));
				try {
					final int pointerIndex = event.findPointerIndex(
						activePointerId);
					touchDownX = event.getX(pointerIndex);
					touchDownY = event.getY(pointerIndex);
				} catch(Throwable t) {
					activePointerId = 0;
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(animationDuration);
				int velocityY = (int)velocityTracker.getYVelocity(
					activePointerId);
				final int pointerIndex = event.findPointerIndex(
					activePointerId);

				float y;
				try {
					y = event.getY(pointerIndex);
				} catch(Throwable t) {
					y = event.getY();
				}
				// Moved means vertical travel beyond the view's own height: with height 38, down
				// at 10 and up at 60 the travel is 50, so it counts.
				final boolean moved = Math.abs(touchDownY - y) > getHeight();
				// A fast long swipe opens the system panel instead of dropping; a slow short tap
				// drops the strip and arms auto-hide, or re-arms it if already down or dropping. A
				// velocity of exactly 350, fast and short, or slow and long does nothing.
				if(velocityY > 350 && moved && expandAllowed) {
					expand();
					break;
				} else if(velocityY < 350 && !moved && dropAllowed) {
					if(!expanded && !expandInProgress) {
						expandInProgress = true;
						slideChildren(true);
						scheduleAutoHide();
					} else {
						cancelAutoHide();
						scheduleAutoHide();
					}
				}
			}
		}
		// When set, the event is reported as handled instead of being passed to RelativeLayout.
		if(touchConsumed) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Pins a child at its laid-out place with a zero offset and flags it so later slides skip it;
	 * refused while drop is disabled or the strip is down or dropping, and false when the child is
	 * not found or already flagged.
	 */
	public final boolean hideChild(final View child) {
		if(!dropAllowed || child == null || expanded || expandInProgress)
			return false;

		final int childCount = getChildCount();
		if(childHidden == null) {
			childHidden = new boolean[childCount];
		}

		for(int i = 0; i < childCount; i++) {
			View compareTo = getChildAt(i);
			if(child == null || !child.equals(compareTo) ||
				childHidden[i])
			{
				continue;
			}
			if(!dropAllowed || expanded || expandInProgress) return false;

			final int currentCount = getChildCount();

			if(i >= currentCount || i < 0) return false;

			if(childHidden == null)
				childHidden = new boolean[currentCount];

			if(!childHidden[i]) {
				TranslateAnimation anim = new TranslateAnimation(0, 0,
					0, 0);
				anim.setDuration(0);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				View childAt = getChildAt(i);
				if(childAt != null) {
					childAt.startAnimation(anim);
					childHidden[i] = true;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reverse of hideChild: lifts a flagged child by the current height and clears its flag so it
	 * slides again; refused during a collapse, and false when the child is not found or not
	 * flagged.
	 */
	public final boolean showChild(final View child) {
		if(!dropAllowed || child == null || collapseInProgress)
			return false;

		final int childCount = getChildCount();
		if(childHidden == null) {
			childHidden = new boolean[childCount];
		}

		for(int i = 0; i < childCount; i++) {
			View compareTo = getChildAt(i);
			if(child == null || !child.equals(compareTo) ||
				!childHidden[i])
			{
				continue;
			}

			final int currentCount = getChildCount();

			if(i >= currentCount || i < 0) return false;

			if(childHidden == null)
				childHidden = new boolean[currentCount];

			if(dropAllowed) {
				if(collapseInProgress) {
					childHidden[i] = false;
				} else if(childHidden[i]) {
					int h = getHeight();
					TranslateAnimation anim = new TranslateAnimation(0, 0,
						0, -h);
					anim.setDuration(0);
					anim.setFillEnabled(true);
					anim.setFillAfter(true);
					View childAt = getChildAt(i);
					if(childAt != null) {
						childAt.startAnimation(anim);
						childHidden[i] = false;
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(layoutTextColor != Integer.MAX_VALUE) {
			setChildTextColor(layoutTextColor);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
		int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Runs once per attach while drop is allowed, and reallocating the flags discards any set
		// earlier by hideChild or showChild. With a measured height of 38 each visible child is
		// lifted by 38, except the unpulled clock, which stays and is flagged; invisible children
		// keep false flags.
		if(!laidOut && dropAllowed) {
			final int childCount = getChildCount();
			childHidden = new boolean[childCount];
			final int h = getMeasuredHeight();
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -h);
			anim.setDuration(0);
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child == null || child.getVisibility() != View.VISIBLE) {
					continue;
				}
				if (child instanceof WPDigitalClock && !pullClock) {
					childHidden[i] = true;
				} else {
					child.startAnimation(anim);
					childHidden[i] = false;
				}
			}
			laidOut = true;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(getVisibility() != View.VISIBLE)
			return;
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		if(getVisibility() != View.VISIBLE)
			return;

		if(!dropAllowed) {
			super.dispatchDraw(canvas);
		} else {
			// Until the first pass is done, only the unpulled clock is drawn.
			long drawingTime = getDrawingTime();
			final int childCount = getChildCount();
			for(int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				if(!((child instanceof WPDigitalClock && !pullClock) ||
					drawnOnce))
				{
					continue;
				} else if(child.getVisibility() != View.VISIBLE)
					continue;
				drawChild(canvas, child, drawingTime);
			}
			// Set after the pass, so the next frame draws every visible child at its animated
			// offset.
			drawnOnce = true;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped while locked, so a locked strip keeps its dropped positions; otherwise the next
		// layout lifts the children again.
		if(!locked && dropAllowed) {
			laidOut = false;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Final step of an expand or collapse: arg1 of 1 means expanded.
	 */
	private final class ExpandStateHandler extends Handler {
		@Override
		public final void handleMessage(final Message msg) {
			expanded = msg.arg1 == 1;
			expandInProgress = false;
			collapseInProgress = false;
			postInvalidate();
		}
	}

	/**
	 * Skips everything, including the state update, once drop is disabled. Expanding moves a child
	 * from -h to 0 with a bounce over 375 ms; collapsing moves it from 0 to -h with deceleration
	 * over 250 ms.
	 */
	private final class SlideAnimationHandler extends Handler {
		@Override
		public final void handleMessage(final Message msg) {
			if(!dropAllowed) return;
			final View child = (View)msg.obj;
			final boolean expand = msg.arg1 == 1;
			final boolean first = msg.arg2 == 1;
			if(child != null && (!(child instanceof WPDigitalClock) || pullClock)) {
				final int h = getMeasuredHeight();
				final TranslateAnimation anim = new TranslateAnimation(0, 0,
					expand ? -h : 0, expand ? 0 : -h);
				anim.setInterpolator(expand ? bounceInterpolator :
					decelerateInterpolator);
				anim.setDuration(expand ? 375 : 250);
				anim.setFillEnabled(true);
				anim.setFillAfter(true);
				child.startAnimation(anim);
			}
			if(first) {
				// Update the expanded state once the first animation has finished.
				ExpandStateHandler expandStateHandler = new ExpandStateHandler();
				Message m = new Message();
				m.arg1 = msg.arg1;
				// The wait counts from the first scheduled child: on a staggered expand of 4 that
				// child starts at 200 ms and ends at 575 ms, when the state flips, while on a
				// collapse later children are still sliding when expanded turns false.
				expandStateHandler.sendMessageDelayed(m, 375);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the configuration and lock flags but not expanded, the in-progress flags or
		// childHidden.
		Bundle b = new Bundle();
		b.putParcelable("superstate", super.onSaveInstanceState());
		b.putBoolean("lock", locked);
		b.putBoolean("indexable", indexable);
		b.putBoolean("drop_allowed", dropAllowed);
		b.putBoolean("expand_allowed", expandAllowed);
		b.putBoolean("pull_clock", pullClock);
		b.putBoolean("screen", screenOn);
		return b;
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState and sets the fields directly, without
		// the slides that setLocked or disableDrop would start.
		Bundle b = (Bundle)state;
		super.onRestoreInstanceState(b.getParcelable("superstate"));
		locked = b.getBoolean("lock");
		indexable = b.getBoolean("indexable");
		dropAllowed = b.getBoolean("drop_allowed");
		expandAllowed = b.getBoolean("expand_allowed");
		pullClock = b.getBoolean("pull_clock");
		screenOn = b.getBoolean("screen");
	}

	/**
	 * Told the new color after it has been applied to this view.
	 */
	public interface BackgroundColorListener {
		void onBackgroundColorChanged(final int backgroundColor);
	}
}
