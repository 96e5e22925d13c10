package com.taltelio.android.wp7bar;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.taltelio.android.wp7ui.menu.DisplayConfig;
import com.taltelio.android.wp7ui.menu.MotionVelocityTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * SwipeLayout is a container that the user can swipe horizontally. When the user swipes
 * the layout, the views inside it are moved by changing the left padding.
 */
public final class SwipeLayout extends LinearLayout implements ValueAnimator.AnimatorUpdateListener {
	
	// Simplify the tags.
	private static final String TAG = SwipeLayout.class.getSimpleName();
	
	// Preferences.
	private final SettingsStore settings;
	
	// Touch properties.
	private int newPadding, activePointerId = 255, touchSlop, maxVelocity, flingThreshold;
	private int startPadding;
	private MotionVelocityTracker velocityTracker;
	/**
	 * pendingClose is set true when the view animates back to zero padding and false when it is
	 * flung off.
	 */
	private boolean pendingClose = false, lockLeft = false, lockRight = false;
	private float lastX, downX, downY;
	
    // Animator.
	private long lastFrameTime;
	
	// Listeners.
	private final ArrayList<WeakReference<SwipeListener>> listeners =
			new ArrayList<WeakReference<SwipeListener>>();
	
	// WP States.
	private int swipeState, leftSwipeMode, rightSwipeMode;
	/**
	 * Replaced on every animateToPadding call; a move that starts a new swipe cancels a running
	 * one so it stops overwriting the padding.
	 */
	private ValueAnimator animator;
	
	// Common SwipeLayout constants.
	private static final int 
			SWIPE_STATE_NONE = 0, SWIPE_STATE_SWIPING = 1, SWIPE_STATE_IGNORED = 2,
					SWIPE_ACTION_RETURN = 1, SWIPE_ACTION_IGNORE = 3,
							MIN_FLING_VELOCITY = 350;
	
	/**
	 * Listener implemented by classes that want to find out when the view
	 * has been swiped off the screen.
	 */
	public interface SwipeListener {
		/**
		 * direction is true for a swipe off to the left (negative velocity) and false for the
		 * right.
		 */
		void onSwiped(boolean direction);
	}
	
	public SwipeLayout(Context context) {
		super(context);
		
		// Initialize our settings object.
		settings = SettingsStore.getInstance(context);
		
		// Get the metrics of the display from the DisplayConfig.
		// Store them to simply later references to the information.
		final DisplayConfig cfg = DisplayConfig.get(getContext());
		touchSlop = cfg.getMaxMoveThreshold();
		maxVelocity = cfg.getMaxVelocity();
		flingThreshold = cfg.getFlingThreshold();
	}
	
	/**
	 * Animate the view to the specified padding.
	 * @param newPadding The new padding.
	 */
	private void animateToPadding(int newPadding) {
		// Start animating.
		animator = ValueAnimator.ofInt(getPaddingLeft(), newPadding);
		// This layout receives each frame and applies it as the left padding.
		animator.addUpdateListener(this);
		animator.start();
	}
	
	/**
	 * Stops a running or pending fling or return animation, so it no longer sets the padding.
	 */
	public final void cancelAnimation() {
		if (animator != null)
			animator.cancel();
	}
	
    /**
     * Callback when the animation is updated.
     */
	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		// Get the animated padding.
		final Integer value = (Integer) animation.getAnimatedValue();
		
		// Save the time the current frame was drawn.
        final long currentFrameDrawnTime = System.currentTimeMillis();
        
        // Save the time that the previous frame was drawn.
        final long previousFrameDrawnTime = lastFrameTime;

        lastFrameTime = currentFrameDrawnTime;
        // Only the left padding moves; the other three sides keep their current values.
        setPadding(value, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        
        postInvalidate();
	}
	
	/**
	 * Notify all the listeners that the view has been swiped off the screen.
	 * @param direction True if swiped to the left, false if swiped to the right.
	 */
	private final void notifyListeners(boolean direction) {
		// Iterate through our list of listeners notifying them of the state.
		for (WeakReference<SwipeListener> listener : listeners)
			if (listener != null && listener.get() != null)
				listener.get().onSwiped(direction);
		
	}
	
    /**
     * Add a SwipeListener to this SwipeLayout.
     */
	public final void addListener(SwipeListener listener) {
		// Held weakly so registering does not keep the listener alive; cleared references are
		// skipped when notifying.
		listeners.add(new WeakReference<SwipeListener>(listener));
	}
	
	/**
	 * Children keep only down events that start at an edge; later events of that gesture are still
	 * intercepted.
	 */
	@Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercept everything except a down event starting at an edge.
		if (ev.getAction() != MotionEvent.ACTION_DOWN || ev.getEdgeFlags() == 0)
			return true;
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Same filter as onInterceptTouchEvent: a down that starts at an edge is not handled here
		// and false is returned.
		if (ev.getAction() != MotionEvent.ACTION_DOWN || ev.getEdgeFlags() == 0) {
			if (velocityTracker == null) {
				velocityTracker = MotionVelocityTracker.obtain();
			}
			velocityTracker.addMovement(ev);

			// Masking strips the pointer index so secondary down and up events match their cases.
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN: {
		        // Save the start paddings.
		        startPadding = getPaddingLeft();
		        swipeState = SWIPE_STATE_NONE;
		        
		        // Save the pointer ID.
		        activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
		        
		        // Save the initial point of action down.
		        final int pointerIndex = ev.findPointerIndex(activePointerId);
		        downX = lastX = ev.getX(pointerIndex);
		        downY = ev.getY(pointerIndex);
		        
		        // Swipe modes are read once per gesture, so preference changes apply from the next
		        // down.
		        leftSwipeMode = settings.getSwipeLeftAction();
		        rightSwipeMode = settings.getSwipeRightAction();
		        
				break;

			}
			case MotionEvent.ACTION_POINTER_DOWN: {
		        // Save the point of action down.
		        final int pointerIndex = ev.getPointerCount() - 1;
		        
		        // Avoid invalid pointer index.
		        try {
		            // The newest pointer is taken to be last; if its index is invalid, the primary
		            // pointer's coordinates are used.
		            downY = ev.getY(pointerIndex);
		            downX = lastX = ev.getX(pointerIndex);
		        } catch (Throwable e) {
		        	// We have an issue.
		            downY = ev.getY();
		            downX = lastX = ev.getX();
		        }
		        
		        // Save the pointer ID.
		        activePointerId = ev.getPointerId(pointerIndex);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				
				if (swipeState == SWIPE_STATE_SWIPING) {
			        // Locate the index of the active pointer.
			        final int pointerIndex = ev.findPointerIndex(activePointerId);
			        
			        // Get the current x-coordinate of the pointer.
			        final float x = ev.getX(pointerIndex);
			        
			        // Get the difference between our current x-coordinate and the coordinate before.
			        final int deltaX = (int) (lastX - x);
			        
			        // Reset the last-x coordinate so we don't use it again.
			        lastX = x;
			        
			        // Save the new padding.
			        newPadding = getPaddingLeft() - deltaX;
			        
			        // Example: lastX 100 and x 90 give deltaX 10, moving the padding 10 to the
			        // left. An ignored direction leaves padding unchanged, and since lastX is
			        // already updated, that movement is dropped rather than saved up.
			        if ((deltaX < 0 && rightSwipeMode == SWIPE_ACTION_IGNORE) ||
			        	(deltaX > 0 && leftSwipeMode == SWIPE_ACTION_IGNORE))
			        	break;
			        
					setPadding(newPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
				} else if (swipeState == SWIPE_STATE_NONE) {
					// Determine if we need to scroll vertically.
			        
			        // Locate the index of the pointer that is active.
			        final int pointerIndex = ev.findPointerIndex(activePointerId);
			        
			        // Get the current x and y coordinates of the pointer.
			        final float x = ev.getX(pointerIndex);
			        final float y = ev.getY(pointerIndex);
			        final int deltaX = (int) Math.abs(x - downX);
			        final int deltaY = (int) Math.abs(y - downY);
			        // Swiping starts only once horizontal movement from the down point passes
			        // touchSlop while vertical movement stays within it; until then the padding is
			        // untouched.
			        final boolean xMoveThresholdReached = deltaX > touchSlop;
			        final boolean yMoveThresholdReached = deltaY > touchSlop;
			        
			        if ((x > downX && xMoveThresholdReached && rightSwipeMode == SWIPE_ACTION_IGNORE) ||
			            	(x < downX && xMoveThresholdReached && leftSwipeMode == SWIPE_ACTION_IGNORE) ||
			            	yMoveThresholdReached || !xMoveThresholdReached) {
			        	// A swipe in an ignored direction does not start and is swallowed up to its lift.
			        	if (xMoveThresholdReached && !yMoveThresholdReached)
			        		swipeState = SWIPE_STATE_IGNORED;
			        	break;
			        }
			        
			    	swipeState = SWIPE_STATE_SWIPING;
		        	
		        	// A running animator would keep overwriting the padding the finger now sets.
		        	if (animator != null && animator.isRunning())
		    			animator.cancel();
				}
				break;

			}

			case MotionEvent.ACTION_POINTER_UP: {
		        // Get the index of the active pointer and the point that is moving.
		        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
		            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		        
		        // Get the ID of the new pointer that is missing our original pointer.
		        final int pointerId = ev.getPointerId(pointerIndex);
		        
		        // Freak!! Losing the initial imperial legion!
		        if (pointerId == activePointerId) {
		            // We'll have to replace our imperial legion! Select another one that
		            // still exists on-screen and save them and their info to our list.
		            final int nextPointerIndex = pointerIndex == 0 ? 1 : 0;
		            // When the tracked pointer lifts, the other of the first two pointers takes
		            // over; positions, start padding and velocity restart from it so the jump does
		            // not count as motion.
		            lastX = downX = ev.getX(nextPointerIndex);
		            
		            try {
		            	downY = ev.getY(nextPointerIndex);
		            } catch (Throwable e) {
		            	// We have an issue.
		            	downY = ev.getY();
		            }
		            
		            // Save the start padding.
		            startPadding = getPaddingLeft();
		            
		            // Save our new pointer ID.
		            activePointerId = ev.getPointerId(nextPointerIndex);
		            
		            // Reset our velocity tracker if it exists.
		            if (velocityTracker != null)
		            	velocityTracker.reset();
		        }
		        
		        // Save the x-coordinate from before.
		        lastX = ev.getX(ev.findPointerIndex(activePointerId));
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}

				swipeState = SWIPE_STATE_NONE;
				// 255 marks that no pointer is active.
				activePointerId = 255;
				break;

			case MotionEvent.ACTION_UP:
				if (swipeState == SWIPE_STATE_SWIPING) {
					// Calculate what the velocity of the fling was.
					velocityTracker.computeCurrentVelocity(maxVelocity);
					
					// Get the x-velocity of the view.
					final int velocity = (int) velocityTracker.getXVelocity(activePointerId);
					
					// The lift ends the swipe; the next down starts a new gesture with a new tracker.
					swipeState = SWIPE_STATE_NONE;
					velocityTracker.recycle();
					velocityTracker = null;
					
					final int x = (int) ev.getX(ev.findPointerIndex(activePointerId));
					
					final int w = getWidth();
					final int scroll = getPaddingLeft();
					final int delta = getPaddingLeft();
					final int absDelta = Math.abs(scroll);
					
					// Swiping in this direction returns the view to its place.
					if ((velocity < 0 && leftSwipeMode == SWIPE_ACTION_RETURN) ||
						(velocity > 0 && rightSwipeMode == SWIPE_ACTION_RETURN)) {
						// Positive velocity means movement to the right. A direction set to return
						// slides the view back to zero padding; returning true skips
						// super.onTouchEvent.
						pendingClose = true;
						animateToPadding(0);
						return true;
					} else if ((velocity < 0 && leftSwipeMode == SWIPE_ACTION_IGNORE) ||
							(velocity > 0 && rightSwipeMode == SWIPE_ACTION_IGNORE)) {
						// Swiping in this direction is ignored.
						return true;
					}
					
					// Determine if the absolute velocity was greater than 10 pixels/sec (this
					// basically represents how much was swiped over the course of a second).
					if (velocity > 10 || velocity < -10) {
						// Fling.
						// Animate to the end of the width of the screen.
						if (velocity > MIN_FLING_VELOCITY) {
							// Beyond MIN_FLING_VELOCITY (350) either way, the view slides a full
							// width off that side and listeners are told; for example -400 slides
							// to -getWidth() and reports true.
							pendingClose = false;
							animateToPadding(getWidth());
							notifyListeners(false);
						} else if (velocity < -MIN_FLING_VELOCITY) {
							pendingClose = false;
							animateToPadding(-getWidth());
							notifyListeners(true);
						} else {
							// Not flung enough.
							// Animate back to the original padding.
							pendingClose = true;
							// Between 10 and 350 in magnitude the swipe falls short and the view
							// slides back.
							animateToPadding(0);
						}
						return true;
					}
					// At 10 or below in magnitude nothing is animated and the event goes on to
					// super.onTouchEvent.
					break;
				}
				
				final boolean ignored = swipeState == SWIPE_STATE_IGNORED;
				swipeState = SWIPE_STATE_NONE;

		        // Check to see if the velocity tracker is not null and that the 
				// number of active pointers does not include our imperial guard,
		        // which means we will want to recycle the velocity tracker.
				activePointerId = 255;
		        // No pointer remains after the lift, so the 255 no-pointer marker releases the
		        // tracker.
		        if (velocityTracker != null && activePointerId == 255) {
		            velocityTracker.recycle();
		            velocityTracker = null;
		        }
		        // Swiping in this direction is ignored, so the lift does not click.
		        if (ignored)
		        	return true;
				break;
			}

			// Every event not returned from early also passes to the LinearLayout handling, whose
			// result is returned.
			result = super.onTouchEvent(ev);

		}

		return result;
	}
	
}
