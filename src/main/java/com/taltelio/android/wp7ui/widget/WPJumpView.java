/*
 * Builds a full-window alphabet jump grid: 27 letter tiles, "#" then a to z, laid out 4 across and
 * 7 down in portrait or 7 across and 4 down in landscape, each tile rotating in on every layout
 * pass. A tile click, a letter key or Back calls animateChildren, which rotates every tile out.
 * Only the first tile's exit animation reports to JumpViewListener, and its end callback removes
 * the whole view from the window manager, so the view must have been added through that window
 * manager. The keysEnabled flag is shared by the key handler and the listener.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.animation.WPRotateAnimation;

import java.util.Random;

/**
 * <p>Implementation of an alphabet selector</p>
 * <p>Listens for key presses when used as an overlay</p>
 */
public class WPJumpView extends ViewGroup {
    public static final String TAG = WPJumpView.class.getSimpleName();
    public static final String PACKAGE_NAME = WPJumpView.class.getPackage().getName();
    /**
     * Shared by every instance with a factor of 0.7; the accelerating curve drives the exit
     * rotation and the decelerating one the entry rotation.
     */
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(0.7f);
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(0.7f);
    private static final Random random = new Random();
    private static final boolean loggable = Log.isLoggable(TAG, Log.VERBOSE);

    // Listener
    private OnJumpListener listener;

    /*
     * Private Constants.
     */
    // Window flags; from API 11 on the hardware acceleration flag (0x1000000) is added.
    private static final int windowFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 21758306 : 4981090;
    /**
     * Index 0 is "#", so a letter sits one past its offset from a, and each tile's tag is the
     * first character of its entry.
     */
    private static final String[] letters = {"#", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m","n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    /*
     * Instance Members.
     */
    // Keys.
    private boolean keysEnabled = false;
    private boolean paused = false;
    /**
     * Set once addLetterViews has built the tiles, so a second call adds no duplicates.
     */
    private boolean generated = false;
    private boolean clicked = false;
    /**
     * In milliseconds; used for both the entry rotation in onLayout and the exit rotation in
     * animateChildren.
     */
    private int duration = 200; // ms

    // Theme
    private int color = ThemeColors.getCurrentThemeColor();
    private int emptyColor = 0;
    // 0 is the alphabet mode.
    private int mode = 0;

    // Animation
    private boolean animate = true;
    /**
     * One listener per view, created in the constructor and reused by every animateChildren call.
     */
    final JumpViewListener jumpViewListener;


    /*
     * Constructors.
     */
    public WPJumpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before the tiles are built, so the tiles take the color from the
        // layout XML rather than the theme default.
        loadAttributes(attrs);

        // Set up the listener
        jumpViewListener = new JumpViewListener(getContext(), this);

        addLetterViews();
    }

    /**
     * Same setup order as the two-argument constructor: attributes, then listener, then tiles.
     */
    public WPJumpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(attrs);

        // Set up the listener.
        jumpViewListener = new JumpViewListener(getContext(), this);

        addLetterViews();
    }


    /*
     * Setup Methods.
     */
    private void loadAttributes(AttributeSet attrs) {
        // Each lookup falls back to the field's current value when the attribute is absent, so
        // color keeps the current theme color unless the layout sets one.
        animate = attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "animate", animate);
        setColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "color", color));
        emptyColor = attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "emptyColor", emptyColor);
        postInvalidate();
    }

    /**
     * Adds one tile per letters entry, in order, so child index i shows letters[i], and every tile
     * is painted with the color held at that moment.
     */
    private void addLetterViews() {
        // Letter tiles are built once, and only in alphabet mode (mode 0).
        if (generated || mode != 0) return;

        // Set up the params for each child view.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        for (int i = 0, len = letters.length; i < len; i++) {
            WPTextView textView = new WPTextView(getContext());

            textView.setBackgroundColor(color);
            textView.setText(letters[i]);
            // The tag holds a Character; the click listener reads it back through
            // toString().charAt(0).
            textView.setTag(letters[i].charAt(0));
            textView.setOnClickListener(itemClickListener);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
            // Set the text gravity to bottom left.
            textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);

            // Set some other params for the view to reduce its size down to fit the letter shown in it.
            textView.setSingleLine();

            // Padding values are raw pixels and are not scaled by density.
            textView.setPadding(3, 0, 3, 3);

            // The params are shared by all tiles, but their wrap-content size plays no part,
            // because onLayout places each child with explicit bounds.
            addView(textView, params);
        }
        generated = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Splits the view into equal cells and walks the children row by row; any mode other than
        // 0 places nothing.
        final int count = getChildCount();
        final int width = getWidth();
        final int height = getHeight();
        // Whether or not we are in landscape mode.
        final boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (mode == 0) {
            final int cols = (landscape)? 7 : 4;
            final int rows = (landscape)? 4 : 7;

            final int xPadding = 9;
            final int yPadding = 9;

            int xMargin = 12;
            int yMargin = 12;

            // left and top both start at the 9 px padding.
            int left = xPadding;
            int top = yPadding;

            // Worked example, portrait at 480 x 800: vWidth is 480/4 - 12 = 108 and vHeight is
            // 800/7 - 12 = 102, so the first row starts at left 9, 126, 243 and 360.
            final int vWidth = (width / cols) - xMargin;
            final int vHeight = (height / rows) - yMargin;
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {

                    // The row break uses the child index, so it falls at indices 4, 8, 12 and so
                    // on in portrait even when an earlier child is GONE and took no cell.
                    if (i > 0 && i % cols == 0) {
                        left = xPadding;
                        top += vHeight + yPadding;
                    }
                    child.layout(left, top, left + vWidth, top + vHeight);

                    left += vWidth + xPadding;

                    // Animate each view
                    if (animate) {
                        // The entry animation turns from 90 to 0 degrees and is set again on every
                        // layout pass, so each relayout replays it.
                        Animation anim = new WPRotateAnimation(90, 0, true);
                        anim.setDuration(duration);
                        anim.setInterpolator(decelerateInterpolator);
                        child.setAnimation(anim);
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Only the view itself is measured; the tiles are never measured, and their size comes purely
     * from the grid in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * While keysEnabled is false, the first down press of A to Z or Back is handled here and other
     * keys go to the superclass; while it is true, every event is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!keysEnabled) {
            boolean handled = false;

            // Only process initial keyEvent.
            if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();

                switch (keyCode) {
                    // Letters from A-Z
                    case KeyEvent.KEYCODE_A:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_C:
                    case KeyEvent.KEYCODE_D:
                    case KeyEvent.KEYCODE_E:
                    case KeyEvent.KEYCODE_F:
                    case KeyEvent.KEYCODE_G:
                    case KeyEvent.KEYCODE_H:
                    case KeyEvent.KEYCODE_I:
                    case KeyEvent.KEYCODE_J:
                    case KeyEvent.KEYCODE_K:
                    case KeyEvent.KEYCODE_L:
                    case KeyEvent.KEYCODE_M:
                    case KeyEvent.KEYCODE_N:
                    case KeyEvent.KEYCODE_O:
                    case KeyEvent.KEYCODE_P:
                    case KeyEvent.KEYCODE_Q:
                    case KeyEvent.KEYCODE_R:
                    case KeyEvent.KEYCODE_S:
                    case KeyEvent.KEYCODE_T:
                    case KeyEvent.KEYCODE_U:
                    case KeyEvent.KEYCODE_V:
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_Y:
                    case KeyEvent.KEYCODE_Z:
                        // Key codes A to Z are contiguous, so KEYCODE_C gives index 2 + 1 = 3,
                        // which is "c".
                        if (listener != null) {
                            // Skip the leading "#" entry.
                            final char c = letters[keyCode - KeyEvent.KEYCODE_A + 1].charAt(0);
                        }

                        // Prevent further key presses.
                        animateChildren();

                        handled = true;
                        break;

                    // Back closes the grid through the same exit path as a letter.
                    case KeyEvent.KEYCODE_BACK:
                        // Prevent further key presses.
                        animateChildren();

                        handled = true;
                        break;

                    default:
                        // Any other key is passed to the super class.
                }
            }
            // Unhandled keys, key ups and repeats fall through to normal dispatch.
            return (handled)? handled : super.dispatchKeyEvent(event);
        }
        // Returning true stops the event from reaching the tiles or the superclass.
        return true;
    }

    /*
     * Animation Methods.
     */
    public final void animateChildren() {
        // Sets a -90 degree exit rotation on every child and then redraws to start them.
        final int cnt = getChildCount();

        // Without animation the view is removed right away.
        if (!animate) {
            // Without animation the view is removed from the window at once, before the exit
            // animations are set.
            jumpViewListener.removeJumpView();
        }

        // Begin the animations.
        for (int i = 0; i < cnt; i++) {
            final View child = getChildAt(i);

            // Rotates from 0 to -90, the reverse of the entry rotation in onLayout.
            Animation anim = new WPRotateAnimation(0, -90, false);
            anim.setDuration(duration);
            anim.setInterpolator(accelerateInterpolator);

            // Only the first will do.
            if (i == 0)
                anim.setAnimationListener(jumpViewListener);

            child.setAnimation(anim);
        }

        // Starts the newly set animations on the next draw.
        invalidate();
    }


    /*
     * Listeners (Click, Animation).
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The clicked flag is set only when a listener is present, but animateChildren runs
            // either way.
            if (listener != null) {
                clicked = true;

                final char tag = v.getTag().toString().charAt(0);
            }

            // Animate the entire jumpView;
            animateChildren();
        }
    };
    /**
     * A static nested class holding an explicit reference to its view, so it can be built inside
     * the view's constructor.
     */
    private static final class JumpViewListener implements Animation.AnimationListener {
        private final WindowManager windowManager;
        private final Context context;
        private final WPJumpView jumpView;

        private boolean finished = false;

        private JumpViewListener(Context context, WPJumpView jumpView) {
            this.context = context;
            this.jumpView = jumpView;
            // The window manager comes from the context passed in, and the jump view is later
            // removed from this same instance.
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Reset keysEnabled and paused before the view leaves the window.
            jumpView.enableKeys();
            jumpView.unpause();

            // Remove the jumpView from the window.
            removeJumpView();
        }

        public final void removeJumpView() {
            // removeView requires that jumpView was added through this same window manager.
            windowManager.removeView(jumpView);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // Nothing
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // Resets keysEnabled to false as soon as the first tile's exit animation starts.
            jumpView.enableKeys();
        }
    }

    public final void unpause() {
        paused = false;
    }

    public final void enableKeys() {
        // Stores false, which is the value under which dispatchKeyEvent handles letter and Back
        // keys itself.
        keysEnabled = false;
    }


    /*
     * Get and Set Methods.
     */
    private void setColor(int color) {
        // Only stores the value and invalidates; tiles already built keep the background they were
        // given in addLetterViews.
        this.color = color;
        postInvalidate();
    }


    /*
     * Saved states.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Saves the parent state with the animate flag and the color; the mode and key flags are
        // not saved.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());

        // Animation.
        bundle.putBoolean("animate", animate);
        bundle.putInt("color", color);

        // Return
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Retrieve the bundle so that the public members and super class may be restored.
        final Bundle bundle = (Bundle) state;
        // The cast requires that the state is the Bundle built by onSaveInstanceState.
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));

        // Restore the other properties.
        // Animation.
        animate = bundle.getBoolean("animate");
        // The restored color reaches only the field, not the existing tiles.
        setColor(bundle.getInt("color"));
    }


    /*
     * Listener interface for jump events.
     */
    public static interface OnJumpListener {
    }
}
