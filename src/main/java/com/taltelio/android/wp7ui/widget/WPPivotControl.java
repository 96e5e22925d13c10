package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.taltelio.android.wp7ui.menu.DisplayConfig;
import com.taltelio.android.wp7ui.menu.MotionVelocityTracker;

/**
 * This view is designed to be a top-level view to the activity's layout.
 * This control is an implementation of the Pivot animation
 * commonly used on Windows Phone devices.
 * This simplified view implements a viewpager with a header and swipe and fling support.
 */
public class WPPivotControl extends LinearLayout implements WPPivotHeader.TabHeaderListener {

    /**
     * Sets the {@link String} constant to use for debugging.
     */
    public static final String TAG = WPPivotControl.class.getSimpleName();
    /**
     * This is read once when the class loads, so changing the log level later has no effect.
     */
    private static boolean DEBUG = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);

    /**
     * 0 means resting and 1 means a horizontal drag; any nonzero value makes onInterceptTouchEvent
     * take over the gesture.
     */
    private int mTouchState;
    private int mStartScrollX;

    private boolean mLongPressPending = true;
    /**
     * 0xff marks that no pointer is active; interception ignores ACTION_MOVE while it holds.
     */
    private int mActivePointerId = 0xff;

    private int mCurrentTab;

    /**
     * Set once vertical movement wins; it blocks horizontal drag detection in interception until
     * ACTION_UP clears it.
     */
    private boolean mScrollLocked = false;

    /**
     * Sets the {@link MotionVelocityTracker} to use for flinging and other
     * touch events. Such as swiping. etc.
     */
    private MotionVelocityTracker mFlingTracker;

    /**
     * Touch slop, maximum fling velocity and paging slop
     * used for swiping and flinging between tabs.
     */
    private int mTouchSlop, mMaxVelocity, mPagingSlop;

    /**
     * Sets the {@link TabChangeListener} to use for scrolling events.
     */
    private TabChangeListener mListener;

    /**
     * Scroll positions and titles registered for each tab.
     */
    private int[] mTabPositions;
    private String[] mTabTitles;
    private int mTabCount;

    /**
     * Sets the touch coordinates.
     */
    private float mDownX, mDownY;

    /**
     * Whether tab switching is locked and whether animations are ignored.
     */
    private boolean mLocked, mIgnoreAnimations;

    /**
     * Text transform applied to tab titles: 1 for uppercase, 2 for lowercase.
     */
    private int mTextTransform;

    /**
     * The current scroll position of the {@link WPPivotControl}
     * component.
     */
    private int mScrollPosition;

    /**
     * The {@link WPPivotHeader} showing the tab titles and the
     * {@link WPPivotView} holding the tab contents.
     */
    private WPPivotHeader mTabsContainer;
    private WPPivotView mTabsView;

	/******************************
     * INHERITED CONSTRUCTOR LOGIC
     ******************************/

    /**
     * {@inheritDoc}
     */
    public WPPivotControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs must not be null. Only "uppercase" and "lowercase" are recognised; any other value
        // or no value leaves 0, which means no transform.
        String transform = attrs.getAttributeValue("http://schema.wp7ui.example/wp7ui", "textTransform");
        
        if ("uppercase".equals(transform)) {
        	mTextTransform = 1;
        } else if ("lowercase".equals(transform)) {
        	mTextTransform = 2;
        }
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setHapticFeedbackEnabled(false);
        setOrientation(LinearLayout.VERTICAL);
        DisplayConfig config = DisplayConfig.getInstance(getContext());
        mTouchSlop = config.getTitleTextSize(); mMaxVelocity = config.getAnimationDuration(); mPagingSlop = config.getIconSize(); mIgnoreAnimations = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        final int count = getChildCount();
        // Both arrays are sized by the XML child count, so addTab accepts exactly that many tabs.
        mTabPositions = new int[count];
        mTabTitles = new String[count];

        View[] tmpChildren = new View[count];

        for(int i = 0; i < count; i++){
            tmpChildren[i] = getChildAt(i);
        }
        // The XML children are detached first so each has no parent when it is reparented into
        // mTabsView; a view can have only one parent.
        detachAllViewsFromParent();

        final int newChildCount = tmpChildren.length;

        mTabsContainer = new WPPivotHeader(getContext());
        mTabsContainer.setTabHeaderListener(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTabsContainer.setLayoutParams(layoutParams);
        // The header is added before the content so the vertical layout places the titles above
        // the pages.
        addView(mTabsContainer);

        mTabsView = new WPPivotView(getContext());

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTabsView.setLayoutParams(layoutParams);

        for (int i = 0; i < newChildCount; i++) {
            mTabsView.addView(tmpChildren[i]);
        }
        addView(mTabsView);
        super.onFinishInflate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTabHeaderClicked(int index) {
        if (DEBUG) android.util.Log.v(TAG, index + " tab header was clicked.");
    	setCurrentTab(index, -1, true, 2, -1);
    }

    @Override 
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int childCount = mTabsView.getChildCount();
        // With tab switching locked or only one page, every touch is left to the children.
        if (mLocked || childCount == 1 || ( mLocked && childCount == 1 )) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        // The tracker is created lazily and shared by both touch handlers; UP and CANCEL release
        // it.
        if (mFlingTracker == null) {
            mFlingTracker = MotionVelocityTracker.obtain();
        }

        mFlingTracker.addMovement(ev);

        final int action = ev.getAction();
        if (DEBUG) android.util.Log.v(TAG, "onInterceptTouchEvent: " + (action & MotionEvent.ACTION_MASK));

        /*
         * If we are currently in a drag state
         * from the previous touch events, then
         * go ahead and return true in order to 
         * intercept touch events for it.
         */
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && mTouchState == 1) {
            if (DEBUG) android.util.Log.v(TAG, "Intercepting touch events");
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP :
            	
            	mTouchState = 0;
            	mLongPressPending = false;
                mScrollLocked = false;
            	mActivePointerId = 0xff;
            	
            	if (mFlingTracker != null) {
                    mFlingTracker.recycle();
                    mFlingTracker = null;
                }
            	
                break;

            case MotionEvent.ACTION_CANCEL : 
            	
            	mTouchState = 0;
            	mActivePointerId = 0xff;
            	
            	if (mFlingTracker != null) {
                    mFlingTracker.recycle();
                    mFlingTracker = null;
                }
            	
                break;

                /*
                 * When the user pressed
                 * (or started the use of touch events, go ahead
                 * and get the first pointer id to use for touch tracking.
                 * Then, set the current scrolling positions
                 * and set whether or not long presses are allowed.
                  * 
                  * Also, get the raw down touch coordinates.
                 */
            case MotionEvent.ACTION_DOWN : {
            	
            	mStartScrollX = getScrollX();
                // The newest pointer, the last index, becomes the one tracked for the drag.
                mActivePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                mDownX = ev.getX(pointerIndex);
                mDownY = ev.getY(pointerIndex);
                
                mLongPressPending = true;

                mTouchState = 0;
                break;
            }

            case MotionEvent.ACTION_MOVE : {
                    if (mScrollLocked || mActivePointerId == 0xff) {
                        break;
                    }

                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);                    
                    final int xDiff = (int) Math.abs(x - mDownX);
                    final int yDiff = (int) Math.abs(y - mDownY);

                    // Passing the paging slop starts a drag even with vertical motion;
                    // onTouchEvent checks only the touch slop.
                    final boolean xPastPagingSlop = xDiff > mPagingSlop;
                    final boolean xMoved = xDiff > mTouchSlop;
                    final boolean yMoved = yDiff > mTouchSlop;

                    /*
                     * Start dragging when the X axis exceeds the paging slop,
                     * or when the X axis exceeds the touch slop while the
                     * Y axis does not.
                     */
                    if (xPastPagingSlop || (!yMoved && xMoved)) {
                        mTouchState = 1;
                    }

                    /*
                     * In the case that the X or the Y movement exceeds
                     * it's slop, then go ahead and cancel the 
                     * long press runnables.
                     */
                    if ((xMoved || yMoved) && mLongPressPending) {
                        mLongPressPending = false;

                        // This cancels long presses on the direct children, the header and the
                        // pivot view, whereas onTouchEvent cancels only on the current page.
                        final int tabsChildCount = getChildCount();
                        for (int i = 0; i < tabsChildCount; i++) {
                            View currentView = getChildAt(i);
                            if (currentView != null) {
                                currentView.cancelLongPress();
                            }
                        }
                    }

                    /*
                     * In the case that only the Y axis moved, lock
                     * horizontal dragging out for the rest of this gesture.
                     */
                    if (yMoved && !xMoved) {
                        mScrollLocked = true;
                        break;
                    }
                    break;
                }

            case MotionEvent.ACTION_POINTER_UP : {
                    onSecondaryPointerUp(ev);
                    break;
                }

            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children, which then receive
        // ACTION_CANCEL.
        final boolean result = mTouchState != 0;
        if (DEBUG) android.util.Log.v(TAG, "Intercepting touch events: " + Boolean.toString(result));
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int childCount = mTabsView.getChildCount();
        // Returning false here on ACTION_DOWN means no further events of this gesture arrive.
        if (mLocked || childCount == 1 || ( mLocked && childCount == 1 )) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }

        if (mFlingTracker == null) {
            mFlingTracker = MotionVelocityTracker.obtain();
        }

        mFlingTracker.addMovement(ev);

        final int action = ev.getAction();
        if (DEBUG) android.util.Log.v(TAG, "onTouchEvent: " + (action & MotionEvent.ACTION_MASK));

        switch (action & MotionEvent.ACTION_MASK) {
    
            case MotionEvent.ACTION_DOWN : {
            	
            	mStartScrollX = getScrollX();
                mActivePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                mDownX = ev.getX(pointerIndex);
                mDownY = ev.getY(pointerIndex);
                break;
            }

            case MotionEvent.ACTION_MOVE : {
                    if (DEBUG) android.util.Log.v(TAG, "mTouchState=" + mTouchState);

                    if (mTouchState == 1) {
                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        final float x = ev.getX(pointerIndex);
                        // Moving the finger left increases the scroll: with start scroll 0, down
                        // at 300 and the finger now at 200, the offset is 100.
                        final float translateX = (mStartScrollX + mDownX - x);
                        
                        final int scrollX = (int) translateX;
                        
                        /*
         				 * This code is used to scroll the header and the view
         				 * simulateneously and smoothly.
         				 * 
         				 * In other words, it re-implements the WP7 slide animation.
         				 */
						final WPTextView currentTitle = mTabsContainer.getCurrentTabView();
						
						final int startX = currentTitle.getLeft();
						// The neighbour tab's width is used while the header is scrolled left of
						// the current tab, and the current tab's own width otherwise.
						int tabWidth = ( mTabsContainer.getScrollX() < startX ? mTabsContainer.getNeighborTabView() : currentTitle ).getWidth();
						
						// The header moves in proportion to the content, scaled by the ratio of
						// tab width to control width: with the control 480 wide, a tab 120 wide
						// and scrollX 240, the header ends 60 pixels past the current tab's left
						// edge.
						final int endX = startX + ((scrollX * tabWidth) / getWidth());
						mTabsContainer.scrollTo( endX, 0 );
                        
                        // The content offset is measured from the left edge of the current page,
                        // not from the first page.
                        mTabsView.scrollTo(scrollX + mTabsView.getCurrentView().getLeft(), 0);

                        break;
                    }
                    else if (mTouchState == 0) {
                    	
                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);                   
                        final int xDiff = (int) Math.abs(x - mDownX);
                        final int yDiff = (int) Math.abs(y - mDownY);

                        final boolean xMoved = xDiff > mTouchSlop;
                        final boolean yMoved = yDiff > mTouchSlop;

                        /*
                         * Start dragging when the X axis exceeds the touch slop
                         * while the Y axis does not.
                         */
                        if (!yMoved && xMoved) {
                            mTouchState = 1;
                        }

                        /*
                         * In the case that the X or the Y movement exceeds
                         * it's slop, then go ahead and cancel the 
                         * long press runnables.
                         */
                        if ((xMoved || yMoved) && mLongPressPending) {
                            mLongPressPending = false;
                            View currentPage = mTabsView.getCurrentView();
                            if ( currentPage != null ) {
                            	currentPage.cancelLongPress();
                            }
                        }
                    }
                    break;
                }

            case MotionEvent.ACTION_UP : {
            	
                    if (mTouchState == 1) {
                    	
                        mFlingTracker.computeCurrentVelocity(mMaxVelocity);
                        final int velocityX = (int) mFlingTracker.getXVelocity(mActivePointerId);

                        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                        final float x = ev.getX(pointerIndex);
                        final int pageWidth = mTabsView.getWidth();
                        final int scrollX = mTabsView.getScrollX();
                        final int oldScrollX = pageWidth * mCurrentTab;
                        // posOffset is the scroll inside one page, and pageOffset is positive past
                        // the page's midpoint: with width 480 and scrollX 1100, posOffset is 140,
                        // pageOffset is -100, and whichTab is the previous tab.
                        final int posOffset = scrollX % pageWidth;
                        final int pageOffset = posOffset - pageWidth / 2;
                        final int whichTab = (pageOffset > 0 ? mCurrentTab + 1 : mCurrentTab - 1);
                        // A fling needs the finger to travel more than a quarter of the view
                        // width, for example 120 pixels on a 480-wide view, on top of the velocity
                        // check below.
                        final boolean isFling = Math.abs(mDownX - x) > pageWidth * 0.25f;
                        if (isFling) {
                            if (DEBUG)  {
                                android.util.Log.v(TAG, "isFling, mCurrentTab = " + mCurrentTab + " whichTab=" + whichTab + " mScrollX = " + scrollX
                                        + " scrolledPos=" + pageOffset + " velocityX=" + velocityX);
                            }
                        }

                        // A fast move to the right goes to the previous tab with direction 1, and
                        // a fast move to the left goes to the next tab with direction 2.
                        if (velocityX > 450 && isFling ) {
                            scrollToTabWithDirection(mCurrentTab - 1, 1 );
                        }
                        else if (velocityX < -450 && isFling ) {
                            scrollToTabWithDirection(mCurrentTab + 1, 2);
                        }
                        else if (Math.abs(scrollX - oldScrollX) > pageWidth / 2) {
                            scrollToTabWithDirection(whichTab, pageOffset < 0 ? 1 : 2 );
                        }
                        else {
                            scrollToTabWithDirection( mCurrentTab, pageOffset < 0 ? 1 : 2 );
                        }
                    }
                    
                    mTouchState = 0;
                    mActivePointerId = 0xff;

                    if (mFlingTracker != null && mActivePointerId == 0xff) {
                        mFlingTracker.recycle();
                        mFlingTracker = null;
                    }
                    break;
				}

            case MotionEvent.ACTION_CANCEL: {
                	
                    if (mFlingTracker != null) {
                        mFlingTracker.recycle();
                        mFlingTracker = null;
                    }
                    mTouchState = 0;
                    mActivePointerId = 0xff;
					break;
				}

            case MotionEvent.ACTION_POINTER_UP : {
                    onSecondaryPointerUp(ev);
                    break;
                }

            case MotionEvent.ACTION_POINTER_DOWN : {
                    final int index = ev.getPointerCount() - 1;
                    // The drag goes on from where the pages are, measured from the new finger.
                    mDownX = ev.getX(index);
                    mDownY = ev.getY(index);
                    mStartScrollX = mTabsView.getScrollX() - mTabsView.getCurrentView().getLeft();
                    mActivePointerId = ev.getPointerId(index);
                    break;
                }

            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Handles screen scrolling and switching to
     * screens based on keys.
     * @param event {@link KeyEvent} information.
     * @return whether (or not) keys are dispatched
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children get the first chance at key events; arrows page only when nothing below used
        // them.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        final int childCount = mTabsView.getChildCount();
        boolean handled = false;
        if (mLocked || childCount == 1 || ( mLocked && childCount == 1 )) {
            // With paging unavailable, focus is passed to the right instead.
            if (isFocused()) {
                View currentFocused = findFocus();
                if (currentFocused == this) {
                    currentFocused = null;
                }
                View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, View.FOCUS_RIGHT);
                handled =  nextFocused != null && nextFocused != this && nextFocused.requestFocus(View.FOCUS_RIGHT);
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Moving left from tab 0 reaches the last tab, because setCurrentTab wraps the
                    // index.
                    scrollToTab(mCurrentTab - 1);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scrollToTab(mCurrentTab + 1);
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the pointer going up comes from the action bits; the other of the first two
        // pointers takes over.
        final int oldPointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int newPointerIndex = oldPointerIndex == 0 ? 1 : 0;
        final int pointerId = ev.getPointerId(oldPointerIndex);


        if (pointerId == mActivePointerId) {
            mDownX = ev.getX(newPointerIndex);
            mDownY = ev.getY(newPointerIndex);
            // The drag origin restarts from the new pointer at the pages' current offset and the
            // velocity history is cleared, so samples from the two fingers are not mixed.
            mStartScrollX = mTabsView.getScrollX() - mTabsView.getCurrentView().getLeft();
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mFlingTracker != null) {
                mFlingTracker.reset();
            }
        }
    }

    private void scrollToTab(int tabIndex) {
        final boolean isScrollingRight = (mCurrentTab < tabIndex || ( mCurrentTab == mTabsView.getChildCount() && tabIndex == 0 ));
        setCurrentTab(tabIndex, -1, true, isScrollingRight ? 2 : 1, -3);
    }

    private void scrollToTabWithDirection(int tabIndex, int direction) {
        setCurrentTab(tabIndex, -1, true, direction, -3);
    }

    private void setCurrentTab(int position, int pivotAnimation, boolean shouldScroll, int direction, int headerAnimation) {
        // Locked or single-page controls ignore every tab change, including restores and header
        // clicks.
        if (mLocked || mTabsView.getChildCount() == 1) {
            return;
        }

        /*
         * Abort any of the fling or over scroll animations
         * if they are still in progress.
         */
        if (!mTabsView.getScroller().isFinished()) {
        	mTabsView.getScroller().abortAnimation();
        }

        if (!mTabsContainer.getScroller().isFinished()) {
        	mTabsContainer.getScroller().abortAnimation();
        }

        // This compares against the raw position before wrapping. With 3 tabs, current tab 0 and
        // position 3, the index wraps back to 0 but changingTabs is still true.
        final boolean changingTabs = this.mCurrentTab != position;

        // Set the current Index.
        mCurrentTab = IndexUtils.wrapIndex(position, mTabsView.getChildCount());

        // mTabPositions holds the values registered through addTab; slots never registered stay 0.
        mScrollPosition = this.mTabPositions[mCurrentTab];
        this.mTabsContainer.setCurrentTab(mCurrentTab, headerAnimation, direction);
        mTabsView.setCurrentTab( mCurrentTab, pivotAnimation, direction );

        if (mListener != null && changingTabs && shouldScroll) {
            // TabChangeListener declares no callback, so nothing is notified.
            final TabChangeListener listener = this.mListener;
            final int scrollPosition = this.mScrollPosition;
        }
        awakenScrollBars();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus goes to the page shown in the pivot view.
        final View child = mTabsView.getChildAt(mCurrentTab);
        if (child != null) {
            return child.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        final int childCount = getChildCount();

        for(int i = 0; i < childCount; i++){
            View currentView = getChildAt(i);

            // Only the header and the pivot view are drawn; any other child is skipped.
            if(currentView instanceof WPPivotView || currentView instanceof WPPivotHeader){
                drawChild(canvas, currentView, drawingTime);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putInt("tab", mCurrentTab);
        bundle.putInt("transform", mTextTransform);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // state must be the Bundle built by onSaveInstanceState; any other Parcelable throws
        // ClassCastException.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        if (DEBUG)android.util.Log.v(TAG, "Restoring to tab: " + bundle.getInt("tab"));
        // mTextTransform is read only in addTab, so restoring it changes only titles added after
        // this call.
        mTextTransform = bundle.getInt("transform"); 
        // shouldScroll is false so a restore is not treated as a user tab change.
        setCurrentTab( bundle.getInt("tab"), 0, false, 2, -2 );
    }

    /**
     * Registers a tab with its scroll position and title. Once all
     * tabs are registered, the titles are handed to the header.
     * @param scrollPosition The scroll position of the {@link WPPivotView}.
     * @param tabResourceId The resource ID of the tab.
     * @return the current {@link WPPivotControl} object.
     */
    public final WPPivotControl addTab( int scrollPosition, int tabResourceId ) {
    	String title;
    	// Calls beyond the child count only log a warning and are ignored.
    	if ( mTabCount == mTabPositions.length ) {
    		android.util.Log.w( TAG, "You have already set all of your tabs." );    		
    	} else {
	    	title = getContext().getResources().getString(tabResourceId);
	    	if ( mTabCount == mTabPositions.length ) {
	    		android.util.Log.w( TAG, "You have already set all of your tabs." );    		
	    	} else {
	    		if (title != null && mTextTransform == 1) {
		    		title = title.toUpperCase();
		    	} else if (title != null && mTextTransform == 2) {
		    		title = title.toLowerCase();
		    	}
	    		
		    	mTabPositions[mTabCount] = scrollPosition;
		    	mTabTitles[mTabCount] = title;
		    	mTabCount++;
		    	
		    	// The header gets the titles once, when the last slot is filled; earlier calls
		    	// only record them.
		    	if ( mTabCount == mTabPositions.length ) {
		    		mTabsContainer.setTabTitles( mTabTitles );
		    	}
	    	}
    	}
        return this;
    }

    public final void updateHeader() {
    	mTabsContainer.updateTabs();
    }
    
    public final void resetHeader() {
    	mTabsContainer.resetTabs(WPTextView.HELVETICA_MEDIUM);
    }
    
    public interface TabChangeListener { }

    public static final class IndexUtils {

        /**
         * size must be positive, because zero throws ArithmeticException. For example, index -1
         * with size 4 gives 3, and index 5 with size 4 gives 1.
         */
        public static final int wrapIndex(int index, int size) {
            index = index % size;
            if (index < 0) {
                index = (index + size);
            }
            return index;
        }
    }

}
