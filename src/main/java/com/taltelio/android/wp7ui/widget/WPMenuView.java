/*
 * Builds the command bar as a LinearLayout that holds one inner container of Icon views and draws
 * three menu dots over its background. The display rotation is read when the bar and each Icon are
 * built: it sets whether the container stacks icons vertically (rotation 90 or 270) or
 * horizontally, where onDraw puts the dots, and on which side of each Icon its drawable sits. Each
 * Icon swaps between a normal and a pressed drawable on touch, with -1 meaning no drawable. Key
 * downs can be consumed at the bar level while the other key events pass on.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.ThemeColors;

/**
 * <p>LinearLayout Style implementation of a Menu View.</p>
 * <p>Creates the command bar at the bottom of the screen.</p>
 */
public class WPMenuView extends LinearLayout {
    public static final String TAG = WPMenuView.class.getSimpleName();

    private Resources resources;
    private DisplayMetrics metrics;

    // Drawing members.
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean keysLocked = false;
    private boolean touching = false;
    private int selectedIndex = -1;
    private final Handler handler = new Handler();
    private final Rect clipBounds = new Rect();
    private final Rect contentBounds = new Rect();
    private LinearLayout iconContainer;

    /**
     * Each spacing is a dp count turned into pixels and rounded to the nearest whole pixel; at
     * density 1.5, tinySpacing is (int) (9 + 0.5) = 9.
     */
    private final int tinySpacing;
    private final int smallSpacing;
    private final int mediumSpacing;
    private final int largeSpacing;
    private final int hugeSpacing;
    /**
     * Scaled by density in the same way as the spacings, so at density 2 it is 2000.
     */
    private final int longDelay;

    public WPMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = context.getResources().getDisplayMetrics().density;

        tinySpacing = (int) (density * 6 + 0.5f);
        smallSpacing = (int) (density * 100 + 0.5f);
        mediumSpacing = (int) (density * 150 + 0.5f);
        largeSpacing = (int) (density * 200 + 0.5f);
        hugeSpacing = (int) (density * 2000 + 0.5f);
        longDelay = (int) (density * 1000 + 0.5f);

        setupLayout();
    }

    public WPMenuView(Context context) {
        this(context, null);
    }

    /*
     * Methods that prepare the views.
     */
    private void setupLayout() {
        // The background depends on the theme at construction time and is not updated later.
        setBackgroundColor(ThemeColors.isDarkTheme() ? ThemeColors.GRAY_31 : ThemeColors.TRANSPARENT_GRAY_178);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        iconContainer = new LinearLayout(getContext());

        final int orientation = getDisplayOrientation(getContext());

        // Rotation is read once here, so turning the device does not restack the icons of an
        // existing bar.
        iconContainer.setOrientation((orientation == Surface.ROTATION_90 ||
                orientation == Surface.ROTATION_270)
                ? VERTICAL : HORIZONTAL);
        setGravity(Gravity.CENTER);
        iconContainer.setGravity(Gravity.CENTER);

        // The container is made focusable and clickable so it can take focus and touches itself,
        // not only through its icons.
        iconContainer.setFocusable(true);
        iconContainer.setFocusableInTouchMode(true);
        iconContainer.setClickable(true);

        addView(iconContainer);
    }

    public final void addIcon(Icon icon) {
        // Icons are appended in call order and follow the container's stacking direction.
        iconContainer.addView(icon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set up the paint for the menu dots.
        paint.setColor(ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        // Draw the menu dots.
        final float r = 4;

        final int orientation = getDisplayOrientation(getContext());

        // In portrait rotations three dots run across the top; in landscape rotations they run
        // down one side. Other values draw nothing.
        switch (orientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                final float yStart = dpToPx(16);
                // For example, with width 480 the dots sit at x 408, 424 and 440 (0.85 × 480 plus
                // steps of 16) and y 16, each of radius 4 px.
                final float xStart = dpToPx(getWidth() * 0.85f);

                for (int i = 0; i < 3; i++)
                    canvas.drawCircle(xStart + i * 16, yStart, r, paint);
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // Rotation 270 puts the dot column 16 px from the right edge and starts it at 85%
                // of the height; rotation 90 puts it 16 px from the left edge and starts it at
                // 15%.
                final float x = dpToPx((orientation == Surface.ROTATION_270) ? getWidth() - 16 : 16);
                final float y = (orientation == Surface.ROTATION_270) ? dpToPx(getHeight() * 0.85f) : dpToPx(getHeight() * .15f);

                // Draw the menu dots.
                for (int i = 0; i < 3; i++)
                    canvas.drawCircle(x, y + i * 16, r, paint);
                break;
            default:
        }
    }

    // Resolves a pixel value against the display metrics.
    private float dpToPx(float dp) {
        // Resources and metrics are fetched lazily and cached, but with COMPLEX_UNIT_PX
        // applyDimension returns the input unchanged, so dpToPx(16) is 16 at any density.
        if (resources == null)
            resources = getContext().getResources();
        if (metrics == null)
            metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, metrics);
    }

    /*
     * Icon shown in the menu.
     */
    public static final class Icon extends WPTextView {
        /**
         * -1 marks no drawable; applyDrawable turns it into 0 before it reaches the platform.
         */
        private int normalDrawable = -1;
        private int pressedDrawable = -1;
        private int orientation;

        public Icon(Context context) {
            super(context);

            init();
        }

        public Icon(Context context, AttributeSet attrs) {
            super(context, attrs);

            // init reads the rotation first, so the drawable from the attributes goes to its side.
            init();
            // The attribute drawable is applied after init because applyDrawable needs the
            // orientation that init stores.
            loadAttributes(attrs);
        }

        public Icon(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            init();
            loadAttributes(attrs);
        }

        private void loadAttributes(AttributeSet attrs) {
            setNormalDrawable(attrs.getAttributeResourceValue(
                    "http://schema.wp7ui.example/wp7ui",
                    "src", -1));

            // Only stored here; it is shown on the next touch down.
            pressedDrawable = attrs.getAttributeResourceValue(
                    "http://schema.wp7ui.example/wp7ui",
                    "srcDown", -1);
        }

        private void init() {
            // Sets both the text gravity below and which side applyDrawable uses.
            orientation = getDisplayOrientation(getContext());
            setCompoundDrawablePadding(12);
            setPadding(2, 2, 2, 2);
            setTextColor(ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK);
            // Unit 6 is no defined unit, so the resulting text size is zero.
            setTextSize(6, 1.0f);
            setClickable(true);

            // Set the gravity.
            switch (orientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    setGravity(Gravity.CENTER);
                    break;

                case Surface.ROTATION_90:
                    setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    break;

                case Surface.ROTATION_270:
                    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    break;

                default:
            }
        }

        public final void setPressedDrawable(int resId) {
            pressedDrawable = resId;
        }

        public final void setNormalDrawable(int resId) {
            normalDrawable = resId;
            // Shown at once on the side chosen by the stored orientation.
            applyDrawable(normalDrawable);
        }

        /**
         * Returns the intrinsic width or height of the first non-null compound drawable, checked
         * left, top, right, bottom, or -1 if there is none.
         */
        public final int getDrawableSize(boolean width) {
            Drawable[] drawables = getCompoundDrawables();
            for (Drawable d : drawables) {
                if (d == null)
                    continue;
                return (width) ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
            }
            return -1;
        }

        private final void applyDrawable(int resId) {
            // The platform takes 0 for no resource.
            if (resId == -1) resId = 0;
            // Portrait rotations place the drawable above the text, rotation 90 on the left and
            // rotation 270 on the right; any other value leaves the drawables as they were.
            switch (orientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                    break;

                case Surface.ROTATION_90:
                    setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                    break;

                case Surface.ROTATION_270:
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                    break;

                default:
            }
        }

        @Override
        public final boolean onTouchEvent(MotionEvent e) {
            // A disabled icon keeps its current drawable and skips the swap.
            if (!isEnabled()) return super.onTouchEvent(e);

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without a pressed drawable the normal one stays during the press.
                    if (pressedDrawable != -1)
                        applyDrawable(pressedDrawable);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Cancel restores the normal drawable as well, so a drag away from the icon
                    // does not leave it looking pressed.
                    applyDrawable(normalDrawable);
                    break;

                default:
            }
            // The superclass still gets every event, so click handling goes on after the drawable
            // swap.
            return super.onTouchEvent(e);
        }
    }

    /*
     * Key handling; key downs are swallowed while keys are locked and the view is disabled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean keyDown = (event.getAction() == KeyEvent.ACTION_DOWN);

        if (keyDown) {
            // A key down passes on unless keysLocked is set and the view is disabled at the same
            // time.
            if (!keysLocked || isEnabled()) {
                return super.dispatchKeyEvent(event);
            }
            return true;
        } else {
            // Key ups and other actions always pass, so a down that reached a child gets its
            // matching up.
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /*
     * Methods that detect the orientation of the device.
     */
    // Function to get the device orientation
    public static final int getDisplayOrientation(Context context) {
        // Display.getOrientation returns a Surface.ROTATION_* value, the rotation from the
        // display's natural orientation, which every caller in the bar switches on.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getOrientation();
    }
}
