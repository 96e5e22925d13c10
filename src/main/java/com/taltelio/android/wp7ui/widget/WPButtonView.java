/*
 * A Button that draws its own framed background and text color from a small state machine, and can
 * forward clicks to a dialog listener. Touch, focus, enable and window events all call applyState,
 * which picks a frame style from the theme and the inDialog flag, then records the new state and
 * calls the onStateApplied hook for subclasses. Most states skip redrawing when already current,
 * so several callers first change the state field to force a redraw. The frame padding is read
 * once in the constructor and reused for every frame.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.drawable.DrawableFactory;

/**
 * A custom button implementation.
 */
public class WPButtonView extends Button implements View.OnClickListener {

    /** A logger tag */
    public static final String TAG = WPButtonView.class.getSimpleName();

    /**
     * Button state codes.
     */
    protected static final int STATE_DEFAULT = -2763;
    protected static final int STATE_PRESSED = -3671;
    protected static final int STATE_RELEASED = -4562;
    protected static final int STATE_DISABLED = -5923;

    /**
     * Internal state trackers.
     */
    protected int state;
    private boolean inDialog = false;

    /**
     * The padding of the button frame.
     */
    private int padding;

    /**
     * A handler for associated dialogs.
     */
    private DialogState dialogState =
            new DialogState();
    
    /**
     * A simple holder for the Dialog and OnClickListener
     */
    private static final class DialogState {
    	
    	/**
    	 * A do-nothing on click operation as the default.
    	 */
    	public DialogInterface.OnClickListener listener =
    			new DialogInterface.OnClickListener() {
    		// Default no-op, so the listener is non-null until someone calls
    		// setDialogClickListener with null.
    		@Override
    		public final void onClick(DialogInterface dialog, int which) { }
    	};
    	
    	public WPDialog dialog = null;
    	public int which;
    	
    	private DialogState() { }
    }

    /**
     * Constructor without an attribute set.
     * @param context The {@link Context}.
     */
    @SuppressWarnings("unused")
    public WPButtonView(Context context) {
        this(context, null);
    }

    public WPButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }
    
    /**
     * Default constructor.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WPButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(attrs != null) {
            if(attrs != null) {
                // Reads the boolean inDialog attribute, falling back to the field's current value
                // (false).
                setInDialog(attrs.getAttributeBooleanValue(
                        "http://schema.wp7ui.example/wp7ui", "inDialog", inDialog));
            }

        }

        FontManager.loadFonts(getContext().getAssets());

        // Resolve padding
        int topPadding = getPaddingTop();
        // Uses the layout's top padding, or 18 when it is zero or negative, for both frame padding
        // arguments in every applyState call.
        this.padding = (topPadding > 0) ? getPaddingTop() : 18;

        setFocusable(true);
        setTypeface(FontManager.getInstance().getRegular());

        setGravity(Gravity.CENTER);
        setOnClickListener(this);

        applyState(STATE_DEFAULT);
    }

    /**
     * Apply the given state to the drawable.
     * Frame styles 1 to 4 are for the dark theme, 5 to 8 for the light one.
     * @param stateCode The state code used to select a resource.
     */
    private void applyState(int stateCode) {
        Drawable drawable = null;

        // Every case returns early if the state is already current, which also skips
        // onStateApplied.
        switch(stateCode) {
            case STATE_DISABLED:
                if(this.state == STATE_DISABLED) {
                    return;
                }

                drawable = DrawableFactory.createPaddedButton(
                        ThemeColors.isDarkTheme() ? 3 : 7,
                        padding,
                        padding);

                setBackgroundDrawable(drawable);
                setTextColor(
                        ThemeColors.isDarkTheme() ?
                                ThemeColors.GRAY_66 : Color.BLACK);
                break;

            case STATE_RELEASED:
                if(this.state == STATE_RELEASED) {
                    return;
                }

                this.applyState(STATE_DEFAULT);
                break;

            case STATE_PRESSED:
                if(this.state == STATE_PRESSED) {
                    return;
                }

                drawable = DrawableFactory.createPaddedButton(
                        ThemeColors.isDarkTheme() ? 2 : 6,
                        padding,
                        padding);

                setBackgroundDrawable(drawable);
                setTextColor(
                        !ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK);
                break;

            case STATE_DEFAULT:
                if(!this.isEnabled()) {
                    applyState(STATE_DISABLED);
                    return;
                }

                if(this.state == STATE_DEFAULT) {
                    return;
                }

                // For example, a dialog button in the light theme gets style 8, and one outside a
                // dialog in the dark theme gets style 1.
                drawable = DrawableFactory.createPaddedButton(
                        this.inDialog ?
                                (ThemeColors.isDarkTheme() ? 4 : 8)
                          :
                                (ThemeColors.isDarkTheme() ? 1 : 5),
                        padding,
                        padding
                );

                this.setBackgroundDrawable(drawable);
                this.setTextColor(
                        !ThemeColors.isDarkTheme() ?
                                Color.BLACK : Color.WHITE);
                break;

            default:
                break;
        }

        this.state = stateCode;

        // Run the custom state-change from a subclass,
        // if possible.
        onStateApplied();
    }

    /**
     * Run any custom operations in subclasses when the state has changed.
     */
    protected void onStateApplied() { }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Goes through STATE_DEFAULT, which picks the disabled frame when enabled is false.
        this.applyState(STATE_DEFAULT);
    }

    public final void setInDialog(boolean newInDialog) {
        this.inDialog = newInDialog;
        // Passing through STATE_DISABLED changes the recorded state, so the following
        // STATE_DEFAULT call is not skipped and redraws with the new inDialog frame.
        applyState(STATE_DISABLED);
        applyState(STATE_DEFAULT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        // Disabled buttons keep their frame; the event goes straight to the superclass.
        if (!this.isEnabled()) {
            result = super.onTouchEvent(event);

        } else {

            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.applyState(STATE_PRESSED);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A cancelled gesture restores the normal frame just as a release does; moves
                    // leave the pressed frame alone.
                    this.applyState(STATE_RELEASED);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }

            // Always passed on so the superclass can still fire clicks through onClick.
            result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if(gainFocus) {
            // Keyboard focus shows the pressed frame, and losing focus shows the default one.
            applyState(STATE_PRESSED);

        } else {
            applyState(STATE_RELEASED);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Forces the state away from STATE_DEFAULT so the next call always redraws, for example
        // after a theme change.
        state = STATE_PRESSED;
        applyState(STATE_DEFAULT);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Same forced redraw as onWindowFocusChanged.
        state = STATE_PRESSED;
        applyState(STATE_DEFAULT);
    }
    
    public final void setDialogClickListener(DialogInterface.OnClickListener listener,
    		int which) {
    	// The which value is passed unchanged to the listener on each click.
    	this.dialogState.listener = listener;
    	this.dialogState.which = which;
    }
    
    public final void setDialog(WPDialog dialog) {
    	this.dialogState.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
    	// Nothing happens on click until setDialog has been called with a dialog.
    	if(this.dialogState != null &&
    	   this.dialogState.dialog != null &&
    	   this.dialogState.listener != null) {
    		this.dialogState.listener.onClick(this.dialogState.dialog,
    				this.dialogState.which);
    	}
    }
}
